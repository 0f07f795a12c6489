/*
 * Part of the stand-in for the JSQLConnect driver and SQL Server (see JSQLDriver): wraps the H2
 * connection, its statements and result sets, and rewrites only the T-SQL forms H2 lacks:
 * "exec name args" and a bare usp_ procedure name as the first word (to CALL, whose result set
 * is the procedure's), WITH (ROWLOCK), getutcdate(), CONVERT(varchar, x, 120|121), datetime
 * strings bound as 'MM-dd-yyyy HH:mm:ss:SSS', and datetime columns read with getString (given as
 * 'yyyy-MM-dd HH:mm:ss.SSS', as SQL Server writes them).
 */
package com.jnetdirect.jsql;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TSql implements InvocationHandler
{
	private static final Pattern PROC = Pattern.compile("(?is)\\s*(?:exec(?:ute)?\\s+([\\w.]+)|(usp_\\w+))(.*?)[\\s;]*");
	private static final Pattern ROWLOCK = Pattern.compile("(?i)\\s*with\\s*\\(\\s*rowlock\\s*\\)");
	private static final Pattern UTC = Pattern.compile("(?i)getutcdate\\s*\\(\\s*\\)");
	/**
	 * Only a first argument without parentheses or commas, and styles 120 and 121, are rewritten;
	 * SQL Server's CONVERT takes any expression and style.
	 */
	private static final Pattern CONVERT = Pattern.compile("(?i)convert\\s*\\(\\s*varchar(?:\\s*\\(\\s*\\d+\\s*\\))?\\s*,\\s*([^(),]+?)\\s*,\\s*(12[01])\\s*\\)");
	private static final Pattern MDY = Pattern.compile("(\\d\\d)-(\\d\\d)-(\\d{4}) (\\d\\d:\\d\\d:\\d\\d):(\\d{3})");
	private static final DateTimeFormatter ODBC = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	private final Object target;

	private TSql(Object target)
	{
		this.target = target;
	}

	static <T> T wrap(Object target, Class<T> type)
	{
		return type.cast(Proxy.newProxyInstance(TSql.class.getClassLoader(), new Class<?>[] { type }, new TSql(target)));
	}

	static String translate(String sql)
	{
		Matcher m = PROC.matcher(sql);
		if (m.matches())
			sql = "CALL " + (m.group(1) != null ? m.group(1) : m.group(2)) + "(" + m.group(3) + ")";
		sql = ROWLOCK.matcher(sql).replaceAll("");
		sql = UTC.matcher(sql).replaceAll("CAST(CURRENT_TIMESTAMP AT TIME ZONE 'UTC' AS TIMESTAMP)");
		return CONVERT.matcher(sql).replaceAll(c -> Matcher.quoteReplacement("FORMATDATETIME(" + c.group(1)
			+ ", 'yyyy-MM-dd HH:mm:ss" + (c.group(2).equals("121") ? ".SSS" : "") + "')"));
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		String name = method.getName();
		if (args == null)
			args = new Object[0];
		if ((name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch")) && args.length > 0 && args[0] instanceof String)
			args[0] = translate((String) args[0]);
		else if (name.equals("setString") && args[1] != null)
		{
			Matcher d = MDY.matcher((String) args[1]);
			if (d.matches())
				args[1] = d.group(3) + "-" + d.group(1) + "-" + d.group(2) + " " + d.group(4) + "." + d.group(5);
		}
		else if (name.equals("getString") && target instanceof ResultSet)
		{
			ResultSet rs = (ResultSet) target;
			int col = args[0] instanceof Integer ? (Integer) args[0] : rs.findColumn((String) args[0]);
			if (rs.getMetaData().getColumnType(col) == Types.TIMESTAMP)
			{
				Timestamp t = rs.getTimestamp(col);
				return t == null ? null : t.toLocalDateTime().format(ODBC);
			}
		}
		Object result;
		try
		{
			result = method.invoke(target, args);
		}
		catch (InvocationTargetException e)
		{
			throw e.getCause();
		}
		Class<?> type = method.getReturnType();
		return result instanceof Statement && Statement.class.isAssignableFrom(type) || result instanceof ResultSet && type == ResultSet.class
			? wrap(result, type) : result;
	}
}
