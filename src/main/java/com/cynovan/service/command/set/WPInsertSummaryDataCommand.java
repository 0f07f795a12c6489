/*
 * Turns an XML element carrying URL timing measurements into a batch of per-resource records and
 * queues that batch for insertion into the database on a worker queue. parseXML reads the header
 * attributes from the element, then walks each child element and fills one record from its
 * grandchildren through setValues. It keeps only the records whose ResourceId came out non-zero.
 * execute accepts the WPUrlData that parseXML returns and hands it to the queue. The lifecycle and
 * statistics methods all delegate to that same queue, and every date parse locks the shared static
 * formatter.
 */
package com.cynovan.service.command.set;

import com.cynovan.service.command.base.CommandException;
import com.cynovan.service.command.base.CommandExecuter;
import com.cynovan.service.command.base.CommandParameterException;
import com.cynovan.service.command.base.Statistics;
import com.cynovan.service.command.base.WPTask;
import com.cynovan.service.command.util.WorkerQueue;
import com.cynovan.util.db.DBConnectionPool;
import com.cynovan.util.db.WPDatabaseCalls;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Category;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WPInsertSummaryDataCommand implements CommandExecuter, Statistics {
    protected static final Category m_logCAT = 
        Category.getInstance(WPInsertSummaryDataCommand.class.getName() + ".GENERAL");

    protected static final Category m_logCAT_PARSE = 
        Category.getInstance(WPInsertSummaryDataCommand.class.getName() + ".PARSE");
    
    public static final String COMMAND_INSERT_URL_SUMMARYDATA = "InsertUrlSummaryData";
    public static final String ATTR_TIMESTAMP                 = "timestamp";
    public static final String ATTR_AGENT                     = "agent";
    public static final String ATTR_ADDRESS                   = "ip";
    public static final String ATTR_MODE                      = "mode";
    public static final String ATTR_RETRYCOUNT                = "RetryCount";
    public static final String ATTR_REQUESTID                 = "requestid";
    
    public static final String PARAM_RESOURCEID = "ResourceId";
    public static final String PARAM_VIEWID = "ViewId";
    public static final String PARAM_URL    = "URL";

    public static final String PARAM_SCHEDULETIME = "ScheduleTime";
    public static final String PARAM_ACTUALTIME = "ActualTime";
    public static final String PARAM_TIMETOFIRSTBYTE     = "TimeToFirstByte";
    public static final String PARAM_DOWNLOADTIME     = "DownloadTime";
    public static final String PARAM_OBJECTSIZE     = "ObjectSize";

    /**
     * SimpleDateFormat is not thread-safe and this instance is shared by every command, so each
     * parse synchronizes on it. The pattern carries millisecond precision and is read in the JVM
     * default time zone.
     */
    private static SimpleDateFormat m_dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    WorkerQueue mWorkerQueue = null;
    Connection m_dbConn = null;
    int m_uiViewID = 0;
    int m_agentNumber = 0;
    Date m_date = null;
    int m_status = 0;
    String m_message = "";

    /**
     * Task run by the worker queue. It passes its task name and the number of records to WPTask,
     * and keeps the list it was given rather than a copy of it.
     */
    class WPUrlData extends WPTask {
      public List urlData;
      public boolean modeTx = false;

      public WPUrlData(List dataList, boolean modeTx) {
        super("WPInsertSummaryDataCommand", dataList.size());
        urlData = dataList;
        this.modeTx = modeTx;
      }
      public void execute() {
        // The pooled connection is borrowed per task, and the finally block returns it even when
        // the insert throws.
        Connection connection = DBConnectionPool.getConnection();
        try {
          WPDatabaseCalls.insertURLSummaryData(connection, urlData, modeTx);
        } finally {
          DBConnectionPool.returnConnection(connection);
        }
      }
    }

    /**
     * One record per child element of the parsed XML. Header fields are copied into each record,
     * and the body fields are filled by setValues.
     */
    public class WPInsertSummaryDataCommandParams {
        public Date m_timeStamp;
        public String m_ip;
        public int m_resourceId;
        public int m_viewId;
        public String m_url;
        private Date m_scheduleTime;
        public Date getScheduleTime() {
            // Lazy default: the first read of an unset schedule time fixes it to the current time,
            // and later reads return that same value.
            if (m_scheduleTime == null) {
                m_scheduleTime = Calendar.getInstance().getTime();
            }
            return m_scheduleTime;
        }
        public void setScheduleTime(Date time) {
            m_scheduleTime = time;
        }
        private Date m_actualTime;
        public Date getActualTime() {
            // Same lazy default as the schedule time: the first read of an unset value pins it to
            // the current time.
            if (m_actualTime == null) {
               m_actualTime = Calendar.getInstance().getTime(); 
            }
            return m_actualTime;
        }
        public void setActualTime(Date time) {
            m_actualTime = time;
        }
        public int m_agent;
        public int m_timeToFirstByte;
        public long m_downloadTime;
        public long m_objectSize;
        public int m_retryCount;
        public String m_requestId;
    }

    public WPInsertSummaryDataCommand() {
        // Every queued WPUrlData runs on this queue. It is built with 5 and a name, and stop,
        // pause, resume and the statistics getters all act on it.
        mWorkerQueue = new WorkerQueue(5, "InsertSummaryData");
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
     * The parameter must be the object that parseXML returned, or the cast throws
     * ClassCastException. The method returns true once the job is queued, before any insert has
     * run.
     */
    public boolean execute(Object parameters) {
        m_logCAT.debug("Entering WPInsertSummaryDataCommand.execute");
        WPUrlData urlData = (WPUrlData) parameters;

        m_logCAT.debug("Adding WPUrlInsertSummaryData job");
        mWorkerQueue.addJob(urlData);

        return true;
    }

    public Object parseXML(org.w3c.dom.Node xml)
        throws CommandException {
        Node namedNode;
        m_logCAT.debug("Entering WPInsertSummaryDataCommand.parseXML");
        List dataPoints = new ArrayList();
        Date nowgmt = new Date();
        NamedNodeMap attrs;
        int agent = 0;
        int retrycount = 0;
        String requestid = "";
        String address = "";
        Date timeStamp;
        String mode;

        // shift the local time to GMT
        nowgmt.setTime(nowgmt.getTime() -
        TimeZone.getDefault().getOffset(nowgmt.getTime()));

        // Each child of the element gets a fresh instance, which is replaced at the bottom of the
        // loop.
        WPInsertSummaryDataCommandParams params = new WPInsertSummaryDataCommandParams();

        attrs = xml.getAttributes();

        m_logCAT_PARSE.debug("Attributes for " + xml.getNodeName().trim() + ":");
        // Debug dump of every attribute; it runs before any validation, so even rejected input
        // gets logged.
        for (int i = 0; i < attrs.getLength(); ++i) {
          namedNode = attrs.item(i);
          m_logCAT_PARSE.debug(namedNode.getNodeName().trim() + "=" +
          namedNode.getNodeValue().trim());
        }

        namedNode = attrs.getNamedItem(ATTR_AGENT);
        if (namedNode == null) {
          throw new CommandParameterException("Missing Attribute",
            COMMAND_INSERT_URL_SUMMARYDATA,
            ATTR_AGENT);
        }
        try {
          // A non-numeric agent raises the same "Missing Attribute" message as an absent one.
          agent = Integer.parseInt(namedNode.getNodeValue().trim());
          m_logCAT_PARSE.debug("Attribute: " + ATTR_AGENT + "=" + agent);
        } catch(Exception e) {
          throw new CommandParameterException("Missing Attribute",
            COMMAND_INSERT_URL_SUMMARYDATA,
            ATTR_AGENT);
        }

        namedNode = attrs.getNamedItem(ATTR_ADDRESS);
        if (namedNode == null) {
          throw new CommandParameterException("Missing Attribute",
            COMMAND_INSERT_URL_SUMMARYDATA,
            ATTR_ADDRESS);
        }
        try {
          address = namedNode.getNodeValue().trim();
          m_logCAT_PARSE.debug("Attribute: " + ATTR_ADDRESS + "=" + address);
        } catch(Exception e) {
          throw new CommandParameterException("Invalid Attribute",
            COMMAND_INSERT_URL_SUMMARYDATA,
            ATTR_ADDRESS);
        }

        // Timestamp is the only optional attribute. Without it the record uses nowgmt, which is
        // the current time minus the default zone's offset; in a zone at UTC+2 that moves the
        // instant back two hours.
        namedNode = attrs.getNamedItem(ATTR_TIMESTAMP);
        if (namedNode == null) {
          timeStamp = nowgmt;
        } else {
          try {
            // An explicit timestamp is parsed as given, with no GMT shift.
            synchronized(m_dateFormat) {
               timeStamp = m_dateFormat.parse(namedNode.getNodeValue().trim());
            }
            m_logCAT_PARSE.debug("Attribute: " + ATTR_TIMESTAMP + "=" + timeStamp);
          } catch(Exception e) {
            throw new CommandParameterException("Invalid Attribute",
              COMMAND_INSERT_URL_SUMMARYDATA,
              ATTR_TIMESTAMP);
          }
        }
        
        namedNode = attrs.getNamedItem(ATTR_MODE);
        if (namedNode == null) {
          throw new CommandParameterException("Missing Attribute",
            COMMAND_INSERT_URL_SUMMARYDATA,
            ATTR_MODE);
        }
        try {
          mode = namedNode.getNodeValue().trim();
          m_logCAT_PARSE.debug("Attribute: " + ATTR_MODE + "=" + mode);
        } catch(Exception e) {
          throw new CommandParameterException("Invalid Attribute",
            COMMAND_INSERT_URL_SUMMARYDATA,
            ATTR_MODE);
        }
        
        namedNode = attrs.getNamedItem(ATTR_RETRYCOUNT);
        if (namedNode == null) {
          throw new CommandParameterException("Missing Attribute",
            COMMAND_INSERT_URL_SUMMARYDATA,
            ATTR_RETRYCOUNT);
        }
        try {
          retrycount = Integer.parseInt(namedNode.getNodeValue().trim());
          m_logCAT_PARSE.debug("Attribute: " + ATTR_RETRYCOUNT + "=" + retrycount);
        } catch(Exception e) {
          throw new CommandParameterException("Invalid Attribute",
            COMMAND_INSERT_URL_SUMMARYDATA,
            ATTR_RETRYCOUNT);
        }

        namedNode = attrs.getNamedItem(ATTR_REQUESTID);
        if (namedNode == null) {
          throw new CommandParameterException("Missing Attribute",
            COMMAND_INSERT_URL_SUMMARYDATA,
            ATTR_REQUESTID);
        }
        try {
          requestid = namedNode.getNodeValue().trim();
          m_logCAT_PARSE.debug("Attribute: " + ATTR_REQUESTID + "=" + requestid);
        } catch(Exception e) {
          throw new CommandParameterException("Invalid Attribute",
            COMMAND_INSERT_URL_SUMMARYDATA,
            ATTR_REQUESTID);
        }
                        
        // Only "tx", matched in any case, selects transaction mode; every other value of mode
        // selects false.
        boolean modeTx = mode.equalsIgnoreCase("tx");

        NodeList nodeList = xml.getChildNodes();
        Node nodeValue;
        NodeList nodeData;
        String dataName = "";
        // Every child node is visited, including whitespace text nodes. Those have no children, so
        // their ResourceId stays 0 and they are dropped.
        for (int i = 0; i < nodeList.getLength(); ++i) {
            // The header values are reassigned on each pass because params is replaced after every
            // child.
            params.m_requestId = requestid;
            params.m_retryCount = retrycount;
            // Resetting to 0 is what filters records: a child without a ResourceId element, or
            // with ResourceId 0, is never added.
            params.m_resourceId = 0;
            params.m_agent = agent;
            params.m_ip = address;
            params.m_timeStamp = timeStamp;

            nodeValue = nodeList.item(i);
            dataName = nodeValue.getNodeName().toLowerCase().trim();
            nodeData = nodeValue.getChildNodes();
            int numberOfValues = nodeData.getLength();
            for (int j = 0; j < numberOfValues; ++j) {
                Node currentValue = nodeData.item(j);
                setValues(currentValue, params);
            }
            if (params.m_resourceId != 0) {
              dataPoints.add(params);
            }
            // A new object is needed because the one just added to dataPoints must not be
            // overwritten by the next child.
            params = new WPInsertSummaryDataCommandParams();
        }

        m_logCAT.debug("Parsed "+dataPoints.size()+" datapoints");
        return (new WPUrlData(dataPoints, modeTx));
    }

    protected void setValues(Node node, WPInsertSummaryDataCommandParams params)
            throws
            CommandParameterException {
        String dataName = node.getNodeName();
        // Whitespace between elements arrives as text nodes, and those are ignored rather than
        // rejected.
        if (dataName == null || dataName.equals("#text")) { 
          return;
        }
        // The field's value is its first child, normally a single text node.
        Node childNode = node.getFirstChild();

        try {
            // An empty element such as an empty URL element is rejected; the catch below reports
            // it as "Invalid Parameter" for that field name.
            if (childNode == null) {
                throw new CommandParameterException("Invalid Parameter", COMMAND_INSERT_URL_SUMMARYDATA, dataName);
            }

            // Field names match case-insensitively, and unknown names fall through untouched.
            // Integer fields are not trimmed, so a value with surrounding spaces fails to parse,
            // while the date fields are trimmed first.
            if (dataName.equalsIgnoreCase(PARAM_RESOURCEID)) {
                params.m_resourceId = Integer.parseInt(childNode.getNodeValue());
            }
            if (dataName.equalsIgnoreCase(PARAM_VIEWID)) {
                params.m_viewId = Integer.parseInt(childNode.getNodeValue());
            }
            if (dataName.equalsIgnoreCase(PARAM_URL)) {
                params.m_url = childNode.getNodeValue();
            }
            if (dataName.equalsIgnoreCase(PARAM_SCHEDULETIME)) {
              synchronized(m_dateFormat) {
                params.m_scheduleTime = m_dateFormat.parse(childNode.getNodeValue().trim());
              }
            }
            if (dataName.equalsIgnoreCase(PARAM_ACTUALTIME)) {
              synchronized(m_dateFormat) {
                params.m_actualTime = m_dateFormat.parse(childNode.getNodeValue().trim());
              }
            }
            if (dataName.equalsIgnoreCase(PARAM_TIMETOFIRSTBYTE)) {
                params.m_timeToFirstByte = Integer.parseInt(childNode.getNodeValue());
                // Time to first byte is capped: 45000 becomes 32000. Values at or below the cap,
                // negatives included, pass unchanged.
                if (params.m_timeToFirstByte > 32000) {
                   params.m_timeToFirstByte = 32000;
                }
            }
            if (dataName.equalsIgnoreCase(PARAM_DOWNLOADTIME)) {
                params.m_downloadTime = Long.parseLong(childNode.getNodeValue());
            }
            if (dataName.equalsIgnoreCase(PARAM_OBJECTSIZE)) {
                params.m_objectSize = Long.parseLong(childNode.getNodeValue());
            }
        } catch (Exception ex) {
            throw new CommandParameterException("Invalid Parameter", COMMAND_INSERT_URL_SUMMARYDATA, dataName);
        }
        // Once any element has been handled, an unset time field is set to the current local time
        // without the GMT shift. A ScheduleTime or ActualTime element that appears later still
        // overwrites this default.
        if (params.m_actualTime == null) {
          params.m_actualTime = java.util.Calendar.getInstance().getTime();
        }
        if (params.m_scheduleTime == null) {
          params.m_scheduleTime = java.util.Calendar.getInstance().getTime();
        }
    }

    /**
     * Returns the fully qualified class name, which serves as the name this command reports.
     */
    public String getName() {
        return (WPInsertSummaryDataCommand.class.getName());
    }
    /**
     * Each statistic comes straight from the worker queue, so it covers every batch this command
     * has queued.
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
}
