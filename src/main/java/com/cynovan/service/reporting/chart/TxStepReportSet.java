package com.cynovan.service.reporting.chart;

import com.cynovan.util.db.DBConnectionPool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * Objects of this class handle retrieving data from the database,
 * organizing it, and storing it for access during chart rendering.
 * This class produces a number of data series, one for each view
 * which appears in the database during the specified time period,
 * plus an error series.
 * 
 */
public class TxStepReportSet extends ViewXYDataset
{
	protected final static Category m_logCAT_SQL =
		Category.getInstance(TxStepReportSet.class.getName() + ".SQL");

	/////////////////////////////////////////////////////////////////////////

	/**
	 * Loads the data in this dataset in UI-Resolution format
	 * @param resTZ Time zone to be used for the X axis offset
	 */
	public void load(TimeZone resTZ, int day_breakdown)
	{
		addSeries(getTXStepData(resTZ, day_breakdown));
	}
	
	/////////////////////////////////////////////////////////////////////////

	/**
	 * Gets the actual transaction data from the database
	 * @param resTZ Time zone to be used for the X axis offset
	 * @return Vector containing one ViewXYDataSeries per view,
	 *   followed by the error series if any view was found
	 */
	protected Vector getTXStepData(TimeZone resTZ, int day_breakdown)
	{
		String sSQL;
	
		// Holds one series per view in first-seen order, with the error series appended last.
		Vector data = new Vector();
		// put the data into objects
		sSQL = "usp_execute_transactionsinglestep " +
			getUIViewID() + ", '" +
			WPChart.convertDateToGMTString(getGmtStartDate()) + "', '" +
			WPChart.convertDateToGMTString(getGmtEndDate()) + "', " + 0 + ", " +
			"'" + ChartDataCache.getDBBreakDown(day_breakdown) +"'";
	
		Connection con = DBConnectionPool.getConnection();
		try
		{
			long lgTotalTime, objectSize = 0L;
			long start = Long.MAX_VALUE;
			long end = Long.MIN_VALUE;
			int curViewID = 0;
			
			long gmtTime;
			ViewXYDataSeries series = null;
			double val;
			
			Statement stmt = con.createStatement();

			m_logCAT_SQL.debug(sSQL);
			ResultSet rset = stmt.executeQuery(sSQL);
			if (null != rset)
			{
				// One shared error series collects a 0.0 point at the time of every failed row,
				// across all views.
				ViewXYDataSeries errSeries = new ViewXYDataSeries("Error");
				errSeries.setIsErrorSeries(true);
				
				while (rset.next())
				{
					int UIViewID = rset.getInt("UIViewID");
					// Rows must be grouped by UIViewID. A UIViewID of 0 on the first row leaves
					// series null.
					if(UIViewID != curViewID) {
						
						curViewID = UIViewID;
						
						series = new ViewXYDataSeries(
							rset.getString("UIViewName"));
						series.setUIViewID(UIViewID);
						data.add(series);
					}

					// ScheduleTime is read as a string and parsed.
					gmtTime = WPChart.parseDateString(rset.getString("ScheduleTime")).getTime();
	
					if(gmtTime < start) start = gmtTime;
					if(gmtTime > end) end = gmtTime;
							
					lgTotalTime = rset.getLong("DownloadTime");
					val = lgTotalTime/1000.0;
					// A negative or null DownloadTime marks the view's point as ERROR and adds a
					// matching marker to the error series.
					if(val < 0 || rset.wasNull()) {
						errSeries.addData(new ViewXYDataPoint(gmtTime, 0.0, resTZ));
						series.addData(new ViewXYDataPoint(gmtTime, ViewXYDataPoint.ERROR, resTZ));
					}
					else {

						series.addData(new ViewXYDataPoint(gmtTime, val, resTZ));
	
						objectSize = rset.getLong("ObjectSizeInBytes");
						
						if (objectSize > series.getDataSize()) {
							
							series.setDataSize(objectSize);
						}						
					}
				}
				stmt.close();				
				// The error series is added only when at least one view series exists. Because it
				// comes last, addSeries records errorIndex as the view count.
				if(data.size() > 0)
					data.add(errSeries);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			DBConnectionPool.returnConnection(con);
		}
	
		return data;
	}
}
