package com.cynovan.admin;

import com.jniwrapper.win32.registry.RegistryException;

import java.util.Calendar;
import java.util.Date;

/**
 * Derives the support state from the license key. The flags are static and reset by each load.
 */
class WPSupportAgreement
{
	protected static boolean currentlyValid;
	protected static boolean gracePeriod;
	protected static Date expirationDate;
	protected static String slicenseKey;


	protected static WPSupportAgreement instance = new WPSupportAgreement();

	public void WPSupportAgreement()
	{
	}
	
	public void load() throws RegistryException
	{
		slicenseKey = WPLicenseStdProEnterprise.getInstance().getslicenseKey();

		currentlyValid = false;
        gracePeriod = false;
		int graceTime = 2;
		
		// Only keys with "SPT" at index 4 carry an agreement; others leave both flags false. The
		// key starts with two-digit year and month, and a month of 06 becomes index 5.
		if(slicenseKey.indexOf("SPT")==4)
		{
			//characters 2-3 of the serial number represent the month
			String sMonth = slicenseKey.substring(2,4);
			int iMonth = (new Integer(sMonth).intValue())-1; //Calendar months are zero-based
	
			//the first two characters of the serial number represent the year
			String sYear = slicenseKey.substring(0,2);
			int iYear = (new Integer(sYear).intValue())+2000; //two-digit year
	
			Calendar cDate = Calendar.getInstance();
			Calendar cExpDate = Calendar.getInstance();
			// Expiry is the 15th of that month, at the current time of day.
			cExpDate.set(iYear,iMonth,15);
			
			if(cExpDate.after(cDate))
			{
				currentlyValid=true;
			} else
			{ //now we check for any grace period the may still be valid.
				Calendar cGraceExp = (Calendar)cExpDate.clone();
				// Grace lasts two months past expiry.
				cGraceExp.add(Calendar.MONTH,graceTime);
				
				if(cGraceExp.after(cDate))
				{
					gracePeriod = true;
				}
			}
		}
	}

	public static WPSupportAgreement getInstance()
	{
        if(instance==null)
		{
			instance = new WPSupportAgreement();
        }

		return instance;
	}

	public boolean active()
	{
		return currentlyValid;
	}

    public boolean gracePeriod()
    {
        return gracePeriod;
    }
}
