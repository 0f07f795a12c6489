package com.cynovan.service.scheduler;

import com.cynovan.admin.monitor.MonitorConstants;
import com.cynovan.admin.monitor.MonitorRequestServer;
import com.cynovan.service.reporting.WPReport;

import org.apache.log4j.Category;

public class WPReportScheduler extends BaseScheduler {

    // initialize logger
    private static final Category m_logCAT = Category.getInstance(WPReportScheduler.class.getName()+".GENERAL");

    // stores MonitorRequestServer
    protected static MonitorRequestServer mMonitorServer = null;

    /**
     * Constructor.
     */
    public WPReportScheduler() {
        super(MonitorConstants.REPORT_SCHEDULER_SERVER_TYPE);
    } // constructor

    /**
     * the main method for Runnable
     * - initializes new WPReport object
     */
    public void run() {
        m_logCAT.info(this + " started");

        WPReport report = new WPReport(); // the report server class

        try {
            // This scheduler only launches one WPReport thread and then returns. Its thread ends
            // right after.
            Thread t = new Thread(report);
            t.start();
        } // try
        catch (Exception e) {
            m_logCAT.error("Exception starting WPReport in a thread: ", e);
            System.out.println("Exception: "+e.getMessage());
            e.printStackTrace();
        } // catch

    } // run

} // class WPReportScheduler
