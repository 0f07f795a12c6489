<%@ include file="/WEB-INF/page.jspf" %><%
	// The view's chart of the last week, by day; its breakdown table leads to finer levels.
	// A stress test's view has a chart of each run of the test instead, the newest run begun shown first.
	long now = System.currentTimeMillis();
	String view = "view/vChart.jsp?legend=1&level=1&UIViewID=" + u(request.getParameter("UIViewID")) + "&ResourceName=" + u(request.getParameter("UIResourceName"));
	String chart = view + "&GMTStartDate=" + u(fmt(new java.util.Date(now - 7 * 86400000L), "yyyy-MM-dd HH:mm:ss.SSS", "UTC")) + "&GMTEndDate=" + u(fmt(new java.util.Date(now), "yyyy-MM-dd HH:mm:ss.SSS", "UTC"));
	boolean stress = "Stress Test Transaction Set".equals(request.getParameter("UIResourceClass"));
%>
<html>
<body>
<b><%= h(request.getParameter("UIResourceName")) %>: <%= h(request.getParameter("UIViewName")) %></b> (<%= h(request.getParameter("UIViewClass")) %>)
<% if (!stress) { %><a href="<%= chart %>" target="tab">Last week</a><% } else { chart = ""; %>
<cv:StressTestData UIResourceID="<%= Integer.parseInt(request.getParameter(\"UIResourceID\")) %>">Runs:
<cv:StressTestScheduleIterator id="test"><%
	String run = view + "&stress=1&GMTStartDate=" + u(fmt(test.getStartTime(), "yyyy-MM-dd HH:mm:ss.SSS", "UTC")) + "&GMTEndDate=" + u(fmt(test.getStopTime(), "yyyy-MM-dd HH:mm:ss.SSS", "UTC"));
	if (chart.length() == 0 && test.getStartTime().getTime() <= now)
		chart = run;
%><a href="<%= run %>" target="tab"><%= fmt(test.getStartTime(), "MM/dd/yyyy HH:mm", userTZ) %> - <%= fmt(test.getStopTime(), "MM/dd/yyyy HH:mm", userTZ) %></a>
</cv:StressTestScheduleIterator>
</cv:StressTestData><% } %>
<br><iframe name="tab" src="<%= chart %>" width="100%" height="700"></iframe>
</body>
</html>
