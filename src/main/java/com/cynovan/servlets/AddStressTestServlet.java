/*
 * Checks the form fields for a new stress test, copies the chosen transaction into a new resource
 * through AddStressTest.CopyTransaction on a pooled connection, and forwards to a page. GET and
 * POST both go through processRequest. All input problems are collected into one buffer, so every
 * message is shown together when the request is sent back to gStressTest.jsp. On success, unless
 * the caller passed its own redirect.jsp address, a redirect is built that opens the new
 * resource's schedule tab.
 */
package com.cynovan.servlets;

import com.cynovan.util.db.DBConnectionPool;
import com.cynovan.util.stresstests.AddStressTest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;

/**
 *  This servlet adds a stress test
 */
public class AddStressTestServlet extends HttpServlet {
    protected static final Category m_logCAT = Category.getInstance(AddStressTestServlet.class.getName() + ".GENERAL");
	protected static final Category m_logCAT_SQL = Category.getInstance(AddStressTestServlet.class.getName() + ".SQL");


	//--------------------------------------------------------------------------
	// Initialize global variables
	//--------------------------------------------------------------------------
	
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

    }
	
    //--------------------------------------------------------------------------   
    // Clean up resources
    //--------------------------------------------------------------------------
    
    public void destroy() {

    }
    //--------------------------------------------------------------------------   
    // Process the HTTP request
    //--------------------------------------------------------------------------
    
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Each failed check appends an HTML line here, and a non-empty buffer stops processing
        // before any database work.
        StringBuffer error = new StringBuffer("");
        String name = request.getParameter("af_Name");
        if (name == null || name.length() == 0) {
            error.append("Please enter a valid stress test name.<br>");
        }
        
        String desc = request.getParameter("af_Description");
        if (desc == null) {
        	desc = "";
        }
        
        int nAccountID = 0;
        try {
            // A missing parameter makes getParameter return null, so toString throws; that is
            // caught like a non-numeric value, leaving the id at 0 and recording an error.
            nAccountID = Integer.parseInt(request.getParameter("af_AccountID").toString()); 
        } 
        catch (Exception e) {
            e.printStackTrace();
            error.append("An internal error has occurred: no valid Account ID.<br>");
        }   

		int nTransactionID = 0;        
        try {
            nTransactionID = Integer.parseInt(request.getParameter("af_TransactionID").toString()); 
        } 
        catch (Exception e) {
            e.printStackTrace();
            error.append("Please select a transaction to stress.<br>");
            m_logCAT.error(e);
        }   
        
        // UTF-8 must be supported on every Java platform, so this catch should not run; if it did,
        // processing would go on with the bad input.
        try {
            if (error.length() > 0) {
                //	redirect back to data entry page
                RequestDispatcher dispatcher = request.getRequestDispatcher("/group/gStressTest.jsp?ErrorString=" + URLEncoder.encode(error.toString(), "UTF-8"));
                dispatcher.forward(request, response);
                return;
            }
        } catch(UnsupportedEncodingException e) {
            m_logCAT.error(e);
            //no worries
        }

        int resourceID = 0;
        AddStressTest at = new AddStressTest();
        String redir = request.getParameter("af_Redirect");

        // The connection is handed back in the finally below on every path, including the early
        // return after a failed copy.
        Connection connection = DBConnectionPool.getConnection();
        try {
            try {
				// The returned id belongs to the new copy and is placed into the redirect URL
				// built below.
				resourceID = at.CopyTransaction(connection, nTransactionID, nAccountID, name, desc);
            } catch (SQLException ex) {
                m_logCAT.error(ex);
                // unable to add transaction
                RequestDispatcher dispatcher = request.getRequestDispatcher("/group/gStressTest.jsp?ErrorString=Unable%20to%20add%20stress%20test.");
                dispatcher.forward(request, response);
                return;
            }

            // if redirect string is null or not the redirect page, go to view/edit URL for the new transaction
            if (redir == null || !redir.startsWith("redirect.jsp?")) {
                try {
                    // The inner values are encoded once, then the whole console URL is encoded
                    // again as the url parameter, so its & and = do not split redirect.jsp's own
                    // query; "Stress Test Transaction Set" becomes "Stress+Test+Transaction+Set",
                    // whose plus signs become %2B in the outer pass.
                    redir = "redirect.jsp?frame=tab&refreshlist=1&url=" + URLEncoder.encode("/console/ResourceTabs.jsp?UIResourceID=" + new Integer(resourceID).toString() + "&UIResourceClass=" + URLEncoder.encode("Stress Test Transaction Set", "UTF-8") + "&UIResourceName=" + URLEncoder.encode(name, "UTF-8") + "&level=1&tab=schedule" + "&isXmlTransaction=false", "UTF-8");
                } catch(UnsupportedEncodingException e) {
                    m_logCAT.error(e);
                }
            }                
        } finally {
            DBConnectionPool.returnConnection(connection);
        }
        // The forward happens only after the connection has been returned.
        RequestDispatcher dispatcher = request.getRequestDispatcher(redir);
        dispatcher.forward(request, response);
        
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

	//--------------------------------------------------------------------------
	/**
	* Returns a short description of the servlet.
	*/
    public String getServletInfo() {
        return "Short description";
    }
    
}
