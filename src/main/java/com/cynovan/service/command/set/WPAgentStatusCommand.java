/*
 * Records status reports from monitoring agents in the database. parseXML reads the request
 * element: agent and ip attributes, a date child and a data child whose type attribute picks a URL
 * cycle report or a transaction report, with optional sequence, cycle and startdate values, into a
 * WPAgentStatusCommandParams. execute must then receive that same object; it updates the agent's
 * record, adds a log entry through a pooled connection and folds its run time into a running
 * average. Both methods share one date formatter, and the average is the only other state kept
 * between calls.
 */
package com.cynovan.service.command.set;

import com.cynovan.service.command.base.CommandException;
import com.cynovan.service.command.base.CommandExecuter;
import com.cynovan.service.command.base.CommandParameterException;
import com.cynovan.service.command.base.Statistics;
import com.cynovan.util.WPProperties;
import com.cynovan.util.db.DBConnectionPool;
import com.cynovan.util.db.WPDatabaseCalls;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Category;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Command that receives the status of the monitoring agents, both for running cycles
 * and transactions.
 */
public class WPAgentStatusCommand implements CommandExecuter, Statistics
{
	/** Logging */
	private static final Category m_logCAT = Category.getInstance(WPAgentStatusCommand.class.getName() + ".GENERAL");

	/**
	 * Command name placed in every parameter error raised by parseXML.
	 */
	public static final String COMMAND_AGENT_STATUS = "agentstatus";

	/**
	 * The only two accepted values of the data element's type attribute; each selects one branch
	 * in execute.
	 */
	public static final String AGENT_STATUS_URLCYCLE = "UrlCycleInfo";
	public static final String AGENT_STATUS_TRANS    = "TxInfo";

	/**
	 * Attribute names read from the request element; type is read from the data child instead.
	 */
	public static final String ATTR_AGENT    = "agent";
	public static final String ATTR_ADDRESS  = "ip";
	public static final String ATTR_TYPE     = "type";

	/**
	 * Child element names; sequence, cycle and startdate also serve as keys of the parsed data
	 * map.
	 */
	public static final String PARAM_DATA     = "data";
	public static final String PARAM_SEQUENCE = "sequence";
	public static final String PARAM_DATE = "date";
	public static final String PARAM_CYCLE = "cycle";
	public static final String PARAM_STARTDATE = "startdate";

	/**
	 * Pattern with milliseconds, used to parse the date and startdate elements and to format the
	 * start date into the log text.
	 */
	private SimpleDateFormat m_dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Running average in milliseconds, kept by updateAvgExecTime.
	 */
	private long m_avgExecTime = 0;

	public WPAgentStatusCommand() {
	}

	/**
	 * Stops the execution of the command
	 */
	public void stop() {
	}

	/**
	 * Pauses the execution of the command while is running
	 */
	public void pause() {
	}

	/**
	 * Resumes the execution of the command if paused
	 */
	public void resume() {
	}

	/**
	 * Executes the commands functions based on the parameters received.
	 *
	 * @param  oParam Parameters to use, previouly parsed
	 * @return Always true. An error is reported if the process fails
	 */
	public boolean execute(Object oParam) {
		// oParam must be the object returned by parseXML; any other type fails this cast.
		WPAgentStatusCommandParams params = (WPAgentStatusCommandParams) oParam;
		long start = System.currentTimeMillis();
		// Stays empty when no startdate was sent, so the log text then ends with "at ".
		String startDateString = "";

		if ( params.m_data.containsKey(PARAM_STARTDATE) ) {
			Date startDate = (Date) params.m_data.get(PARAM_STARTDATE);
			startDateString = m_dateFormat.format(startDate);
		}

		// The connection is handed back in the finally block on every path, including after an
		// SQLException.
		Connection connection = DBConnectionPool.getConnection();

		try {
			// parseXML accepts only these two types and refuses a message without a data element.
			if ( ( params.m_type.compareTo(AGENT_STATUS_URLCYCLE) )==0 ) {

				// Sequence and cycle default to 0 when the report leaves them out.
				int sequence = 0;
				if ( params.m_data.containsKey(PARAM_SEQUENCE) ) {
					sequence = ((Integer) params.m_data.get(PARAM_SEQUENCE)).intValue();
				}
				int cycle = 0;
				if ( params.m_data.containsKey(PARAM_CYCLE) ) {
					cycle = ((Integer) params.m_data.get(PARAM_CYCLE)).intValue();
				}

				// The agent name carries the type prefix, so agent 12 is stored as "SPAgent_12";
				// the remaining values are fixed.
				WPDatabaseCalls.updateAgent(connection, params.m_agent, "SPAgent_" + params.m_agent,
															   params.m_address, 1, "Site Performance Agent",
															   "Somewhere out there.", WPProperties.STATUS_NORMAL );
				// Gives text such as "Agent 12 started cycle 3 at ..." followed by the formatted
				// start date; the entry date is null when no date child was sent.
				WPDatabaseCalls.insertAgentLogEntry(connection, params.m_agent, sequence, params.m_date, WPProperties.STATUS_NORMAL,
					"Agent " + params.m_agent + " started cycle " + cycle + " at " + startDateString);

			} else if ( ( params.m_type.compareTo(AGENT_STATUS_TRANS) )==0 )  {
				// Transaction reports store "TxAgent_" plus the agent number, and their log entry
				// always uses sequence 0.
				WPDatabaseCalls.updateAgent(connection, params.m_agent, "TxAgent_" + params.m_agent,
															   params.m_address, 1, "Transaction",
															   "Somewhere out there.", WPProperties.STATUS_NORMAL );
				WPDatabaseCalls.insertAgentLogEntry(connection, params.m_agent, 0, params.m_date, WPProperties.STATUS_NORMAL,
					"Agent " + params.m_agent + " finished transaction at " + startDateString);
			}

		}
		catch ( SQLException e ) {
			// A database failure is only logged; execute still returns true and still updates the
			// average.
			m_logCAT.error("Error executing WPAgentStatusCommand", e);
		}
		finally {
			DBConnectionPool.returnConnection(connection);
		}

		// The measured time includes the database calls.
		updateAvgExecTime(System.currentTimeMillis() - start);
		return true;
	}

	/**
	 * Parses the agent status request to validate the parameters.
	 *
	 * @param  oNode XML node received.
	 * @return Parameters encapsulated in the classes for this purpose.
	 * @throws CommandException Error in the parameter checking.
	 */
	public Object parseXML(Node oNode) throws CommandException {
		// A fresh parameter object per call, so successive parses do not share parsed values.
		WPAgentStatusCommandParams params = new WPAgentStatusCommandParams();
		NodeList oNodeList;
		Node     oNode2;
		Node     oNode3;
		NamedNodeMap oNodeMap;

		// Agent Parameter
		oNodeMap = oNode.getAttributes();
		oNode2 = oNodeMap.getNamedItem( ATTR_AGENT );
		if ( oNode2 == null ) throw new CommandParameterException("Missing Attribute",COMMAND_AGENT_STATUS,ATTR_AGENT);
		// The value is trimmed before parsing, so " 12 " gives 12 while "a12" is reported as an
		// invalid attribute.
		try { params.m_agent = Integer.parseInt(oNode2.getNodeValue().trim()); }
		catch (Exception e) {
			throw new CommandParameterException("Invalid Attribute",COMMAND_AGENT_STATUS,ATTR_AGENT);
		}

		// IP Address
		oNode2 = oNodeMap.getNamedItem( ATTR_ADDRESS );
		if ( oNode2 == null ) throw new CommandParameterException("Missing Attribute",COMMAND_AGENT_STATUS,ATTR_ADDRESS);
		// The address is trimmed but its format is not checked.
		try { params.m_address = oNode2.getNodeValue().trim(); }
		catch (Exception e) {
			throw new CommandParameterException("Invalid Attribute",COMMAND_AGENT_STATUS,ATTR_ADDRESS);
		}

		String pStr = "";
		NodeList nl2;

		String sDateText = "";
		oNodeList = oNode.getChildNodes();
		// Child names are matched ignoring case and unknown children are skipped; a repeated date
		// or data child overwrites the values read earlier.
		for (int count = 0; count < oNodeList.getLength(); count++) {

			oNode2 = oNodeList.item(count);
			pStr = oNode2.getNodeName().trim().toLowerCase();

			if ( pStr.equalsIgnoreCase(PARAM_DATE) ) {

			  sDateText = "";
			  try {
			    // An empty date element has no first child; the exception is caught and reported
			    // as an invalid date format.
			    sDateText = oNode2.getFirstChild().getNodeValue().trim();
				  params.m_date = m_dateFormat.parse(sDateText);
			  }
			  catch (Exception e) {
			    throw new CommandParameterException("Invalid Date Format (" + sDateText + ")",
				                                      COMMAND_AGENT_STATUS, PARAM_DATE);
	      }

			} else if ( pStr.equalsIgnoreCase(PARAM_DATA) ) {

		    // Params for types of info
		    oNodeMap = oNode2.getAttributes();
		    oNode3 = oNodeMap.getNamedItem( ATTR_TYPE );

		    if ( oNode3 == null ) 
					throw new CommandParameterException("Missing Attribute",COMMAND_AGENT_STATUS,ATTR_TYPE);

	      try {
		      params.m_type = oNode3.getNodeValue().trim();
	      }
	      catch (Exception e) {
		      throw new CommandParameterException("Invalid Attribute",COMMAND_AGENT_STATUS,ATTR_TYPE);
	      }

	      // Unlike element names, the type value is case-sensitive, so "txinfo" is rejected.
	      if ( params.m_type.compareTo(AGENT_STATUS_URLCYCLE) == 0 ||
		        params.m_type.compareTo(AGENT_STATUS_TRANS) == 0
		       ) {
	        // OK
	      } else {
		      // Raised with the invalid-command code instead of as a parameter error.
		      throw new CommandException
			        ("Invalid Status Type ("+params.m_type+")",
			         WPProperties.ERROR_INVALID_COMMAND);
	      }

	      // Separate values according to type
	      nl2 = oNode2.getChildNodes();

	      // Inner element names are lowercased and then compared exactly.
	      for(int j=0; j < nl2.getLength(); j++) {
 		       oNode3 = nl2.item(j);
 		       pStr = oNode3.getNodeName().toLowerCase().trim();

	         if ( pStr.compareTo(PARAM_SEQUENCE) == 0 ) {
	          try {
	            // For example, a sequence element holding " 7 " stores the Integer 7.
	            params.m_data.put(PARAM_SEQUENCE,new Integer( Integer.parseInt(oNode3.getFirstChild().getNodeValue().trim()) ) );
	          }
	          catch (Exception e) {
		          throw new CommandParameterException("Invalid Parameter",COMMAND_AGENT_STATUS,PARAM_SEQUENCE);
	          }

	         } else if ( pStr.compareTo(PARAM_CYCLE) == 0 ) {
	          try {
	            params.m_data.put(PARAM_CYCLE,new Integer( Integer.parseInt(oNode3.getFirstChild().getNodeValue().trim()) ) );
	          }
	          catch (Exception e) {
		          throw new CommandParameterException("Invalid Parameter",COMMAND_AGENT_STATUS,PARAM_CYCLE);
	          }

	         } else if ( pStr.compareTo(PARAM_STARTDATE) == 0 ) {

	          try {
			        sDateText = oNode3.getFirstChild().getNodeValue().trim();
			        // Stores a Date under the startdate key; execute formats it back with the same
			        // pattern.
			        params.m_data.put(PARAM_STARTDATE,m_dateFormat.parse( oNode3.getFirstChild().getNodeValue().trim() ) );
	          }
	          catch (Exception e) {
			        throw new CommandParameterException("Invalid Date Format (" + sDateText + ")",
				                                          COMMAND_AGENT_STATUS, PARAM_STARTDATE);
	          }

	         }
		    }

		  } // IF PARAM_DATA
			
		} // FOR PARAMS

		// Without a data element the type is unknown and nothing can be recorded.
		if ( params.m_type == null )
			throw new CommandParameterException("Missing Parameter",COMMAND_AGENT_STATUS,PARAM_DATA);

		return params;
	}

	/**
	 * Internally used to compute the average executing time.
	 *
	 * @param  time Execution time.
	 */
	protected synchronized void updateAvgExecTime(long time) {
		// Each new time counts for half, which is not a true mean: from 0, runs of 100 then 50 ms
		// give (0+100)/2 = 50, then (50+50)/2 = 50, with integer division dropping any fraction.
		m_avgExecTime = (m_avgExecTime + time)/2;
	}

	public String getName() {
		// The class name serves as the statistics name.
		return WPAgentStatusCommand.class.getName();
	}

	public long getAvgExecTime() {
		return m_avgExecTime;
	}

	/**
	 * No queue is kept here, so both queue figures report 0.
	 */
	public long getAvgQueueTime() {
		return 0;
	}

	public int getQueueSize() {
		return 0;
	}

	/**
	 * Holds one parsed request; m_data maps the sequence and cycle keys to Integer values and the
	 * startdate key to a Date.
	 */
	class WPAgentStatusCommandParams {
		/**
		 * Stays 0 until parseXML sets it; m_date stays null without a date child, while m_type is
		 * always set once parseXML returns.
		 */
		int    m_agent;
		Date   m_date;
		String m_type;
		String m_address;
		Map    m_data;

		WPAgentStatusCommandParams() {
			m_data = new HashMap();
		}
	}

}
