/*
 * XYDataset over measurement values for one view between two dates, loaded from the database once
 * in the constructor. The query joins the view to its data source fields, data items and DMData01
 * values, ordered by data item then timestamp. Each run of consecutive rows with the same
 * "Name(InstanceName)" label becomes one series. Series are stored across three parallel vectors
 * indexed by series number, which the getters read directly. X values are epoch milliseconds
 * shifted by the zone offset, and Y values are the stored values. Change listeners are ignored
 * because the data never changes after loading.
 */
package com.cynovan.service.reporting.chart;

import com.jrefinery.data.DatasetChangeListener;
import com.jrefinery.data.XYDataset;
import com.cynovan.util.db.DBConnectionPool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.log4j.Category;

public class DDXYDataSource implements XYDataset
{
  /**
   * Logging category
   */
  protected final static Category m_logCAT = 
    Category.getInstance( DDXYDataSource.class.getName() + ".GENERAL" );

  /**
   * Logging category for SQL
   */
  protected final static Category m_logCAT_SQL = 
    Category.getInstance( DDXYDataSource.class.getName() + ".SQL" );

  /**
   * Index i in each of the three vectors belongs to the same series. A series is added to all
   * three at once, so their sizes stay equal.
   */
  Vector m_seriesNames = new Vector();
  Vector m_seriesXData = new Vector();
  Vector m_seriesYData = new Vector();
  
  protected int m_UIViewID;
  protected Date m_startDate;
  protected Date m_endDate;
  protected TimeZone m_timeZone;
  
  /**
   * Because load runs here and swallows its exceptions, a database failure yields an empty or
   * partial dataset instead of a thrown error.
   */
  public DDXYDataSource( int UIViewID, Date startDate, Date endDate, TimeZone timeZone )
  {
    super();
    m_UIViewID = UIViewID;
    m_startDate = startDate;
    m_endDate = endDate;
    m_timeZone = timeZone;
    load();
  }

  protected void load()
  {
		// The range includes the start timestamp and excludes the end one.
		String sSQL = "select f.Name, d.InstanceName, e.* from UIView a with (nolock) " +
			"join UIDataSource b with (nolock) on (b.UIViewID=a.UIViewID) " +
			"join UIDataSourceFields c with (nolock) on (c.UIDataSourceID=b.UIDataSourceID) " +
			"join DMDataItem d with (nolock) on (d.UIDataSourceFieldID=c.UIDataSourceFieldID) " +
			"join DMData01 e with (nolock) on (e.DMDataItemID=d.DMDataItemID) " +
			"join DMProfileItem f with (nolock) on (f.DMProfileItemID=d.DMProfileItemID) " +
			"where a.UIViewID = " + m_UIViewID + " " +
			"and e.TimeStamp >= '" + WPChart.convertDateToGMTString( m_startDate ) + "' " +
			"and e.TimeStamp < '" + WPChart.convertDateToGMTString( m_endDate ) + "' " +
			"order by e.DMDataItemID, e.TimeStamp";

		Connection connection = DBConnectionPool.getConnection();

		try {
			Vector xData = null;
			Vector yData = null;
			String seriesName = "";

			Statement statement = connection.createStatement();

			m_logCAT_SQL.debug(sSQL);

			ResultSet rs = statement.executeQuery(sSQL);

			if (rs != null) {
        while (rs.next()) {
          String label = rs.getString("Name") + "(" + rs.getString("InstanceName") + ")";
          // A new series opens only when the label differs from the previous row's. Adjacent data
          // items with an identical label merge into one series, while a label that returns after
          // a different one gets a second entry.
          if (label.compareTo(seriesName) != 0) {
             seriesName = label;
             m_seriesNames.add(label);
             xData = new Vector();
             m_seriesXData.add(xData);
             yData = new Vector();
             m_seriesYData.add(yData);
          }
          long time = rs.getTimestamp("TimeStamp").getTime();
          // The offset is computed for each point, so daylight changes inside the range apply
          // point by point. For example, at UTC-5 a time t is stored as t - 18000000.
          xData.add(new Long(time + m_timeZone.getOffset(time)));
          yData.add(new Double(rs.getDouble("Value")));
        }
				statement.close();
      }
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			DBConnectionPool.returnConnection(connection);
		}
	}
  
  /**
   * An index outside the vectors throws ArrayIndexOutOfBoundsException from elementAt.
   */
  public Number getXValue(int seriesIndex, int itemIndex) {
    return (Long)((Vector)m_seriesXData.elementAt(seriesIndex)).elementAt(itemIndex);
  }

  public Number getYValue(int seriesIndex, int itemIndex) {
    return (Double)((Vector)m_seriesYData.elementAt(seriesIndex)).elementAt(itemIndex);
  }

  public int getItemCount(int seriesIndex) {
    return ((Vector)m_seriesXData.elementAt(seriesIndex)).size();
  }

  public int getSeriesCount() {
    return m_seriesNames.size(); 
  }

  public String getSeriesName(int seriesIndex) {
    return m_seriesNames.elementAt(seriesIndex).toString();
  }

	public int getLegendItemCount() {
		return getSeriesCount();
	}

	public String[] getLegendItemLabels() {
		String[] labels = new String[getLegendItemCount()];
		
		for (int i = 0; i < getLegendItemCount(); i++) {
			labels[i] = getSeriesName(i);
		}
		return labels;
	}
	
	/**
	 * Nothing is registered or notified, since the data is fixed once the constructor has
	 * finished.
	 */
	public void removeChangeListener(DatasetChangeListener datasetChangeListener)
	{
	}
	public void addChangeListener(DatasetChangeListener datasetChangeListener)
	{
	}
  
}
