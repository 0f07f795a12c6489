<%@ include file="/WEB-INF/page.jspf" %>
<html>
<body>
<%
	WPTree tree = new WPTree();
	Connection c = DBConnectionPool.getConnection();
	try {
		tree.load(c, (String) session.getAttribute("userName"));
	} finally {
		DBConnectionPool.returnConnection(c);
	}
	new HTMLTreeRenderer().renderTable(out, tree.getRoot());
%>
</body>
</html>
