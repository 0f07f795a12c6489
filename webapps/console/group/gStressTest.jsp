<%@ include file="/WEB-INF/page.jspf" %><%
	int accountID = ((Integer) session.getAttribute("selectedAccountID")).intValue();
%>
<html>
<body>
<h3>Copy a transaction into a stress test</h3>
<p style="color:red"><%= h(request.getParameter("ErrorString")).replace("&lt;br&gt;", "<br>") %></p>
<form method="post" action="../AddStressTestServlet">
<input type="hidden" name="af_AccountID" value="<%= accountID %>">
<table>
<tr><td>Name</td><td><input name="af_Name"></td></tr>
<tr><td>Description</td><td><input name="af_Description"></td></tr>
<tr><td>Transaction</td><td><select name="af_TransactionID">
<%
	Connection c = DBConnectionPool.getConnection();
	try {
		PreparedStatement ps = c.prepareStatement("select r.UIResourceID, r.UIResourceName from UIResource r join UIResourceClass rc on r.UIResourceClassID = rc.UIResourceClassID"
			+ " where r.UIAccountID = ? and rc.UIResourceClassName = ? order by r.UIResourceName");
		ps.setInt(1, accountID);
		ps.setString(2, "Transaction Set");
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
%><option value="<%= rs.getInt(1) %>"><%= h(XmlJspUtil.removeNameIdentifier(rs.getString(2))) %></option>
<%
		}
		ps.close();
	} finally {
		DBConnectionPool.returnConnection(c);
	}
%>
</select></td></tr>
<tr><td></td><td><input type="submit" value="Add stress test"></td></tr>
</table>
</form>
</body>
</html>
