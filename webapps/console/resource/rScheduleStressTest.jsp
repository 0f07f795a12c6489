<%@ include file="/WEB-INF/page.jspf" %><%
	String start = request.getAttribute("start") == null ? fmt(new java.util.Date(), "MM/dd/yyyy HH:mm", userTZ) : request.getAttribute("start").toString();
	Object duration = request.getAttribute("duration") == null ? "30" : request.getAttribute("duration");
%>
<html>
<body>
<cv:StressTestData>
<h3>Stress test schedule: <cv:StressTestValue name="name"/></h3>
<p style="color:red"><%= h(request.getAttribute("error")) %></p>
<cv:If><cv:IfCondition><cv:CanScheduleStressTest/></cv:IfCondition>
<cv:IfThen>
<form method="post" action="../ScheduleStressTestServlet">
Start <input name="userTimeZoneDateTime" value="<%= h(start) %>"> (MM/dd/yyyy HH:mm, <%= h(userTZ) %>)
for <input name="duration" size="4" value="<%= h(duration) %>"> minutes,
load <select name="level"><option value="0">Light</option><option value="1">Medium</option><option value="2">Heavy</option></select>
<input type="submit" value="Schedule">
</form>
</cv:IfThen>
<cv:IfElse><p>No stress test can be scheduled for this resource.</p></cv:IfElse>
</cv:If>
<table border="1">
<tr><th>Start</th><th>Stop</th><th>Minutes</th><th>Load</th><th>Status</th><th></th></tr>
<cv:StressTestScheduleIterator id="test">
<tr><td><%= fmt(test.getStartTime(), "MM/dd/yyyy HH:mm", userTZ) %></td><td><%= fmt(test.getStopTime(), "MM/dd/yyyy HH:mm", userTZ) %></td>
<td><%= test.getDuration() / 60000 %></td><td><%= test.getStressLevelString() %></td><td><%= test.getStatusString() %></td>
<td><a href="../CancelStressTestServlet?stressid=<%= u(test.getID()) %>">Cancel</a></td></tr>
</cv:StressTestScheduleIterator>
</table>
</cv:StressTestData>
</body>
</html>
