/*
 * Schedules a stress test for the resource selected in the session. processRequest handles both
 * GET and POST. It parses the submitted start time in the user's time zone and derives the stop
 * time, user count and interval. It then asks a database function for the earliest available start
 * in that window, and inserts the test only when that start matches the request to the minute.
 * Success and each caught failure both forward to the same JSP; a failure adds an error message
 * and the submitted values so the form can be shown again.
 */
package com.cynovan.servlets;

import com.cynovan.util.db.DBConnectionPool;
import com.cynovan.util.db.WPDatabaseCalls;
import com.cynovan.util.db.tables.StressTestSchedule;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;

public class ScheduleStressTestServlet extends HttpServlet {
	//Log4j loggers
    protected static final Category m_logCAT = Category.getInstance(ScheduleStressTestServlet.class.getName() + ".GENERAL");
    /**
     * SQL text is logged through this separate category at info level before each statement runs,
     * so it can be switched on apart from general errors.
     */
    protected static final Category m_logCAT_SQL = Category.getInstance(ScheduleStressTestServlet.class.getName() + ".SQL");
	
	public static final int STATUS_NONE = 0;
	public static final int STATUS_SAVED = 1;
	public static final int STATUS_NOT_SAVED = 2;
	public static final int STATUS_DELETED = 3;
	public static final int STATUS_NOT_DELETED = 4;
	public static final int STATUS_NAME_NOT_SAVED = 5;
	public static final int STATUS_SCHEDULE_SAVED = 6;
	public static final int STATUS_SCHEDULE_DELETED = 7;
	
	public void init(ServletConfig config) throws ServletException {
    	super.init(config);
	}
	
	public void destroy() {
	}
	
	protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Relies on the session attributes g_sUserTimeZone and selectedResourceID; if either is
		// absent, its toString call throws inside the try and the failure is reported through the
		// catch below.
		HttpSession session=request.getSession();
		
		Connection connection = null;
		PreparedStatement stressTimeStatement = null;
		PreparedStatement createStressTestStatement = null;
		ResultSet rs = null;
		
		//date time will be submitted as string, so format is assumed
		SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm");
		// The formatter defined above, once set to the user's zone, parses this text and later
		// formats both times for the minute-level comparison and the error message.
		String suserTimeZoneStartTime = request.getParameter("userTimeZoneDateTime");
		String sDuration = request.getParameter("duration");
		String sLevel = request.getParameter("level");
		
		Date dtuserTimeZoneStartTime;
		Calendar calUserTimeZoneStartTime;
		Calendar calUserTimeZoneStopTime;
		// Minutes, since it is added to the stop time with Calendar.MINUTE; a non-numeric value
		// throws NumberFormatException into the catch below.
		int duration = 0;
		// Set below to two thirds of the duration in milliseconds, dividing first: a duration of
		// 30 gives 30/3=10, then 10*2*60*1000 = 1,200,000; a duration of 31 gives the same, since
		// the remainder is dropped.
		int interval = 0;
		int users = 0;
		int nResourceID;
		String sSQL;
		
		// Taken before the try, so the finally block returns it to the pool on the success path
		// and after the error forward alike.
		connection = DBConnectionPool.getConnection();
			
		try {
			//convert the submitted date/time to a date
			TimeZone tz = TimeZone.getTimeZone(session.getAttribute("g_sUserTimeZone").toString());
			// Setting the zone before parsing makes the wall-clock text a moment in the user's
			// zone; an ID that TimeZone does not recognise yields GMT.
			df.setTimeZone(tz);
			dtuserTimeZoneStartTime = df.parse(suserTimeZoneStartTime);
			//convert the start time to a calendar (UTC time, with userTimeZone offset)
			calUserTimeZoneStartTime = Calendar.getInstance(tz);	
			calUserTimeZoneStartTime.setTime(dtuserTimeZoneStartTime);

			//determine the duration of the test
			duration = Integer.parseInt(sDuration);
			//determine the interval of the test in milliseconds
			interval = (duration/3 * 2 * 60 * 1000);
			
			//create the stop time calendar, starting from the start time
			calUserTimeZoneStopTime = Calendar.getInstance(tz);	
			// Copies the start instant, then the duration is added in the same zone: a start of
			// 14:30 with duration 45 gives a stop of 15:15, rolling into the next day when needed.
			calUserTimeZoneStopTime.setTime(calUserTimeZoneStartTime.getTime());
			//add duration to current time
			calUserTimeZoneStopTime.add(Calendar.MINUTE, duration);
			
			//determine the number of users, this is determined by the level of stress
			users = StressTestSchedule.levelToUsers(Integer.parseInt(sLevel));
			//determine the resource
			nResourceID = Integer.parseInt(session.getAttribute("selectedResourceID").toString());
			
			//see if requested start time is available
			sSQL = "select * from dbo.udf_get_available_stress_time(?, ?)";
			stressTimeStatement = connection.prepareStatement(sSQL);
			// Start and stop are bound as timestamps; the function's first row is read as the
			// earliest available start for that window.
			stressTimeStatement.setTimestamp(1, WPDatabaseCalls.getTimestamp(calUserTimeZoneStartTime.getTime()));
			stressTimeStatement.setTimestamp(2, WPDatabaseCalls.getTimestamp(calUserTimeZoneStopTime.getTime()));
			m_logCAT_SQL.info(sSQL);
			rs = stressTimeStatement.executeQuery();
			Date earliestStartTime;
			if (rs != null) {
				// With no row returned the requested time is treated as free and scheduling goes
				// on.
				if (rs.next()) {
					//the earliest start time available is returned
					earliestStartTime = rs.getTimestamp("StartTime");
					rs.close();
					//check to see if the requested start time is available
					if (!df.format(earliestStartTime).equalsIgnoreCase(df.format(calUserTimeZoneStartTime.getTime()))) {
						// The comparison uses minute-level text in the user's zone, so seconds are
						// ignored. The suggested time replaces the submitted one so the catch
						// block returns it as the start attribute, filling the form with the next
						// free slot.
						suserTimeZoneStartTime = df.format(earliestStartTime);
						//this will be caught below
						throw new Exception("Unable to schedule stress test at '" + df.format(calUserTimeZoneStartTime.getTime()) + "'. The next available time is '" + suserTimeZoneStartTime + "'.");
					} 
				} 
			} 
			
			stressTimeStatement.close();
			
			//we can schedule the stress test now
			sSQL = "usp_TA1StressTestInsert " + nResourceID + ", ?, " + users + ", ?, " + interval;
			// Resource ID, user count and interval are joined into the call text; only the start
			// and stop times are bound, at positions 1 and 2.
			createStressTestStatement = connection.prepareStatement(sSQL);
			createStressTestStatement.setTimestamp(1, WPDatabaseCalls.getTimestamp(calUserTimeZoneStartTime.getTime()));
			createStressTestStatement.setTimestamp(2, WPDatabaseCalls.getTimestamp(calUserTimeZoneStopTime.getTime()));
			m_logCAT_SQL.info(sSQL);
			createStressTestStatement.execute();
			createStressTestStatement.close();

			RequestDispatcher dispatcher = request.getRequestDispatcher("/resource/rScheduleStressTest.jsp" );
    		// Removed before forwarding on both paths, so the JSP does not receive this request's
    		// form object.
    		request.removeAttribute("frmStressTestProperties");
			dispatcher.forward(request, response);
		}
		catch (Exception e) {
			m_logCAT.error(e);
			// A null message is replaced with a generic text, so the page always has an error to
			// show.
			String msg = e.getMessage();
			if (msg == null)
				msg = "An unknown error has occurred, unable to schedule stress test.";
			request.setAttribute("error", msg);
			// The submitted strings are handed back unchanged, except start, which may hold the
			// suggested time set above.
			request.setAttribute("start", suserTimeZoneStartTime);
			request.setAttribute("duration", sDuration);
			request.setAttribute("level", sLevel);
			RequestDispatcher dispatcher = request.getRequestDispatcher("/resource/rScheduleStressTest.jsp" );
    		request.removeAttribute("frmStressTestProperties");
			dispatcher.forward(request, response);
		}
		finally {
			try {
				// On success both statements were already closed; JDBC defines a second close as
				// having no effect, so this matters when an exception skipped the earlier close.
				if (stressTimeStatement != null)
					stressTimeStatement.close();
				if (createStressTestStatement != null)
					createStressTestStatement.close();
			}
			catch (Exception e) {
				m_logCAT.error(e);
			}
			DBConnectionPool.returnConnection(connection);
		}			
	}
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}
	
	public String getServletInfo() {
		return "This servlet schedules a stress test.";
	}
	

}
