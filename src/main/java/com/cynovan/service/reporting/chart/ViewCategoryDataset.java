package com.cynovan.service.reporting.chart;

import com.jrefinery.data.CategoryDataset;
import com.jrefinery.data.RangeInfo;

import java.util.TimeZone;

/**
 * Dataset class which understands view data using
 * a categorical X axis instead of a continuous one.
 *
 */
public class ViewCategoryDataset extends ViewXYDataList
	implements CategoryDataset, RangeInfo
{
	/**
	 * These floors keep the range axis spanning at least 0 to 10, even for empty or flat data.
	 */
	public final static Double lowestMaxRangeVal = new Double(10);
	public final static Double highestMinRangeVal = new Double(0);

	/**
	 * Intended: Adds an object to the listener list that receives notification of changes to the dataset.
	 * Actual:   Does nothing.
	 */
	public void addChangeListener(com.jrefinery.data.DatasetChangeListener datasetChangeListener)
	{
	}

	/**
	 * Intended: Removes an object from the listener list that receives notification of changes to the dataset.
	 * Actual:   Does nothing.
	 */
	public void removeChangeListener(com.jrefinery.data.DatasetChangeListener datasetChangeListener)
	{
	}

	/////////////////////////////////////////////////////////////////////////
	// The CategoryDataset interface
	/**
	 * Intended: Returns the number of items in the legend.
	 * Actual:   This equals the number of series in the dataset.
	 */
	public int getLegendItemCount()
	{
		return getSeriesCount();
	}

	/**
	 * Intended: Returns an array of legend labels.
	 * Actual:   Returns the series names from each data series.
	 */
	public String[] getLegendItemLabels()
	{
       // With no series this returns null rather than an empty array.
       if (getLegendItemCount() == 0) return null;
       String[] labels = new String[getLegendItemCount()];
       for (int i = 0; i < getLegendItemCount(); i++)
       {
			labels[i]=getSeriesName(i);
       }
       return labels;
	}
    /**
     * Returns the number of items in a data series.
     *
     * @param seriesIndex Index to the data series
     *
     * @return Count of items in that series
     */
    public int getItemCount(int seriesIndex)
    {
		// An out-of-range index throws here, unlike getSeriesName, which returns null.
		return ((ViewXYDataSeries) data.get(seriesIndex)).getItemCount();
    }
    
    
	/**
	 * Intended: Returns the number of series in the dataset.
	 * Actual:   Returns the number of series in the dataset.
	 */
	public int getSeriesCount()
	{
		return data.size();
	}

	/**
	 * Intended: Returns the name of the series at a given index in the dataset (zero based).
	 * Actual:   Returns the name of the series at a given index in the dataset (zero based).
	 */
	public String getSeriesName(int seriesIndex)
	{
		// Only the upper bound is checked. A negative index throws from the Vector.
		if (seriesIndex >= data.size()) return null;
		return ((ViewXYDataSeries) data.get(seriesIndex)).getName();
	}

 /**
  * A no-op; subclasses supply the actual loading.
  */
 public void load(TimeZone resTZ, int day_breakdown) {};
 
 	/////////////////////////////////////////////////////////////////////////
	// The RangeInfo interface
    /**
     * Get the value to use as the maximum range value (the upper bound on the range axis),
     * never less than lowestMaxRangeVal.
     *
     * @return The maximum range value.
     */
    public Number getMaximumRangeValue()
    {
                Number val=getMaximumYValue();
                // A null or small maximum is raised to 10. For example, a peak of 3.2 still gives
                // an axis top of 10.
                if(val==null || val.doubleValue()<lowestMaxRangeVal.doubleValue())
                val=lowestMaxRangeVal;

		return val;
    }

    /**
     * Get the value to use as the minimum range value (the lower bound on the range axis),
     * never greater than highestMinRangeVal.
     *
     * @return The minimum range value.
     */
    public Number getMinimumRangeValue()
    {
		Number val=getMinimumYValue();
		// A null or positive minimum is lowered to 0, so the axis always includes zero.
		if(val==null || val.doubleValue()>highestMinRangeVal.doubleValue())
		val=highestMinRangeVal;

		return val;
    }
	/////////////////////////////////////////////////////////////////////////

}
