package com.cynovan.service.reporting.chart;

import com.cynovan.util.db.DBConnectionPool;

import java.sql.Connection;
import java.util.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Objects of this class handle retrieving data from the database,
 * organizing it, and storing it for access during chart rendering.
 * This class produces two sets of data - one for each view within
 * the selected resource, and one for an overall total.
 *
 */
public class TxFullReportSet extends ViewCategoryDataset
{
	protected final static Logger m_logCAT_SQL =
		Logger.getLogger(TxFullReportSet.class.getName() + ".SQL");

	protected final static Logger m_logCAT =
		Logger.getLogger(TxFullReportSet.class.getName() + ".GENERAL");

	/////////////////////////////////////////////////////////////////////////

	/**
	 * Loads the data in this dataset in UI-Resolution format
	 * @param resTZ Time zone to be used for the X axis offset
	 */
	public void load(TimeZone resTZ, int day_breakdown)
	{
		// Per-view series go in first with recalc off; the Vector overload calls updateValues for
		// each, so the cached min and max cover only view series.
		addSeries(getTXReportData(resTZ, day_breakdown));
		// The total series is stored apart from the indexed list. It never counts in
		// getSeriesCount or the axis min and max. It may be null if the query returned no result
		// set.
		addSeries(getTXTotalReportData(resTZ, day_breakdown), false);
	}
	
	/////////////////////////////////////////////////////////////////////////

	/**
	 * Gets the actual transaction data from the database
	 * @param resTZ Time zone to be used for the X axis offset
	 * @return Vector containing the data, as a ViewXYDataSeries per view
	 */
	protected Vector getTXReportData(TimeZone resTZ, int day_breakdown)
	{
		String sSQL;
	
		// Per-view series are appended in the order their UIViewID first appears in the result
		// set. Empty if the query fails or returns no rows.
		Vector data = new Vector();
		// put the data into objects
		sSQL = "usp_execute_transactionfullreport " +
			getUIResourceID() + ", '" +
			WPChart.convertDateToGMTString(getGmtStartDate()) + "', '" +
			WPChart.convertDateToGMTString(getGmtEndDate()) + "', " + 0 + ", " +
			"'" + ChartDataCache.getDBBreakDown(day_breakdown) +"'";
			
		// The connection goes back to the pool in the finally block even when the query throws.
		Connection con = DBConnectionPool.getConnection();
		try
		{
			Date dt1;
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
				while (rset.next())
				{
					int UIViewID = rset.getInt("UIViewID");
					// Rows must come grouped by UIViewID. A view that reappears after another view
					// gets a second, separate series. curViewID starts at 0, so the first row's
					// series is never created if its UIViewID is 0.
					if(UIViewID != curViewID) {
						
						curViewID = UIViewID;
						
						series = new ViewXYDataSeries(
							rset.getString("UIViewName"));
						series.setUIViewID(UIViewID);
						data.add(series);
						
						m_logCAT.debug("Categories: " + doRender(getCategories()));
					}

					dt1 = rset.getTimestamp("ScheduleTime");
// handle the empty row possibility
					if(!(dt1 == null)) {
						gmtTime = (dt1.getTime());
						lgTotalTime = rset.getLong("DownloadTime");
						val = (lgTotalTime)/1000.0;
						// wasNull refers to the last column read, DownloadTime. A null time
						// becomes the ERROR marker rather than 0.
						if(rset.wasNull()) {
							val = ViewXYDataPoint.ERROR;							
						}
						objectSize = rset.getLong("ObjectSizeInBytes");					
					} else {
						// A row with no ScheduleTime is plotted with value 0 at the earliest time
						// seen so far. On the first row that is Long.MAX_VALUE.
						gmtTime = start; // just to stop the axis
						val = 0;
					}
					
	
					if(gmtTime < start) start = gmtTime;
					if(gmtTime > end) end = gmtTime;
							
					// Both branches add the point. Only non-error, non-negative rows may raise the
					// series data size.
					if(val < 0 || val == ViewXYDataPoint.ERROR) {
						series.addData(new ViewXYDataPoint(gmtTime, val, resTZ));			
					}
					else {

						series.addData(new ViewXYDataPoint(gmtTime, val, resTZ));
	
						
						
						// The data size keeps the largest ObjectSizeInBytes seen. objectSize carries over
						// from the previous row when ScheduleTime is null.
						if (objectSize > series.getDataSize()) {
							
							series.setDataSize(objectSize);
						}						
					}					
				}
				stmt.close();				
			}
		}
		catch (Exception e)
		{
			// Errors are only printed. The caller gets whatever series were built before the
			// failure.
			e.printStackTrace();
		}
		finally
		{
			DBConnectionPool.returnConnection(con);
		}
		m_logCAT.debug("Categories: " + doRender(getCategories()));

		return data;
	}

	/////////////////////////////////////////////////////////////////////////

	/**
	 * Gets the actual transaction total data from the database
	 * @param resTZ Time zone to be used for the X axis offset
	 * @return ViewXYDataSeries containing the total data
	 */
	protected ViewXYDataSeries getTXTotalReportData(TimeZone resTZ, int day_breakdown)
	{
		String sSQL;

		// Stays null when no result set comes back. addSeries ignores a null series.
		ViewXYDataSeries series = null;
		
		// put the data into objects
		sSQL = "usp_execute_transactionfullreport_total " +
			getUIResourceID() + ", '" +
			WPChart.convertDateToGMTString(getGmtStartDate()) + "', '" +
			WPChart.convertDateToGMTString(getGmtEndDate()) + "', " + 0 + ", " +
			"'" + ChartDataCache.getDBBreakDown(day_breakdown) +"'";
			
		Connection con = DBConnectionPool.getConnection();
		try
		{
			Date dt1;
			long lgTotalTime, objectSize = 0L;
			long start = Long.MAX_VALUE;
			long end = Long.MIN_VALUE;
			
			long gmtTime;
			double val;
			
			Statement stmt = con.createStatement();

			m_logCAT_SQL.debug(sSQL);
			ResultSet rset = stmt.executeQuery(sSQL);
			if (null != rset)
			{

				// The total flag makes addSeries keep this series out of the indexed data list.
				series = new ViewXYDataSeries("Avg Total Time");
				series.setIsTotalSeries(true);
				
				
				while (rset.next())				
				{

					dt1 = rset.getTimestamp("ScheduleTime");
// handle the empty row possibility
					if(!(dt1 == null)) {
						gmtTime = (dt1.getTime());
						lgTotalTime = rset.getLong("DownloadTime");
						val = (lgTotalTime)/1000.0;
						if(rset.wasNull()) {
							val = ViewXYDataPoint.ERROR;							
						}
						objectSize = rset.getLong("ObjectSizeInBytes");					
					} else {
						// As in the per-view query, a row with no date lands at the earliest time
						// seen so far, with value 0.
						gmtTime = start; // just to stop the axis
						val = 0;
					}
					
	
					if(gmtTime < start) start = gmtTime;
					if(gmtTime > end) end = gmtTime;
							
					if(val < 0 || val == ViewXYDataPoint.ERROR) {
						series.addData(new ViewXYDataPoint(gmtTime, val, resTZ));			
					}
					else {

						series.addData(new ViewXYDataPoint(gmtTime, val, resTZ));
	
						
						
						// Same rule as the per-view data: only valid rows can raise the recorded
						// data size.
						if (objectSize > series.getDataSize()) {
							
							series.setDataSize(objectSize);
						}						
					}						
				}
				stmt.close();				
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
		m_logCAT.debug("Categories - Total: " + doRender(getCategories()));

		return series;
	}
}
