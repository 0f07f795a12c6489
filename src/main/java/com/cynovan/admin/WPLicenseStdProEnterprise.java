/*
 * Keeps the license type, license key and install date in static fields backed by two registry
 * subkeys under HKEY_LOCAL_MACHINE\SOFTWARE. load must run first, because it opens both keys,
 * reads the key string and derives the type from it. validLicenseKeyExists,
 * getApproxDaysSinceInstall and both setters use the keys or fields it fills. The setters write
 * back to the registry. When the registry read fails, getApproxDaysSinceInstall falls back to the
 * install date from WPProperties and stores it back into the registry.
 */
package com.cynovan.admin;

import com.jniwrapper.win32.registry.RegistryException;
import com.jniwrapper.win32.registry.RegistryKey;
import com.jniwrapper.win32.registry.RegistryKeyValues;
import com.cynovan.util.WPProperties;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.log4j.Category;

/**
 * 
 * This class is used to determine the license type and install date.
 *
 */
public class WPLicenseStdProEnterprise
{
    protected static String slicenseType = null;
    protected static String slicenseKey = null;
    /**
     * A non-eval key must contain this marker, and the character right after it selects the
     * edition.
     */
    protected final static String svalidationString = "LICENSE_VALIDATION_TOKEN";
    protected static String sinstallDate= null;
    protected static RegistryKey regLicenseKey;
    protected static RegistryKey regInstallDateKey;
    protected static Category m_logCAT;

    /**
     * The instance is created eagerly, so the null check in getInstance only matters if the field
     * is reset.
     */
    protected static WPLicenseStdProEnterprise instance = new WPLicenseStdProEnterprise();

    public static WPLicenseStdProEnterprise getInstance()
    {
		if(instance==null)
		{
	    	    instance = new WPLicenseStdProEnterprise();
		}

	return instance;
    }

    public WPLicenseStdProEnterprise() throws RegistryException
    {

    }

    public void load() throws RegistryException
    {
		m_logCAT = Category.getInstance(WPLicenseStdProEnterprise.class.getName()+".GENERAL");
 
		//PATH:                            HKEY_LOCAL_MACHINE\SOFTWARE\WebPartner\
		//STRING:                          LicenseKey
		//VALUE:                           [must be of the authorized format]

		regLicenseKey = RegistryKey.LOCAL_MACHINE.createSubKey("SOFTWARE").createSubKey("CynoVan").createSubKey("LicenseKey", true);
		regInstallDateKey = RegistryKey.LOCAL_MACHINE.createSubKey("SOFTWARE").createSubKey("CynoVan").createSubKey("InstallDate", true);

		try //get the license key from the registry
		{
	    	    slicenseKey = new RegistryKeyValues(regLicenseKey).get("").toString();

	    	    // A key containing "eval" is used as the type verbatim, which makes
	    	    // validLicenseKeyExists return false later.
	    	    if (slicenseKey.indexOf("eval") >= 0)
	    	    {
				slicenseType = slicenseKey;
			} else
	    	    {
				// For a key with "P" right after the marker, i points at that "P" and the type
				// becomes "Pro". Without the marker, indexOf gives -1, so i is the marker length
				// minus one.
				int i = slicenseKey.indexOf(svalidationString) + svalidationString.length();

				switch(slicenseKey.charAt(i))
				{
		    			case 49: //1 ascii value
						slicenseType = "1Step";
						break;
		    			case 80: //P ascii value
						slicenseType = "Pro";
						break;

		    			case 83: //S ascii value
						slicenseType = "Standard";
						break;

		    			case 69: //E ascii value
						slicenseType = "Enterprise";
						break;

		    			// Any unrecognised edition character falls back to "eval".
		    			default:
						slicenseType = "eval";
	    	    	    }
			}
		} catch (RegistryException e)
		{
	    	    m_logCAT.error("Exception: ",e);
	    	    // Only registry read failures are caught here. In that case slicenseKey keeps its
	    	    // earlier value, which is null on the first load.
	    	    slicenseType="eval";
		}
    }

    public String getsinstallDate()
    {
	return sinstallDate;
    }

    public void setsinstallDate(String setDate) throws RegistryException
    {
	sinstallDate = setDate;
	// Persisting the date lets later calls to getApproxDaysSinceInstall read it from the registry
	// instead of the fallback.
	new RegistryKeyValues(regInstallDateKey).put("",sinstallDate);
    }

    public String getLicenseType()
    {
	return slicenseType;
    }

    public String getslicenseKey()
    {
		return slicenseKey;
    }

    public void setLicenseType(String licType) throws RegistryException
    {
		slicenseType = licType;
		// This overwrites the stored license key with the type string. After the "evalStandard"
		// write, the next load finds "eval" in the key and uses the whole string as the type.
		new RegistryKeyValues(regLicenseKey).put("",licType);
    }

    public boolean validLicenseKeyExists()
    {
		if(slicenseType==null)
    	    return false;
		// The null and eval checks come before slicenseKey is used, and an eval type returns false
		// without logging.
		if (slicenseType.indexOf("eval")>=0) //eval
    	    return false;

		// The test is > 0 rather than >= 0, so the marker must have at least one character before
		// it.
		if (slicenseKey.indexOf(svalidationString)>0) //check for valid key
    	    return true;
		else
		{
    	    m_logCAT.error("Invalid license key.");
    	    return false;
		}
    }

    /**
     * Returns whole days between now and the install date. The value is absolute, so a date in the
     * future still counts up. The stored value is month, day and year separated by hyphens. A
     * stored date equal to calDefault is treated as unset and counts as now, giving 0.
     */
    public int getApproxDaysSinceInstall() throws RegistryException
    {
        Date dateFromWPRegistryKeyDate = null;
        Date currentDate = new Date();
        Calendar calDateFromWPRegistryKey = Calendar.getInstance();
        Calendar calDefault = Calendar.getInstance();
    
        calDefault.set(2003, 0, 1, 0, 0, 0);
        // Field 14 is Calendar.MILLISECOND. Clearing it on both calendars lets the equals checks
        // compare whole-second dates.
        calDefault.set(14,0);
        try
        {
            sinstallDate = new RegistryKeyValues(regInstallDateKey).get("").toString();
            StringTokenizer st = new StringTokenizer(sinstallDate, "-");
            int iMonth = new Integer(st.nextToken()).intValue();
            int iDay = new Integer(st.nextToken()).intValue();
            int iYear = new Integer(st.nextToken()).intValue();

            // The month is reduced by one because Calendar months start at zero.
            calDateFromWPRegistryKey.set(iYear, iMonth - 1, iDay, 0, 0, 0);
            calDateFromWPRegistryKey.set(14,0);

            if(calDateFromWPRegistryKey.equals(calDefault))
            {
                dateFromWPRegistryKeyDate = Calendar.getInstance().getTime();
            } else {
                dateFromWPRegistryKeyDate = calDateFromWPRegistryKey.getTime();
            }
            
        } catch (RegistryException re) {
            // Both catch blocks recover the same way. They take the install date from WPProperties
            // and, unless it equals calDefault, write it back in MM-dd-yyyy form. The
            // NullPointerException block covers a null value from the registry read.
            WPLicenseManagementAndUpdates.m_logCAT.error("Registry Exception accessing install date: ", re);
            WPProperties.getInstance();
            dateFromWPRegistryKeyDate = WPProperties.getInstallDate();
            Calendar calWPProperties = Calendar.getInstance();
            calWPProperties.setTime(dateFromWPRegistryKeyDate);
            if(calWPProperties.equals(calDefault))
            {
                dateFromWPRegistryKeyDate = Calendar.getInstance().getTime();
            } else {
                SimpleDateFormat dtFormatter = new SimpleDateFormat("MM-dd-yyyy");
                setsinstallDate(dtFormatter.format(dateFromWPRegistryKeyDate));
            }
        } catch (NullPointerException npe) {
            WPLicenseManagementAndUpdates.m_logCAT.error("Null Pointer Exception accessing install date: ", npe);
            WPProperties.getInstance();
            dateFromWPRegistryKeyDate = WPProperties.getInstallDate();
            Calendar calWPProperties = Calendar.getInstance();
            calWPProperties.setTime(dateFromWPRegistryKeyDate);
            if(calWPProperties.equals(calDefault))
            {
                dateFromWPRegistryKeyDate = Calendar.getInstance().getTime();
            } else {
                SimpleDateFormat dtFormatter = new SimpleDateFormat("MM-dd-yyyy");
                setsinstallDate(dtFormatter.format(dateFromWPRegistryKeyDate));
            }
        }
        long temporaryInt = currentDate.getTime() - dateFromWPRegistryKeyDate.getTime();

        // For example, 259200000 ms divided by 86400000 gives 3 days, and any partial day is
        // truncated.
        temporaryInt = Math.abs(temporaryInt);
        temporaryInt = temporaryInt / (1000 * 60 * 60 * 24);

        return new Long(temporaryInt).intValue();
    }
}
