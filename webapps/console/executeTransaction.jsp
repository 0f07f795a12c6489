<%@ page contentType="text/plain" import="java.io.*,com.cynovan.service.transaction.ExecuteTransaction,com.cynovan.service.transaction.util.GetTransactionXML" %><%
	// Runs the transaction of resource rid now (AdminApp, CynoVanAdmin, TxApplet call this page)
	// and answers with the transaction it ran and how long the run took.
	int rid = Integer.parseInt(request.getParameter("rid"));
	out.println("Transaction (rid=" + rid + "):");
	out.println(GetTransactionXML.getXML(rid));
	out.flush();
	long start = System.currentTimeMillis();
	ByteArrayOutputStream done = new ByteArrayOutputStream();
	ExecuteTransaction.executeTestNow(rid, 1, 0, new PrintStream(done, true));
	out.print(done.toString());
	out.println("Run in " + (System.currentTimeMillis() - start) + " ms; its results go to the result addresses of the transaction.");
%>
