/*
 * Loads a chart dataset for one view and time range from the session's chart cache and holds it
 * for the tags nested inside. Attributes left empty on the tag are filled from request parameters,
 * the start and end are read as GMT strings, and the time zone is taken from the session. Nested
 * tags reach the loaded list through getDataSource while the body runs. doEndTag then clears it,
 * so the list can only be reached inside the tag body.
 */
package com.cynovan.util.web.taglib.chart;

import com.cynovan.service.reporting.chart.ChartDataCache;
import com.cynovan.service.reporting.chart.ViewXYDataList;
import com.cynovan.util.web.MiscUtilities;

import java.util.TimeZone;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;

/**
 *	JSP tag used to encapsulate the data into the View<XY>DataSet in the data
 *	cache object.
 */

public class ChartData extends TagSupport
{
	// Constants
	public static final int SERIES_URL_DOWNLOADTIME = 0;
	public static final int SERIES_URL_TIMETOFIRSTBYTE = 1;
		
	String sViewID = "";
	String sGMTStartDate = "";
	String sGMTEndDate = "";
	String sResourceName = "";
	/**
	 * Zero means the attribute was not set, so doStartTag takes the level from the request
	 * instead.
	 */
	int level;
	
	/**
	 * Set by doStartTag and cleared by release, so it is null outside the tag body.
	 */
	ViewXYDataList ds = null;
    
    /*
     * For log4j logging
     */
    protected static final Logger m_logCAT = Logger.getLogger(ChartData.class.getName() + ".GENERAL");
	
	public ChartData()
	{
		super();
	}
	
	public void setViewID(String id)
	{
		this.sViewID = id;
	}
	
	public String getViewID()
	{
		return sViewID;
	}
	
	public void setLevel(int level)
	{
		// out-of-range levels fall back to level 3
		if(level < 1 || level > 4)
			level = ViewXYDataList.BREAKDOWN_LEVEL_SCAN;
	
		this.level = level;
	}
	
	public int getLevel()
	{
		return level;
	}
	
	public void setResourceName(String name)
	{
		this.sResourceName = name;
	}
	
	public String getResourceName()
	{
		return sResourceName;
	}
	
	public void setGMTStartDate(String datetime)
	{
		sGMTStartDate = datetime;
	}

	public String getsGMTStartDateString()
	{
		return sGMTStartDate;
	}

	public void setGMTEndDate(String datetime)
	{
		sGMTEndDate = datetime;
	}

	public String getsGMTEndDateString()
	{
		return sGMTEndDate;
	}

	public ViewXYDataList getDataSource()
	{
		return this.ds;
	}

	public int doStartTag() throws JspException
	{
		try
		{
			ServletRequest request = pageContext.getRequest();
			HttpSession session = pageContext.getSession();

			// An empty attribute means it was not given on the tag; a missing request parameter
			// leaves the field null.
			if(sResourceName.length() == 0)
				sResourceName = request.getParameter("ResourceName");

			if(sGMTStartDate.length() == 0)
				sGMTStartDate = request.getParameter("GMTStartDate");

			if(sGMTEndDate.length() == 0)
				sGMTEndDate = request.getParameter("GMTEndDate");
				
			if(sViewID.length() == 0)
				sViewID = request.getParameter("UIViewID");
				
			if(level == 0)
			{
				try
				{
					// The parsed value still passes through setLevel, so a value out of range
					// falls back there. A missing or non-numeric parameter such as "abc" throws,
					// and the catch uses the hour level instead.
					setLevel(Integer.parseInt(request.getParameter("level")));
				}
				
				catch(Exception e)
				{
					setLevel(ViewXYDataList.BREAKDOWN_LEVEL_HOUR);
				}
			}

			ChartDataCache cache = ChartDataCache.getCache(session);
			// The session must hold g_sUserTimeZone; if it is absent, calling toString on null
			// throws and the failure ends in the JspException below.
			TimeZone tz =  TimeZone.getTimeZone(session.getAttribute("g_sUserTimeZone").toString());
			
			// A null or non-numeric view ID makes Integer.parseInt throw, which also ends in the
			// JspException below.
			ds = cache.getViewXYDataset(Integer.parseInt(sViewID), MiscUtilities.convertGMTStringToGMTDate(sGMTStartDate), MiscUtilities.convertGMTStringToGMTDate(sGMTEndDate), tz, level);
			
			if (ds == null)
				throw new Exception("Error loading datasource.");
			
			m_logCAT.debug("sViewID " + sViewID + " Start " + sGMTStartDate + " End " + sGMTEndDate + " - Categories in ChartData: " + ds.doRender(ds.getCategories()));
		
		}
		
		catch(Exception ex)
		{
			ex.printStackTrace();
			// Every failure, from parsing to a missing dataset, reaches the page as this same
			// generic JspException; the real cause is only printed as a stack trace.
			throw new JspException("I/O problem");
		} // end try...catch
		
		// The body is included so that nested value and type tags run while ds is loaded.
		return EVAL_BODY_INCLUDE;
	}


    
    public int doEndTag() throws JspException
    {
    	// Clears ds and resets the attributes after the body has used them.
    	release();
    	return EVAL_PAGE;
    }

    /**
     * Runs at the end of each use, so a reused instance reads empty attributes from the request
     * again.
     */
    public void release()
    {
    	this.ds = null;
	this.level = 0;
	this.sViewID = "";
	this.sGMTStartDate = "";
	this.sGMTEndDate = "";
	this.sResourceName = "";
	 
    }
}
