<%@ include file="/WEB-INF/page.jspf" %><%
	// Creates a transaction of the selected account with the steps whose URL is filled in.
	int accountID = ((Integer) session.getAttribute("selectedAccountID")).intValue();
	String name = request.getParameter("name");
	String error = "";
	if (name != null) {
		Connection c = DBConnectionPool.getConnection();
		try {
			// the script the engine runs: each filled-in step fetched in turn, posted when it has post data
			String script = "";
			for (int i = 1, step = 1; i <= 2; i++)
				if (request.getParameter("url" + i) != null && request.getParameter("url" + i).length() > 0)
					script += (request.getParameter("post" + i) == null || request.getParameter("post" + i).length() == 0 ? "tx.httpGet(" : "tx.httpPost(") + step++ + ");\n";
			int id = AddTransaction.AddResource(c, accountID, name, request.getParameter("description"), ServletUtilities.getIntegerValue(request, "frequency", 15), script);
			for (int i = 1, step = 1; i <= 2; i++) {
				String url = request.getParameter("url" + i);
				if (url != null && url.length() > 0)
					AddTransaction.AddStep(c, id, request.getParameter("step" + i), url, step++, request.getParameter("post" + i), request.getParameter("search" + i));
			}
			response.sendRedirect(request.getContextPath() + "/redirect.jsp?refreshlist=1&url=" + u(request.getContextPath() + "/ResourceTabs.jsp?UIResourceID=" + id
				+ "&UIResourceClass=" + u("Transaction Set") + "&UIResourceName=" + u(name) + "&level=1&isXmlTransaction=false"));
			return;
		} catch (SQLException e) {
			error = e.getMessage();
		} finally {
			DBConnectionPool.returnConnection(c);
		}
	}
%>
<html>
<body>
<h3>Add a transaction</h3>
<p style="color:red"><%= h(error) %></p>
<form method="post" action="gAddTransaction.jsp">
<table>
<tr><td>Name</td><td><input name="name"></td></tr>
<tr><td>Description</td><td><input name="description"></td></tr>
<tr><td>Every (minutes)</td><td><input name="frequency" value="15"></td></tr>
<% for (int i = 1; i <= 2; i++) { %>
<tr><td colspan="2"><b>Step <%= i %></b></td></tr>
<tr><td>Name</td><td><input name="step<%= i %>"></td></tr>
<tr><td>URL</td><td><input name="url<%= i %>" size="60"></td></tr>
<tr><td>Post data</td><td><input name="post<%= i %>" size="60"></td></tr>
<tr><td>Search text</td><td><input name="search<%= i %>"></td></tr>
<% } %>
<tr><td></td><td><input type="submit" value="Add"></td></tr>
</table>
</form>
</body>
</html>
