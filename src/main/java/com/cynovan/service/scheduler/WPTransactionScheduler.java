package com.cynovan.service.scheduler;

import com.cynovan.admin.monitor.MonitorConstants;
import com.cynovan.net.internalcomm.CommunicationUtility;
import com.cynovan.service.transaction.util.GetTransactionXML;
import com.cynovan.util.WPProperties;
import com.cynovan.util.db.DBConnectionPool;
import com.cynovan.util.db.tables.Transaction;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * Allows multiple threads to schedule transactions.
 * This class reads the database for pending transactions and sends them to a command servlet.
 */
public class WPTransactionScheduler extends BaseScheduler {

	/** Logger */
	private static final Category m_logCAT = Category.getInstance(WPTransactionScheduler.class.getName() + ".GENERAL");

	/** Constructor */
	public WPTransactionScheduler() {
		super(MonitorConstants.TX_SCHEDULER_SERVER_TYPE);
	}

	/**
	 * This is the main processing for threads.
	 * It calls the database to retrieve a pending transaction
	 * from the Transaction table, using expected wait times of
	 * 1, 3, 5, 15, 30 and 60 in turn while nothing is found.
	 * After all of them have been tried without result, or when
	 * sending a transaction fails, the thread sleeps for 15 seconds.
	 */
	public void run() {
		m_logCAT.info(this + " started");

		Connection con = null;
		new GetTransactionXML();

		String RequestID_Value = null;
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Vector v = null;

		// Get the maximum number of sending attempts, set to default if error occurrs (8)
		int maxSends;
		try {
			maxSends =
				Integer.parseInt(WPProperties.getInstance().getProperty("Transaction", "SendRetries"));
		} catch (Exception ex) {
			m_logCAT.warn("Couldn't get value for SendRetries from WPProperties: " + ex);
			maxSends = 8;
		}

		boolean sleep = false;
		int ewt = 1;
		String specificXML = "";
		int continueThread = 1;

		while (true) {
			con = DBConnectionPool.getConnection();

			try {
				cal.setTimeInMillis(System.currentTimeMillis());

				// Expected wait time for the current scan step
				switch (continueThread) {

					case 1:
						ewt = 1;
						break;

					case 2:
						ewt = 3;
						break;

					case 3:
						ewt = 5;
						break;

					case 4:
						ewt = 15;
						break;

					case 5:
						ewt = 30;
						break;

					case 6:
						ewt = 60;
						break;
				}

				v = Transaction.getNextTransaction(con, ewt, getLocalInetAddress());

				if (v == null || v.size() == 0) {
					// Nothing was found: probe again with the next expected wait time,
					// and after the last one start over and let the thread sleep
					if (continueThread > 5)
						{
						continueThread = 1;
						sleep = true;
					} else
						continueThread++;
				} else {
					specificXML = GetTransactionXML.getXML(v);
					m_logCAT.debug("XML for the transaction: " + specificXML);

					int retryCount = 0;

					try {
						// Each attempt goes to the next command servlet
						while (!CommunicationUtility.sendToCommandServlet(specificXML,
								Collections.singletonList(getNextCommandServlet()))
							&& (retryCount < maxSends)) {
							m_logCAT.info("Failed to scheduled transaction: retryCount=" + retryCount);
							// Increment the retryCount after posting a message to the system log, 
							// because the original value is zero.
							retryCount++;
						}
					} catch (Exception ex) {
						m_logCAT.error("Error trying to schedule transaction", ex);
						//if an exception happens just exit the while loop
						retryCount = maxSends;
					}

					// The send loop ends either on success or when retryCount reaches maxSends, so
					// equality here means every attempt failed or an exception was thrown. With
					// maxSends 8, up to 9 sends are tried, since the send runs before the count
					// check.
					if (retryCount == maxSends) {
						// Only the first row of the result is used; it must carry a RequestID, or
						// toString throws and the outer catch only logs the error.
						RequestID_Value = ((Hashtable) v.elementAt(0)).get("RequestID").toString();
						Transaction.deleteCommandServerLogEntry(con, RequestID_Value);
						sleep = true;
					} else {
						m_logCAT.info(
							"Successfully scheduled transaction: "
								+ ((Hashtable) v.elementAt(0)).get("TransactionName").toString()
								+ "("
								+ ((Hashtable) v.elementAt(0)).get("uiresourceid").toString()
								+ ")");
					}
				}

			} catch (Exception ex) {
				m_logCAT.error("Error trying to schedule transaction.", ex);
			} finally {
				// The connection goes back to the pool on every pass, including after an
				// exception, because a new one is taken at the top of each loop.
				DBConnectionPool.returnConnection(con);
			}

			if (sleep) {
				try {
					Thread.currentThread().sleep(15000);
				} catch (InterruptedException ie) {
					m_logCAT.warn("Could not put thread to sleep: " + ie);
				}
			}
			// Reset so that the next pass sleeps only if it sets the flag itself.
			sleep = false;
		}

	} //End Run()

	public static void main(String argv[]) throws Exception {
		WPProperties.getInstance().load();
		Runnable worker = null;
		// Get the number of threads to use, set to default if not configured (5)
		int numThreads =
			WPProperties.getInstance().getPropertyInt("CommandServerThreadCount", 5);
		// Each thread runs its own scheduler instance with its own scan step and retry state.
		for (int i = 0; i < numThreads; i++) {
			worker = new WPTransactionScheduler();
			Thread thread = new Thread(worker);
			thread.start();
		}
	}

}
