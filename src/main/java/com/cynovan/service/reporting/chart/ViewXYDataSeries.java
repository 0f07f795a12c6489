/*
 * Collects ViewXYDataPoints for one chart series, keyed by each point's date category so that a
 * category holds at most one point. addData puts each new point both in a TreeMap, which orders
 * iteration and key lookups, and in a Vector, which serves index lookups in insertion order. While
 * adding, it keeps a running sum, count, minimum and maximum over points that are not errors, and
 * recomputes the average from them. Flags for data source, view, stress test, error series and
 * total series are only stored and returned.
 */
package com.cynovan.service.reporting.chart;

import com.jrefinery.data.Series;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

public class ViewXYDataSeries extends Series
{
  protected int dataSourceID = 0;
  protected int viewID = 0;
  protected boolean isStressTest = false;
  
  // points keyed by their date category
  protected TreeMap data = new TreeMap(); 
  /**
   * Holds the same points as the map, but in the order they were added, so index i here need not
   * be the i-th category of the map.
   */
  protected Vector dataVector = new Vector(96);

  protected double sum = 0.0;
  protected ViewXYDataPoint min = null;
  protected ViewXYDataPoint max = null;
	
  /**
   * Stays -1 until setDataSize is called; nothing else in the class updates it.
   */
  protected long dataSize = -1;	
  /**
   * Stays NaN until the first non-error point is added.
   */
  protected double avg = Double.NaN;
  protected int validCount = 0;
	
  protected boolean isErrorSeries = false;
  protected boolean isTotalSeries = false;
  
  /// Constructors //////////////////////////////////////////////////
  public ViewXYDataSeries(String name)
  {
    super(name);
  }
  
  /**
   * The map passed in is used as-is and the vector takes its points in key order for index
   * lookups; the statistics start empty, so min, max and average do not cover those points.
   */
  public ViewXYDataSeries(String name, int dataSourceID, TreeMap data)
  {
    super(name);
    this.dataSourceID = dataSourceID;
    this.data = data;
    this.dataVector.addAll(data.values());
  }
	  
  ////Get / set values /////////////////////////////////////////////////
  public void setName(String name)
  {
    this.name = name;
  }
  
  public int getUIDataSourceID()
  {
    return dataSourceID;
  }
  public void setUIDataSourceID(int dataSourceID)
  {
    this.dataSourceID = dataSourceID;
  }
  
  public int getUIViewID()
  {
    return viewID;
  }
  public void setUIViewID(int viewID)
  {
    this.viewID = viewID;
  }
  
  public boolean getIsStressTest()
  {
    return isStressTest;
  }
  public void setIsStressTest(boolean isStressTest)
  {
    this.isStressTest = isStressTest;
  }
  
  public long getDataSize()
  {
    return dataSize;
  }
  
  public void setDataSize(long dataSize)
  {
    this.dataSize = dataSize;
  }
  
  
  public ViewXYDataPoint getMinimumValue()
  {
    return min;
  }
  public Number getMinimumXValue()
  {
    // With no valid point yet, the min and max getters return a Long of 0 rather than null.
    return min == null ? new Long(0) : min.getXValue();
  }
  public Number getMinimumYValue()
  {
    return min == null ? new Long(0) : min.getYValue();
  }
  public Number getMinimumTime()
  {
    return min == null ? new Long(0) : min.getTime();
  }
  
  public ViewXYDataPoint getMaximumValue()
  {
    return max;
  }
  public Number getMaximumXValue()
  {
    return max == null ? new Long(0) : max.getXValue();
  }
  public Number getMaximumYValue()
  {
    return max == null ? new Long(0) : max.getYValue();
  }
  public Number getMaximumTime()
  {
    return max == null ? new Long(0) : max.getTime();
  }
  
  public Number getAverage()
  {
    return new Double(avg);
  }
  
  /**
   * TreeMap.clone is shallow, so the caller gets its own map holding the same point objects.
   */
  public TreeMap getData()
  {
    return (TreeMap)data.clone();
  }
  
  /**
   * Walks the points in category order, unlike getPoint(int), which uses insertion order.
   */
  public Iterator iterator()
  {
    return data.values().iterator();
  }
  
  /**
   * For Y values 2, 4 and -1 added in turn, -1 is an error and is left out: sum 6, validCount 2,
   * average 3, min 2, max 4.
   */
  public void addData(ViewXYDataPoint pt)
  {
    Object cat = pt.getCategory();
  	// A point whose category is already present is dropped, so the first point for a category wins
  	// and the statistics are not touched.
  	if (data.containsKey(cat))
  		return;
    
    data.put(cat,pt);
    dataVector.add(pt);
    if(!pt.isError())
    {
      validCount++;
      sum += pt.getYValue().doubleValue();
	    
	    // Strict comparisons keep the earliest point among equal minimum or maximum values.
	    if(min == null ||
	       pt.getYValue().doubleValue() < min.getYValue().doubleValue())
		       min = pt;
	    
	    if (max == null ||
		       pt.getYValue().doubleValue() > max.getYValue().doubleValue())
		       max = pt;
	    
	    calculateStatistics();
	   }
  }
  
  // return the point at specified index;
  public ViewXYDataPoint getPoint(int index)
  {
    return (ViewXYDataPoint)dataVector.elementAt(index);
  }
  
  // map is keyed by the point's date category
  public ViewXYDataPoint getPoint(Object xVal)
  {
  	if (!data.containsKey(xVal))
  		return null;
    return (ViewXYDataPoint)data.get(xVal);
  }
  
  /**
   * A negative index is not caught here and fails in the Vector lookup.
   */
  public Number getXValue(int index)
  {
    // The map and the vector hold the same points, so the map size bounds the vector.
    if (index >= data.size()) return null;
    return ((ViewXYDataPoint)dataVector.elementAt(index)).getXValue();
  }
  public Number getYValue(int index)
  {
    if (index >= data.size()) return null;
    return ((ViewXYDataPoint)dataVector.elementAt(index)).getYValue();
  }
  
  public Number getValue(Object xVal)
  {
    if (!data.containsKey(xVal))
      return null;
    return ((ViewXYDataPoint)data.get(xVal)).getYValue();
  }
  
  public int getItemCount()
  {
    return data.size();   
  }
	
  /**
   * Called only after validCount has been raised, so it never divides by zero.
   */
  protected void calculateStatistics()
  {
    avg = sum / validCount;
  }
  
  ///Display Methods
  public String toString()
  {
    return name;
  }
	 
  public boolean getIsErrorSeries()
  {
    return isErrorSeries;
  }
  
  public void setIsErrorSeries(boolean isErrorSeries)
  {
    this.isErrorSeries = isErrorSeries;
  }
  public boolean getIsTotalSeries()
  {
    return isTotalSeries;
  }
  public void setIsTotalSeries(boolean isTotalSeries)
  {
    this.isTotalSeries = isTotalSeries;
  }
  
  /**
   * Returns the map's live key set, so later additions appear in it.
   */
  public Set getCategories()
  {
    return data.keySet();
  }
}
