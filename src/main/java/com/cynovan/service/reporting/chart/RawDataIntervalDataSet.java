package com.cynovan.service.reporting.chart;

import com.jrefinery.data.AbstractDataset;
import com.jrefinery.data.HighLowDataset;

import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

/**
 * A dataset that contains a set of points that represents the ranges occupied by items
 */
public class RawDataIntervalDataSet extends AbstractDataset implements HighLowDataset
{
	/**
	 * Each item is one whole series, holding one interval from start to end plus details about the
	 * object.
	 */
	class RawDataIntervalDataSetItem
		{
		protected int m_viewID;
		protected String m_url;
		protected Date m_objectTimeStamp;
		protected Double m_start;
		protected Double m_end;
		protected long m_size;
		protected String m_baseurl;

		public RawDataIntervalDataSetItem(int viewID,String url,String baseurl,Date objectTimeStamp,Double start,Double end,long size)
			{
			m_viewID = viewID;
			m_url = url;
			m_objectTimeStamp = objectTimeStamp;
			m_start = start;
			m_end = end;
			m_size = size;
			m_baseurl = baseurl;
			}

		public String toString()
			{
			return m_url;
			}
		}

	/**
	 * One element per series; the series index is the position in this Vector.
	 */
	protected Vector m_data = new Vector();

	/**
	 * Add an item
	 * @param viewID the view about the data
	 * @param url the url
	 * @param baseurl the base url of the view (for comparisons)
	 * @param objectTimeStamp the time the url was downloaded
	 * @param start the time the download started
	 * @param end the time the download ended
	 * @param size the size of the object
	 */
	public void addDataItem(int viewID,String url,String baseurl,Date objectTimeStamp,Double start,Double end,long size)
		{
		m_data.add(new RawDataIntervalDataSetItem(viewID,url,baseurl,objectTimeStamp,start,end,size));
		}

	/**
	 * Command getDownloadTime
	 */
	public int getDownloadTime(int series)
		{
		// Both ends are cut to int before subtracting. For example, start 1.7 and end 3.2 give 3 -
		// 1 = 2.
		return getHighTime(series) - getLowTime(series);
		}

	/**
	 * Command getSize
	 */
	public long getSize(int series)
		{
		// Retrieve the item
		RawDataIntervalDataSetItem i = (RawDataIntervalDataSetItem)m_data.elementAt(series);
		// elementAt throws for an index out of range; this check only catches a null element
		// stored in the Vector.
		if (i == null)
			return 0;

		// Return the value
		return i.m_size;
		}

	/**
	 * Command getHighTime
	 */
	public int getHighTime(int series)
		{
		// A null end value counts as 0.
		Number num = getHighValue(series,0);
		if (num == null)
			return 0;
		return num.intValue(); 
		}

	/**
	 * Command getLowTime
	 */
	public int getLowTime(int series)
		{
		Number num = getLowValue(series,0);
		if (num == null)
			return 0;
		return num.intValue();
		}

	/**
	 * Command getHighValue
	 */
	public Number getHighValue(int series,int item)
		{
		// Retrieve the item
		RawDataIntervalDataSetItem i = (RawDataIntervalDataSetItem)m_data.elementAt(series);
		// The item index is ignored, because every series has exactly one item.
		if (i == null)
			return null;

		// Return the value
		return i.m_end;
		}

	/**
	 * Command getLowValue
	 */
	public Number getLowValue(int series,int item)
		{
		// Retrieve the item
		RawDataIntervalDataSetItem i = (RawDataIntervalDataSetItem)m_data.elementAt(series);
		if (i == null)
			return null;

		// Return the value
		return i.m_start;
		}

	/**
	 * Command getBaseUrl
	 */
	public String getBaseUrl()
		{
		// Retrieve the item
		RawDataIntervalDataSetItem i = (RawDataIntervalDataSetItem)m_data.elementAt(0);
		// This reads the first item only, and elementAt(0) throws if nothing has been added.
		if (i == null)
			return null;

		// Return the value
		return i.m_baseurl;
		}

	/**
	 * Command getObjectTimeStamp
	 */
	public Date getObjectTimeStamp()
		{
		// Retrieve the item
		RawDataIntervalDataSetItem i = (RawDataIntervalDataSetItem)m_data.elementAt(0);
		if (i == null)
			return null;

		// Return the value
		return i.m_objectTimeStamp;
		}

	/**
	 * Command getOpenValue
	 */
	public Number getOpenValue(int series,int item)
		{
		// Retrieve the item
		RawDataIntervalDataSetItem i = (RawDataIntervalDataSetItem)m_data.elementAt(series);
		if (i == null)
			return null;

		// Return the value
		return i.m_start;
		}

		/**
		 * Command getCloseValue
		 */
		public Number getCloseValue(int series,int item)
		{
		// Retrieve the item
		RawDataIntervalDataSetItem i = (RawDataIntervalDataSetItem)m_data.elementAt(series);
		if (i == null)
			return null;

		// Return the value
		return i.m_end;
		}

	/**
	 * Command getVolumeValue
	 */
		public Number getVolumeValue(int series,int item)
		{
		// This dataset has no volume values.
		return null;
		}

	/**
	 * Command getItemCount
	 */
	public int getItemCount(int series)
		{
		// Every series holds one item, which is its single interval.
		return 1;
		}

	/**
	 * Command getXValue
	 */
	public Number getXValue(int series,int item)
		{
		// Retrieve the item
		RawDataIntervalDataSetItem i = (RawDataIntervalDataSetItem)m_data.elementAt(series);
		// The x value is the start of the interval, the same as the low and open values.
		if (i == null)
			return null;

		// Return the value
		return i.m_start;
		}

	/**
	 * Command getYValue
	 */
	public Number getYValue(int series,int item)
		{
		// The y value is the series index, so each interval is drawn on its own row.
		return new Double(series);
		}

	/**
	 * Command getSeriesCount
	 */
	public int getSeriesCount()
		{
		int iSize = 0;
		try {iSize = m_data.size();} catch (Exception ex) {}
		return iSize;
		}

	/**
	 * Command getSeriesName
	 */
	public String getSeriesName(int series)
		{
		// Retrieve the item
		RawDataIntervalDataSetItem item = (RawDataIntervalDataSetItem)m_data.elementAt(series);
		if (item == null)
			return null;

		// Return the value
		return item.m_url;
		}

	/**
	 * Command getLegendItemCount
	 */
	public int getLegendItemCount()
		{
		// There is one legend entry per series, the same count as getSeriesCount.
		return m_data.size();
		}

	/**
	 * Command getLegendItemLabels
	 */
	public String[] getLegendItemLabels()
		{
		String[] labels = new String[m_data.size()];

		Iterator iter = m_data.iterator();
		int i = 0;
		while (iter.hasNext())
			{
			// The label is the item's toString, which is its url.
			labels[i] = iter.next().toString();
			++i;
			}

		return labels;
		}
}
