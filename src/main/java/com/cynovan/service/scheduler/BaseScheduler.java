package com.cynovan.service.scheduler;

import com.cynovan.admin.monitor.MonitorConstants;
import com.cynovan.admin.monitor.MonitorData;
import com.cynovan.admin.monitor.MonitorUtilities;
import com.cynovan.admin.monitor.MonitoredComponent;
import com.cynovan.util.WPProperties;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Category;

public abstract class BaseScheduler extends MonitoredComponent implements Runnable {

	// initialize logger
	private static final Category m_logCAT = Category.getInstance(BaseScheduler.class.getName() + ".GENERAL");

	// stores command servlets (round-robin)
	protected List mCommandServlets;

	// stores stress test command servlets (round-robin)
	public List mStressCommandServlets;

	// current round-robin position in mCommandServlets
	protected Iterator mCommandServlet;
	private static int counter = 0;

	/**
	 * Constructor.
	 */
	public BaseScheduler(String instanceName) {
		// The shared static counter gives each instance a distinct monitor name, e.g.
		// "wpReportScheduler-0" and then "-1". It is read and incremented without synchronization,
		// so concurrent construction can repeat a suffix.
		super(instanceName + "-" + counter);
		mCommandServlets = new ArrayList();
		mStressCommandServlets = new ArrayList();
		mCommandServlet = null;
		// init() runs before the subclass constructor body, so subclasses must not depend on their
		// own fields being set when the lists load.
		init();
		counter++;
	} // constructor

	/**
	 * Store command servlets for round-robin.
	 */
	private void initCommandServlets() {
		mCommandServlets.addAll(WPProperties.getInstance().getPropertyList("Transaction", "TxServerAddress"));
		m_logCAT.debug("Command servlets: " + mCommandServlets);
	} // initCommandServlets

	/**
	 * Store stress command servlets for round-robin.
	 */
	private void initStressCommandServlets() {
		mStressCommandServlets.addAll(WPProperties.getInstance().getPropertyList("Transaction", "TxStressServerAddress"));
		m_logCAT.debug("Stress test servlets: " + mStressCommandServlets);
	} // initStressCommandServlets

	/**
	 *  Loads the command servlet lists and starts the round-robin.
	 */
	private void init() {
		initCommandServlets();
		initStressCommandServlets();
		// The iterator is taken from the full list. Adding to mCommandServlets later makes the
		// next call on this iterator fail on a list-backed iterator.
		mCommandServlet = mCommandServlets.iterator();
	} // init

	/**
	 *  the method this class MUST implement for Runnable -- must be overridden.
	 */
	public abstract void run();

	/**
	 *  Returns the monitor status: database connectivity and the command servlet list.
	 *
	 * @return    The status value
	 */
	public synchronized MonitorData check() {
		// A new MonitorData is built on each call, so repeated checks share no detail state.
		MonitorData md = new MonitorData(this.getName());

		// The status code depends only on database connectivity. The servlet list below is
		// informational.
		if (MonitorUtilities.checkDatabaseConnectivity(md)) {
			md.setStatus(MonitorConstants.COMPONENT_OK);
		} else {
			md.setStatus(MonitorConstants.COMPONENT_FAILURE);
		}

		//Add the current command servlet list to the monitor
		Iterator i = mCommandServlets.iterator();
		StringBuffer commandServlets = new StringBuffer();
		boolean firstTime = true;
		// Servlets are joined with single spaces. An empty list yields an empty detail string.
		while (i != null && i.hasNext()) {
			if (firstTime) {
				firstTime = false;
			} else {
				commandServlets.append(" ");
			}
			String s = (String) i.next();
			commandServlets.append(s);
		}
		md.addDetail("CommandServlets", commandServlets.toString());

		return md;
	}


	/**
	 * Returns the next command servlet, starting over at the end of the list.
	 *
	 */
	protected String getNextCommandServlet() {
		// Wraps around to the start once the end is reached. If the list is empty, next() throws
		// NoSuchElementException.
		if (!mCommandServlet.hasNext()) {
			mCommandServlet = mCommandServlets.iterator();
		}
		return mCommandServlet.next().toString();
	} // getNextCommandServlet

	public static String getLocalInetAddress(){
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();	
			if (interfaces != null) {			
			    while (interfaces.hasMoreElements()) {
			    	NetworkInterface address = interfaces.nextElement();			    	
			    	if (address != null) {
				    	Enumeration ienum = address.getInetAddresses();				    					
				        if (ienum != null) {				        
					    	while (ienum.hasMoreElements()) {
					        	String ip = ienum.nextElement().toString();
					        	// InetAddress.toString() prints "hostname/address", or "/address"
					        	// when no name is known. Only the bare leading slash is stripped,
					        	// so a named address keeps its hostname.
					        	if (ip.charAt(0) == '/') {
					        		ip = ip.substring(1);									
					        	}
					            // IPv4 only: IPv6 addresses (link-local, ::1) hold a colon
					            if (!ip.startsWith("127.") && ip.indexOf(':') < 0) {
					            	return ip;
					            }
				            } // while
				        } // if
			    	} // if
			    } // while
			    return "0.0.0.0";
			} // if
			return "0.0.0.0";
		}
		catch (SocketException e) {
			e.printStackTrace();
			return "0.0.0.0";
		}
	}
} // class BaseScheduler
