/*
 * Loads the shared WPProperties settings when the servlet initialises, printing to standard error
 * around the load; a load IOException becomes a ServletException so initialisation fails.
 */
package com.cynovan.servlets;

import com.cynovan.util.WPProperties;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class StartupServlet extends HttpServlet {
    public void init(ServletConfig config) throws ServletException {
	super.init(config);
	try {
	    System.err.println("Before Loading");
	    WPProperties.getInstance().load();
	    System.err.println("After Loading");
	}
	catch (IOException e) {
	    throw new ServletException(e);
	}
    }
    public String getServletInfo() {
	return "Performs initial configuration of the Cynovan application.";
    }
}
