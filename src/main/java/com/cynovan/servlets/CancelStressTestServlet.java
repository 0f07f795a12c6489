package com.cynovan.servlets;

import com.cynovan.util.db.DBConnectionPool;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;

/**
 *  Servlet used to cancel stress test from schedule.  Will remove whole job out of scheduler table.
 *	
 */
public class CancelStressTestServlet extends HttpServlet {
    /** 
	 * Loggers
	 */
    protected static final Category m_logCAT = Category.getInstance(CancelStressTestServlet.class.getName() + ".GENERAL");
	protected static final Category m_logCAT_SQL = Category.getInstance(CancelStressTestServlet.class.getName() + ".SQL");

    /** 
	 * This method is called by a container before servicing any requests
	 */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    /** 
	 * Called when the servlet is taken out of service.
	 */
    public void destroy() {

    }

    /**
     * The delete matches both the scheduler log ID and the session's selected resource. A stressid
     * belonging to another resource deletes nothing.
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Connection pool reference and connection
		Connection connection = DBConnectionPool.getConnection();
		try {
	    	// delete the scheduled stress test of the selected resource from the scheduler log
			String stressID = request.getParameter("stressid").toString();
	    	// "with (rowlock)" is a SQL Server table hint requesting row-level locks.
	    	String sSQL = "delete from TAStressSchedulerLog with (rowlock) where TAStressSchedulerLogID = ? and UIResourceID = ?";
	    	
	    	PreparedStatement statement = connection.prepareStatement(sSQL);
	    	statement.setString(1, stressID);
	    	// Without a selected resource this throws, and the request goes to the error page.
	    	statement.setInt(2, Integer.parseInt(request.getSession().getAttribute("selectedResourceID").toString()));

	    	// Only the SQL text is logged, not the bound values.
	    	m_logCAT_SQL.info(sSQL);

			statement.execute();
			statement.close();
			//	redirect back to scheduler page
			RequestDispatcher dispatcher = request.getRequestDispatcher("/resource/rScheduleStressTest.jsp");
			dispatcher.forward(request, response);
			
		} catch(Exception e) {
            m_logCAT.error(e);
            //	display error message
            String msg = e.getMessage(); if(msg == null) msg = "Unknown Error or null";
            try {
                // A relative path, resolved against the current request's path.
                RequestDispatcher dispatcher = request.getRequestDispatcher("error.jsp?ErrorString=" + URLEncoder.encode(msg, "UTF-8"));
                dispatcher.forward(request, response);
            } catch(UnsupportedEncodingException encodingEx) {
                m_logCAT.error(encodingEx);
            }
		} finally {
            // The connection is returned only after the forward has completed.
            DBConnectionPool.returnConnection(connection);
        }

    }


    /** 
	 * Handles the HTTP <code>GET</code> method.
	 * @param request servlet request
	 * @param response servlet response
	 */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    /** 
	 * Handles the HTTP <code>POST</code> method.
	 * @param request servlet request
	 * @param response servlet response
	 */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    /** 
	 * Returns a short description of the servlet.
	 */
    public String getServletInfo() {
        return "Removes stress test from schedule.";
    }
}
