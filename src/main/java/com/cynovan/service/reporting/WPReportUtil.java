package com.cynovan.service.reporting;

import com.cynovan.util.db.DBConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * Database look-ups and date spans for WPReport.
 * Times in the database are UTC; a report day is 24 hours counted from the report start,
 * which is midnight in the user's zone.
 */
public class WPReportUtil
{
	private static final Category m_logCAT = Category.getInstance(WPReportUtil.class.getName() + ".GENERAL");
	private static final Category m_logCAT_SQL = Category.getInstance(WPReportUtil.class.getName() + ".SQL");

	/**
	 * Report days are fixed spans of these milliseconds, so day i always starts i * DAY after the
	 * period start, even across a DST change.
	 */
	private static final long DAY = 86400000L;
	private static final long HOUR = 3600000L;

	/**
	 * Users to send a report to: those of the account (0 = all), or of the account owning the
	 * resource, who take the daily or weekly report and have an e-mail address. With midnightOnly
	 * only users whose zone is in the comma separated tzSearch list; in recovery only users whose
	 * report for the period is not in ReportLog yet.
	 */
	public static List getUsers( int accountID, int resourceID, String sGMTStartDate, String sGMTEndDate, boolean weekly,
		boolean midnightOnly, String tzSearch, boolean recovery ) throws SQLException
	{
		String sql = "select u.UIUserID, u.UserName, u.Email, u.FirstName, u.LastName, u.TimeZoneName, u.TimeZoneOffsetInMin," +
			" u.EmbeddedReport, a.UIRootAccountID, a.UIAccountID, a.AccountName from UIUserData u join UIAccount a on a.UIAccountID = u.UIAccountID" +
			" where u.Email is not null and u.Email <> '' and " + ( weekly ? "u.WeeklyReport" : "u.DailyReport" ) + " = 1";
		if ( accountID > 0 )
			sql += " and u.UIAccountID = ?";
		if ( resourceID > 0 )
			sql += " and u.UIAccountID = (select r.UIAccountID from UIResource r where r.UIResourceID = ?)";
		sql += " order by a.AccountName, u.UserName";
		m_logCAT_SQL.debug( sql );

		List rows = new ArrayList();
		Connection conn = DBConnectionPool.getConnection();
		try
		{
			PreparedStatement stmt = conn.prepareStatement( sql );
			// Parameters are bound in the order their conditions were appended, so account and
			// resource may both be given.
			int p = 1;
			if ( accountID > 0 )
				stmt.setInt( p++, accountID );
			if ( resourceID > 0 )
				stmt.setInt( p++, resourceID );
			ResultSet rs = stmt.executeQuery();
			while ( rs.next() )
				rows.add( new Object[] { rs.getString( "UIUserID" ), rs.getString( "UserName" ), rs.getString( "Email" ),
					rs.getString( "FirstName" ), rs.getString( "LastName" ), rs.getString( "TimeZoneName" ),
					new Integer( rs.getInt( "TimeZoneOffsetInMin" ) / 60 ), Boolean.valueOf( rs.getBoolean( "EmbeddedReport" ) ),
					new Integer( rs.getInt( "UIRootAccountID" ) ), new Integer( rs.getInt( "UIAccountID" ) ), rs.getString( "AccountName" ) } );
			// All rows are read and the statement closed before isReportLogged runs its own
			// queries on this connection.
			stmt.close();

			// A null list gives an empty set, so with midnightOnly no user passes. Names must
			// match exactly as getTimeZoneSearchList writes them.
			Set zones = new HashSet( Arrays.asList( tzSearch == null ? new String[0] : tzSearch.split( "," ) ) );
			List users = new ArrayList();
			for ( Iterator it = rows.iterator(); it.hasNext(); )
			{
				Object[] r = (Object[]) it.next();
				WPRUser user = WPRUser.createOrGetNamedWPRUser( (String) r[0], (String) r[1], (String) r[2], (String) r[3], (String) r[4],
					(String) r[5], ( (Integer) r[6] ).intValue(), ( (Boolean) r[7] ).booleanValue(), ( (Integer) r[8] ).intValue(),
					( (Integer) r[9] ).intValue(), (String) r[10] );
				if ( midnightOnly && !zones.contains( user.getTimeZone() ) )
					continue;
				if ( recovery && isReportLogged( conn, user, sGMTStartDate, sGMTEndDate, weekly ) )
					continue;
				users.add( user );
			}
			return users;
		}
		finally
		{
			DBConnectionPool.returnConnection( conn );
		}
	}

	/**
	 * Whether ReportLog holds the user's report for the period, as WPReport writes it.
	 */
	private static boolean isReportLogged( Connection conn, WPRUser user, String sGMTStartDate, String sGMTEndDate, boolean weekly )
		throws SQLException
	{
		Date start = new Date(), end = new Date();
		// Europe/London users get UTC midnights, so in summer their period starts an hour after
		// London midnight. This must agree with the ReportTimeStamp that WPReport logs.
		String zone = user.getTimeZone().equalsIgnoreCase( "Europe/London" ) ? "UTC" : user.getTimeZone();
		getDateSpan( sGMTStartDate, sGMTEndDate, start, end, TimeZone.getTimeZone( zone ), weekly );
		// The start is matched as UTC text to the millisecond: local midnight in a GMT-5 zone
		// becomes 05:00:00.000 of that day.
		SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );
		df.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		String sql = "select count(*) from ReportLog where UIUserID = ? and Type = ? and ReportTimeStamp = ?";
		m_logCAT_SQL.debug( sql );
		PreparedStatement stmt = conn.prepareStatement( sql );
		try
		{
			stmt.setString( 1, user.getId() );
			stmt.setString( 2, weekly ? "weekly" : "daily" );
			stmt.setString( 3, df.format( start ) );
			ResultSet rs = stmt.executeQuery();
			return rs.next() && rs.getInt( 1 ) > 0;
		}
		finally
		{
			stmt.close();
		}
	}

	/**
	 * Sets start and end to the report period: local midnight of the given days (yyyy-MM-dd, end
	 * exclusive) in the zone, or without dates the previous day (or 7 days) up to today's midnight.
	 */
	public static void getDateSpan( String sGMTStartDate, String sGMTEndDate, Date start, Date end, TimeZone tz, boolean weekly )
	{
		int days = weekly ? 7 : 1;
		Calendar cal = Calendar.getInstance( tz );
		if ( sGMTStartDate == null )
		{
			cal.set( Calendar.HOUR_OF_DAY, 0 );
			cal.set( Calendar.MINUTE, 0 );
			cal.set( Calendar.SECOND, 0 );
			cal.set( Calendar.MILLISECOND, 0 );
			// Calendar.add keeps the wall-clock time, so across a DST change the span is 23 or 25
			// hours.
			cal.add( Calendar.DATE, -days );
		}
		else
			cal.setTime( parseDay( sGMTStartDate, tz ) );
		start.setTime( cal.getTimeInMillis() );
		cal.add( Calendar.DATE, days );
		// An explicit end day is exclusive: its own local midnight ends the span.
		end.setTime( sGMTEndDate == null ? cal.getTimeInMillis() : parseDay( sGMTEndDate, tz ).getTime() );
	}

	private static Date parseDay( String day, TimeZone tz )
	{
		// This format is lenient by default, so an out-of-range day rolls over and text after the
		// date is ignored.
		SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd" );
		df.setTimeZone( tz );
		try
		{
			return df.parse( day );
		}
		catch ( ParseException e )
		{
			throw new IllegalArgumentException( "Invalid date: " + day );
		}
	}

	/**
	 * Zones whose local time is now in the midnight hour, as a comma separated list.
	 */
	public static String getTimeZoneSearchList()
	{
		return getTimeZoneSearchList( false, 0 );
	}

	/**
	 * Zones now offsetHours from GMT, as a comma separated list.
	 */
	public static String getTimeZoneSearchList( int offsetHours )
	{
		return getTimeZoneSearchList( true, offsetHours );
	}

	private static String getTimeZoneSearchList( boolean byOffset, int offsetHours )
	{
		long now = System.currentTimeMillis();
		Set ids = new LinkedHashSet( Arrays.asList( TimeZone.getAvailableIDs() ) );
		// the names WPRUser gives users without a zone name
		for ( int h = -12; h <= 14; h++ )
			ids.add( "GMT" + ( h > 0 ? "+" : "" ) + h );
		// Added IDs look like GMT-5, GMT0 and GMT+3; zero has no sign.
		StringBuffer list = new StringBuffer();
		for ( Iterator it = ids.iterator(); it.hasNext(); )
		{
			String id = (String) it.next();
			int offset = TimeZone.getTimeZone( id ).getOffset( now );
			// Midnight mode keeps zones whose local time is 00:00 to 00:59: at 05:30 UTC, GMT-5
			// reads 00:30 and is listed. Offset mode needs an exact whole-hour match, so half-hour
			// zones never match.
			if ( byOffset ? offset == offsetHours * HOUR : ( now + offset ) % DAY < HOUR )
				list.append( list.length() > 0 ? "," : "" ).append( id );
		}
		return list.toString();
	}

	/**
	 * Whether the day that starts in the midnight zones (those between GMT-11 and GMT+12) is a Sunday.
	 */
	public static boolean isSundayInMidnightTimezone()
	{
		long now = System.currentTimeMillis();
		int hour = (int) ( now % DAY / HOUR );
		Calendar cal = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
		// Up to hour 11 the midnight zone is GMT-hour; from hour 12 it is GMT+(24-hour). At 14:20
		// UTC that is GMT+10, where it is 00:20 of the next day.
		cal.setTimeInMillis( now + ( hour <= 11 ? -hour : 24 - hour ) * HOUR );
		return cal.get( Calendar.DAY_OF_WEEK ) == Calendar.SUNDAY;
	}

	/**
	 * The UIViewID of the resource's 'Transaction Report' view.
	 */
	public static int getFullReportViewId( int resourceID ) throws SQLException
	{
		String sql = "select v.UIViewID from UIView v join UIViewClass c on c.UIViewClassID = v.UIViewClassID" +
			" where v.UIResourceID = ? and c.UIViewClassName = 'Transaction Report'";
		m_logCAT_SQL.debug( sql );
		Connection conn = DBConnectionPool.getConnection();
		try
		{
			PreparedStatement stmt = conn.prepareStatement( sql );
			stmt.setInt( 1, resourceID );
			ResultSet rs = stmt.executeQuery();
			if ( !rs.next() )
				throw new SQLException( "No Transaction Report view for resource " + resourceID );
			int id = rs.getInt( 1 );
			stmt.close();
			return id;
		}
		finally
		{
			DBConnectionPool.returnConnection( conn );
		}
	}

	/**
	 * Daily whole-transaction figures: load time, time to first byte, down time, outages.
	 */
	public static WPReport.WPRLoadTime[] getTxLoadTimes( int resourceID, String timeZone, Date GMTStartDate, Date GMTEndDate )
	{
		long[][] days = getDailyFigures( resourceID, GMTStartDate, GMTEndDate );
		WPReport.WPRLoadTime[] times = new WPReport.WPRLoadTime[days.length];
		for ( int i = 0; i < days.length; i++ )
			times[i] = new WPReport.WPRLoadTime( new Date( GMTStartDate.getTime() + i * DAY ), days[i][0], days[i][1], days[i][2], (int) days[i][3] );
		return times;
	}

	/**
	 * One WPRSummaryData per day of the period; a day without scans has negative figures (N/A).
	 */
	public static List getSummaryData( WPRResource resource, String timeZone, Date GMTStartDate, Date GMTEndDate )
	{
		long[][] days = getDailyFigures( resource.getiUIResourceID(), GMTStartDate, GMTEndDate );
		List list = new ArrayList();
		for ( int i = 0; i < days.length; i++ )
		{
			// The last day may be short: a 25-hour span has a second day of one hour.
			long dayLength = Math.min( DAY, GMTEndDate.getTime() - GMTStartDate.getTime() - i * DAY );
			// This is the percent of the day not down: 8,640,000 ms down in a full day gives 90.0.
			double upTime = days[i][0] < 0 ? -1 : 100.0 * ( dayLength - days[i][2] ) / dayLength;
			list.add( new WPReport.WPRSummaryData( resource.getiUIResourceID(), resource.getsUIResourceName(), (int) days[i][3],
				days[i][2], upTime, days[i][0], days[i][1], new Date( GMTStartDate.getTime() + i * DAY ) ) );
		}
		return list;
	}

	/**
	 * Average successful download time per step and day, as resourceID -> WPRTxStepAvg.
	 */
	public static Map getTxStepLoadTimes( int resourceID, String timeZone, Date GMTStartDate, Date GMTEndDate )
	{
		Vector steps = new Vector();
		// avg is in the result before any query runs, so a database error still returns this
		// resource's entry, maybe with fewer steps.
		WPReport.WPRTxStepAvg avg = new WPReport.WPRTxStepAvg( resourceID, steps, GMTStartDate, GMTEndDate );
		Map result = new HashMap();
		result.put( new Integer( resourceID ), avg );
		String sql = "select t.UIViewID, v.UIViewName from TAStep t join UIView v on v.UIViewID = t.UIViewID" +
			" where t.UIResourceID = ? order by t.StepNumber";
		m_logCAT_SQL.debug( sql );
		Connection conn = DBConnectionPool.getConnection();
		try
		{
			PreparedStatement stmt = conn.prepareStatement( sql );
			stmt.setInt( 1, resourceID );
			ResultSet rs = stmt.executeQuery();
			Map names = new HashMap();
			while ( rs.next() )
			{
				WPReport.WPRTxStepDataPoint step = new WPReport.WPRTxStepDataPoint();
				step.iViewId = rs.getInt( "UIViewID" );
				step.sStepName = rs.getString( "UIViewName" );
				steps.add( step );
				names.put( new Integer( step.iViewId ), step.sStepName );
			}
			stmt.close();

			int days = dayCount( GMTStartDate, GMTEndDate );
			Map sums = new HashMap(); // viewId -> {sum, count} per day
			for ( Iterator it = getScanRows( conn, resourceID, GMTStartDate, GMTEndDate ).iterator(); it.hasNext(); )
			{
				long[] row = (long[]) it.next();
				// Failed downloads are skipped, so a step's average covers its successful
				// downloads only.
				if ( row[3] < 0 )
					continue;
				Integer view = new Integer( (int) row[2] );
				long[][] s = (long[][]) sums.get( view );
				if ( s == null )
					sums.put( view, s = new long[days][2] );
				int day = (int) ( ( row[0] - GMTStartDate.getTime() ) / DAY );
				s[day][0] += row[3];
				s[day][1]++;
			}
			for ( Iterator it = sums.keySet().iterator(); it.hasNext(); )
			{
				Integer view = (Integer) it.next();
				long[][] s = (long[][]) sums.get( view );
				WPReport.WPRTxStepData data = new WPReport.WPRTxStepData();
				for ( int i = 0; i < days; i++ )
					if ( s[i][1] > 0 )
						data.addDataPoint( (String) names.get( view ), s[i][0] / s[i][1], view.intValue(), new Date( GMTStartDate.getTime() + i * DAY ) );
				avg.addStep( data, view.intValue() );
			}
		}
		catch ( SQLException e )
		{
			m_logCAT.error( "Error reading step load times for resource " + resourceID, e );
		}
		finally
		{
			DBConnectionPool.returnConnection( conn );
		}
		return result;
	}

	private static int dayCount( Date start, Date end )
	{
		// Partial days count as whole ones: 25 hours gives 2 and exactly 7 days gives 7. An end
		// before the start gives 0.
		return (int) Math.max( 0, ( end.getTime() - start.getTime() + DAY - 1 ) / DAY );
	}

	/**
	 * The resource's step rows of TransactionSummaryData in the period, by scan and step:
	 * {ScheduleTime ms, AgentNumber, UIViewID, DownloadTime (-1 for NULL), TimeToFirstByte}.
	 */
	private static List getScanRows( Connection conn, int resourceID, Date start, Date end ) throws SQLException
	{
		// The order matters: getDailyFigures groups a scan's steps by comparing each row with the
		// one before.
		String sql = "select s.ScheduleTime, s.AgentNumber, s.UIViewID, s.DownloadTime, s.TimeToFirstByte" +
			" from TransactionSummaryData s join TAStep t on t.UIViewID = s.UIViewID" +
			" where t.UIResourceID = ? and s.ScheduleTime >= ? and s.ScheduleTime < ?" +
			" order by s.ScheduleTime, s.AgentNumber, t.StepNumber";
		m_logCAT_SQL.debug( sql );
		List rows = new ArrayList();
		PreparedStatement stmt = conn.prepareStatement( sql );
		try
		{
			stmt.setInt( 1, resourceID );
			stmt.setTimestamp( 2, new Timestamp( start.getTime() ) );
			stmt.setTimestamp( 3, new Timestamp( end.getTime() ) );
			ResultSet rs = stmt.executeQuery();
			while ( rs.next() )
			{
				long download = rs.getLong( "DownloadTime" );
				// getLong gives 0 for NULL, so only wasNull marks a failed step as -1. A NULL
				// TimeToFirstByte reads as 0.
				if ( rs.wasNull() )
					download = -1;
				rows.add( new long[] { rs.getTimestamp( "ScheduleTime" ).getTime(), rs.getInt( "AgentNumber" ),
					rs.getInt( "UIViewID" ), download, rs.getLong( "TimeToFirstByte" ) } );
			}
		}
		finally
		{
			stmt.close();
		}
		return rows;
	}

	/**
	 * Per day {average load time, average time to first byte, down time ms, outages} of the
	 * whole transaction. A scan (one ScheduleTime and agent) fails if any step failed; it is down
	 * from a failed scan to the next scan (or the period end), and each change from up to down
	 * is an outage. Load times average the successful scans (0 if none, -1 if no scan that day).
	 */
	private static long[][] getDailyFigures( int resourceID, Date GMTStartDate, Date GMTEndDate )
	{
		long start = GMTStartDate.getTime();
		// The down time of a last failed scan runs to now at most, not to the end of a period
		// still in progress.
		long stop = Math.min( GMTEndDate.getTime(), System.currentTimeMillis() );
		long[][] days = new long[dayCount( GMTStartDate, GMTEndDate )][4];
		long[][] sums = new long[days.length][3]; // load, ttfb, successful scans
		boolean[] scanned = new boolean[days.length];
		List scans = new ArrayList(); // {time, failed}
		Connection conn = DBConnectionPool.getConnection();
		try
		{
			long[] scan = null;
			for ( Iterator it = getScanRows( conn, resourceID, GMTStartDate, GMTEndDate ).iterator(); it.hasNext(); )
			{
				long[] row = (long[]) it.next();
				// A new scan starts when ScheduleTime or agent changes. Each scan is {time, agent,
				// load sum, ttfb sum, failed flag}.
				if ( scan == null || scan[0] != row[0] || scan[1] != row[1] )
					scans.add( scan = new long[] { row[0], row[1], 0, 0, 0 } );
				if ( row[3] < 0 )
					scan[4] = 1;
				scan[2] += row[3];
				scan[3] += row[4];
			}
		}
		catch ( SQLException e )
		{
			// getScanRows fails as a whole, so no scans are kept and every day then reads -1.
			m_logCAT.error( "Error reading summary data for resource " + resourceID, e );
		}
		finally
		{
			DBConnectionPool.returnConnection( conn );
		}

		// Up and down follow all agents in time order, so a success by any agent ends an outage.
		// The period starts as up.
		boolean down = false;
		for ( int i = 0; i < scans.size(); i++ )
		{
			long[] scan = (long[]) scans.get( i );
			int day = (int) ( ( scan[0] - start ) / DAY );
			scanned[day] = true;
			if ( scan[4] == 0 )
			{
				sums[day][0] += scan[2];
				sums[day][1] += scan[3];
				sums[day][2]++;
				down = false;
				continue;
			}
			// Only a change from up to down counts, so consecutive failed scans are one outage.
			if ( !down )
				days[day][3]++;
			down = true;
			long from = scan[0];
			// The down time lasts until the next scan of any agent. max keeps the length at 0 if
			// stop lies before this scan.
			long to = Math.max( from, i + 1 < scans.size() ? ( (long[]) scans.get( i + 1 ) )[0] : stop );
			// The down time is split at day boundaries: down from 23:00 to 01:00 adds one hour to
			// each day.
			for ( int d = day; d < days.length && from < to; d++ )
			{
				long dayEnd = start + ( d + 1 ) * DAY;
				days[d][2] += Math.min( to, dayEnd ) - from;
				from = dayEnd;
			}
		}
		for ( int d = 0; d < days.length; d++ )
		{
			if ( !scanned[d] )
				days[d][0] = days[d][1] = -1;
			else if ( sums[d][2] > 0 )
			{
				days[d][0] = sums[d][0] / sums[d][2];
				days[d][1] = sums[d][1] / sums[d][2];
			}
		}
		return days;
	}
}
