<%@ page import="java.util.Map,java.sql.Connection,com.cynovan.util.db.*" %><%
	String message = "";
	String user = request.getParameter("username");
	if (user != null) {
		Connection c = DBConnectionPool.getConnection();
		Map account = null;
		try {
			account = Account.authenticate(c, user, request.getParameter("password"));
		} finally {
			if (c != null)
				DBConnectionPool.returnConnection(c);
		}
		if (account != null) {
			String tz = (String) account.get("TimeZoneName");
			session.setAttribute("g_sUserTimeZone", tz == null || tz.trim().length() == 0 ? "UTC" : tz.trim());
			session.setAttribute("userAccountID", account.get("UIAccountID"));
			session.setAttribute("selectedAccountID", account.get("UIAccountID"));
			session.setAttribute("g_nLevel", Integer.valueOf(0));
			session.setAttribute("userName", account.get("UserName"));
			response.sendRedirect("main.jsp");
			return;
		}
		message = "Wrong user name or password.";
	}
%>
<html>
<head><title>CynoVan Console - Login</title></head>
<body>
<h2>CynoVan Console</h2>
<p style="color:red"><%= message %></p>
<form method="post" action="login.jsp">
<table>
<tr><td>User name</td><td><input type="text" name="username"></td></tr>
<tr><td>Password</td><td><input type="password" name="password"></td></tr>
<tr><td></td><td><input type="submit" value="Log in"></td></tr>
</table>
</form>
</body>
</html>
