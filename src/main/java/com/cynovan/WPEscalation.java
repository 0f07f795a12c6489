/*
 * Runs a background loop that asks the database to re-evaluate data source statuses, then finds
 * fields whose warning, critical or down state has lasted long enough to meet an email escalation
 * rule, and acts on each match. For each matching row it builds a plain-text email and an HTML
 * event message, queues the email on a WorkerQueue as an EscalationEmail task, records the event
 * in UIEventManager and raises the field's EscalationLevel so that rule stops matching. The queued
 * task calls back into SendMail, which uses the mail settings the constructor read from the
 * Escalation section of WPProperties. With NoUpdates on, the insert and level update report
 * success without writing, and SendMail sends nothing.
 */
package com.cynovan;

import com.cynovan.service.command.base.WPTask;
import com.cynovan.service.command.util.WorkerQueue;
import com.cynovan.service.mail.SendEMail;
import com.cynovan.util.WPProperties;
import com.cynovan.util.db.DBConnectionPool;
import com.cynovan.util.web.MiscUtilities;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Category;

public class WPEscalation implements Runnable {

    protected static final Category m_logCAT = Category.getInstance(WPEscalation.class.getName() + ".GENERAL");
    /**
     * Shared formatter for the event time in emails; handleEscalatedRecords sets its time zone on
     * every row before formatting with it.
     */
    public SimpleDateFormat m_displayDate = new SimpleDateFormat("EEE, MMM d, yyyy hh:mm:ss.SSS a");
    protected static int[] m_statusCode = { WPProperties.STATUS_WARNING, WPProperties.STATUS_CRITICAL, WPProperties.STATUS_DOWN };
    protected static String[] m_statusName = { "warn", "crit", "avail" };

    // Storage
    protected List m_emailList = new ArrayList();
    protected boolean m_NOUPDATES;
    protected String m_MAILRELAY;
    protected String m_RET_ADDR;
    protected String m_HOSTNAME;
    protected String m_BCC;
    /**
     * Raw SQL condition added after " and " to the WHERE clause of the escalation query; empty
     * means no extra filter.
     */
    protected String m_RESOURCE_QUERY;
    protected SendEMail m_smEmailer = null;
    protected WorkerQueue m_mailQueue = null;

    /**
     * Maps a status code to its short name in m_statusName, e.g. STATUS_CRITICAL gives "crit"; any
     * other code gives "(unknown)".
     */
    public static String getStatusName(int status) {
        switch (status) {
            case WPProperties.STATUS_WARNING:
                return m_statusName[0];

            case WPProperties.STATUS_CRITICAL:
                return m_statusName[1];

            case WPProperties.STATUS_DOWN:
                return m_statusName[2];

            default:
                return "(unknown)";
        }
    }

    /**
     * Gives the word used in messages; handleEscalatedRecords compares it with "down" to choose
     * the availability wording over the threshold wording.
     */
    public static String getStatusDisplayName(int status) {
        switch (status) {
            case WPProperties.STATUS_WARNING:
                return "warning";

            case WPProperties.STATUS_CRITICAL:
                return "critical";

            case WPProperties.STATUS_DOWN:
                return "down";

            default:
                return "(unknown)";
        }
    }


    public WPEscalation()
        throws IOException  {
        m_smEmailer = new SendEMail();
        m_mailQueue = new WorkerQueue(1, "WPEscalation");

        // Configuration
        Object prop = WPProperties.getInstance().getProperty("Escalation", "NoUpdates");
        m_NOUPDATES = false;

        if (prop != null) {
            // Only a value equal to "true" after trimming and lower-casing, e.g. " TRUE ", turns
            // dry-run mode on; any other value or a missing property leaves it off.
            m_NOUPDATES = ((prop.toString()).trim().toLowerCase()).compareTo("true") == 0;
        }


        // Get Required Properties
        prop = WPProperties.getInstance().getProperty("Escalation", "MailServer");

        if (prop != null) {
            m_MAILRELAY = (prop.toString());

            // A value that starts with a double quote loses its first and last characters, so
            // "\"relay\"" becomes relay; ReturnAddress, HostName, BCC and ResourceQuery are
            // stripped the same way below.
            if (m_MAILRELAY.length() > 0 && m_MAILRELAY.charAt(0) == '"') {
                m_MAILRELAY = m_MAILRELAY.substring(1,m_MAILRELAY.length()-1);
            }
        } else {
            // A missing MailServer is only logged; construction goes on and m_MAILRELAY stays null
            // for later sends.
            m_logCAT.fatal("No valid mailserver specified: null.");
        }

        prop = WPProperties.getInstance().getProperty("Escalation", "ReturnAddress");
        // optional

        m_RET_ADDR="";

        if (prop != null) {
            m_RET_ADDR = (prop.toString());

            if (m_RET_ADDR.length() > 0 && m_RET_ADDR.charAt(0) == '"') {
                m_RET_ADDR = m_RET_ADDR.substring(1,m_RET_ADDR.length()-1);
            }
        }

        prop = WPProperties.getInstance().getProperty("Escalation", "HostName");
        m_HOSTNAME="localhost";

        if (prop != null) {
            m_HOSTNAME = (prop.toString());

            if (m_HOSTNAME.length() > 0 && m_HOSTNAME.charAt(0) == '"') {
                m_HOSTNAME = m_HOSTNAME.substring(1,m_HOSTNAME.length()-1);
            }
        }

        prop = WPProperties.getInstance().getProperty("Escalation", "BCC");
        // An empty BCC means SendMail sends no copies.
        m_BCC = "";

        if (prop != null) {
            m_BCC = (prop.toString());

            if (m_BCC.length() > 0 && m_BCC.charAt(0) == '"') {
                m_BCC = m_BCC.substring(1,m_BCC.length()-1);
            }
        }

        prop = WPProperties.getInstance().getProperty("Escalation", "ResourceQuery");
        m_RESOURCE_QUERY = "";

        if (prop != null) {
            m_RESOURCE_QUERY = (prop.toString());

            if (m_RESOURCE_QUERY.length() > 0 && m_RESOURCE_QUERY.charAt(0) == '"') {
                m_RESOURCE_QUERY = m_RESOURCE_QUERY.substring(1,m_RESOURCE_QUERY.length()-1);
            }
        }


        // Output properties Context
        m_logCAT.debug("m_NOUPDATES=" + m_NOUPDATES);
        m_logCAT.debug("m_MAILRELAY=" + m_MAILRELAY);
        m_logCAT.debug("m_RET_ADDR=" + m_RET_ADDR);
        m_logCAT.debug("m_HOSTNAME=" + m_HOSTNAME);
        m_logCAT.debug("m_BCC=" + m_BCC);
        m_logCAT.debug("m_RESOURCE_QUERY=" + m_RESOURCE_QUERY);
    }

    int getEscalationSleepInterval() {
        // SleepInterval is read in minutes on each call and turned into milliseconds, so the
        // default "5" gives 300000 ms and a changed property applies from the next pause.
        return 60000 * Integer.parseInt(WPProperties.getInstance().getProperty("Escalation", "SleepInterval", "5"));
    }

    /**
     * Each pass borrows a pooled connection, hands it back in finally whatever happens, then
     * sleeps; the loop has no exit.
     */
    public void run() {
        while(true) {
            // a queue stopped by a failed pass runs again for this one
            if (m_mailQueue.isStopped()) m_mailQueue.resume();
            Connection connection = DBConnectionPool.getConnection();

            try {
                // Status evaluation runs first so the escalation query sees the StatusCode values
                // this pass produced.
                evaluateStatus(connection);
                // handleEscalatedRecords catches Exception itself, so the catch below receives
                // exceptions thrown by evaluateStatus.
                handleEscalatedRecords(connection);

            } catch(Exception e) {
                m_logCAT.fatal("Uncaught Escalation exception.", e);
                // After an uncaught exception the mail queue is stopped until the next pass
                // resumes it, so its jobs wait there.
                m_mailQueue.stop();
            }
            finally {
                DBConnectionPool.returnConnection(connection);
            }

            try {
                Thread.sleep(getEscalationSleepInterval());
            } catch(InterruptedException ex) {
                // An interrupt only cuts this pause short; the next pass follows at once.
                m_logCAT.error("Interrupted Exception error: ", ex);
            }
        }
    }

    /**
     * Runs the stored procedure usp_evaluate_uidatasourcestatus through executeUpdate; a
     * SQLException goes up to run(), and the statement is closed in either case.
     */
    public void evaluateStatus(Connection connection) throws SQLException {
        String sql = "exec usp_evaluate_uidatasourcestatus";

        Statement statement = connection.createStatement();

        try {
            statement.executeUpdate(sql);
        }
        finally {
            statement.close();
        }

        m_logCAT.debug("Status changes are evaluated");
    }

    /**
     * Handles every matching row in turn and returns true once any single row has had its mail job
     * queued, its event inserted and its level updated; the flag is never reset, so later failures
     * do not clear it. Any exception stops the remaining rows, is logged, and the flag is returned
     * as it stands.
     */
    public boolean handleEscalatedRecords(Connection connection) {
        StringBuffer emailBody = new StringBuffer(), eventMsg = new StringBuffer();
        String operator = "";
        // Server default zone, used as the formatting zone for every row.
        TimeZone tz = TimeZone.getDefault();
        Date dt = null;
        Statement stmt = null;
        boolean bsuccess = false, binsertEvents = false, baddMailJob = false, bupdateThreshold = false;

        // Query To find current Down/Warning Items
        String sql = "select a.UIRootAccountID, r.UIAccountID, " +
            "r.UIResourceID, r.UIResourceName, v.UIViewID, v.UIViewName, dsf.UIDataSourceFieldID, " +
            "dsf.WarnLimitUpper, dsf.CritLimitUpper, dsf.StatusCode, dsf.EscalationLevel, dsf.StatusChangeTimeStamp, dsf.ScheduledTime, " +
            "dateadd(ss, e.esc_cond, dsf.ScheduledTime)" +
            " as EscalationTime, getutcdate() as CurrentTime, dsf.ObjectDownloadTimeInMS, " +
            "dsf.StatusMessage, '>' as Operator, e.UIEscalationRuleID, e.esc_desc, e.esc_cond, " +
            "(select top 1 ee.esc_cond from UIAlertEscalation ee with (nolock) where ee.UIResourceID = e.UIResourceID and ee.esc_cond > e.esc_cond) as NextEscCond, " +
            "e.EscalationAddress, u.TimeZoneName, " +
            "(select top 1 uu.TimeZoneName from UIUserData uu with (nolock) where uu.UIAccountID = a.UIRootAccountID) as DefaultTimeZone " +
            "from " +
            "UIDataSourceFields dsf with (nolock) " +
            "join UIDataSource ds with (nolock) on " +
            "(ds.UIDataSourceID = dsf.UIDataSourceID) " +
            "join UIView v with (nolock) on " +
            "(v.UIViewID = ds.UIViewID) " +
            "join UIResource r with (nolock) on " +
            "(r.UIResourceID = v.UIResourceID) " +
            "join UIAccount a with (nolock) on " +
            "(a.UIAccountID = r.UIAccountID) " +
            "join UIAlertEscalation e with (nolock) on " +
            "(e.UIResourceID = r.UIResourceID) " +
            "left outer join UIUserData u with (nolock) on " +
            "(u.UIAccountID = e.UIAccountID) " +
            "where " +
            "dsf.StatusCode > 20 and " +
            "getutcdate() >= dateadd(ss, e.esc_cond, dsf.ScheduledTime) and " +
            "e.esc_cond >= dsf.EscalationLevel and " +
            "e.event_status = dsf.StatusCode and " +
            "e.EscalationAddress <> '' and not e.EscalationAddress is null and " +
            "e.notify_Type = 'email' and r.isResourceActive = 1";

        // append extra filters to query
        if (m_RESOURCE_QUERY.length() > 0) {
            // The filter is inserted verbatim as one more AND term, so it must be valid SQL
            // against the aliases used in the query (dsf, ds, v, r, a, e, u).
            sql = sql + " and " + m_RESOURCE_QUERY;
        }

        // Ascending esc_cond means that when several rules for one field match in one pass, the
        // level update written last comes from the highest of them.
        sql = sql + " order by e.esc_cond asc";

        m_logCAT.debug("SQL: " + sql);

        try {
            stmt = connection.createStatement();
            // A row matches when StatusCode is above 20, the rule's event_status equals it, at
            // least esc_cond seconds have passed since ScheduledTime, esc_cond is not below the
            // field's EscalationLevel, and the rule emails a non-empty address for an active
            // resource.
            ResultSet rs = stmt.executeQuery(sql);
            m_logCAT.debug("Executing query Complete!");

            if (rs != null) {
                while (rs.next()) {
                    // Both buffers are reused across rows, so they are emptied before each row's
                    // text is built.
                    emailBody.setLength(0);
                    eventMsg.setLength(0);
                    String timeZoneName = null;
                    // A user row with no time zone gets the server default's zone ID.
                    timeZoneName = rs.getString("TimeZoneName");

                    if (timeZoneName == null) {
                        // no time zone set for the user, fall back to the server default
                        TimeZone tzDef = TimeZone.getDefault();
                        timeZoneName = tzDef.getID();
                    }

                    // TimeZone.getTimeZone returns GMT for an ID it does not recognise.
                    TimeZone tzDB = TimeZone.getTimeZone(timeZoneName);
                    long time = rs.getTimestamp("CurrentTime").getTime();
                    // CurrentTime is the database's UTC time; adding the user zone's offset at
                    // that instant gives a Date whose UTC fields read as that zone's wall-clock
                    // time, e.g. 14:00 UTC with a zone at -5 hours becomes 09:00.
                    dt = new Date(time + tzDB.getOffset(time));
                    m_displayDate.setTimeZone(tz);

                    // The zone's long name, daylight or standard according to whether the shifted
                    // date falls in daylight time, follows the formatted date.
                    String dtStr = m_displayDate.format(dt) + " " + tzDB.getDisplayName(tzDB.inDaylightTime(dt), TimeZone.LONG);

                    String escDesc = rs.getString("esc_desc");
                    String resName = rs.getString("UIResourceName");
                    String viewName = rs.getString("UIViewName");
                    int statusCode = rs.getInt("StatusCode");
                    String statusMessage = rs.getString("StatusMessage");
                    long downloadTime = rs.getLong("ObjectDownloadTimeInMS");
                    double thresholdValue;

                    // Only warning and critical rows carry a threshold; any other code gets 0.0,
                    // and a down row takes the availability wording, which never prints it.
                    switch (statusCode) {
                        case WPProperties.STATUS_WARNING:
                            thresholdValue = rs.getDouble("WarnLimitUpper");
                            break;

                        case WPProperties.STATUS_CRITICAL:
                            thresholdValue = rs.getDouble("CritLimitUpper");
                            break;
                        default:
                            thresholdValue = 0.0;
                            break;
                    }

                    operator = rs.getString("operator");
                    String emailAddr = rs.getString("EscalationAddress");
                    int accountID = rs.getInt("UIAccountID");
                    int resourceID = rs.getInt("UIResourceID");
                    int dsfID = rs.getInt("UIDataSourceFieldID");
                    String ruleID = rs.getString("UIEscalationRuleID");
                    long nextEscCond = rs.getLong("NextEscCond");

                    // wasNull refers to the NextEscCond read just above; with no higher rule the
                    // level is set one past this rule's esc_cond, which the condition esc_cond >=
                    // EscalationLevel then rejects. E.g. rules at 300 and 900 seconds: firing 300
                    // sets the level to 900, firing 900 sets it to 901, and neither matches again.
                    if (rs.wasNull()) {
                        nextEscCond = rs.getLong("esc_cond") + 1;
                    }

                    int rootAccountID = rs.getInt("UIRootAccountID");

                    // Get Other Status Information
                    String deviceState = getStatusDisplayName(statusCode);
                    String emailSubject = "Escalation rule met for " + resName + " - " + viewName +
                        ", Escalation Time is " + escDesc;
                    emailBody.append("ESCALATION RULE MET FOR " + resName + " - " +
                            viewName + "\r\n" + "ESCALATION TIME IS " + escDesc + "\r\n");

                    eventMsg.append("<b>ESCALATION RULE MET</b><br>\r\n" + "Escalation Time is " + escDesc + "<br>\r\n");

                    if (deviceState.equalsIgnoreCase("down")) {
                        emailBody.append("Event Time: ");
                        emailBody.append(dtStr);
                        emailBody.append("\r\n");
                        emailBody.append(resName);
                        emailBody.append(" - ");
                        emailBody.append(viewName);
                        emailBody.append("\r\nAvailability Down\r\nError: ");
                        emailBody.append(statusMessage);
                        // Resource, view and message are HTML-escaped for the event console text;
                        // the state word comes from getStatusDisplayName and is appended
                        // unescaped.
                        eventMsg.append(MiscUtilities.escapeHtml(resName));
                        eventMsg.append(" - ");
                        eventMsg.append(MiscUtilities.escapeHtml(viewName));
                        eventMsg.append("<br>\r\n" + "Availability Down<br>\r\nError: ");
                        eventMsg.append(MiscUtilities.escapeHtml(statusMessage));
                    } else {
                        emailBody.append("Event Time: ");
                        emailBody.append(dtStr);
                        emailBody.append("\r\n" + "Step ");
                        emailBody.append(viewName);
                        emailBody.append(" for ");
                        emailBody.append(resName);
                        emailBody.append(" is in a ");
                        emailBody.append(deviceState);
                        emailBody.append(" state\r\n" + "Warning limit of ");
                        // Limits and download time are milliseconds shown as whole seconds by
                        // truncation, e.g. 2500 ms prints 2.
                        emailBody.append((long) (thresholdValue / 1000));
                        emailBody.append(" seconds has been exceeded.\r\n" + "Download time is ");
                        emailBody.append(downloadTime / 1000);
                        emailBody.append(" seconds.");
                        eventMsg.append("Step ");
                        eventMsg.append(MiscUtilities.escapeHtml(viewName));
                        eventMsg.append(" for ");
                        eventMsg.append(MiscUtilities.escapeHtml(resName));
                        eventMsg.append(" is in a ");
                        eventMsg.append(deviceState);
                        eventMsg.append(" state<br>\r\n");
                    }

                    // Send Email
                    m_logCAT.info("Sending '" + deviceState + "' escalation time '" + escDesc + "' for '" + resName + "' - '" + viewName +
                        "' to '" + emailAddr + "'");

                    // The email is only queued here and sent when the queue runs the task; it is
                    // queued before the event insert and level update, so a failure in those steps
                    // does not withdraw it.
                    baddMailJob = m_mailQueue.addJob(new EscalationEmail(emailAddr, emailSubject, emailBody.toString()));

                    // dt, the shifted CurrentTime, becomes the event's time.
                    binsertEvents = insertEvents(connection, resName, statusCode, eventMsg.toString(), emailAddr, accountID,
                                        rootAccountID, resourceID, dsfID, ruleID, dt);

                    // A SQLException from this update skips the remaining rows, since it is caught
                    // by the handler at the end of the method.
                    bupdateThreshold = updateURLThresholdTable(connection, dsfID, nextEscCond);

                    // log details for further debugging if any step failed
                    if (baddMailJob && binsertEvents && bupdateThreshold) {
                        bsuccess = true;
                        m_logCAT.debug("Success adding mailjob, insertingEvents, & updateThreshold.");
                    } else {
                        m_logCAT.debug("Added Mail Job: " + Boolean.toString(baddMailJob));
                        m_logCAT.debug("Inserted Events: " + Boolean.toString(binsertEvents));
                        m_logCAT.debug("Updated Threshold: " + Boolean.toString(bupdateThreshold));
                    }
                }
            }

            stmt.close();
        } catch (Exception e) {
            m_logCAT.fatal("Exception reading from database", e);
        }

        return bsuccess;
    }

    /**
     * Writes one console event row with a prepared statement and returns true only when exactly
     * one row is inserted, or at once when NoUpdates is on; exceptions are logged and give false.
     */
    public boolean insertEvents(Connection connection, String device, int severity,
            String message, String contact, int orgID, int rootID, int resID, int dsfID, String escID,
            Date escTime) {
        boolean bsuccess = false;
        StringBuffer buf = new StringBuffer();
        // A new formatter per call, in the JVM default zone, with a colon before the milliseconds.
        SimpleDateFormat dtFormatter = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss:SSS");

        // Restrict the contact to 128 characters
        if (contact.length() > 128) {
            // E.g. a 200-character address list keeps only its first 128 characters, which can cut
            // an address part way.
            contact = contact.substring(0, 128);
        }

        buf.append("insert into UIEventManager (UIRootAccountID, UIAccountID, UIResourceID, UIDataSourceFieldID, UIResourceName, severity, message,");
        buf.append(" EscalationAddress, UIEscalationRuleID, EventTime, ScheduledTime, EscalationType) values(");
        // The rule ID is bound as text and cast in SQL, so it must be a GUID string or the insert
        // raises an error and returns false.
        buf.append("?, ?, ?, ?, ?, ?, ?, ?, cast(? as uniqueidentifier), ?, ?, 'EMail')");

        String sql = buf.toString();
        // The same string fills both EventTime and ScheduledTime.
        String escTimeStr = dtFormatter.format(escTime);

        m_logCAT.info("Inserting '" + getStatusDisplayName(severity) + "' event for '" + device + "' into event console");

        if (m_NOUPDATES) {
            bsuccess = true;
        } else {
            try {
                PreparedStatement stmt = connection.prepareStatement(sql);

                try {
                    stmt.setInt(1, rootID);
                    stmt.setInt(2, orgID);
                    stmt.setInt(3, resID);
                    stmt.setInt(4, dsfID);
                    stmt.setString(5, device);
                    // Severity is stored as its decimal text.
                    stmt.setString(6, String.valueOf(severity));
                    stmt.setString(7, message);
                    stmt.setString(8, contact);
                    stmt.setString(9, escID);
                    stmt.setString(10, escTimeStr);
                    stmt.setString(11, escTimeStr);

                    if (stmt.executeUpdate() == 1) {
                        bsuccess = true;
                    }
                } finally {
                    stmt.close();
                }
            } catch (Exception e) {
                m_logCAT.error("Exception updating database: [" + sql + "]", e);
            }
        }

        return bsuccess;
    }

    /**
     * Both values are numeric, so they can be concatenated into the SQL. A SQLException escapes to
     * the caller and ends the pass.
     */
    public boolean updateURLThresholdTable(Connection connection, int thresholdID, long nextEscCond) throws SQLException {
        boolean bsuccess = false;
        String sql = "update UIDataSourceFields with (rowlock) set EscalationLevel=" +
            nextEscCond + " where UIDataSourceFieldID = " + thresholdID;

        m_logCAT.debug("Updating UIDataSourceFields (UIDataSourceFieldID=" + thresholdID +
            ", EscalationLevel=" + nextEscCond + ")");

        if (m_NOUPDATES) {
            bsuccess = true;
        } else {
            Statement stmt = connection.createStatement();

            // Success needs exactly one row updated; a field ID that matches no row returns false.
            if (stmt.executeUpdate(sql) == 1) {
                bsuccess = true;
            }
            stmt.close();
        }

        return bsuccess;
    }


    /**
     * Sends the message to each address in mailto and, when BCC is set, a copy headed by the
     * recipient list to each BCC address; a failure for one address is logged and the rest still
     * go. The result is set only by BCC sends, taking the latest one that returned, so it is false
     * when BCC is empty or NoUpdates is on.
     */
    public boolean SendMail(String subj, String body, String mailto) {
        boolean bsuccess = false;
        StringBuffer buf = new StringBuffer(mailto);

        m_logCAT.info("Sending email recipient[" + mailto + "] body[" + body + "] subject[" + subj + "]");

        if (!m_NOUPDATES) {
            // Each whitespace, comma or semicolon splits on its own, so "a@x, b@y" gives "a@x", ""
            // and "b@y".
            String[] emails = mailto.split("[\\s,;]");

            for (int i = 0; i < emails.length; i++) {
                try {
                    m_logCAT.debug("Sending mail to: " + emails[i]);
                    m_smEmailer.send(m_RET_ADDR, m_RET_ADDR, emails[i], subj, body, m_MAILRELAY);
                } catch (Exception e) {
                    m_logCAT.error("Unable to send email to " + emails[i], e);
                }
            }
        }

        if (m_BCC.length() > 0) {
            String[] emails = m_BCC.split("[\\s,;]");

            // BCC copies note the original recipients above the body
            buf.insert(0, "Email Sent To: ");
            buf.append("\r\n");
            // The copy's body reads "Email Sent To: <mailto>", a line break, then the original
            // body.
            buf.append(body);

            for (int i = 0; i < emails.length; i++) {
                try {
                    m_logCAT.debug("Sending mail(BCC) to: " + emails[i]);

                    // NoUpdates is checked inside the loop, so in dry-run mode each BCC address is
                    // still logged but nothing is sent.
                    if (!m_NOUPDATES) {
                        bsuccess = m_smEmailer.send(m_RET_ADDR, m_RET_ADDR, emails[i], subj, buf.toString(), m_MAILRELAY);
                    }
                } catch (Exception e) {
                    m_logCAT.error("Unable to send email to " + emails[i], e);
                }
            }
        }

        return bsuccess;
    }


    /**
     * Queue task holding one escalation email; as an inner class it calls the enclosing instance's
     * SendMail, so it sends with that instance's relay, return address and BCC.
     */
    class EscalationEmail extends WPTask {
        public String m_to;
        public String m_subject;
        public String m_body;

        public EscalationEmail(String to, String subject, String body) {
            super("WPEscalationMail to: " + to, 1);
            m_to = to;
            m_subject = subject;
            m_body = body;
        }


        /**
         * Exceptions are logged with recipient and body and go no further than this method.
         */
        public void execute() {
            try {
                SendMail(m_subject, m_body, m_to);
            } catch (Exception e) {
                m_logCAT.fatal("Error sending alert email to '" + m_to + "', BODY: " + m_body, e);
            }
        }
    }
}
