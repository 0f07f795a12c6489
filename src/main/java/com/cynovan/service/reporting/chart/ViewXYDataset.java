/*
 * Adapts the series list of ViewXYDataList to the chart library's XY dataset and range interfaces.
 * Legend labels are the series names, and the reported value range is widened so that it always
 * covers 0 to 10. Listener registration does nothing, so no change events are sent.
 */
package com.cynovan.service.reporting.chart;

import com.jrefinery.data.DatasetChangeListener;
import com.jrefinery.data.RangeInfo;
import com.jrefinery.data.XYDataset;

import java.util.TimeZone;

public class ViewXYDataset extends ViewXYDataList
                            implements XYDataset, RangeInfo
{
  public static final Double lowestMaxRangeVal = new Double(10.0);
  public static final Double highestMinRangeVal = new Double(0.0);
  
  public void addChangeListener(DatasetChangeListener listener) {}
  
  public void removeChangeListener(DatasetChangeListener listener) {}
  
  public int getLegendItemCount()
  {
    return getSeriesCount();
  }
  
  /**
   * Returns null rather than an empty array when there are no series.
   */
  public String[] getLegendItemLabels()
  {
    if(getLegendItemCount() == 0)
      return null;
    
    String[] labels = new String[getLegendItemCount()];
    for(int i = 0; i < getLegendItemCount(); i++)
    {
      labels[i] = getSeriesName(i);
    }
    
    return labels;
  }
  
  /**
   * The top of the range is at least 10: a maximum Y of 7 gives 10, while 25 stays 25.
   */
  public Number getMaximumRangeValue()
  {
    Number val = getMaximumYValue();
    if(val == null || val.doubleValue() < lowestMaxRangeVal.doubleValue())
      val = lowestMaxRangeVal;
    
    return val;
  }
 
  /**
   * The bottom of the range is at most 0: a minimum Y of 3 gives 0, while -2 stays -2.
   */
  public Number getMinimumRangeValue()
  {
    Number val = getMinimumYValue();
    if(val == null || val.doubleValue() > highestMinRangeVal.doubleValue())
      val = highestMinRangeVal;
    
    return val;
  }
  
  public void load(TimeZone tz, int breakdown) {}
}
