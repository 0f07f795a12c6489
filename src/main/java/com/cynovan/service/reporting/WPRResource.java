/*
 * Holds one transaction resource's ID, name and URL, plus report data attached after construction:
 * summary data, a map of per-step load times and an array of load times. Values are read back
 * through paired accessors, and each setter stores the given reference as is.
 */
package com.cynovan.service.reporting;

import java.util.List;
import java.util.Map;

public class WPRResource {
	/* this class is used to hold a resource and its summary data */
	
	protected int iUIResourceID;		//	UIResourceID
	protected String sUIResourceName;	//	UIResourceName
	protected String sUrl;
	/**
	 * Null until setSummaryData or setLsSummaryData is called; both write this field.
	 */
	protected List lsSummaryData;
	protected WPReport.WPRLoadTime txLoadTimes[];
	protected Map txStepTimes;
	
	/**
	 * WPRAccount creates these from its resource query rows, passing the resource name and the URL
	 * of the resource's step 1.
	 */
	public WPRResource (int iUIResourceID, 
		    				String sUIResourceName, 
		    				String sUrl) {
		this.setiUIResourceID(iUIResourceID);
		this.setsUIResourceName(sUIResourceName);
		this.setsUrl(sUrl);
	}
	
	/**
	 * Gives the same value as getiUIResourceID; the short-named accessors delegate to the prefixed
	 * ones.
	 */
	public int getID() {
		return this.getiUIResourceID();
	}
	
	public String getName() {
		return this.getsUIResourceName();
	}

	public String getURL() {
		return this.getsUrl();
	}
	
	public void setSummaryData(List lsSummaryData) {
		this.setLsSummaryData(lsSummaryData);
	}
	
	public List getSummaryData() {
		return this.getLsSummaryData();
	}
	
	/**
	 * Replaces the whole map; setTxStepTimes writes the same field.
	 */
	public void setTxStepLoadTimes (Map loadTimes) {
		this.setTxStepTimes(loadTimes);
	}
	
	public Map getTxStepLoadTimes() {
		return this.getTxStepTimes();
	}
	
	public void setTxLoadTimes(WPReport.WPRLoadTime[] loadTimes) {
		txLoadTimes = loadTimes;
	}
	
	public WPReport.WPRLoadTime[] getTxLoadTimes() {
		return txLoadTimes;
	}

	public int getiUIResourceID() {
		return iUIResourceID;
	}

	public void setiUIResourceID(int iUIResourceID) {
		this.iUIResourceID = iUIResourceID;
	}

	public String getsUIResourceName() {
		return sUIResourceName;
	}

	public void setsUIResourceName(String sUIResourceName) {
		this.sUIResourceName = sUIResourceName;
	}

	public String getsUrl() {
		return sUrl;
	}

	public void setsUrl(String sUrl) {
		this.sUrl = sUrl;
	}


	/**
	 * @return Returns the lsSummaryData.
	 */
	public List getLsSummaryData() {
		return lsSummaryData;
	}
	/**
	 * @param lsSummaryData The lsSummaryData to set.
	 */
	public void setLsSummaryData(List lsSummaryData) {
		this.lsSummaryData = lsSummaryData;
	}
    /**
     * @return Returns the txStepTimes.
     */
    public Map getTxStepTimes() {
        return txStepTimes;
    }
    /**
     * @param txStepTimes The txStepTimes to set.
     */
    public void setTxStepTimes(Map txStepTimes) {
        this.txStepTimes = txStepTimes;
    }
}
