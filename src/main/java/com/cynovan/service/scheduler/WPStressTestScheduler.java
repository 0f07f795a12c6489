package com.cynovan.service.scheduler;

import com.cynovan.admin.monitor.MonitorConstants;
import com.cynovan.util.WPProperties;
import com.cynovan.net.internalcomm.CommunicationUtility;
import com.cynovan.service.transaction.util.GetTransactionXML;
import com.cynovan.util.db.DBConnectionPool;
import com.cynovan.util.db.WPDatabaseCalls;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.log4j.Category;

public class WPStressTestScheduler extends BaseScheduler {

    // initialize logger
    private static final Category m_logCAT = Category.getInstance(WPStressTestScheduler.class.getName()+".GENERAL");

    /**
     * Constructor.
     */
    public WPStressTestScheduler() {
        super(MonitorConstants.STRESS_TEST_SCHEDULER_SERVER_TYPE);
    } // constructor

    /**
     * the main method for Runnable
     * - sends the next stress test to every stress command servlet
     */
    public void run() {

        m_logCAT.info(this + " started");

        GetTransactionXML _getTxXML = new GetTransactionXML();

        Vector stressTest = null;
        String sXML = "";

        //wait 15 seconds when no stress test is found
        boolean goToSleep = false;
        int iTotalUsers = 0;
        int iUserIncrement = 0;
        int iNumberOfUserPerIndra = 0;

        // The calendar is refreshed with the current time each loop, but it is not read anywhere
        // in this loop.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        // loop and forward requests forever
        while (true) {
            // Each pass borrows a connection. The finally block returns it even when the pass
            // fails.
            Connection conn = DBConnectionPool.getConnection();
            try {
                iNumberOfUserPerIndra = 0;
                // log the time
                cal.setTimeInMillis(System.currentTimeMillis());

                // If this is zero, the divisions below throw ArithmeticException. The outer catch
                // logs it, and no sleep follows.
                int stressCommandServletPoolSize = mStressCommandServlets.size();

                m_logCAT.debug("Stress Command Servlet Pool Size: " + stressCommandServletPoolSize);

                // get next transaction
                stressTest = WPDatabaseCalls.getNextStressTest(conn);
                if (stressTest != null && stressTest.size() > 0) {
                    Hashtable htb = (Hashtable) stressTest.get(0);
                    // Get total users;
                    iTotalUsers = Integer.parseInt((String) htb.get("ConcurrentUsers"));
                    // Rounds up: 10 users on 3 servlets gives 4 each, 9 users on 3 gives 3.
                    iNumberOfUserPerIndra = (iTotalUsers + stressCommandServletPoolSize - 1) / stressCommandServletPoolSize;
                    // This is integer division, so Math.round has no effect. An interval of 100
                    // with 4 users per servlet gives 25.
                    iUserIncrement = Math.round(Integer.parseInt((String) htb.get("interval")) / iNumberOfUserPerIndra);
                    sXML = _getTxXML.getStressTxXML(stressTest, 0, (Date) htb.get("StartTime"), (Date) htb.get("EndTime"), iUserIncrement, iNumberOfUserPerIndra);

                    try {
                        // attempt to send the request
                        m_logCAT.debug("Sending stress test to Indras.");
                        boolean ret = false;
                        int iSuccess = 0;
                        Iterator cmdServes = mStressCommandServlets.iterator();

                        // Sends once to each stress servlet (each send retries on its own); a
                        // servlet that fails does not hold the loop.
                        while (cmdServes.hasNext()) {
                            ret = CommunicationUtility.sendToCommandServlet(sXML, Collections.singletonList(cmdServes.next().toString()));
                            m_logCAT.debug("Sending stress (" + iSuccess + "/" + ret + ")");

                            if (ret) iSuccess++;
                        } // while
                    } catch (Exception e) {
                        // something failed, log it
                        m_logCAT.error("Error sending stress test to Indra.", e);
                    }

                } else {
                    // no transaction found, mark as try to sleep
                    goToSleep = true;
                }
            } catch (Exception e) {
                // something failed, log it
                m_logCAT.error("Error trying to scheduled stress test.", e);
            } finally {
                DBConnectionPool.returnConnection(conn);
            }

            // try to sleep between transaction attempts (i.e. no transaction found to be executed)
            if (goToSleep) {

                try {
                    Thread.currentThread().sleep(15000);
                } // try
                catch (InterruptedException ie) {} // catch
            } // if
            goToSleep = false;

        } // while

    } // run

    /**
     * Starts a single scheduler on its own thread, outside the servlet container.
     */
    public static void main(String[] args) throws Exception {
        WPProperties.getInstance().load();
        Thread t = new Thread(new WPStressTestScheduler());

        t.start();
    }
} // class WPStressTestScheduler
