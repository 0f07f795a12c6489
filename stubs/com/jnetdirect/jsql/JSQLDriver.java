/*
 * Stand-in for the JSQLConnect JDBC driver (com.jnetdirect.jsql.JSQLDriver) and the Microsoft SQL
 * Server behind it. A URL jdbc:JSQLConnect://<host>/database=<name> opens the H2 file database
 * <name> in SQL Server mode, shared between processes, in the folder named by the system property
 * jsql.datadir (default: data under the working directory), whatever the host. The process that
 * opens it first keeps it open, and serves it to the others, until that process ends. The T-SQL forms
 * that H2 lacks are translated by TSql.
 */
package com.jnetdirect.jsql;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JSQLDriver implements Driver
{
	private static final Pattern URL = Pattern.compile("(?i)jdbc:JSQLConnect://[^/]*/database=(\\w+).*");

	static
	{
		try
		{
			DriverManager.registerDriver(new JSQLDriver());
		}
		catch (SQLException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException
	{
		Matcher m = URL.matcher(url);
		if (!m.matches())
			return null;
		// The host in the URL is ignored here; the real driver connects to the SQL Server at that
		// host.
		String dir = new File(System.getProperty("jsql.datadir", "data"), m.group(1)).getAbsolutePath();
		Connection h2 = new org.h2.Driver().connect("jdbc:h2:file:" + dir
			+ ";MODE=MSSQLServer;AUTO_SERVER=TRUE;DB_CLOSE_DELAY=-1;NON_KEYWORDS=INTERVAL,VALUE", info);
		return TSql.wrap(h2, Connection.class);
	}

	public boolean acceptsURL(String url)
	{
		return URL.matcher(url).matches();
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion()
	{
		return 1;
	}

	public int getMinorVersion()
	{
		return 0;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger()
	{
		return Logger.getLogger("com.jnetdirect.jsql");
	}
}
