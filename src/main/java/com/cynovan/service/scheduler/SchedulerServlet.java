/*
 * Starts the background scheduler threads when the servlet container initializes this servlet, and
 * answers every GET or POST with a fixed status page. init reads one count per scheduler type from
 * WPProperties, then for each type builds that many schedulers, starts each on its own thread and
 * registers it with the monitor server, so its check() status can be reported. The five types
 * start in a fixed order: transaction, stress test, stressed transaction, report and escalation.
 */
package com.cynovan.service.scheduler;

import com.cynovan.admin.monitor.MonitorRequestServer;
import com.cynovan.util.WPProperties;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;

public class SchedulerServlet extends HttpServlet {

    // initialize logger
    protected final static Category m_logCAT = Category.getInstance(SchedulerServlet.class.getName()+".GENERAL");

    // stores MonitorRequestServer
    protected static MonitorRequestServer mMonitorServer = null;

    /** Initializes the servlet.
     */
    public void init(ServletConfig config) throws ServletException {
        // The superclass keeps the config so that getServletConfig and getServletContext work
        // later, so this call has to come before anything that relies on them.
        super.init(config);
        m_logCAT.info("Startup scheduler servlet...");

        try {
            // The monitor is fetched once, before any scheduler is built, because every loop below
            // registers its schedulers with it.
            mMonitorServer = MonitorRequestServer.getInstance();

            int schedulerCount = 0;
            Thread t = null;
            WPTransactionScheduler _wpTxScheduler;
            WPStressTestScheduler _wpStressTestScheduler;
            WPStressedTxScheduler _wpStressTxScheduler;
            WPReportScheduler _wpReportScheduler;
            WPEscalationScheduler _wpEscalationScheduler;

            // start the Transaction scheduler threads
            schedulerCount = WPProperties.getInstance().getPropertyInt("TxSchedulerCount", 5);
            // Each pass builds a scheduler, starts it on its own thread and then registers it.
            // BaseScheduler names each instance from its type plus a static counter shared by all
            // subclasses. With the default of 5 and no scheduler built earlier, these get suffixes
            // -0 to -4, and the first stress test scheduler gets -5. A count of zero or less
            // starts none of this type.
            for (int i=0; i<schedulerCount; i++) {
                _wpTxScheduler = new WPTransactionScheduler();
                t = new Thread(_wpTxScheduler);
                t.start();
                mMonitorServer.addMonitoredComponent(_wpTxScheduler);
            } // for
            m_logCAT.info("Transaction Scheduler Started.");

            // start the Stress Test scheduler threads
            schedulerCount = WPProperties.getInstance().getPropertyInt("StressSchedulerCount", 1);
            // These use the same start-then-register pattern, with a default count of 1 for this
            // and each later type.
            for (int i=0; i<schedulerCount; i++) {
                _wpStressTestScheduler = new WPStressTestScheduler();
                t = new Thread(_wpStressTestScheduler);
                t.start();
                mMonitorServer.addMonitoredComponent(_wpStressTestScheduler);
            } // for
            m_logCAT.info("Stress Test Scheduler Started.");

            // start the Stress Transaction scheduler threads
            schedulerCount = WPProperties.getInstance().getPropertyInt("StressedTxSchedulerCount", 1);
            for (int i=0; i<schedulerCount; i++) {
                _wpStressTxScheduler = new WPStressedTxScheduler();
                t = new Thread(_wpStressTxScheduler);
                t.start();
                mMonitorServer.addMonitoredComponent(_wpStressTxScheduler);
            } // for
            m_logCAT.info("Stressed Transaction Scheduler Started.");

            // start the Report scheduler threads
            schedulerCount = WPProperties.getInstance().getPropertyInt("ReportSchedulerCount", 1);
            for (int i=0; i<schedulerCount; i++) {
                _wpReportScheduler = new WPReportScheduler();
                t = new Thread(_wpReportScheduler);
                t.start();
                mMonitorServer.addMonitoredComponent(_wpReportScheduler);
            } // for
            m_logCAT.info("Report Scheduler Started.");

            // start the Escalation scheduler threads
            schedulerCount = WPProperties.getInstance().getPropertyInt("EscalationSchedulerCount", 1);
            for (int i=0; i<schedulerCount; i++) {
                _wpEscalationScheduler = new WPEscalationScheduler();
                t = new Thread(_wpEscalationScheduler);
                t.start();
                mMonitorServer.addMonitoredComponent(_wpEscalationScheduler);
            } // for
            m_logCAT.info("Escalation Scheduler Started.");

        } catch (Exception e) {
            // An exception at any step skips every scheduler not yet started, while threads
            // already started keep running. The exception is only logged and not rethrown, so the
            // container still treats init as successful.
            m_logCAT.fatal("Error encountered in scheduler: ", e);
            e.printStackTrace();
        } // catch

    } // init

    /** Destroys the servlet.
     */
    public void destroy() {

    } // destroy

    /** Processes requests for both HTTP <code>GET</code> and <code>POST</code> methods.
     * @param request servlet request
     * @param response servlet response
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        // The page is the same for every request and ignores its parameters; closing the writer
        // completes the response.
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        out.println("<html>");
        out.println("<head>");
        out.println("<title>Servlet</title>");
        out.println("</head>");
        out.println("<body>");
        out.println("<font size=+10>Scheduler Servlet</font>");
        out.println("</body>");
        out.println("</html>");
        out.close();
    } // processRequest

    /** Handles the HTTP <code>GET</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        // GET and POST both lead to the same fixed page.
        processRequest(request, response);
    } // doGet

    /** Handles the HTTP <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        processRequest(request, response);
    } // doPost

    /** Returns a short description of the servlet.
     */
    public String getServletInfo() {
        return "Short description";
    } // getServletInfo

} // class SchedulerServlet
