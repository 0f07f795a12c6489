/*
 * Runs forever as a watchdog. Each pass rereads the interval and threshold properties, scans a
 * lookup file of agent and cycle numbers, and logs an error for each agent whose last cycle start
 * is older than the threshold. main drives the loop and calls getLastAgentCheckInTime once per
 * valid line, which borrows a pooled connection for the query. A failure on one line is logged and
 * the scan moves on. A failure of the whole pass is logged, and the loop still sleeps before
 * retrying.
 */
package com.cynovan.admin;

import com.cynovan.util.WPProperties;
import com.cynovan.util.db.DBConnectionPool;
import com.cynovan.util.db.WPDatabaseCalls;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Category;

public class AgentStatus {
	protected static final Category m_logCAT = Category.getInstance(AgentStatus.class.getName()+".GENERAL");
	
	public static void main(String as[]) throws Exception {
		WPProperties.getInstance().load();
		long interval = 60 * 1000;
		//config is re-read on every pass of the loop
		while(true) {
			try {
				// The property is in seconds, so "30" becomes 30000 ms. A non-numeric value throws
				// to the outer catch, and the sleep then uses the interval from the previous pass.
				String intervalString = WPProperties.getInstance().getProperty("AgentStatusInterval");
				if(intervalString != null && intervalString.length() > 0)
					interval = Long.parseLong(intervalString, 10) * 1000;
				else
					interval = 60 * 1000;
				
				File configFile = null;
				BufferedReader reader = null;
				
				String configFileName = WPProperties.getInstance().getProperty("AgentStatusLookupFileName");
				
				if(configFileName != null && configFileName.length() > 0) {
					configFile = new File(configFileName);
					
					if(configFile.exists()) {
						reader = new BufferedReader(new FileReader(configFile));
						
						String line = null;
						
						String contents[] = null;
						
						int seqNum = 0;
						int agentNum = 0;
						long diff = 0, thresh = 0;
						String thresholdString = WPProperties.getInstance().getProperty("AgentStatusThreshold");
						if(thresholdString != null && thresholdString.length() > 0)
							thresh = Long.parseLong(thresholdString, 10);
						else
							thresh = 6;
						
						thresh = thresh * 60; //thresh check expressed in seconds
						while((line = reader.readLine()) != null) {
							try {
								// Each line is "agent[,cycle]", and any fields after the second
								// are ignored. For example, "12" checks agent 12 with cycle 0, and
								// "12,3" checks cycle 3.
								contents = line.split(",");
								
								if(contents.length == 0 || contents[0].length() == 0) {
									m_logCAT.warn("Invalid line: line='" + line + "'");
									continue;
								}
								
								agentNum = Integer.parseInt(contents[0].trim(), 10);
								
								seqNum = 0;
								
								if(contents.length != 1)
									seqNum = Integer.parseInt(contents[1].trim(), 10);
								
								diff = getLastAgentCheckInTime(agentNum, seqNum);
								
								// A negative value means no cycle start date was found.
								if(diff < 0) {
									m_logCAT.error("Unable to get last check-in time for agent '" + agentNum + "' with cycle '" + seqNum + "'.");
									continue;
								}
								
								// For example, a diff of 425 against a threshold of 360 logs "7
								// minutes and 5 seconds".
								if(diff > thresh)
									m_logCAT.error("Agent '" + agentNum + "' with cycle '" + seqNum + "' has not reported status for " + (diff / 60) + " minutes and " + (diff % 60) + " seconds.");
							}
							catch(Exception e) {
								m_logCAT.fatal("Error checking agent: line='" + line + "'", e);
							}
						}
						reader.close(); //important - close reader
						reader = null;
					}
					else {
						m_logCAT.fatal("Config file '" + configFileName + "' not found.");
					}
				}
				else {
					m_logCAT.fatal("No config file name given, please set property 'AgentStatusLookupFileName'.");
				}
			}
			catch(Exception e) {
				m_logCAT.fatal("Error running AgentStatus.", e);
			}
			
			try {
				// The sleep also runs after a failed pass, so a missing file or bad property does
				// not make the loop spin.
				Thread.currentThread().sleep(interval);
			}
			catch(Exception e) {
				//do nothing
			}
		}
	}
	
	/**
	 * Returns the whole seconds since the agent's last cycle start, or -1 when no date exists. The
	 * connection goes back to the pool in finally, even if the query throws to the caller's
	 * per-line catch.
	 */
	public static long getLastAgentCheckInTime(int agentNum, int cycleNum) {
		Date d = null;
		Connection c = DBConnectionPool.getConnection();
		
		try {
			d = WPDatabaseCalls.getLastAgentCycleStartDate(c, agentNum, cycleNum);
		}
		finally {
			DBConnectionPool.returnConnection(c);
		}
		
		if(d == null)
			return -1;
		
		TimeZone tz = TimeZone.getDefault();
		
		long now = System.currentTimeMillis();
		// In a zone two hours ahead of UTC, now is reduced by 7200000 ms before the stored time is
		// subtracted. The division then truncates the difference to whole seconds.
		now = now - tz.getOffset(now); /* get GMT now */
		
		return ((now - d.getTime()) / 1000);
	}
}
