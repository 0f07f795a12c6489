<%@ include file="/WEB-INF/page.jspf" %><%
	// The events of the selected account and its descendants, or of one resource (UIResourceID).
	int accountID = ((Integer) session.getAttribute("selectedAccountID")).intValue();
	int resourceID = ServletUtilities.getIntegerValue(request, "UIResourceID", 0);
	long now = System.currentTimeMillis();
	String start = ServletUtilities.getStringValue(request, "start", fmt(new java.util.Date(now - 30 * 86400000L), "yyyy-MM-dd HH:mm:ss", "UTC"));
	String end = ServletUtilities.getStringValue(request, "end", fmt(new java.util.Date(now + 86400000L), "yyyy-MM-dd HH:mm:ss", "UTC"));
	String sort = ServletUtilities.getStringValue(request, "sort", "TM");
%>
<html>
<head>
<script>
function sortBy(code, start, end) {
	location.search = "?UIResourceID=<%= resourceID %>&sort=" + code + "&start=" + encodeURIComponent(start) + "&end=" + encodeURIComponent(end);
}
function SetStatus(msg) { window.status = msg; }
function ClearStatus() { window.status = ""; }
</script>
</head>
<body>
<form>
<input type="hidden" name="UIResourceID" value="<%= resourceID %>"><input type="hidden" name="sort" value="<%= h(sort) %>">
From <input name="start" value="<%= h(start) %>"> to <input name="end" value="<%= h(end) %>"> (GMT)
<input type="submit" value="Show">
</form>
<cv:DisplayEventHeader accountID="<%= accountID %>" resourceID="<%= resourceID %>" startDate="<%= start %>" endDate="<%= end %>"/>
<cv:DisplayEvents accountID="<%= accountID %>" resourceID="<%= resourceID %>" startDate="<%= start %>" endDate="<%= end %>" sort="<%= sort %>" displayTotal="true"/>
</body>
</html>
