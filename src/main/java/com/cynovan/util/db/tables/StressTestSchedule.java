/*
 * Describes a scheduled stress test for a resource and reads the schedule log for that resource.
 * Three user-count thresholds are read from WPProperties when the class is initialised, with
 * defaults of 20, 40 and 60. usersToLevel and levelToUsers convert between a user count and the
 * level constants, and getStressLevelString uses them to label an instance. getStatusString
 * compares the start time, stop time and completion flag with the current time to produce an HTML
 * span. load queries the log table for one resource, newest first, and parses times as UTC.
 */
package com.cynovan.util.db.tables;

import com.cynovan.util.WPProperties;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Category;

public class StressTestSchedule
{
	protected static final Category m_logCAT= Category.getInstance(StressTestSchedule.class.getName() + ".GENERAL");
	protected static final Category m_logCAT_SQL= Category.getInstance(StressTestSchedule.class.getName() + ".SQL");

	/**
	 * Read once when the class initialises, so later property changes are not seen through these
	 * fields.
	 */
	protected static int StressUsersLight= WPProperties.getInstance().getPropertyInt("StressUsersLight", 20);
	protected static int StressUsersMedium= WPProperties.getInstance().getPropertyInt("StressUsersMedium", 40);
	protected static int StressUsersHeavy= WPProperties.getInstance().getPropertyInt("StressUsersHeavy", 60);

	public static final int STRESS_LEVEL_HEAVY= 2;
	public static final int STRESS_LEVEL_MEDIUM= 1;
	public static final int STRESS_LEVEL_LIGHT= 0;

	String ID= "";
	int UIResourceID= 0;
	Date startTime= null;
	Date stopTime= null;
	int interval= 0;
	int testComplete= 0;
	int concurrentUsers= 0;

	public StressTestSchedule()
	{
	}

	public StressTestSchedule(String ID, int UIResourceID, Date startTime, Date stopTime, int interval, int testComplete, int concurrentUsers)
	{
		this.ID= ID;
		this.UIResourceID= UIResourceID;
		this.startTime= startTime;
		this.stopTime= stopTime;
		this.interval= interval;
		this.testComplete= testComplete;
		this.concurrentUsers= concurrentUsers;
	}

	public static int usersToLevel(int users)
	{
		// Thresholds are inclusive. With the defaults, 20 or fewer users is light, 21 to 40 is
		// medium and 41 or more is heavy. The heavy threshold plays no part here.
		if(users <= getStressUsersLight())
			return (StressTestSchedule.STRESS_LEVEL_LIGHT);
		else if(users <= getStressUsersMedium())
			return (StressTestSchedule.STRESS_LEVEL_MEDIUM);
		else
			return (StressTestSchedule.STRESS_LEVEL_HEAVY);
	}

	public static int levelToUsers(int level)
	{
		switch(level)
		{
			case STRESS_LEVEL_LIGHT: return (getStressUsersLight());
			case STRESS_LEVEL_MEDIUM: return (getStressUsersMedium());
			case STRESS_LEVEL_HEAVY: return (getStressUsersHeavy());
		}

		// A level outside the three constants maps to the light user count.
		return (getStressUsersLight());
	}

	public String getID()
	{
		return (ID);
	}

	public int getUIResourceID()
	{
		return (UIResourceID);
	}

	public Date getStartTime()
	{
		return (startTime);
	}

	public Date getStopTime()
	{
		return (stopTime);
	}

	public int getInterval()
	{
		return (interval);
	}

	public int getTestComplete()
	{
		return (testComplete);
	}

	public int getConcurrentUsers()
	{
		return (concurrentUsers);
	}

	/**
	 * Milliseconds between start and stop, which requires both dates to be set.
	 */
	public long getDuration()
	{
		return (stopTime.getTime() - startTime.getTime());
	}

	/**
	 * Labels the test by its concurrent users. With the defaults, 40 users gives Medium.
	 */
	public String getStressLevelString()
	{
		switch(StressTestSchedule.usersToLevel(getConcurrentUsers()))
		{
			case StressTestSchedule.STRESS_LEVEL_LIGHT:
				return ("Light");
			case StressTestSchedule.STRESS_LEVEL_MEDIUM:
				return ("Medium");
			case StressTestSchedule.STRESS_LEVEL_HEAVY:
				return ("Heavy");
		}

		return ("Heavy");
	}

	/**
	 * The checks run in order and the first match wins. For example, a test that stopped 10
	 * minutes ago with testComplete 0 skips In-progress and Completed and shows Updating Status,
	 * and it shows Scheduling Error once the 15-minute window has passed.
	 */
	public String getStatusString()
	{
		Date dtcurrentTime= new Date();

		// The grace window runs 15 minutes past the stop time, while an unfinished test can still
		// be reported as Updating Status.
		Calendar calStopTimePlus= Calendar.getInstance();
		calStopTimePlus.setTime(this.getStopTime());
		calStopTimePlus.add(Calendar.MINUTE, 15);

		if(this.getTestComplete() == 0 && this.startTime == null)
			return ("<span style='color:red;'>Awaiting Scheduling</span>");

		if(this.startTime != null && dtcurrentTime.getTime() < this.getStartTime().getTime())
			return ("<span style='color:red;'>Scheduled</span>");

		if(dtcurrentTime.getTime() >= this.getStartTime().getTime() && dtcurrentTime.getTime() <= this.getStopTime().getTime())
			return ("<span style='color:green;'>In-progress</span>");

		if(dtcurrentTime.getTime() > this.getStopTime().getTime() && this.getTestComplete() == 1)
			return ("<span style='color:darkgray;'>Completed</span>");

		if(dtcurrentTime.getTime() <= calStopTimePlus.getTime().getTime() && this.getTestComplete() == 0)
			return ("<span style='color:darkgray;'>Updating Status</span>");

		return ("<span style='color:red;'>Scheduling Error</span>");
	}

	public static List load(Connection dbConn, int UIResourceID)
	{
		Statement stmt= null;
		List items= null;

		SimpleDateFormat df= new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));

		// The nolock hint reads without waiting on locks, and ordering by Scheduled descending
		// puts the newest schedule first.
		String sql= "select * from TAStressSchedulerLog with (nolock) where UIResourceID=" + UIResourceID + " order by Scheduled desc";
		m_logCAT_SQL.info(sql);

		try
		{
			stmt= dbConn.createStatement();

			ResultSet rs= stmt.executeQuery(sql);
			if(rs != null)
			{
				items= new ArrayList();

				while (rs.next())
				{
					// Any value that fails to parse throws into the catch below, so the whole load
					// returns null rather than a partial list.
					items.add(new StressTestSchedule(rs.getString("TAStressSchedulerLogID"), rs.getInt("UIResourceID"), df.parse(rs.getString("Scheduled")), df.parse(rs.getString("StopTime")), rs.getInt("Interval"), rs.getInt("TestComplete"), rs.getInt("ConcurrentUsers")));
				}
			}
		}
		catch (Exception es)
		{
			m_logCAT_SQL.fatal("Error getting stress test schedules.", es);
			m_logCAT_SQL.error("Previous Error SQL: [" + sql + "]");

			items= null;
		}

		// The close runs after both success and failure, and errors from it are ignored.
		try
		{
			stmt.close();
		}
		catch(Exception e)
		{
		}

		return (items);
	}

	/**
	 * The threshold getters return the values read at class initialisation.
	 */
	public static int getStressUsersLight()
	{
		return (StressUsersLight);
	}

	public static int getStressUsersMedium()
	{
		return (StressUsersMedium);
	}

	public static int getStressUsersHeavy()
	{
		return (StressUsersHeavy);
	}
}
