package com.cynovan.service.reporting;

import java.sql.SQLException;
import java.util.Hashtable;

/**
 * Holds the details of a user together with the user's account.
 * Instances are created once per user id and reused afterwards.
 */
public class WPRUser {

    protected String m_userName;
    protected String m_email;
    protected String m_firstName;
    protected String m_lastName;
    protected int m_timeZoneOffset;
    protected String m_timeZone;
    protected boolean m_embedded;
    protected String m_id;
    protected int m_rootAccountID;
    protected WPRAccount m_account;

    /**
     * Keeps a single instance of this class for each user id.
     */
    private static Hashtable userInstances = new Hashtable();

    /**
     * Private so instances come only through createOrGetNamedWPRUser. Loading the account runs
     * database queries for the whole account subtree, so construction can be slow and throw
     * SQLException.
     */
    private WPRUser(String id,String userName,String email,String firstName,String lastName,String timeZone,int timeZoneOffset,boolean embedded,int rootAccountID,int accountID,String accountName) throws SQLException {
        super();
        setId(id);
	    setUserName(userName);
	    setEmail(email);
	    setRootAccountID(rootAccountID);
	    setAccount(new WPRAccount(accountID,accountName));
	    setEmbedded(embedded);
	    // A null or empty first name falls back to the email, so the first name is never empty
	    // unless the email is.
	    if (firstName == null || firstName.length() == 0) {
	        setFirstName(email);
	    } else {
		    setFirstName(firstName);
	    }
	    setLastName(lastName);
		setTimeZoneOffset(timeZoneOffset);
	    // Without a zone name, one is built from the offset: 5 gives "GMT+5", -3 gives "GMT-3"
	    // (the minus comes from the number), 0 gives "GMT0".
	    if (timeZone == null || timeZone.length() == 0) {
			timeZone = "GMT";
			if (getTimeZoneOffset() > 0) {
				timeZone += "+";
			}
			timeZone += getTimeZoneOffset();
	    } else {
			//Converts some full time zone names to time zone IDs.
			if (timeZone.compareToIgnoreCase("Central Standard Time")==0) {
				timeZone = "America/Chicago";
			} else if (timeZone.compareToIgnoreCase("Eastern Standard Time")==0) {
				timeZone = "America/New_York";
			} else if (timeZone.compareToIgnoreCase("Greenwich Mean Time")==0) {
				timeZone = "GMT";
			} else if (timeZone.compareToIgnoreCase("Hawaii Standard Time")==0) {
				timeZone = "Pacific/Honolulu";
			} else if (timeZone.compareToIgnoreCase("Mountain Standard Time")==0) {
				timeZone = "America/Denver";
			} else if (timeZone.compareToIgnoreCase("Pacific Standard Time")==0) {
				timeZone = "America/Los_Angeles";
			}
	    }
	    setTimeZone(timeZone);
    }

    /**
     * @return the userName
     */
    public String getUserName() {
        return m_userName;
    }

    /**
     * @param userName the userName to set
     */
    public void setUserName(String userName) {
        this.m_userName = userName;
    }

    /**
     * @return the email
     */
    public String getEmail() {
        return m_email;
    }

    /**
     * @param email the email to set
     */
    public void setEmail(String email) {
        this.m_email = email;
    }

    /**
     * @return the firstName
     */
    public String getFirstName() {
        return m_firstName;
    }

    /**
     * @param firstName the firstName to set
     */
    public void setFirstName(String firstName) {
        this.m_firstName = firstName;
    }

    /**
     * @return the lastName
     */
    public String getLastName() {
        return m_lastName;
    }

    /**
     * @param lastName the lastName to set
     */
    public void setLastName(String lastName) {
        this.m_lastName = lastName;
    }

    /**
     * @return the timeZoneOffset
     */
    public int getTimeZoneOffset() {
        return m_timeZoneOffset;
    }

    /**
     * @param timeZoneOffset the timeZoneOffset to set
     */
    public void setTimeZoneOffset(int timeZoneOffset) {
        this.m_timeZoneOffset = timeZoneOffset;
    }

    /**
     * @return the timeZone
     */
    public String getTimeZone() {
        return m_timeZone;
    }

    /**
     * @param timeZone the timeZone to set
     */
    public void setTimeZone(String timeZone) {
        this.m_timeZone = timeZone;
    }

    /**
     * @return the embedded
     */
    public boolean isEmbedded() {
        return m_embedded;
    }

    /**
     * @param embedded the embedded to set
     */
    public void setEmbedded(boolean embedded) {
        this.m_embedded = embedded;
    }

    /**
     * @return the id
     */
    public String getId() {
        return m_id;
    }

    /**
     * @param id the id to set
     */
    public void setId(String id) {
        this.m_id = id;
    }

    /**
     * @return the rootAccountID
     */
    public int getRootAccountID() {
        return m_rootAccountID;
    }

    /**
     * @param rootAccountID the rootAccountID to set
     */
    public void setRootAccountID(int rootAccountID) {
        this.m_rootAccountID = rootAccountID;
    }

    /**
     * @return the account
     */
    public WPRAccount getAccount() {
        return m_account;
    }

    /**
     * @param account the account to set
     */
    public void setAccount(WPRAccount account) {
        this.m_account = account;
    }
    
    /**
     * Used to create a new user instance with the given data or to return the 
     * previously created user instance from the pool if one exists.
     * @return instance of this class
     * @throws SQLException
     */
    public static WPRUser createOrGetNamedWPRUser(String id,String userName,String email,String firstName,String lastName,String timeZone,int timeZoneOffset,boolean embedded,int rootAccountID,int accountID,String accountName) throws SQLException {
        // A later call with an existing id returns the cached user and ignores every other
        // argument, so changed details are never picked up. The check and put are separate calls,
        // so two threads can both build a user for the same id and the last put wins. Hashtable
        // rejects null keys, so a null id throws.
        if (userInstances.get(id) == null) {
            WPRUser newUser = new WPRUser(id,userName,email,firstName,lastName,timeZone,timeZoneOffset,embedded,rootAccountID,accountID,accountName);
            // Entries are never removed, so the cache grows with every distinct id for the life of
            // the class.
            userInstances.put(id,newUser);
            return newUser;
        } else {
            return (WPRUser)userInstances.get(id);
        }
    }
}
