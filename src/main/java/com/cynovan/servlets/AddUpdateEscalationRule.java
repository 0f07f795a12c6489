/*
 * Adds, updates or deletes escalation rules for the resource selected in the session, then
 * forwards to rEscalation.jsp. The account comes from the session's userAccountID, or from
 * selectedAccountID when the first is absent or not positive; the resource comes from
 * selectedResourceID. The form's hour and minute combos give a delay in seconds that is stored
 * with each rule together with a readable label. Any exception, such as a missing session
 * attribute, a non-numeric combo or a null command, is caught and sent to error.jsp. The pooled
 * connection is returned in finally on every path.
 */
package com.cynovan.servlets;

import com.cynovan.util.db.DBConnectionPool;
import com.cynovan.util.db.tables.EscalationRule;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;

//--------------------------------------------------------------------------
/**
 * AddUpdateEscalationRule is used to make the necessary operations
 */
public class AddUpdateEscalationRule extends HttpServlet {
	protected static final Category m_logCAT = Category.getInstance(AddUpdateEscalationRule.class.getName() + ".GENERAL");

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
    	HttpSession session = request.getSession();

		Connection connection = DBConnectionPool.getConnection();

    	try {
			// Both ids stay 0 if neither session attribute holds a positive value.
			int UIAccountID = 0, UIResourceID = 0;
    		Integer i;
    		
    		// try to get my own account ID before anything else, if user is admin, account ID is selected Account
    		i = (Integer) session.getAttribute("userAccountID");
    		if (i != null && i.intValue() > 0) {
    			UIAccountID = i;
    		} else {
    			// user is admin, use selected account ID instead
    			i = (Integer) session.getAttribute("selectedAccountID");
    			if (i != null && i.intValue() > 0) {
    				UIAccountID = i;
    			}
    		}
    		
			
			// If the attribute is missing, toString throws and the request ends on the error page.
			UIResourceID = Integer.parseInt(session.getAttribute("selectedResourceID").toString());

    		// parse parameters
    		int nHour =  Integer.parseInt(request.getParameter("cboHour"));
    		int nMinute =  Integer.parseInt(request.getParameter("cboMinute"));
			// The condition is in seconds: 1 hour and 30 minutes gives 3600 + 1800 = 5400.
			int nEscCond = (nHour * 3600) + (nMinute * 60);

			String sEmail = request.getParameter("inpEmail");
			String[] asCrossResourceID = null;

			String crossCorrelationParam = request.getParameter("lstCrossCorrelation");
			// A value such as "12,15" becomes the two ids "12" and "15".
			if (crossCorrelationParam != null) {
				asCrossResourceID = crossCorrelationParam.split(",");
			}

    		String sNotificationType = request.getParameter("inphiddenNotificationType");
    		int  nStatus = Integer.parseInt(request.getParameter("cboStatus"));
    		String sCommand = request.getParameter("inphiddenCommand");
    		String sEscalationID = request.getParameter("inphiddenEscalationID");
    		String sEscalationAddress = "";				

			// Delete needs only the escalation id; no other field is used.
			if (sCommand.equalsIgnoreCase("delete")) {
				EscalationRule.delete(connection, sEscalationID);
			} else if (sCommand.equalsIgnoreCase("update") && (sEscalationID != null) && (sEscalationID.length() > 0)) {
				// Cross-correlation rules take the first selected resource id as their address,
				// email, cell and pager rules take inpEmail, and any other type keeps the empty
				// address.
				if (sNotificationType.equalsIgnoreCase("cross-correlation")) {
					// cross resource correlation
					sEscalationAddress = asCrossResourceID[0];
				} else if (sNotificationType.equalsIgnoreCase("email") || sNotificationType.equalsIgnoreCase("cell") || sNotificationType.equalsIgnoreCase("pager")){
					// cell, email or pager
					sEscalationAddress = sEmail;
				}

				// A zero delay is raised to one second, so 0 hours and 0 minutes is stored as 1.
				if (nEscCond == 0) {
					nEscCond = 1;
				}
				// The last argument is a label such as "1Hour:30Minute" built from the raw combo
				// values.
				EscalationRule.update(connection, sEscalationID, nEscCond, sEscalationAddress, sNotificationType, nStatus, nHour + "Hour:" + nMinute + "Minute");
			} else if (sCommand.equalsIgnoreCase("add")) {
				if (nEscCond == 0) {
					nEscCond = 1;
				}

				// Add writes one rule with the email address and chosen type, then one extra
				// cross-correlation rule per listed resource id, all with the same delay, status
				// and label; the list "12,15" gives three rows.
				EscalationRule.add(connection, nEscCond, sEmail, sNotificationType, nStatus, UIAccountID, UIResourceID, nHour + "Hour:" + nMinute + "Minute");
				
				if (asCrossResourceID != null && asCrossResourceID.length > 0) {
					for (int x = 0; x < asCrossResourceID.length; x++) {
						EscalationRule.add(connection, nEscCond, asCrossResourceID[x], "cross-correlation", nStatus, UIAccountID, UIResourceID, nHour + "Hour:" + nMinute + "Minute");
					}
				}
			}

    	} 
        catch(Exception e) {
			e.printStackTrace();
			// A null message is replaced because URLEncoder.encode cannot take null.
			String msg = e.getMessage(); if(msg == null) msg = "null";
			try {
				getServletContext().getRequestDispatcher(response.encodeURL("/error.jsp?ErrorString=" + URLEncoder.encode(msg, "UTF-8"))).forward(request, response);
			} catch(ServletException servletEx) {
				System.out.println("Exception: " + servletEx.getMessage());
				servletEx.printStackTrace();
			} catch(UnsupportedEncodingException encodingEx) {
				m_logCAT.error("HTML encoding exception: " + encodingEx);
				System.out.println("Exception: " + encodingEx.getMessage());
				encodingEx.printStackTrace();
			} catch (IOException ioEx) {
				System.out.println("Exception: " + ioEx.getMessage());
				ioEx.printStackTrace();
			}
			// Returning skips the success forward; the finally block still gives back the
			// connection.
			return;
    	} finally {
			DBConnectionPool.returnConnection(connection);
    	}
     	// Reached after every successful command, and also when none of the branches matched.
     	RequestDispatcher dispatcher = request.getRequestDispatcher("/resource/rEscalation.jsp");
     	dispatcher.forward(request, response);        
    }

	//--------------------------------------------------------------------------
	/**
	* Handles the HTTP <code>GET</code> method.
	* @param request servlet request
	* @param response servlet response
	*/ 
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    } 

	//--------------------------------------------------------------------------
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
