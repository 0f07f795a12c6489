/*
 * Receives agent command batches over HTTP POST and serves a status console over GET. doPost
 * refuses work while CommandServer is not operational and reads the XML from the "commands"
 * parameter. processXML parses it, copies the caller's address and the root's agent and timestamp
 * attributes onto each command element, and passes each one to CommandServer.executeCommand. Any
 * failure becomes an XML error reply carrying a status code. doGet can kill a worker thread when
 * the request's token matches the one kept in the user's session, then builds one HTML table from
 * the display methods, which read CommandServer, CommandServerInfo, WorkerQueue and
 * MonitorRequestServer.
 */
package com.cynovan.service.command;

import com.cynovan.admin.monitor.MonitorData;
import com.cynovan.admin.monitor.MonitorRequestServer;
import com.cynovan.service.command.base.CommandException;
import com.cynovan.service.command.base.WPTask;
import com.cynovan.service.command.set.XMLGenerator;
import com.cynovan.service.command.util.WorkerQueue;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class CommandServlet extends HttpServlet {

    /**
     * Logger named after the class plus ".GENERAL"; doPost logs each request's raw command text at
     * info level.
     */
    private static final Category m_logCAT = Category.getInstance(
        CommandServlet.class.getName() + ".GENERAL");

    /**
     * Codes written into the reply XML, either by XMLGenerator on success or through a
     * CommandException on failure.
     */
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_INVALID_PARAMETER = 1;
    public static final int STATUS_XMLPARSE_ERROR = 2;
    public static final int STATUS_COMMAND_ERROR = 3;

    /**
     * One shared CommandServer singleton receives the commands from every request.
     */
    private static CommandServer mCommandServer = CommandServer.getInstance();
    /**
     * Captured once when the class loads and shown as "Started At", so it reflects class loading
     * rather than any request.
     */
    private static Date mDate = Calendar.getInstance(
        TimeZone.getTimeZone("PST")).getTime();

    /** Handles the HTTP <code>POST</code> method. */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws IOException  {
        
        // Checked before getWriter so sendError can still set the 503 status; the server is
        // switched off when CommandServerInfo's queue reaches its limit.
        if (!CommandServer.isOperational()) {
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                "Going down for maintainance");
            return;
        }

        PrintWriter out = response.getWriter();
        response.setContentType("text/html");

        String sData;
        try {
            sData = request.getParameter("commands");
            m_logCAT.info(sData);            
            // Null or whitespace-only data fails with STATUS_INVALID_PARAMETER before any parsing.
            if (sData == null || sData.trim().equals("")) {
                throw new CommandException("Invalid request parameter from agent.",
                    STATUS_INVALID_PARAMETER);
            }
            // Commands are handed on one at a time, so if a later element fails, the earlier ones
            // have already gone to executeCommand, yet the reply still reports an error.
            processXML(sData, request.getRemoteAddr());
            // The success reply is written only after every command element was passed on without
            // an exception.
            out.println(XMLGenerator.generateResponseXML("Success", STATUS_SUCCESS));
        } catch (CommandException cmdEx) {
            m_logCAT.error("Error getting/processing XML command request: ", cmdEx);
            out.println(cmdEx.getXMLMessage());
        }
        out.close();
    }

    private void processXML(String sData, String remoteAddr)
        throws CommandException {

        try {
            // A new parser is built for each request, so no parser state is shared between
            // concurrent POSTs.
            DOMParser parser = new DOMParser();
            // warning and error return normally, so those problems are only logged and parsing
            // goes on.
            parser.setErrorHandler(new ErrorHandler() {
                public void warning(SAXParseException ex) {
                    m_logCAT.warn("SAXParse warning exception: ", ex);
                    System.err.println(ex);
                }

                public void error(SAXParseException ex) {
                    m_logCAT.error("SAXParse error exception: ", ex);
                	System.err.println(ex);
                }

                public void fatalError(SAXParseException ex) throws SAXException {
                    m_logCAT.fatal("SAXParse fatal exception: ", ex);
                    System.err.println(ex);
                }
            });
            // Ignorable whitespace is recognised only with a grammar, so whitespace between
            // elements can still arrive as text nodes; the loop below skips them by node name.
            parser.setFeature(
                "http://apache.org/xml/features/dom/include-ignorable-whitespace",
                false);
            // the request comes from the network: never resolve external entities or DTDs
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            if (sData.trim().equals(""))
            {
                throw new Exception("Invalid request string in request.");
            }
            StringReader stReader = new StringReader(sData);
            InputSource inSource = new InputSource(stReader);
            // Malformed XML throws here and reaches the catch below as STATUS_XMLPARSE_ERROR.
            parser.parse(inSource);
            Document document = parser.getDocument();
            Element root = document.getDocumentElement();
            // The root name is compared ignoring case, so <commandlist> passes; hasChildNodes is
            // true even for whitespace-only content, and such a list passes this check and
            // dispatches nothing.
            if (!root.getNodeName().equalsIgnoreCase("CommandList") ||
                !root.hasChildNodes()) {
                throw new Exception("No commands in request.");
            }
            NamedNodeMap nnm = root.getAttributes();
            // The root must carry agent and timestamp attributes: getNamedItem returns null
            // otherwise, and the resulting exception is reported as a parse error.
            String sAgent = nnm.getNamedItem("agent").getNodeValue();
            String sTimeStamp = nnm.getNamedItem("timestamp").getNodeValue();
            NodeList nl = root.getChildNodes();
            int size = nl.getLength();
            // Only direct children named command, in any case, are dispatched, in document order;
            // text nodes ("#text"), comments and other elements are skipped.
            for (int i = 0; i < size; i++) {
                Node node = nl.item(i);
                // setAttribute replaces any ip, agent or timestamp the command already carried, so
                // executeCommand sees the server-side address and the root's values.
                if (node.getNodeName().equalsIgnoreCase("command")) {
                    ((Element) node).setAttribute("ip", remoteAddr);
                    ((Element) node).setAttribute("agent", sAgent);
                    ((Element) node).setAttribute("timestamp", sTimeStamp);
                    mCommandServer.executeCommand(node);
                }                
            }
        } catch (Exception ex) {
            m_logCAT.error("Error processing XML in CommandServlet: ", ex);
            ex.printStackTrace();
            // record this as a parsing error
            throw new CommandException("XML Parse error : " + ex.getMessage(),
                STATUS_XMLPARSE_ERROR);
        }
    }

    /** Handles the HTTP <code>GET</code> method. */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws IOException  {

        PrintWriter out = response.getWriter();
        response.setContentType("text/html");
        String threadName = request.getParameter("killthread");
        // Only a logged-in console user kills a thread, through a Kill link of this page: the
        // link carries the token of the user's session.
        HttpSession session = request.getSession(false);
        String token = null;
        if (session != null && session.getAttribute("g_sUserTimeZone") != null) {
            // The token is created once per session and reused on later page loads, so Kill links
            // already rendered stay valid.
            if (session.getAttribute("killToken") == null)
                session.setAttribute("killToken", UUID.randomUUID().toString());
            token = (String) session.getAttribute("killToken");
        }
        out.println("<html>");
        out.println("<body bgcolor=gray>");
        out.println("<h1><font color=white>C o m m a n d&nbsp;&nbsp;&nbsp;" +
            "S e r v l e t</font></h1>");
        if (threadName != null) {
        	out.println("<table border=1 bgcolor=white width=100%>");
        	out.println("<tr bgcolor=lightgrey><th halign=left>Action Result</th></tr>");
        	out.println("<tr><td>");
            // The thread name comes from the query string, so it is escaped before being echoed
            // into the page.
            out.println("<font color=red>Attemping to kill thread '" + escapeHtml(threadName) + "'...");
            // The && order matters: killWorkerThread runs only when a session token exists and
            // equals the token parameter; otherwise the page reports Failed without touching the
            // thread.
            boolean killed = token != null && token.equals(request.getParameter("token"))
                && WorkerQueue.killWorkerThread(threadName);
            if (killed) {
                out.println("<font color=green><b>Successfull</b></font>");
            } else {
                out.println("<font color=red><b>Failed</b></font>");
            }
            out.println("</font><br>");
        	out.println("</td></tr>");
        	out.println("</table>");
        	out.println("<br>");
        }
    	// Outer two-column table; each display method appends its own rows in the order called
    	// below.
    	out.println("<table border=1 cellpadding=1 bgcolor=white>");

    	displayCommandServerInfo(out);
    	displayQueueStatistics(out);
    	displayQueueDetail(out);
    	displayLastCommands(out);
    	// With no session token, the links carry the text "null", which never passes the kill
    	// check because that check first requires a non-null token.
    	displayRunningThreads(out, token);
    	displayMonitorRequestServerConfig(out);
    	displayMonitoredComponents(out);

    	out.println("</table>");
        out.println("</body>");
        out.println("</html>");

        out.close();
    }

    /** Escapes request text before it is written into the HTML page. */
    private static String escapeHtml(String text) {
        // Works per character, so text that already holds entities is escaped again; example:
        // a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': buffer.append("&lt;"); break;
                case '>': buffer.append("&gt;"); break;
                case '&': buffer.append("&amp;"); break;
                case '"': buffer.append("&quot;"); break;
                case '\'': buffer.append("&#39;"); break;
                default: buffer.append(c);
            }
        }
        return buffer.toString();
    }

    public void displayCommandServerInfo(PrintWriter out) {
    	out.println("<tr bgcolor=lightgrey><th colspan=2 halign=left>CommandServer</th></tr>");
    	out.println("<tr><th>Active</th><td>" + CommandServer.isOperational() +
    			"</td></tr>");
    	out.println("<tr><th>Started At</th><td>");
    	out.println(mDate.toString());
    	out.println("</td></tr>");
    	out.println("<tr><th>Commands</th><td>");
        Vector cmds = mCommandServer.getCommands();
        // Command names are written as they are, one per line; a null or empty list prints None.
        if (cmds != null && cmds.size() > 0) {
            for (int x=0; x<cmds.size(); x++) {
            	out.println((String)cmds.elementAt(x) + "<br>");
            }
        } else {
        	out.println("None");
        }
    	out.println("</td></tr>");
    }

    public void displayQueueStatistics(PrintWriter out) {
    	out.println("<tr bgcolor=lightgrey><th colspan=2 halign=left>CommandServer Queue Statistics</th></tr>");
    	out.println("<tr><td colspan=2>");
    	out.println("<table border=1 cellpadding=1 width=100%>");
    	out.println("<tr><th>Command</th><th>Avg Execution Time</th><th>Avg Time In Queue</th><th>Queue Size</th></tr>");
    	Vector cmds = mCommandServer.getCommands();
        // One row per command name, with averages and queue size fetched from CommandServer by
        // that name; the no-data cell spans the four columns.
        if (cmds != null && cmds.size() != 0) {
        	int size = cmds.size();
            for (int i=0; i<size; i++) {
            	String cmd = (String)cmds.elementAt(i);
            	out.print("<tr>");
            	out.print("<td><b><font color=blue>" + cmd + "</font><b></td>");
            	out.print("<td>" + mCommandServer.getCmdAvgExecTime(cmd) + "</td>");
            	out.print("<td>" + mCommandServer.getCmdAvgQueueTime(cmd) + "</td>");
            	out.print("<td>" + mCommandServer.getCmdQueueSize(cmd) + "</td>");
            	out.print("</tr>");
            }
        } else {
        	out.print("<tr>");
        	out.println("<td colspan=4>No Data</td>");
        	out.print("</tr>");
        }
    	out.println("</table>");
    	out.println("</td></tr>");
    }

    public void displayQueueDetail(PrintWriter out) {
    	out.println("<tr bgcolor=lightgrey><th colspan=2 halign=left>CommandServer Queue Information</th></tr>");
    	out.println("<tr><td colspan=2>");
    	out.println("<table border=1 cellpadding=1 width=100%>");
    	Enumeration taskList = CommandServerInfo.getTaskList();
    	boolean tasksFound = false;
    	if (taskList != null) {
    		boolean first = true;
            while (taskList.hasMoreElements()) {
            	// The header row is written only before the first task, so an empty queue prints
            	// just the Queue Empty row.
            	if (first) {
                	out.println("<tr><th>Task Name</th><th>Thread Name</th><th>Number Of Steps</th>" +
                			"<th>Started</th><th>Time Elapsed (secs)</th><th>Status</th></tr>");
                	tasksFound = true;
                	first = false;
            	}
                WPTask task = (WPTask)taskList.nextElement();
                // Elapsed seconds use long division of the milliseconds since addToTaskList
                // stamped the queue date; for example, 2500 ms shows 2.
                out.println("<tr>" +
                		"<td>" + task.getName() + "</td>" +
                		"<td>" + task.getThreadName() + "</td>" +
                		"<td>" + task.getStepCount() + "</td>" +
                		"<td>" + task.getQueueDate() + "</td>" +
                		"<td>" + (System.currentTimeMillis()-task.getQueueDate().getTime())/1000 + "</td>");
                out.println("<td>");
                out.print("<font color=");
                // A status other than the three listed leaves the color attribute empty and shows
                // the description in the default color.
                switch (task.getStatus()) {
                	case WPTask.TASK_STATE_WAITING:
                		out.print("navy");
                		break;
                	case WPTask.TASK_STATE_RUNNING:
                		out.print("green");
                		break;
                	case WPTask.TASK_STATE_ENDED:
                		out.print("red");
                		break;
                }
                out.print(">");
                out.print(task.getStatusDescription());
                out.println("</font></td></tr>");
            }
        }
        // Covers both a null enumeration and an enumeration with no elements.
        if (taskList == null || !tasksFound) {
        	out.print("<tr>");
        	out.println("<td colspan=5>Queue Empty</td>");
        	out.print("</tr>");
        }
    	out.println("</table>");
    	out.println("</td></tr>");
    }

    public void displayLastCommands(PrintWriter out) {
        Vector cmds = mCommandServer.getLastCommands();
        // The whole section is left out when the list is empty.
        if (cmds.size() > 0) {
        	out.println("<tr bgcolor=lightgrey><th colspan=2 halign=left>Last " + cmds.size() +
        			" Commands</th></tr>");
        	out.println("<tr><td colspan=2>");
            for (int i=0; i<cmds.size(); i++) {
            	out.println((String)cmds.elementAt(i) + "<br>");
            }
            out.println("</td></tr>");
        }
    }

    public void displayMonitorRequestServerConfig(PrintWriter out) {
        out.println("<tr bgcolor=lightgrey><th colspan=2 halign=left>Monitor Request Server</th></tr>");
        out.println("<tr><th>Port</th><td>");
        out.println(MonitorRequestServer.getInstance().getPort());
        out.println("</td></tr>");
        out.println("<tr><th>Active</th><td>");
        // Prints isActive and isAlive joined by a slash, for example true/false.
        out.println(MonitorRequestServer.getInstance().isActive() + "/" +
        		MonitorRequestServer.getInstance().isAlive());
        out.println("</td></tr>");
        out.println("<tr><th>Status</th><td>");
        out.print("<pre>" + MonitorRequestServer.getInstance().getStatusMessage() + "</pre>");
        out.print("</td></tr>");
    }

    public void displayRunningThreads(PrintWriter out, String token) {
        out.println("<tr bgcolor=lightgrey><th colspan=2 halign=left>Running Threads</th></tr>");
        out.println("<tr><td colspan=2>");
        out.println("<table border=1 cellpadding=1 width=100%>");
        out.println("<tr><th>Thread Name</th><th>Alive</th><th>Time Running (secs)</th>" +
        		"<th>Action</th><th>Death Requested</th><th>Dead</th></tr>");
        Thread[] threadList = WorkerQueue.getActiveWorkerThreads();
        if (threadList != null) {
        	for (int x=0; x<threadList.length; x++) {
        		Thread thread = threadList[x];
        		// Null slots and threads that are not WorkerThread instances are skipped without a
        		// row.
        		if (thread != null && thread instanceof WorkerQueue.WorkerThread) {
        			WorkerQueue.WorkerThread wt =
        				(WorkerQueue.WorkerThread) thread;
                	// The Kill link points back at this servlet under /servlet/ plus the class
                	// name, with the killthread and token parameters that doGet reads.
                	out.println("<tr><td>" + wt.getName() + "</td><td>" +
                			wt.isAlive() + "</td><td>" + wt.getRunningTime() +
                			"</td><td>" +
                			"<a href=\"" + getServletContext().getContextPath() + "/servlet/" + this.getClass().getName() +
                			"?killthread=" + wt.getName() + "&token=" + token + "\">Kill</a>" +
                			"</td><td>");
                	// The death-requested and dead flags are shown in red bold when true.
                	if (wt.assassinationAttempt()) {
                		out.print("<font color=red><b>");
                	}
                	out.print(wt.assassinationAttempt());
                	if (wt.assassinationAttempt()) {
                		out.print("</b></font>");
                	}
                	out.print("</td><td>");
                	if (wt.isDead()) {
                		out.print("<font color=red><b>");
                	}
                	out.println(wt.isDead());
                	if (wt.isDead()) {
                		out.print("</b></font>");
                	}
                	out.println("</tr>");
        		}
        	}
        } else {
        	out.println("<tr><td colspan=7>None</td></tr>");
        }
        out.println("</table>");
        out.println("</td></tr>");
    }

    public void displayMonitoredComponents(PrintWriter out) {
        out.println("<tr><th>Monitored Components</th><td>");
        Enumeration components = MonitorRequestServer.getInstance().getMonitoredComponentNames();
        // Names are printed one per line inside pre; a null or empty enumeration prints None.
        if (components != null && components.hasMoreElements()) {
        	out.print("<pre>");
        	while (components.hasMoreElements()) {
        		out.println((String)components.nextElement());
        	}
        	out.print("</pre>");
        } else {
        	out.println("None");
        }
        out.print("</td></tr>");
        out.println("<tr><th>Monitor.check()</th><td>");
        MonitorData md = mCommandServer.check();
        // A null result from check is shown as ERROR.
        if (md == null) {
        	out.print("ERROR");
        } else {
        	String mdData = md.toString(false);
        	// Angle brackets are replaced so the monitor text shows as literal text inside the pre
        	// block rather than as markup.
        	if (mdData != null) {
        		mdData = mdData.replaceAll("<", "&lt;");
                mdData = mdData.replaceAll(">", "&gt;");
        	}
        	out.print("<pre>" + mdData + "</pre>");
        }
        out.println("</td></tr>");
    }
}
