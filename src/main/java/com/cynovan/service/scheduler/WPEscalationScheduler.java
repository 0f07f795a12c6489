/*
 * Runs escalation processing as a monitored scheduler component. run creates a WPEscalation,
 * starts it on a new thread and returns, so this scheduler's own thread finishes right after that
 * start.
 */
package com.cynovan.service.scheduler;

import com.cynovan.WPEscalation;
import com.cynovan.admin.monitor.MonitorConstants;
import com.cynovan.admin.monitor.MonitorRequestServer;

import java.io.IOException;

import org.apache.log4j.Category;

public class WPEscalationScheduler extends BaseScheduler {

    // initialize logger
    private static final Category m_logCAT = Category.getInstance(WPEscalationScheduler.class.getName()+".GENERAL");

    // stores MonitorRequestServer
    protected static MonitorRequestServer mMonitorServer = null;

    /**
     * Constructor.
     */
    public WPEscalationScheduler() {
        // The type constant is passed up; BaseScheduler appends its shared counter to form the
        // monitored name and loads the command servlet lists.
        super(MonitorConstants.ESCALATION_SCHEDULER_SERVER_TYPE);
    } // constructor

    /**
     * the main method for Runnable
     * - initializes a new WPEscalation object
     */
    public void run() {
        m_logCAT.info(this + " started");

        WPEscalation esc = null; // the escalation server class

        try {
            esc = new WPEscalation();
            Thread t = new Thread(esc);
            t.start();
        } // try
        catch (IOException ioe) {
            m_logCAT.error("Exception creating new WPEscalation object in WPEscalation Scheduler: ", ioe);
            System.out.println("Exception: "+ioe.getMessage());
            ioe.printStackTrace();
        } // catch
        catch (Exception ex) {
            m_logCAT.error("Exception starting WPEscalation in a thread: ", ex);
            System.out.println("Exception: "+ex.getMessage());
            ex.printStackTrace();
        } // catch

    } // run

} // class WPEscalationScheduler
