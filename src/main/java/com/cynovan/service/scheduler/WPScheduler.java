/*
 * Command-line entry point that loads the properties, then starts and registers the transaction,
 * stress test and stressed transaction scheduler threads. It follows the same count-driven loops
 * as the servlet's init but starts no report or escalation schedulers. main returns once the
 * threads are started, and they keep the JVM alive because threads created from main are
 * non-daemon by default.
 */
package com.cynovan.service.scheduler;

import com.cynovan.admin.monitor.MonitorRequestServer;
import com.cynovan.util.WPProperties;

import org.apache.log4j.Category;

/**
 * <p>
 * Starts the transaction, stress test and stressed transaction scheduler threads.
 * 
 */

public class WPScheduler {

    // initialize logger
    protected static final Category m_logCAT = Category.getInstance(WPScheduler.class.getName()+".GENERAL");

    // stores MonitorRequestServer
    protected static MonitorRequestServer mMonitorServer = null;

    /**
     * This is the main function
     */
    public static void main(String[] args) {
        try {
            // Loading has to come first: the counts read below and each BaseScheduler constructor,
            // which reads the server address lists, both depend on these properties.
            WPProperties.getInstance().load();
            mMonitorServer = MonitorRequestServer.getInstance();

            int schedulerCount = 0;
            Thread t = null;
            WPTransactionScheduler _wpTxScheduler;
            WPStressTestScheduler _wpStressTestScheduler;
            WPStressedTxScheduler _wpStressTxScheduler;

            // start the Transaction scheduler threads
            schedulerCount = WPProperties.getInstance().getPropertyInt("TxSchedulerCount", 5);
            // The default count is 5; each scheduler is started on its own thread, then added to
            // the monitor. A count of zero or less skips this type.
            for (int i=0; i<schedulerCount; i++) {
                _wpTxScheduler = new WPTransactionScheduler();
                t = new Thread(_wpTxScheduler);
                t.start();
                mMonitorServer.addMonitoredComponent(_wpTxScheduler);
            } // for

            // start the Stress Test scheduler threads
            schedulerCount = WPProperties.getInstance().getPropertyInt("StressSchedulerCount", 1);
            for (int i=0; i<schedulerCount; i++) {
                _wpStressTestScheduler = new WPStressTestScheduler();
                t = new Thread(_wpStressTestScheduler);
                t.start();
                mMonitorServer.addMonitoredComponent(_wpStressTestScheduler);
            } // for

            // start the Stress Transaction scheduler threads
            schedulerCount = WPProperties.getInstance().getPropertyInt("StressedTxSchedulerCount", 1);
            for (int i=0; i<schedulerCount; i++) {
                _wpStressTxScheduler = new WPStressedTxScheduler();
                t = new Thread(_wpStressTxScheduler);
                t.start();
                mMonitorServer.addMonitoredComponent(_wpStressTxScheduler);
            } // for

        } catch (Exception e) {
            // Any exception ends startup at that point; threads already running continue, and the
            // types after the failure are not started.
            m_logCAT.fatal("Error encountered in scheduler:", e);
            e.printStackTrace();
        }
    } // main

} // class WPScheduler
