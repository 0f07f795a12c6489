package com.cynovan.service.reporting.chart;

import com.cynovan.util.db.DBConnectionPool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * This is a category dataset that holds the information for stress full load report
 */
public class StressFullReportSet extends ViewCategoryDataset
{
	/* Loggers */
	protected static final Category m_logCAT_SQL = Category.getInstance(StressFullReportSet.class.getName()+".SQL");

	/**
	 * Load the data based on a full load report
	 * @param tz the timezone to use when displaying dates
	 * @param breakdown the date breakdown to use
	 */
	public void load(TimeZone tz,int breakdown)
	{
		// Add the stress data as series
		addSeries(getStressReportData(tz,breakdown));
	}

	/**
	 * Retrieve a vector of vectors that contain the information to insert into the category dataset
	 * @param tz the timezone to use when displaying dates
	 * @param breakdown the date breakdown to use
	 * @return the result
	 */
	protected Vector getStressReportData(TimeZone tz,int breakdown)
	{
		// Create a result vector
		Vector data = new Vector();

		// Create the SQL
		String sSQL =	"select" +
						" v.UIViewID," +
						" v.UIViewName," +
						" ts.ScheduleTime," +
						" avg(ts.TimeToFirstByte+ts.DownloadTime) as DownloadTime," +
						" avg(ts.ObjectSizeInBytes) as ObjectSizeInBytes," +
						" cast(cast(datediff(s, '"+WPChart.convertDateToGMTString(getGmtStartDate())+"', ts.ScheduleTime) as float)/cast((l.Interval/1000) as float)*cast(l.ConcurrentUsers as float) as int) as NumUsers" +
						" from" +
						" UIView v with (nolock)" +
						" join TransactionSummaryData ts with (nolock) on (ts.UIViewID = v.UIViewID)" +
						" join TAStressStep s with (nolock) on (s.UIViewID = v.UIViewID)" +
						" join TAStressSchedulerLog l with (nolock) on (l.UIResourceID = v.UIResourceID and l.Scheduled = '"+WPChart.convertDateToGMTString(getGmtStartDate())+"')" +
						" where" +
						" v.UIResourceID = "+getUIResourceID()+
						" and ts.ScheduleTime >= '"+WPChart.convertDateToGMTString(getGmtStartDate())+"'" +
						" and ts.ScheduleTime < l.StopTime" +
						" group by" +
						" v.UIViewID," +
						" s.StepNumber," +
						" v.UIViewName," +
						" ts.ScheduleTime," +
						" l.Interval," +
						" l.ConcurrentUsers" +
						" order by" +
						" s.StepNumber," +
						" ScheduleTime";

		/* Connection */
		Connection connection = DBConnectionPool.getConnection();
		// The connection goes back to the pool in finally, whether or not the query succeeds.
		try
		{
			// Create the statement
			int curViewID = 0;
			ViewXYDataSeries series = null;
			long objectSize = 0;
			Statement statement = connection.createStatement();
			m_logCAT_SQL.debug(sSQL);
			ResultSet rs = statement.executeQuery(sSQL);
			if (rs != null)
			{
				// Create the error series
				ViewXYDataSeries errorSeries = new ViewXYDataSeries("Error");
				errorSeries.setIsStressTest(true);
				errorSeries.setIsErrorSeries(true);
					
				// Process the results
				while(rs.next())
				{
					// Check if there is a new view
					int viewID = rs.getInt("UIViewID");
					// A new series starts whenever the view changes from the previous row. Rows
					// are ordered by step, so a view that shows up in rows that are not next to
					// each other gets more than one series. Starting curViewID at 0 means a view
					// with ID 0 would have no series.
					if (viewID != curViewID)
					{
						// Update the view ID
						curViewID = viewID;

						// Process the series
						series = new ViewXYDataSeries(rs.getString("UIViewName"));
						series.setUIViewID(viewID);
						series.setIsStressTest(true);
						data.add(series);
					}

					// Download time
					double val = rs.getLong("DownloadTime")/1000.0;
					if (rs.wasNull() == true)
					{
						val = ViewXYDataPoint.ERROR;
					}

					// Make the record
					long time = rs.getTimestamp("ScheduleTime").getTime();
					// For a failed sample, the error series gets y = 0 at that time, and the
					// view's own series gets the ERROR marker.
					if ((val < 0) || (val == ViewXYDataPoint.ERROR))
					{
						// NumUsers is the elapsed seconds divided by the interval in seconds,
						// times the concurrent users. For example, 300 s with an interval of 60000
						// ms and 10 users gives 5 * 10 = 50.
						errorSeries.addData(new StressXYDataPoint(time,0,rs.getLong("NumUsers")));
						series.addData(new StressXYDataPoint(time,ViewXYDataPoint.ERROR,rs.getLong("NumUsers")));
					}
					else
					{
						series.addData(new StressXYDataPoint(time,val,rs.getLong("NumUsers")));
						objectSize = rs.getLong("ObjectSizeInBytes");
						// The series keeps the largest average object size among its samples that
						// did not fail.
						if (objectSize > series.getDataSize())
							series.setDataSize(objectSize);
					}
				}

				// Okay, close the results
				rs.close();

				/* If there are items in list, add to result */
				if (data.size() > 0)
					data.add(errorSeries);
			}

			// Close the statement
			statement.close();
		}
		catch (Exception ex)
		{
			/* Log error */
			ex.printStackTrace();
			// The SQL text is logged so that a failing query can be rerun by hand.
			m_logCAT_SQL.error(sSQL);
			m_logCAT_SQL.error("Error trying to retrieve stress test data",ex);
		}
		finally
		{
			/* Free the connection */
			DBConnectionPool.returnConnection(connection);
		}

		// Return the list
		return data;
	}
}
