<%@ include file="/WEB-INF/page.jspf" %><%
	int resourceID = Integer.parseInt(request.getParameter("UIResourceID"));
	session.setAttribute("selectedResourceID", Integer.valueOf(resourceID));
	session.setAttribute("g_nLevel", Integer.valueOf(ServletUtilities.getIntegerValue(request, "level", 0)));
	String resourceClass = request.getParameter("UIResourceClass");
	String tab = String.valueOf(request.getParameter("tab"));
	boolean stress = "Stress Test Transaction Set".equalsIgnoreCase(resourceClass);
	String events = "group/gEvents.jsp?UIResourceID=" + resourceID;
	String src = stress && tab.equals("schedule") ? "resource/rScheduleStressTest.jsp" : tab.equals("escalation") ? "resource/rEscalation.jsp" : events;
%>
<html>
<body>
<b><%= h(request.getParameter("UIResourceName")) %></b> (<%= h(resourceClass) %>):
<a href="<%= events %>" target="tab">Events</a> |
<a href="resource/rEscalation.jsp" target="tab">Escalation</a>
<% if (stress) { %>| <a href="resource/rScheduleStressTest.jsp" target="tab">Schedule</a><% } %>
| Views:
<%
	Connection c = DBConnectionPool.getConnection();
	try {
		PreparedStatement ps = c.prepareStatement("select v.UIViewID, v.UIViewName, vc.UIViewClassName from UIView v join UIViewClass vc on v.UIViewClassID = vc.UIViewClassID"
			+ " where v.UIResourceID = ? order by v.UIViewID");
		ps.setInt(1, resourceID);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
%><a href="viewTabs.jsp?UIResourceID=<%= resourceID %>&UIResourceClass=<%= u(resourceClass) %>&UIViewID=<%= rs.getInt(1) %>&UIViewClass=<%= u(rs.getString(3))
	%>&UIResourceName=<%= u(request.getParameter("UIResourceName")) %>&isXmlTransaction=<%= u(request.getParameter("isXmlTransaction")) %>&UIViewName=<%= u(rs.getString(2)) %>"><%= h(rs.getString(2)) %></a>
<%
		}
		ps.close();
	} finally {
		DBConnectionPool.returnConnection(c);
	}
%>
<br><iframe name="tab" src="<%= src %>" width="100%" height="600"></iframe>
</body>
</html>
