<%@ include file="/WEB-INF/page.jspf" %><%@ page import="com.cynovan.service.reporting.chart.*" %><%
	// The objects of the first scan at or after the given time, with their download intervals.
	RawDataIntervalDataSet ds = ChartDataCache.getCache(session).getGmtTXStepRawData(Integer.parseInt(request.getParameter("UIViewID")),
		MiscUtilities.convertGMTStringToGMTDate(request.getParameter("GMTTimeStamp")), "true".equals(request.getParameter("isstress")));
%>
<html>
<body>
<% if (ds.getSeriesCount() == 0) { %>No scan at or after this time.<% } else { %>
<b>Scan of <%= fmt(ds.getObjectTimeStamp(), "yyyy-MM-dd HH:mm:ss", ServletUtilities.getStringValue(request, "tz", userTZ)) %>: <%= h(ds.getBaseUrl()) %></b><% } %>
<table border="1">
<tr><th>Object</th><th>Start (ms)</th><th>End (ms)</th><th>Bytes</th></tr>
<% for (int i = 0; i < ds.getSeriesCount(); i++) { %>
<tr><td><%= h(ds.getSeriesName(i)) %></td><td><%= ds.getLowTime(i) %></td><td><%= ds.getHighTime(i) %></td><td><%= ds.getSize(i) %></td></tr>
<% } %>
</table>
</body>
</html>
