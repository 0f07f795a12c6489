/*
 * Turns one XML alerts element into queued status writes. parseXML checks the root's agent, ip and
 * optional timestamp attributes, then builds one parameter object for each alert child. execute
 * hands each of those objects to the worker queue. On the queue's thread each object's execute
 * calls back into insertStatus, which borrows a pooled database connection, writes the data source
 * status and returns the connection. parseXML must run before execute, because execute only
 * accepts the list parseXML returns; stop, pause, resume and the Statistics getters pass straight
 * through to the queue.
 */
package com.cynovan.service.command.set;

import com.cynovan.service.command.base.CommandException;
import com.cynovan.service.command.base.CommandExecuter;
import com.cynovan.service.command.base.CommandParameterException;
import com.cynovan.service.command.base.Statistics;
import com.cynovan.service.command.base.WPTask;
import com.cynovan.service.command.util.WorkerQueue;
import com.cynovan.util.WPProperties;
import com.cynovan.util.db.DBConnectionPool;
import com.cynovan.util.db.WPDatabaseCalls;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Category;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WPSetStatusCommand implements CommandExecuter,Statistics {
    /**
     * GENERAL carries lifecycle, queueing and error messages, while PARSE carries the
     * per-attribute debug output, so log4j can set the two levels independently.
     */
    protected static final Category m_logCAT =
        Category.getInstance(WPSetStatusCommand.class.getName()+".GENERAL");
    protected static final Category m_logCAT_PARSE =
        Category.getInstance(WPSetStatusCommand.class.getName()+".PARSE");

    // Command
    public static final String COMMAND_RAISE_ALERT = "alert";

    // xml command attributes
    public static final String ATTR_TIMESTAMP = "timestamp";
    /**
     * Required on the root element and shared by every alert built from it; timestamp is optional
     * and viewid is required on each alert element.
     */
    public static final String ATTR_AGENT = "agent";
    public static final String ATTR_ADDRESS = "ip";
    public static final String ATTR_VIEWID = "viewid";

    // alert parameters
    public static final String PARAM_DOWNLOADTIME = "downloadtime";
    /**
     * Names of an alert's child elements, matched case-insensitively; each recognized child
     * overwrites one field of that alert's parameter object.
     */
    public static final String PARAM_THRESHVALUE = "thresholdvalue";
    public static final String PARAM_STATUS = "status";
    public static final String PARAM_MESSAGE = "message";
    public static final String PARAM_SEQUENCE = "sequence";
    public static final String PARAM_EVENTTIME = "ObjectTimeStamp";
	public static final String PARAM_SCHEDULETIME = "ScheduleTime";

    /**
     * Used for the root timestamp attribute and the ObjectTimeStamp and ScheduleTime elements, so
     * each value must include milliseconds, as in HH:mm:ss.SSS, or parsing fails; text is read in
     * the JVM's default time zone.
     */
    private SimpleDateFormat m_dateFormat = new SimpleDateFormat(
        "yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Created in the constructor and owned by this command; every lifecycle and statistics call
	 * delegates to it.
	 */
	WorkerQueue mWorkerQueue  = null;

	// Additional variables
	Connection m_dbConn = null;
	int m_uiViewID = 0;
	int m_agentNumber = 0;
	Date m_date = null;
	int m_status = 0;
	String m_message = "";


	public WPSetStatusCommand() {
        // set the thread count
		mWorkerQueue = new WorkerQueue(1, "SetStatusCommand");
    }
	public void stop() {
		m_logCAT.info("Stopping Service");
		mWorkerQueue.stop();
    }

	public void pause() {
		m_logCAT.info("Pausing Service");
		mWorkerQueue.pause();
    }

	public void resume() {
		m_logCAT.info("Resuming Service");
		mWorkerQueue.resume();
    }

	/**
	 * param must be the List returned by parseXML, and each element is cast to
	 * WPSetStatusCommandParams, so an element of another type throws ClassCastException after the
	 * earlier elements are already queued. Jobs are added in list order and run later on the
	 * queue's thread, so returning true only means they were queued, not that any status reached
	 * the database.
	 */
	public boolean execute(Object param) {
		m_logCAT.debug("Entering WPSetStatusCommand.execute");

		List alerts = (List)param;

		// add the tasklist as a worker job
		Iterator iter = alerts.iterator();
        while (iter.hasNext()) {
			WPSetStatusCommandParams params =
				(WPSetStatusCommandParams)iter.next();
			m_logCAT.info("Adding Status Insert Job: "
						  +"agent="+params.getAgent()
						  +" ip="+params.getIP()
						  +" viewid="+params.getViewID()
						  +" status"+params.getCommandStatus());
			mWorkerQueue.addJob(params);
        }

        return true;
    }

	/**
	 * Returns a List holding one parameter object per child named alert. Any missing or invalid
	 * required attribute or parameter throws, which discards every alert parsed so far, so a
	 * request is accepted whole or not at all. Children with other names, such as whitespace text
	 * nodes, are skipped.
	 */
	public Object parseXML(Node xml) throws CommandException {
        m_logCAT.debug("Entering WPSetStatusCommand.parseXML");

        // The commands to be returned
        List alerts = new ArrayList();

        // Get the current time shifted to GMT
        Date nowgmt = new Date();
        // Subtracts the default zone's offset at this instant. In a zone at UTC+2, for example,
        // the value moves back two hours. The result is used only when the root carries no
        // timestamp attribute.
        nowgmt.setTime(nowgmt.getTime() - TimeZone.getDefault()
            .getOffset(nowgmt.getTime()));

        // Stores the parameters for the current alert (if any)
        WPSetStatusCommandParams params = null;

		Node n;
        int agent;
        String address;
        Date timeStamp;

        // Get the attributes and values for the alerts element
        NamedNodeMap attrs = xml.getAttributes();

        m_logCAT_PARSE.debug("Attributes for "+xml.getNodeName().trim()+":");
        Node tmp;

        // Every root attribute is logged before any checks, so a rejected request still shows what
        // it carried.
        for(int x=0; x<attrs.getLength(); x++) {
            tmp = attrs.item(x);
            m_logCAT_PARSE.debug(tmp.getNodeName().trim()+"="
                                 +tmp.getNodeValue().trim());
        }

		// Check for the presence of the agent attribute
		n = attrs.getNamedItem(ATTR_AGENT);
        if(n == null)
            throw new CommandParameterException("Missing Attribute", COMMAND_RAISE_ALERT,
                                                ATTR_AGENT);

        // Check for a valid agent attribute value
        try {
            // Text that is not an integer, such as "12a", throws NumberFormatException, which is
            // reported with the same Missing Attribute message as an absent attribute.
            agent = Integer.parseInt(n.getNodeValue().trim());
            m_logCAT_PARSE.debug("Attribute: "+ATTR_AGENT+"="+agent);
        }
        catch(Exception e) {
            throw new CommandParameterException("Missing Attribute", COMMAND_RAISE_ALERT,
                                                ATTR_AGENT);
        }

		// Check for the presence of the address attribute
		n = attrs.getNamedItem(ATTR_ADDRESS);
        if(n == null)
            throw new CommandParameterException("Missing Attribute", COMMAND_RAISE_ALERT,
                                                ATTR_ADDRESS);

        // Check for a valid address attribute value
        try {
            // Any text is accepted after trimming; no address format is checked, and the value is
            // only carried on the parameters and logged.
            address = n.getNodeValue().trim();
            m_logCAT_PARSE.debug("Attribute: "+ATTR_ADDRESS+"="
                                 +address);
        }
        catch(Exception e) {
            throw new CommandParameterException("Invalid Attribute", COMMAND_RAISE_ALERT,
                                                ATTR_ADDRESS);
        }

        // Check for the time stamp attribute
		n = attrs.getNamedItem(ATTR_TIMESTAMP);
        // Without the attribute the GMT-shifted current time is used; with it, the value must
        // match m_dateFormat or the whole request is rejected.
        if(n == null) {
            timeStamp = nowgmt;
        }
        else {
            // Check for a valid time stamp attribute value
            try {
                timeStamp = m_dateFormat.parse(n.getNodeValue().trim());
                m_logCAT_PARSE.debug("Attribute: "+ATTR_TIMESTAMP+"="
                                     +timeStamp);
            }
            catch(Exception e) {
                throw new CommandParameterException("Invalid Attribute", COMMAND_RAISE_ALERT,
                                                    ATTR_TIMESTAMP);
            }
        }

		NodeList al = xml.getChildNodes();

        for(int w=0; w<al.getLength(); w++) {
            Node alertNode = al.item(w);
            // Matching is case-insensitive, so Alert or ALERT also start a new alert.
            String alert = alertNode.getNodeName().trim();

            // alert node
            if(alert.equalsIgnoreCase(COMMAND_RAISE_ALERT))
                try {
                    // params is null at the start of every alert, because it is reset after each
                    // one is added. Each alert therefore gets a fresh object with these defaults:
                    // the root timestamp as both event and schedule time, the shared ip and agent,
                    // sequence, view id, download time and threshold 0, STATUS_NORMAL and an empty
                    // message.
                    if(params == null)
                        params = new WPSetStatusCommandParams(timeStamp,
                                                              timeStamp,
                                                              address,
                                                              agent,
                                                              0,
                                                              0,
                                                              WPProperties.STATUS_NORMAL,
                                                              "",
                                                              0,
                                                              0);
                    NodeList nl;
                    String param;

                    // Get the attributes at each alert element
                    attrs = alertNode.getAttributes();

                    // Check for the presence of the view id attribute
                    n = attrs.getNamedItem(ATTR_VIEWID);
                    // A missing viewid on any one alert rejects the whole request, including
                    // alerts that came before it.
                    if(n == null) {
                        throw new CommandParameterException("Missing Attribute", COMMAND_RAISE_ALERT,
                                                            ATTR_VIEWID);
                    }

                    // Check for a valid view id attribute value
                    try {
                        // setViewId also appends to the task name, so it reads for example
                        // "WPSetStatusCommand : ViewId : 7".
                        params.setViewId(Integer.parseInt(n.getNodeValue().trim()));
                        m_logCAT_PARSE.debug("Attribute: "+ATTR_VIEWID+"="
                                             +params.m_viewID);
                    }
                    catch(Exception e) {
                        throw new CommandParameterException("Invalid Attribute", COMMAND_RAISE_ALERT,
                                                            ATTR_VIEWID);
                    }

                    // Get the parameters at each alert
                    nl = alertNode.getChildNodes();

                    // Children are read in document order, so a parameter element that appears
                    // twice keeps its last value; names not listed below are ignored.
                    for(int x=0; x<nl.getLength(); x++) {

                         n = nl.item(x);
                         param = n.getNodeName().trim();

                        // status parameter
                        if(param.equalsIgnoreCase(PARAM_STATUS))
                            try {
                                // An empty status element has no first child, and the resulting
                                // NullPointerException is reported as Invalid Parameter.
                                // setCommandStatus appends " : Status : n" to the task name after
                                // the view id suffix.
                                params.setCommandStatus(
                                    Integer.parseInt(n.getFirstChild().getNodeValue().trim()));
                                m_logCAT_PARSE.debug("Parameter: " + PARAM_STATUS +
                                                "=" + params.getCommandStatus());
                            }
                            catch(Exception e) {
                                throw new CommandParameterException("Invalid Parameter", COMMAND_RAISE_ALERT,
                                                                    PARAM_STATUS);
                            }

                        // event time stamp parameter
                        else if(param.equalsIgnoreCase(PARAM_EVENTTIME))
                            try {
                                // Replaces the root-level timestamp for this alert only, leaving
                                // the schedule time as it was.
                                params.m_timeStamp = m_dateFormat.parse(
                                    n.getFirstChild().getNodeValue().trim());
                                m_logCAT_PARSE.debug("Parameter: " + PARAM_EVENTTIME +
                                                "=" + m_dateFormat.format(params.m_timeStamp));
                            }
                            catch(Exception e) {
                                throw new CommandParameterException("Invalid Parameter", COMMAND_RAISE_ALERT,
                                                                    PARAM_EVENTTIME);
                            }

                        // schedule time stamp parameter
                        else if(param.equalsIgnoreCase(PARAM_SCHEDULETIME))
                            try {
                                // Replaces the schedule time for this alert only; without this
                                // element the schedule time equals the event timestamp from the
                                // root.
                                params.m_scheduleTime = m_dateFormat.parse(
                                    n.getFirstChild().getNodeValue().trim());
                                m_logCAT_PARSE.debug("Parameter: " + PARAM_SCHEDULETIME +
                                                "=" + m_dateFormat.format(params.m_scheduleTime));
                            }
                            catch(Exception e) {
                                throw new CommandParameterException("Invalid Parameter", COMMAND_RAISE_ALERT,
                                                                    PARAM_SCHEDULETIME);
                            }

                        // sequence parameter
                        else if(param.equalsIgnoreCase(PARAM_SEQUENCE))
                            try {
                                // Unlike status, a bad or empty sequence is swallowed and leaves
                                // the current value, which is 0 unless an earlier sequence element
                                // in the same alert set it.
                                params.m_sequence = Integer.parseInt(
                                    n.getFirstChild().getNodeValue().trim());
                                m_logCAT_PARSE.debug("Parameter: " + PARAM_SEQUENCE +
                                                     "=" + params.m_sequence);
                            }
                            catch(Exception e) {}

                        // downloadtime parameter
                        else if(param.equalsIgnoreCase(PARAM_DOWNLOADTIME))
                            try {
                                // Parsed as a long; a bad value is ignored and the default 0 is
                                // what insertStatus writes.
                                params.m_downloadTime = Long.parseLong(
                                    n.getFirstChild().getNodeValue().trim());
                                m_logCAT_PARSE.debug("Parameter: " + PARAM_DOWNLOADTIME +
                                                     "=" + params.m_downloadTime);
                            }
                            catch(Exception e) {}

                        // thresholdvalue parameter
                        else if(param.equalsIgnoreCase(PARAM_THRESHVALUE))
                            try {
                                // Parsed as a long; a bad value is ignored and the default 0
                                // remains.
                                params.m_threshValue = Long.parseLong(
                                    n.getFirstChild().getNodeValue().trim());
                                m_logCAT_PARSE.debug("Parameter: " + PARAM_THRESHVALUE +
                                                     "=" + params.m_threshValue);
                            }
                            catch(Exception e) {}

                        // message parameter
                        else if(param.equalsIgnoreCase(PARAM_MESSAGE))
                            try {
                                // An empty message element gives an empty string instead of an
                                // error, because getFirstChild would return null.
                                if(n.hasChildNodes()) {
                                    params.m_message = n.getFirstChild().getNodeValue().
                                        trim();
                                }
                                else
                                    params.m_message = "";

                                m_logCAT_PARSE.debug("Parameter: "+PARAM_MESSAGE+"="
                                                     +params.m_message);
                            }

                            catch(Exception e) {
                                throw new CommandParameterException("Invalid Parameter", COMMAND_RAISE_ALERT,
                                                                    PARAM_MESSAGE);
                            }
                    }
                    m_logCAT.info("Adding Alert: "
                                  +"agent="+params.getAgent()
                                  +" ip="+params.getIP()
                                  +" viewid="+params.getViewID()
                                  +" status"+params.getCommandStatus());
                    // Resetting params after the add ensures the next alert starts from fresh
                    // defaults rather than inheriting this alert's values.
                    alerts.add(params);
                    params = null;
                }

                
                catch(CommandException e) {
                    // A CommandException is logged and rethrown unchanged; any other exception is
                    // logged and wrapped as ERROR_UNKNOWN with the original message.
                    m_logCAT.error("Parsing Error", e);
                    throw e;
                }
                catch(Exception e) {
                    m_logCAT.error("Parsing Error", e);
                    throw new CommandException(e.getMessage(), WPProperties.ERROR_UNKNOWN);
                }
        }

        m_logCAT.debug("Parsed "+alerts.size()+" Alerts");

        return alerts;
    }

	/**
	 * Runs on the queue's worker thread through the task's execute. The finally block returns the
	 * connection to the pool whether or not the insert succeeds. An SQLException is logged and
	 * swallowed, so the task ends normally and nothing upstream learns that the write failed.
	 */
	protected void insertStatus(WPSetStatusCommandParams vals) {
        // Get a connection
		Connection l_conn_data = DBConnectionPool.getConnection();

        try {
            // Insert the data source status into the database
            WPDatabaseCalls.setDataSourceStatus(l_conn_data,
												 vals.m_viewID,
                                        vals.m_agent,
                                        vals.getTimestamp(),
                                        vals.getCommandStatus(),
                                        vals.getMessage(),
                                        vals.getScheduleTimestamp(),
                                        vals.getDownloadTime());
            // Logged only after setDataSourceStatus returns without throwing.
            m_logCAT.debug("Inserted data source status (viewid="+vals.m_viewID+ " agent="
                     +vals.m_agent+" status="+vals.getCommandStatus()+")");
        }
        catch(SQLException e) {
			m_logCAT.error("Error Inserting Status", e);
            e.printStackTrace();
        }
        finally {
            // Return the connection to the connection pool
            DBConnectionPool.returnConnection(l_conn_data);
        }
    }

       /**
        * The fully qualified class name identifies this command to the code that reads its
        * statistics.
        */
       public String getName() {
        return WPSetStatusCommand.class.getName();
    }

    /**
     * Each of these three figures is read straight from the worker queue; this class keeps no
     * counters of its own.
     */
    public long getAvgExecTime() {
        return mWorkerQueue.getAvgExecTime();
    }
    public long getAvgQueueTime() {
        return mWorkerQueue.getAvgQueueTime();
    }
    public int getQueueSize() {
        return mWorkerQueue.getQueueSize();
    }


	/**
	 * One status write, queued as a worker task. parseXML replaces the constructor's values with
	 * those the alert carries.
	 */
	class WPSetStatusCommandParams extends WPTask {

        // attributes
        private Date m_timeStamp;
        private Date m_scheduleTime;
        private String m_ip;
        private int m_agent;
        private int m_sequence;
		private int m_viewID;

        // parameters (status required, message optional)
        private int m_command_status;
        private String m_message;
        private long m_downloadTime;
        private long m_threshValue;

            public WPSetStatusCommandParams( Date timeStamp, Date scheduleTime,
										 String ip,
                                        int agent,
                                        int sequence,
										 int viewID,
                                        int commandStatus,
                                        String message, long downloadTime, long threshValue) {
			// This base name is what setViewId and setCommandStatus extend, in the order parseXML
			// calls them.
			super("WPSetStatusCommand", 1);


            m_timeStamp = timeStamp;
            m_scheduleTime = scheduleTime;
            m_ip = ip;
            m_agent = agent;
            m_sequence = sequence;
			m_viewID = viewID;
            m_command_status = commandStatus;
            m_message = message;
            m_downloadTime = downloadTime;
            m_threshValue = threshValue;

    }
        /**
         * actual execution of the setstatus command
         */
        public void execute() {
            // The class is non-static, so this calls the enclosing command's insertStatus, which
            // reads this task's values through its fields and getters.
            insertStatus(this);
        }

 		/**
		 * set the name from super plus viewid
		*/
		void setViewId(int viewID) {
			// Each call appends again, so a second call would leave both suffixes in the name.
			super.setName(super.getName() + " : " + "ViewId : " + viewID);
			m_viewID = viewID;
		}

		    void setCommandStatus(int commandStatus) {
        	super.setName(super.getName() + " : " + "Status : " + commandStatus);
        	m_command_status = commandStatus;
		    }

		    public int getCommandStatus() {
		        return m_command_status;
		    }

		    public int getAgent() {
		        return m_agent;
		    }

		    public String getMessage() {
		        return m_message;
		    }

		    public Date getTimestamp() {
		        return m_timeStamp;
		    }

		    public Date getScheduleTimestamp() {
		        return m_scheduleTime;
		    }

			public int getViewID() {
		        return m_viewID;
		    }

		    public String getIP() {
		        return m_ip;
		    }
		    public long getDownloadTime() {
		        return m_downloadTime;
		    }

	}
}
