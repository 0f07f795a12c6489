/*
 * Represents an alert escalation rule for a resource and wraps the stored procedures that list,
 * add, update and delete such rules. load calls the list procedure for one resource id and builds
 * a rule per row, parsing last_mod as UTC text. update and add pass the current time, formatted in
 * UTC, as their last argument. Every write goes through executeSql, which logs the SQL before
 * running it. String arguments are passed through sqlString and then quoted, while numbers are
 * appended as they are. Status codes are turned into labels using the WPProperties status
 * constants.
 */
package com.cynovan.util.db.tables;

import com.cynovan.util.WPProperties;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Category;

public class EscalationRule
{
	private static final Category m_logCAT_SQL= Category.getInstance(EscalationRule.class.getName() + ".SQL");

	String id= "";
	int UIResourceID= 0;
	int UIAccountID= 0;
	Date lastMod= null;
	int esc_cond= 0;		//seconds
	String EscalationAddress= "";
	String notify_Type= "";
	String esc_desc= "";
	int event_status= 0;
	String ActionString= "";

	public EscalationRule()
	{
	}

	public EscalationRule(String id, int UIResourceID, int UIAccountID, Date lastMod, int esc_cond, String EscalationAddress, String notify_Type, String esc_desc, int event_status, String ActionString)
	{
		this.id= id;
		this.UIResourceID= UIResourceID;
		this.UIAccountID= UIAccountID;
		this.lastMod= lastMod;
		this.esc_cond= esc_cond;
		this.EscalationAddress= EscalationAddress;
		this.notify_Type= notify_Type;
		this.esc_desc= esc_desc;
		this.event_status= event_status;
		this.ActionString= ActionString;
	}

	public String getID()
	{
		return (id);
	}

	public int getUIResourceID()
	{
		return (UIResourceID);
	}

	public int getUIAccountID()
	{
		return (UIAccountID);
	}

	public Date getLastMod()
	{
		return (lastMod);
	}

	public int getEsc_cond()
	{
		return (esc_cond);
	}

	public String getEscalationAddress()
	{
		return (EscalationAddress);
	}

	public String getNotify_Type()
	{
		return (notify_Type);
	}

	public String getEsc_desc()
	{
		return (esc_desc);
	}

	public int getEvent_status()
	{
		return (event_status);
	}

	public String getActionString()
	{
		return (ActionString);
	}

	/**
	 * Whole hours of esc_cond by integer division, so 5430 seconds gives 1.
	 */
	public int getCountHours()
	{
		return (esc_cond / 3600);
	}

	/**
	 * Minutes left after the whole hours, with leftover seconds dropped: 5430 gives (5430 - 3600)
	 * / 60 = 30.
	 */
	public int getCountMinutes()
	{
		return ((esc_cond - (getCountHours() * 3600)) / 60);
	}

	/**
	 * A status matching none of the three constants is labelled Warning, the same as
	 * STATUS_WARNING.
	 */
	public String getStatusString()
	{
		switch(event_status)
		{
			case WPProperties.STATUS_WARNING: return ("Warning");
			case WPProperties.STATUS_CRITICAL: return ("Critical");
			case WPProperties.STATUS_DOWN: return ("Down");
			default: return ("Warning");
		}
	}

	/**
	 * Returns null if the query throws SQLException or yields no result set, and an empty list
	 * when the resource has no rules. A rule whose last_mod is NULL or fails to parse gets
	 * Date(0), the epoch.
	 */
	public static List load(Connection connection, int UIResourceID)
	{
		List items= null;

		// A new formatter per call keeps it unshared between threads, since SimpleDateFormat is
		// not thread-safe. Setting UTC makes the stored text read as UTC rather than local time.
		SimpleDateFormat df= new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));

		String sql= "usp_UIgetAlertEscalationRules4Resource " + UIResourceID;
		m_logCAT_SQL.info(sql);

		try
		{
			Statement statement= connection.createStatement();

			ResultSet rs= statement.executeQuery(sql);
			if(rs != null)
			{
				items= new ArrayList();

				while (rs.next())
				{
					String dtStr= rs.getString("last_mod");
					Date dt= new Date(0);
					// The null check and wasNull both guard against a NULL column. A parse failure
					// is swallowed so the row still loads with the epoch date.
					if(dtStr != null && ! rs.wasNull())
					{
						try { dt= df.parse(dtStr); } catch (ParseException e) { }
					}
					// Constructor arguments follow the column order id, resource, account, date,
					// seconds, address, notify type, description, status, action.
					items.add(new EscalationRule(rs.getString("UIEscalationRuleID"), rs.getInt("UIResourceID"), rs.getInt("UIAccountID"), dt, rs.getInt("esc_cond"), rs.getString("EscalationAddress"), rs.getString("notify_Type"), rs.getString("esc_desc"), rs.getInt("event_status"), rs.getString("ActionString")));
				}
			}

			statement.close();
		}
		catch (SQLException es) 
		{
			m_logCAT_SQL.error("Error getting escalation rules.", es);
			items= null;
		}

		return (items);
	}

	/**
	 * Any SQLException from creating or running the statement goes to the caller of delete, update
	 * or add.
	 */
	private static void executeSql(Connection connection, String sql)  throws SQLException
	{
		m_logCAT_SQL.info(sql);

		Statement statement= connection.createStatement();
		statement.execute(sql);
		statement.close();
	}

	// Doubles single quotes so the value stays inside its SQL string literal
	private static String sqlString(String value)
	{
		return (String.valueOf(value).replace("'", "''"));
	}

	public static void delete(Connection connection, String id) throws SQLException
	{
		executeSql(connection, "usp_UIAlertEscalationRuleDelete '" + sqlString(id) + "'");
	}

	public static void update(Connection connection, String id, int escCond, String addr, String type, int status, String desc) throws SQLException
	{
		SimpleDateFormat df= new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));

		// Arguments go in the order id, seconds, address, type, status, description, and then the
		// current UTC time in the pattern set above.
		executeSql(connection, "usp_UIAlertEscalationUpdate '" + sqlString(id) + "', " + escCond + ", " + "'" + sqlString(addr) + "', " + "'" + sqlString(type) + "', " + status + ", " + "'" + sqlString(desc) + "', " + "'" + df.format(new Date()) + "'");
	}

	public static void add(Connection connection, int escCond, String addr, String type, int status, int accountID, int resourceID, String desc) throws SQLException
	{
		SimpleDateFormat df= new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));

		// resourceID is placed before accountID in the call, the reverse of this method's own
		// parameter order.
		executeSql(connection, "usp_UIAlertEscalationInsert " + escCond + ", " + "'" + sqlString(addr) + "', " + "'" + sqlString(type) + "', " + status + ", " + resourceID + ", " + accountID + ", " + "'" + sqlString(desc) + "', " + "'" + df.format(new Date()) + "'");
	}
}
