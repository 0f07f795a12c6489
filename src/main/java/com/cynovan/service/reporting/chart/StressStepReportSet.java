package com.cynovan.service.reporting.chart;

import com.cynovan.util.db.DBConnectionPool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * This is an XY dataset that holds the information for stress step report
 */
public class StressStepReportSet extends ViewXYDataset
{
	/* General Logger */
	protected static final Category m_logCAT = Category.getInstance(StressStepReportSet.class.getName()+".GENERAL");

	/**
	 * Load the data based on a step load report
	 * @param tz the timezone to use when displaying dates
	 * @param breakdown the date breakdown to use
	 */
	public void load(TimeZone tz,int breakdown)
	{
		// Add the step data as series
		addSeries(getStressStepData(tz,breakdown));
	}

	/**
	 * Retrieve a vector of series that contain the information to insert into the dataset
	 * @param tz the timezone to use when displaying dates
	 * @param breakdown the date breakdown to use
	 * @return the result
	 */
	protected Vector getStressStepData(TimeZone tz,int breakdown)
	{
		// Create a result vector
		Vector data = new Vector();

		// Create the SQL
		String sSQL =	"select" +
						" v.UIViewID," +
						" v.UIViewName," +
						" ts.ScheduleTime," +
						" l.ConcurrentUsers," +
						" avg(ts.TimeToFirstByte+ts.DownloadTime) as DownloadTime," +
						" avg(ts.ObjectSizeInBytes) as ObjectSizeInBytes," +
						" cast(cast(datediff(s, '"+WPChart.convertDateToGMTString(getGmtStartDate())+"', ts.ScheduleTime) as float)/cast((l.Interval/1000) as float)*cast(l.ConcurrentUsers as float) as int) as NumUsers" +
						" from" +
						" UIView v with (nolock)" +
						" join TransactionSummaryData ts with (nolock) on (ts.UIViewID = v.UIViewID)" +
						" join TAStressStep s with (nolock) on (s.UIViewID = v.UIViewID)" +
						" join TAStressSchedulerLog l with (nolock) on (l.UIResourceID = v.UIResourceID and l.Scheduled = '"+WPChart.convertDateToGMTString(getGmtStartDate())+"')" +
						" where" +
						" v.UIViewID = "+getUIViewID()+
						" and ts.ScheduleTime >= '"+WPChart.convertDateToGMTString(getGmtStartDate())+"'" +
						" and ts.ScheduleTime < l.StopTime" +
						" group by" +
						" v.UIViewID," +
						" v.UIViewName," +
						" ts.ScheduleTime," +
						" l.Interval," +
						" l.ConcurrentUsers" +
						" order by" +
						" ScheduleTime";

		/* Connection */
		Connection connection = DBConnectionPool.getConnection();
		// The connection is always handed back in finally, including when the query throws.
		try
		{
			// Create the statement
			int curViewID = 0;
			ViewXYDataSeries series = null;
			long objectSize = 0;
			Statement statement = connection.createStatement();
			m_logCAT.debug(sSQL);
			ResultSet rs = statement.executeQuery(sSQL);
			if (rs != null)
			{
				// Create the error series
				ViewXYDataSeries errorSeries = new ViewXYDataSeries("Error");
				// The error series collects failures from the view and is appended last, only when
				// data is not empty.
				errorSeries.setIsStressTest(true);
				errorSeries.setIsErrorSeries(true);

				// Process the results
				while(rs.next())
				{
					// Check if there is a new view
					int viewID = rs.getInt("UIViewID");
					int numUsers = rs.getInt("ConcurrentUsers");
					// The query filters on a single view, so normally only one view series is
					// created. Starting curViewID at 0 assumes no view has ID 0.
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
					// Negative averages are treated the same as missing ones: y = 0 in the error
					// series and ERROR in the view series.
					if ((val < 0) || (val == ViewXYDataPoint.ERROR))
					{
						// NumUsers is computed in SQL from the elapsed seconds, the interval and
						// the concurrent users; for example, 120 s / 30 s * 5 = 20.
						errorSeries.addData(new StressXYDataPoint(time,0,rs.getLong("NumUsers")));
						series.addData(new StressXYDataPoint(time,ViewXYDataPoint.ERROR,rs.getLong("NumUsers")));
					}
					else
					{
						series.addData(new StressXYDataPoint(time,val,rs.getLong("NumUsers")));

						// Size
						objectSize = rs.getLong("ObjectSizeInBytes");
						// Only samples that did not fail can raise the recorded data size, and the
						// series keeps the maximum.
						if (objectSize > series.getDataSize())
							series.setDataSize(objectSize);
					}
				}

				// Okay, close the statement
				statement.close();

				/* If there are items in list, add to result */
				if (data.size() > 0)
					data.add(errorSeries);
			}
		}
		catch (Exception ex)
		{
			/* Log error */
			ex.printStackTrace();
			// The failing SQL is logged before the exception.
			m_logCAT.error(sSQL);
			m_logCAT.error("Error trying to retrieve stress test data",ex);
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
