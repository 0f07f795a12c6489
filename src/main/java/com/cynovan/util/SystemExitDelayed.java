/*
 * Waits a set delay on its own thread, then disposes the tray icon and ends the JVM with status 0;
 * the delay must be set before start() to take effect.
 */
package com.cynovan.util;

import com.cynovan.admin.ui.WPTrayIcon;

import org.apache.log4j.Category;

public class SystemExitDelayed extends Thread {
	private static final Category m_logCAT = Category.getInstance(SystemExitDelayed.class.getName()+".GENERAL");

	protected int idelayTimeInMilliseconds = 2000;

	public int getIdelayTimeInMilliseconds() {
		return idelayTimeInMilliseconds;
	}
	
	public void setIdelayTimeInMilliseconds(int idelayTimeInMilliseconds) {
		this.idelayTimeInMilliseconds = idelayTimeInMilliseconds;
	}
	
	
	public void run() {
		try {
			Thread.sleep(idelayTimeInMilliseconds);
		} catch (InterruptedException e) {
		   // An interrupt only cuts the wait short; it is logged and shutdown still proceeds.
		   m_logCAT.error("Exception: ", e);
		}
		
		WPTrayIcon.getInstance().dispose();
		System.exit(0); 
		
	}               
	

}
