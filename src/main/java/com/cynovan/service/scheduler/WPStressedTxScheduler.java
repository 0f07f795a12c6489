package com.cynovan.service.scheduler;

import com.cynovan.admin.monitor.MonitorConstants;
import com.cynovan.net.internalcomm.CommunicationUtility;
import com.cynovan.service.transaction.util.GetTransactionXML;
import com.cynovan.util.WPProperties;
import com.cynovan.util.db.DBConnectionPool;
import com.cynovan.util.db.tables.Transaction;

import java.sql.Connection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Category;

public class WPStressedTxScheduler extends BaseScheduler {

    // initialize logger
    private static final Category m_logCAT = Category.getInstance(WPStressedTxScheduler.class.getName()+".GENERAL");
    
    /**
     * Constructor.
     */
    public WPStressedTxScheduler() {
        super(MonitorConstants.STRESS_SCHEDULER_SERVER_TYPE);
    } // constructor

    /**
     * the main method for Runnable
     * - forwards the next stressed transactions to the command servlets
     */
    public void run() {

        m_logCAT.info(this + " started");

        GetTransactionXML _getTxXML = new GetTransactionXML();

        Vector transaction = null;
        String sXML = "";
        int retryCount = 0;
        int count = 0;
        int countPerSecond = 4;
        int sendRetries = 8;

        try {
            // get the number of retries from the properties file
            sendRetries = Integer.parseInt(WPProperties.getInstance().getProperty("SendRetries"));
        } catch(Exception e) {
            sendRetries = 8;
        }

        //wait 2 seconds before the next scan when set
        boolean goToSleep = false;
        int scanFreq = 1;
        long lastTime = 0L;

        // loop and forward requests forever
        while (true) {
            Connection conn = DBConnectionPool.getConnection();
            try {
                // get next transaction
                transaction = Transaction.getNextStressedTransaction(conn, scanFreq, BaseScheduler.getLocalInetAddress());

                if (transaction == null || transaction.size() == 0) {
                    // no transaction found, mark as try to sleep
                    if (++scanFreq>5) {
                        goToSleep = true;
                        scanFreq = 1;
                    }
                } else {
                    m_logCAT.debug("Transaction.getNextStressedTransaction: "+transaction);
                    count++;

                    sXML = _getTxXML.getTxStressScanXML(transaction, 0);
                    retryCount = 0;
                    m_logCAT.debug(sXML);

                    try {
                        // attempt to send the request
                        m_logCAT.debug("Scheduling transaction");

                        // The first attempt plus up to sendRetries retries, each sent to the next
                        // servlet in round-robin order.
                        boolean ret = CommunicationUtility.sendToCommandServlet(sXML, Collections.singletonList(getNextCommandServlet()));

                        while (!ret && retryCount < sendRetries) {
                            // failed to send to command servlet, mark retry
                            m_logCAT.warn("Failed to schedule transaction: RetryCount = " + retryCount);
                            ret = CommunicationUtility.sendToCommandServlet(sXML, Collections.singletonList(getNextCommandServlet()));
                            retryCount++;
                        } // while
                        if (retryCount >= sendRetries) {
                            m_logCAT.error(sXML);
                            m_logCAT.error("All attempts to schedule transaction failed");
                        } // if
                    } // try
                    catch (Exception e) {
                        m_logCAT.error("Error trying to schedule transaction", e);
                        // something failed logged, mark retry so log entry is deleted
                        retryCount = sendRetries;
                    } // catch

                    // Reaching exactly sendRetries means every attempt failed, or an exception
                    // occurred. The entry is deleted and the loop pauses.
                    if (retryCount == sendRetries) {
                        // failed to send to command servlet more than max, remove entry
                        Transaction.deleteStressedCommandServerLogEntry(conn, ((Hashtable)transaction.elementAt(0)).get("RequestID").toString());
                        goToSleep = true;
                    } // if
                    else {
                        m_logCAT.debug("Successfully scheduled transaction");
                    } // else
                } // else

                // reset the per-second counter when a new second starts
                if (lastTime != System.currentTimeMillis() / 1000L) {
                    lastTime = System.currentTimeMillis() / 1000L;
                    count = 0;
                }
                // too many transactions this second, sleep
                if (count > countPerSecond) {
                    goToSleep = true;
                }
            }
            catch (Exception e) {
                m_logCAT.error("Error trying to schedule transaction", e);
            }
            finally {
                DBConnectionPool.returnConnection(conn);
            }

            // try to sleep between transaction attempts
            if (goToSleep) {
                try {
                    Thread.currentThread().sleep(2000);
                } // try
                catch (InterruptedException ie) {} // catch
            } // if
            goToSleep = false;

        } // while

    } // run

} // class WPStressedTxScheduler
