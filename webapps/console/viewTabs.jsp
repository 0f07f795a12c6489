<%@ include file="/WEB-INF/page.jspf" %><%
	// The view's chart of the last week, by day; its breakdown table leads to finer levels.
	long now = System.currentTimeMillis();
	String chart = "view/vChart.jsp?legend=1&level=1&UIViewID=" + u(request.getParameter("UIViewID")) + "&ResourceName=" + u(request.getParameter("UIResourceName"))
		+ "&GMTStartDate=" + u(fmt(new java.util.Date(now - 7 * 86400000L), "yyyy-MM-dd HH:mm:ss.SSS", "UTC")) + "&GMTEndDate=" + u(fmt(new java.util.Date(now), "yyyy-MM-dd HH:mm:ss.SSS", "UTC"));
%>
<html>
<body>
<b><%= h(request.getParameter("UIResourceName")) %>: <%= h(request.getParameter("UIViewName")) %></b> (<%= h(request.getParameter("UIViewClass")) %>)
<a href="<%= chart %>" target="tab">Last week</a>
<br><iframe name="tab" src="<%= chart %>" width="100%" height="700"></iframe>
</body>
</html>
