<%@ include file="/WEB-INF/page.jspf" %><%
	int accountID = Integer.parseInt(request.getParameter("accountid"));
	session.setAttribute("selectedAccountID", Integer.valueOf(accountID));
	session.setAttribute("g_nLevel", Integer.valueOf(ServletUtilities.getIntegerValue(request, "level", 0)));
%>
<html>
<body>
<a href="group/gEvents.jsp" target="tab">Events</a> |
<a href="group/gAddTransaction.jsp" target="tab">Add a transaction</a> |
<a href="group/gStressTest.jsp" target="tab">Add a stress test</a>
<br><iframe name="tab" src="group/gEvents.jsp" width="100%" height="600"></iframe>
</body>
</html>
