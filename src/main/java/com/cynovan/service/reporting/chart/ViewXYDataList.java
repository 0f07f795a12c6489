package com.cynovan.service.reporting.chart;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.log4j.or.ObjectRenderer;

/**
 * Abstract report class which supports creation of series and points,
 * and caching of minimum and maximum values for all of the series.
 *
 */
public abstract class ViewXYDataList implements ObjectRenderer {
	public static final int BREAKDOWN_LEVEL_DAY = 1;
	public static final int BREAKDOWN_LEVEL_HOUR = 2;
	public static final int BREAKDOWN_LEVEL_SCAN = 3;
	public static final int BREAKDOWN_LEVEL_DRILLDOWN = 4;	
	
	protected int UIResourceID;
	protected int UIViewID;

	protected Date gmtStartDate;
	protected Date gmtEndDate;
	
	protected String resourceName;
	protected String resourceClass;
	protected String viewName;
	protected String viewDescription;
	protected String viewClass;
	
	/**
	 * The 0 time on these defaults marks "not yet set". updateValues replaces them with the first
	 * real point.
	 */
	protected ViewXYDataPoint minValue = new ViewXYDataPoint();
	/**
	 * Maximum defaults to 1.0 at time 0 until a real series maximum replaces it.
	 */
	protected ViewXYDataPoint maxValue = new ViewXYDataPoint(0L, 1.0);

	protected double totalMin = 0;
	/**
	 * totalMax is the sum of per-series maxima, used when stacked. For example, maxima of 2.5 and
	 * 4 give 6.5. recalculate resets it before adding up every series again.
	 */
	protected double totalMax = 0;

	protected int thresholdCount = 0;
	
	protected Vector data = new Vector();

	/**
	 * -1 means there is no error series, otherwise it is the position of that series in data.
	 */
	protected int errorIndex = -1;
	protected TreeSet categories = new TreeSet();

	protected ViewXYDataSeries totalSeries = null;

	protected boolean isStacked = false;

	protected final static Logger m_logCAT =
		Logger.getLogger(ViewXYDataList.class.getName() + ".GENERAL");
	
	protected ViewXYDataList() {}

	/**
	 * implementation for dumping the categories...
	 * @param o the category list
	 */
	public String doRender(Object o)
	{
	// This throws ClassCastException if o is not a List. Categories is a TreeSet, but
	// getCategories returns an ArrayList copy.
	List	lsCatList = (List) o;
		String sCatList = "List of categories: ";
		Iterator cats = lsCatList.iterator();
		try {
			while(cats.hasNext()) {
				Date dtCat = (Date)cats.next();
				sCatList = sCatList + dtCat.toString() + ", ";		
			}
		} catch (ClassCastException ce) {
			m_logCAT.info("Cast Exception Stress Data categories - using string rather than Date:", ce);
			while(cats.hasNext()) {
				String sCat = cats.next().toString();
				sCatList = sCatList + sCat + ", ";		
			}		
		}
		return sCatList;
	}
	

	/////////////////////////////////////////////////////////////////////////

	/**
	 * Adds an individual data series to this dataset, and updates the
	 * cached minimum and maximum values.
	 * @param ds The new data series to add
	 */
	public void addSeries(ViewXYDataSeries ds) {
		addSeries(ds, true);
	}
	
	/**
	 * Adds an individual data series to this dataset, and updates the
	 * cached minimum and maximum values.
	 * @param ds The new data series to add
	 * @param recalc If true, recalculates the list minimum and maximum values
	 */
	public void addSeries(ViewXYDataSeries ds, boolean recalc) {
		if(ds == null)
			return;
			
		// errorIndex is taken before the add, so it equals the new series' position.
		if(ds.getIsErrorSeries()) {
			errorIndex = data.size();
		} else if(ds.getIsTotalSeries()) {
			totalSeries = ds;
			m_logCAT.debug("Categories Total: " + doRender(getCategories()));
			
			// Total series are held apart and never enter data, so indices and counts skip them.
			return;
		}
					
		data.add(ds);

		m_logCAT.debug("Categories: " + doRender(getCategories()));
	
		// recalculate walks every series and sums their maxima into totalMax afresh.
		if(recalc) recalculate();
	}

	/////////////////////////////////////////////////////////////////////////

	/**
	 * Adds a vector of data series objects all at once.
	 * @param v The Vector of data series
	 */
	public void addSeries(Vector v) {
		Iterator iter = v.iterator();
		
		while(iter.hasNext()) {
			ViewXYDataSeries ds = (ViewXYDataSeries)iter.next();

			m_logCAT.debug("Categories: " + doRender(getCategories()));

			addSeries(ds, false);
			// Min and max are updated per series here, because addSeries was called with recalc
			// off.
			if(!ds.getIsTotalSeries()) updateValues(ds);
		}
	}

	/////////////////////////////////////////////////////////////////////////

	/**
	 * Recalculates the overall minimum and maximum values for this list.
	 */
	public void recalculate() {
		Iterator iter = data.iterator();
		totalMax = 0;
		
		while(iter.hasNext()) {
			ViewXYDataSeries ds = (ViewXYDataSeries)iter.next();

			updateValues(ds);
		}
	}
	
	/////////////////////////////////////////////////////////////////////////

	/**
	 * Update this object's settings when a series has been added
	 * @param ds The data series which was added
	 */
	public void updateValues(ViewXYDataSeries ds) {
		ViewXYDataPoint pt;
		
		// Error and total series are left out of min and max. Their categories are still merged
		// below.
		if(!ds.getIsErrorSeries() && !ds.getIsTotalSeries()) {
			pt = ds.getMinimumValue();
			if(pt != null) {
				// A minValue still at time 0 is the placeholder, so any real point replaces it.
				if(minValue == null ||
					minValue.getTime().longValue() == 0 ||
					pt.getYValue().doubleValue() < minValue.getYValue().doubleValue()) minValue = pt;
			}				
				
			pt = ds.getMaximumValue();
			if(pt != null) {
				totalMax += pt.getYValue().doubleValue();	// used for stacked charts
				if(maxValue == null ||
					maxValue.getTime().longValue() == 0 ||
					pt.getYValue().doubleValue() > maxValue.getYValue().doubleValue()) maxValue = pt;
			}
		}
		
		// The TreeSet keeps categories sorted and without duplicates across all series.
		categories.addAll(ds.getCategories());

		m_logCAT.debug("Categories - after addAll: " + doRender(getCategories()));

	}

	/////////////////////////////////////////////////////////////////////////

	/**
	 * Gets the number of categories required by this dataset
	 */
	public int getCategoryCount() {
		return categories.size();
	}

	/////////////////////////////////////////////////////////////////////////

	/**
	 * Gets the array of categories (time stamps) required by this dataset
	 * Note: the data series may have differing numbers of values in each
	 * @return List array of timestamps (as java.util.Date objects)
	 */
	public List getCategories() {
		// A fresh copy, so callers cannot change the stored category set.
		return new ArrayList(categories);
	}

	/////////////////////////////////////////////////////////////////////////

	/**
	 * Get the value for one category within a data series
	 * @param seriesIndex Index to the data series
	 * @param category Category (Date object)
	 * @return Numeric value (0 if missing or negative), or null if series not found
	 */
	public Number getValue(int seriesIndex, Object category) {
		if(seriesIndex >= data.size()) return null;
		
		Number val = ((ViewXYDataSeries)data.get(seriesIndex)).getValue(category);
		
		// Missing, NaN and negative values, including the ERROR marker if it is negative, are
		// charted as 0.
		if((val == null) || Double.isNaN(val.doubleValue()) || (val.doubleValue() < 0))
			val = new Double(0);
		
		return val;
	}

	/////////////////////////////////////////////////////////////////////////

	/**
	 * Get the total count of data series in this dataset
	 * @return Count
	 */
	public int getSeriesCount() {
		return data.size();
	}

	/////////////////////////////////////////////////////////////////////////

	/**
	 * Get the total count of error series contained in this dataset
	 * @return Count (1, or 0 if there is no error series)
	 */
	public int getErrorSeriesCount()
	{
		// Only one error series is tracked. A second one overwrites errorIndex.
		return (errorIndex >= 0) ? 1 : 0;
	}
	/////////////////////////////////////////////////////////////////////////

	/**
	 * Get the total count of total series contained in this dataset
	 * @return Count (1, or 0 if there is no total series)
	 */
	public int getTotalSeriesCount()
	{
		return (totalSeries == null) ? 0 : 1;
	}
	
	/////////////////////////////////////////////////////////////////////////

	/**
	 * Get the current data series object for the total step time values
	 * @return The total series object
	 */
	public ViewXYDataSeries getTotalSeries()
	{
		return totalSeries;
	}
	
	/////////////////////////////////////////////////////////////////////////

	/**
	 * Get the name of one data series
	 * @param seriesIndex Index to the data series
	 * @return The series name, or null if seriesIndex is out of range
	 */
	public String getSeriesName(int seriesIndex) {
		if(seriesIndex >= data.size()) return null;
		
		return ((ViewXYDataSeries)data.get(seriesIndex)).getName();
	}

	/////////////////////////////////////////////////////////////////////////

	/**
	 * Determine if specified data series is an Error series
	 * @return True if seriesIndex represents the error series object
	 */
	public boolean isErrorSeries(int seriesIndex) {
		return (seriesIndex == errorIndex);
	}	

	/////////////////////////////////////////////////////////////////////////

	/**
	 * Get one item of time-stamp data from a data series.
	 * May be used internally in the dataset or externally by a renderer
	 * @param seriesIndex Index to the data series
	 * @param itemIndex Index to a time value within the series
	 * @return The requested time stamp, or null if seriesIndex is out of range
	 */
	public Number getXValue(int seriesIndex, int itemIndex)
	{
		if(seriesIndex >= data.size()) return null;
		
		return ((ViewXYDataSeries)data.get(seriesIndex)).getXValue(itemIndex);
	}

	/////////////////////////////////////////////////////////////////////////

	/**
	 * Get one item of value data from a data series.
	 * May be used internally in the dataset or externally by a renderer
	 * @param seriesIndex Index to the data series
	 * @param itemIndex Index to a value within the series
	 * @return The requested value, or null if seriesIndex is out of range
	 */
	public Number getYValue(int seriesIndex, int itemIndex)
	{
		if(seriesIndex >= data.size()) return null;
		
		return ((ViewXYDataSeries)data.get(seriesIndex)).getYValue(itemIndex);
	}
	
	/////////////////////////////////////////////////////////////////////////

	/**
	 * Get the count of values in a time series
	 * @param seriesIndex Index to the data series
	 * @return Count of values in that series
	 */
	public int getItemCount(int seriesIndex)
	{
		return ((ViewXYDataSeries)data.get(seriesIndex)).getItemCount();
	}

	/////////////////////////////////////////////////////////////////////////
	/**
	 * Set the "is stacked" property of this object.
	 * If "true", then the maximum Y value is reported as the sum of the
	 * maximum values across all series, rather than the largest one
	 * @param isStacked Flag to use for "is stacked"
	 */
	public void setIsStacked(boolean isStacked) {
		this.isStacked = isStacked;
	}

	/////////////////////////////////////////////////////////////////////////

	/**
	 * Get the "is stacked" property of this object.
	 * If "true", then the maximum Y value is reported as the sum of the
	 * maximum values across all series, rather than the largest one
	 * @return The "is stacked" flag
	 */
	public boolean getIsStacked() {
		return isStacked;
	}

	/////////////////////////////////////////////////////////////////////////

	/**
	 * Get the threshold count for this dataset.
	 * @return The threshold count.
	 */
	public int getThresholdCount() {
		return thresholdCount;
	}

	/**
	 * Set the threshold count for this dataset.
	 */
	public void setThresholdCount(int count) {
		thresholdCount = count;
	}

	/////////////////////////////////////////////////////////////////////////

	public String getResourceName() {
		return resourceName;
	}

	public String getResourceClass() {
		return resourceClass;
	}

	public String getViewName() {
		return viewName;
	}

	public String getViewDescription() {
		return viewDescription;
	}

	public String getViewClass() {
		return viewClass;
	}
	
	/////////////////////////////////////////////////////////////////////////

	/**
	 * Get the UIViewID of this dataset
	 */
	public int getUIViewID() {
		return UIViewID;
	}

	public int getUIResourceID() {
		return UIResourceID;
	}

	public Date getGmtStartDate() {
		return gmtStartDate;
	}

	public Date getGmtEndDate() {
		return gmtEndDate;
	}

	/////////////////////////////////////////////////////////////////////////

	public int getErrorIndex() {
		return errorIndex;
	}

	public void setErrorIndex(int errorIndex) {
		this.errorIndex = errorIndex;
	}

	/////////////////////////////////////////////////////////////////////////

	/**
	 * Explicitly get one data series within this list
	 * @param seriesIndex Index to the desired series
	 * @return NULL if index is out of range of the list
	 */
	public ViewXYDataSeries getSeries(int seriesIndex)
	{
		// This is the only accessor here that guards against negative indices as well.
		return (seriesIndex >= 0 && seriesIndex < data.size()) ?
			(ViewXYDataSeries)data.get(seriesIndex) : null;
	}
	
	/////////////////////////////////////////////////////////////////////////

	/**
	 * Get an individual data points from within the data structure
	 * @param seriesIndex index to the data series
	 * @param itemIndex index to the data point within the series
	 * @return the data point, or null if seriesIndex is out of range
	 */
	public ViewXYDataPoint getDataPoint(int seriesIndex, int itemIndex)
	{
		if(seriesIndex >= data.size()) return null;
		
		return ((ViewXYDataSeries)data.get(seriesIndex)).getPoint(itemIndex);
	}

	/////////////////////////////////////////////////////////////////////////

	/**
	 * Allows list to support external iteration through the data
	 * @return Iterator object connected to the internal data object
	 */
	public Iterator iterator()
	{
		return data.iterator();
	}

	/**
	 * Allows list to return the count of data series
	 * @return Vector size
	 */
	public int getSize()
	{
		return data.size();
	}

	/////////////////////////////////////////////////////////////////////////

	/**
	 * Get the maximum data point from the entire list.
	 * If none has been found, it returns the default
	 * @return The data point with the maximum value
	 */
	public ViewXYDataPoint getMaximumValue()
	{
		return maxValue;
	}

	/**
	 * Allows conversion of time-points to axis values...
	 */
	public Number getMaximumXValue() {
		return maxValue.getXValue();
	}

	public Number getMaximumYValue() {
		// When stacked, the reported maximum is the sum of series maxima rather than the largest
		// single point.
		return isStacked ? new Double(totalMax) : maxValue.getYValue();
	}

	public Number getMaximumTime() {
		return maxValue.getTime();
	}

	/////////////////////////////////////////////////////////////////////////

	/**
	 * Get the minimum data point from the entire list.
	 * If none has been found, it returns the default
	 * @return The data point with the minimum value
	 */
	public ViewXYDataPoint getMinimumValue()
	{
		return minValue;
	}

	/**
	 * Allows conversion of time-points to axis values...
	 */
	public Number getMinimumXValue() {
		return minValue.getXValue();
	}

	public Number getMinimumYValue() {
		return minValue.getYValue();
	}

	public Number getMinimumTime() {
		return minValue.getTime();
	}

	/////////////////////////////////////////////////////////////////////////

	public abstract void load(TimeZone resTZ, int day_breakdown);

	public void dump(String description) {
	}


}
