<%@ include file="/WEB-INF/page.jspf" %>
<html>
<head><title>CynoVan Console</title></head>
<frameset cols="280,*">
<frame name="tree" src="tree.jsp">
<frame name="content" src="GroupTabs.jsp?accountid=<%= session.getAttribute("userAccountID") %>&level=0">
</frameset>
</html>
