/*
 * Holds one row of command server configuration and reads it from the database through a stored
 * procedure keyed by type. loadByType builds an exec statement with the type quoted through
 * sqlString, logs it, runs it, and copies the first row's columns into a new instance through the
 * setters. On failure it logs the error and the SQL, closes the statement and rethrows. Otherwise
 * it closes the statement and returns the instance, or null when no row came back.
 */
package com.cynovan.util.db.tables;

import com.cynovan.util.db.WPDatabaseCalls;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.log4j.Category;

public class CommandServerConfig
{
	protected static final Category m_logCAT= Category.getInstance(CommandServerConfig.class.getName() + ".GENERAL");
	/**
	 * SQL text and failures are logged under the category named after WPDatabaseCalls, not this
	 * class, so the log settings for that category also govern this output.
	 */
	protected static final Category m_logCAT_SQL= Category.getInstance(WPDatabaseCalls.class.getName() + ".SQL");

	/**
	 * Fields default to 0 or empty strings, but loadByType overwrites every one, and a NULL string
	 * column is stored here as null.
	 */
	int configID= 0;
	String type= "";
	String sendToIndra= "";
	String receiveFromIndra= "";
	int currentSequenceID= 0;
	int maxSequenceID= 0;
	String databaseURI= "";
	String dbUserName= "";
	String dbPassword= "";

	public void setConfigID(int configID)
	{
		this.configID= configID;
	}

	public void setType(String type)
	{
		this.type= type;
	}

	public void setSendToIndra(String sendToIndra)
	{
		this.sendToIndra= sendToIndra;
	}

	public void setReceiveFromIndra(String receiveFromIndra)
	{
		this.receiveFromIndra= receiveFromIndra;
	}

	public void setCurrentSequenceID(int currentSequenceID)
	{
		this.currentSequenceID= currentSequenceID;
	}

	public void setMaxSequenceID(int maxSequenceID)
	{
		this.maxSequenceID= maxSequenceID;
	}

	public void setDatabaseURI(String databaseURI)
	{
		this.databaseURI= databaseURI;
	}

	public void setDBUserName(String dbUserName)
	{
		this.dbUserName= dbUserName;
	}

	public void setDBPassword(String dbPassword)
	{
		this.dbPassword= dbPassword;
	}

	public int getConfigID()
	{
		return (configID);
	}

	public String getType()
	{
		return (type);
	}

	public String getSendToIndra()
	{
		return (sendToIndra);
	}

	public String getReceiveFromIndra()
	{
		return (receiveFromIndra);
	}

	public int getCurrentSequenceID()
	{
		return (currentSequenceID);
	}

	public int getMaxSequenceID()
	{
		return (maxSequenceID);
	}

	public String getDatabaseURI()
	{
		return (databaseURI);
	}

	public String getDBUserName()
	{
		return (dbUserName);
	}

	public String getDBPassword()
	{
		return (dbPassword);
	}

	public static CommandServerConfig loadByType(Connection dbconn, String type) throws Exception
	{
		Statement stmt= null;
		CommandServerConfig item= null;
		// The type is quoted after doubling its single quotes, so a type of ab'c is sent as
		// 'ab''c' and stays one literal.
		String sql= "exec usp_getCommandServerConfigByType '" + sqlString(type) + "'";
		m_logCAT_SQL.info(sql);

		try
		{
			stmt= dbconn.createStatement();

			ResultSet rs= stmt.executeQuery(sql);
			// Only the first row is read; with no row, item stays null and the caller gets null
			// instead of an exception.
			if(rs != null && rs.next())
			{
				item= new CommandServerConfig();

				item.setConfigID(rs.getInt("ConfigID"));
				item.setType(rs.getString("Type"));
				item.setSendToIndra(rs.getString("SendToIndra"));
				item.setReceiveFromIndra(rs.getString("ReceiveFromIndra"));
				item.setCurrentSequenceID(rs.getInt("CurrentSequenceID"));
				item.setMaxSequenceID(rs.getInt("MaxSequenceID"));
				item.setDatabaseURI(rs.getString("DatabaseURI"));
				item.setDBUserName(rs.getString("DBUserName"));
				item.setDBPassword(rs.getString("DBPassword"));
			}
		}
		catch(Exception es)
		{
			m_logCAT_SQL.fatal("Error getting command server config.", es);
			m_logCAT_SQL.error("Previous Error SQL: [" + sql + "]");

			try
			{
				stmt.close();
			}
			catch(Exception e)
			{
			}

			// The original exception is rethrown after the close attempt, and close errors are
			// swallowed so they cannot replace it.
			throw (es);
		}

		try
		{
			stmt.close();
		}
		catch(Exception e)
		{
		}

		return (item);
	}

	// Doubles single quotes so the value stays inside its SQL string literal
	private static String sqlString(String value)
	{
		// String.valueOf turns a null argument into the text null, so it is sent as the literal
		// 'null' rather than SQL NULL.
		return (String.valueOf(value).replace("'", "''"));
	}
}
