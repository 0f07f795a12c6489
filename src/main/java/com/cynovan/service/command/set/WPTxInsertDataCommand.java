/*
 * Turns an XML command element into a list of per-object records and queues them for asynchronous
 * database insertion. parseXML reads the request-level attributes (agent, requestid and ip, plus
 * optional timestamp and stressrunning). It then fills one WPInsertUrlDataCommandParams per child
 * element through setValues, keeping only records with a non-zero ResourceId. execute casts its
 * argument to a List, as parseXML returns, wraps it in a WPTxStepData task and adds it to the
 * WorkerQueue; that task later borrows a pooled connection and calls WPDatabaseCalls.insertTxData.
 * The lifecycle and statistics methods all delegate to the same queue.
 */
package com.cynovan.service.command.set;

import com.cynovan.service.command.base.CommandException;
import com.cynovan.service.command.base.CommandExecuter;
import com.cynovan.service.command.base.CommandParameterException;
import com.cynovan.service.command.base.Statistics;
import com.cynovan.service.command.base.WPTask;
import com.cynovan.service.command.util.WorkerQueue;
import com.cynovan.util.db.DBConnectionPool;
import com.cynovan.util.db.WPDatabaseCalls;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Category;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WPTxInsertDataCommand implements CommandExecuter, Statistics
{
	protected static final Category m_logCAT = Category.getInstance(WPTxInsertDataCommand.class.getName() + ".GENERAL");
	protected static final Category m_logCAT_PARSE = Category.getInstance(WPTxInsertDataCommand.class.getName() + ".PARSE");
	
	public static final String COMMAND_INSERT_TX_DATA			= "InsertTxData";

	public static final String ATTR_TIMESTAMP					= "timestamp";
	public static final String ATTR_AGENT						= "agent";
	public static final String ATTR_ADDRESS						= "ip";
	public static final String ATTR_REQUESTID					= "requestid";

	public static final String PARAM_SEQUENCE					= "Sequence";
	public static final String PARAM_RESOURCEID					= "ResourceId";
	public static final String PARAM_VIEWID						= "ViewId";
	public static final String PARAM_URL						= "URL";
	public static final String PARAM_OBJECTTIMESTAMP			= "ObjectTimeStamp";
	public static final String PARAM_OBJECTSTARTTIME			= "ObjectStartTime";
	public static final String PARAM_OBJECTTYPE					= "ObjectType";
	public static final String PARAM_OBJECTSIZE					= "ObjectSize";
	public static final String PARAM_TIMETOFIRSTBYTE			= "TimeToFirstByte";
	public static final String PARAM_DOWNLOADTIME				= "DownloadTime";

	/**
	 * Static, so it is shared by every instance and thread; SimpleDateFormat keeps mutable parse
	 * state, which is why each parse below locks on this object.
	 */
	private static SimpleDateFormat m_dateFormat		= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
	WorkerQueue		mWorkerQueue = null;
	Connection		m_dbConn = null;
	int				m_uiViewID = 0;
	int				m_agentNumber = 0;
	Date			m_date = null;
	
	int				m_status = 0;
	String			m_message = "";

	public WPTxInsertDataCommand()
	{
		// One queue per command instance, used by execute, stop, pause, resume and the statistics
		// getters.
		mWorkerQueue = new WorkerQueue(5,"TxInsertData");
	}

	public void stop() 
	{ 
		m_logCAT.info("Stopping Service");
		mWorkerQueue.stop();
	}
	
	public void pause() 
	{ 
		m_logCAT.info("Pausing Service");
		mWorkerQueue.pause();
	}
	
	public void resume() 
	{ 
		m_logCAT.info("Resuming Service");
		mWorkerQueue.resume();
	}

	public boolean execute(Object param)
	{
		m_logCAT.debug("Entering WPTxInsertDataCommand.execute");
		// Method called to execute the insert.  This is called via the command infrastructure
		List dataPoints = (List) param;
		// The insert runs later on a queue worker, so execute returns true once the job is queued
		// and database failures are not reported back through this return value.
		WPTxStepData urlData = new WPTxStepData(dataPoints);
		
		m_logCAT.debug("Adding TxDataInsert job");
		mWorkerQueue.addJob(urlData);

		return true;
	}

	public Object parseXML(Node xml) throws CommandException 
	{
		m_logCAT.debug("Entering WPTxInsertDataCommand.parseXML");
		
		List dataPoints = new ArrayList();
		Date nowgmt = new Date();
		// Subtracts the default zone's offset so the fallback timestamp reads as GMT wall time; at
		// UTC+2 the offset is 7,200,000 ms, so 14:00 local becomes 12:00.
		nowgmt.setTime(nowgmt.getTime()-TimeZone.getDefault().getOffset(nowgmt.getTime()));
		boolean isUnderStress = false;

		WPInsertUrlDataCommandParams params = new WPInsertUrlDataCommandParams();

		
		
		NamedNodeMap attrs = xml.getAttributes();
		Node attr;
		
		m_logCAT_PARSE.debug("Attributes for "+xml.getNodeName().trim()+":");
		// Every attribute is logged before any validation, so rejected requests still show their
		// input in the parse log.
		for(int x=0; x<attrs.getLength(); x++)
		{
			attr = attrs.item(x);
			m_logCAT_PARSE.debug(attr.getNodeName().trim()+"="+attr.getNodeValue().trim());
		}

		Node namedAttr = attrs.getNamedItem(ATTR_AGENT);
		if(namedAttr == null) 
			throw new CommandParameterException("Missing Attribute",COMMAND_INSERT_TX_DATA,ATTR_AGENT);

		int agent = 0;
		try
		{
			// A non-numeric agent value is reported as a missing attribute, the same as an absent
			// one.
			agent = Integer.parseInt(namedAttr.getNodeValue().trim());
			m_logCAT_PARSE.debug("Attribute: "+ATTR_AGENT+"="+agent);
		}
		catch(Exception e)
		{
			throw new CommandParameterException("Missing Attribute",COMMAND_INSERT_TX_DATA,ATTR_AGENT);
		}

		namedAttr = attrs.getNamedItem(ATTR_REQUESTID);
		if(namedAttr == null) 
			throw new CommandParameterException("Missing Attribute",COMMAND_INSERT_TX_DATA,ATTR_REQUESTID);
		
		int requestID = 0;
		try
		{
			requestID = Integer.parseInt(namedAttr.getNodeValue().trim());
			m_logCAT_PARSE.debug("Attribute: "+ATTR_REQUESTID+"="+requestID);
		}
		catch(Exception e)
		{
			throw new CommandParameterException("Missing Attribute",COMMAND_INSERT_TX_DATA,ATTR_REQUESTID);
		}

		namedAttr = attrs.getNamedItem(ATTR_ADDRESS);
		if(namedAttr == null) 
			throw new CommandParameterException("Missing Attribute",COMMAND_INSERT_TX_DATA,ATTR_ADDRESS);

		String address;
		try
		{
			address = namedAttr.getNodeValue().trim();
			m_logCAT_PARSE.debug("Attribute: "+ATTR_ADDRESS+"="+address);
		}
		catch(Exception e)
		{
			throw new CommandParameterException("Invalid Attribute",COMMAND_INSERT_TX_DATA,ATTR_ADDRESS);
		}

		// The timestamp is optional: if it is absent, the GMT-adjusted current time is used; if it
		// is present, it must match the shared pattern or the request is rejected.
		namedAttr = attrs.getNamedItem(ATTR_TIMESTAMP);
		Date timeStamp;

		if(namedAttr == null) 
			timeStamp = nowgmt;
		else
		try
		{
			// format: yyyy-mm-dd hh:mm:ss.ttt
			synchronized(m_dateFormat)
			{
				timeStamp = m_dateFormat.parse(namedAttr.getNodeValue().trim());
			}
			m_logCAT_PARSE.debug("Attribute: "+ATTR_TIMESTAMP+"="+timeStamp);
		}
		catch(Exception e)
		{
			throw new CommandParameterException("Invalid Attribute",COMMAND_INSERT_TX_DATA,ATTR_TIMESTAMP);
		}



		// Boolean.valueOf yields true only for "true" in any letter case, so any other text gives
		// false rather than an error.
		namedAttr = attrs.getNamedItem("stressrunning");
		if(namedAttr == null) 
			isUnderStress = false;
		else
		try
		{
			isUnderStress = Boolean.valueOf(namedAttr.getNodeValue().trim());
			m_logCAT_PARSE.debug("Attribute: "+"stressrunning"+"="+isUnderStress);
		}
		catch(Exception e)
		{
			throw new CommandParameterException("Invalid Attribute",COMMAND_INSERT_TX_DATA,"stressrunning");
		}


		NodeList nodeList = xml.getChildNodes();
		String dataName = "";

		// create a new datapoint for each object returned
		for(int w=0; w<nodeList.getLength(); w++)
		{
			// reset parameters to note spillover from previous object
			params.m_resourceId = 0;

			// The request-level values are copied into every record, so each data point carries
			// its own agent, request id, address, time and stress flag.
			params.m_requestID = requestID;
			params.m_agent = agent;
			params.m_ip = address;
			params.m_timeStamp = timeStamp;
			params.m_isunderstress = isUnderStress;

			Node child = nodeList.item(w);
			dataName = child.getNodeName().toLowerCase().trim();

			// get parameter values from each node
			NodeList nodeValues = child.getChildNodes();
			int numberOfValues = nodeValues.getLength();

			for(int k=0; k<numberOfValues; k++)
			{
				Node urlData = nodeValues.item(k);

				setValues(urlData, params);
			}

			// Records whose ResourceId stays 0 are dropped; whitespace text nodes between elements
			// have no children, so they produce no values and are filtered out here too.
			if(params.m_resourceId != 0)
				dataPoints.add(params);

			// A fresh object each iteration keeps list entries from sharing state; a dropped
			// record is simply replaced.
			params = new WPInsertUrlDataCommandParams();
		}

		m_logCAT.debug("Parsed "+dataPoints.size()+" datapoints");
		return dataPoints;
	}

	/**
	 * Matches one leaf element's name case-insensitively against the parameter names and stores
	 * its text into params; names that match nothing are ignored without error.
	 */
	protected void setValues(Node nd, WPInsertUrlDataCommandParams params) throws CommandParameterException
	{
		String dataName = nd.getNodeName();
		// Text nodes (such as indentation whitespace) carry no parameter and are skipped.
		if((dataName==null)||(dataName.equals("#text")))
			return;

		Node childNode = nd.getFirstChild();

		try
		{
			// An empty element such as <URL/> has no text child and is rejected.
			if(childNode == null)
				throw new CommandParameterException("Invalid Parameter",COMMAND_INSERT_TX_DATA,dataName);

			// Sequence has no return and a swallowed parse error, so bad text leaves the previous
			// value, 0 for a new record, and the remaining checks still run.
			if(dataName.equalsIgnoreCase(PARAM_SEQUENCE))
				try
				{
					params.m_sequence = Integer.parseInt(childNode.getNodeValue());
				}
				catch(Exception e){}

			if(dataName.equalsIgnoreCase(PARAM_RESOURCEID))
			{
				// Numeric values are not trimmed, so text like " 12 " makes parseInt throw and the
				// whole command fails with Invalid Parameter.
				params.m_resourceId = Integer.parseInt(childNode.getNodeValue());
				return;
			}

			if(dataName.equalsIgnoreCase(PARAM_VIEWID))
			{
				params.m_viewId = Integer.parseInt(childNode.getNodeValue());
				return;
			}

			if(dataName.equalsIgnoreCase(PARAM_URL))
			{
				params.m_url = childNode.getNodeValue();
				return;
			}

			if(dataName.equalsIgnoreCase(PARAM_OBJECTTIMESTAMP))
			{
				synchronized(m_dateFormat)
				{
					// Dates are trimmed before parsing, unlike the numeric fields.
					params.m_objectTimestamp = m_dateFormat.parse(childNode.getNodeValue().trim());
				}
				return;
			}

			if(dataName.equalsIgnoreCase(PARAM_OBJECTSTARTTIME))
			{
				synchronized(m_dateFormat)
				{
					params.m_objectStartTime = m_dateFormat.parse(childNode.getNodeValue().trim());
				}
				return;
			}

			if(dataName.equalsIgnoreCase(PARAM_OBJECTTYPE))
			{
				params.m_objectType = Integer.parseInt(childNode.getNodeValue());
				return;
			}

			if(dataName.equalsIgnoreCase(PARAM_OBJECTSIZE))
			{
				params.m_objectSize = Integer.parseInt(childNode.getNodeValue());
				return;
			}

			if(dataName.equalsIgnoreCase(PARAM_TIMETOFIRSTBYTE))
			{
				params.m_timeToFirstByte = Integer.parseInt(childNode.getNodeValue());
				// Large values are capped, so 45000 becomes 32000; negative values pass through
				// unchanged.
				if(params.m_timeToFirstByte > 32000)
					params.m_timeToFirstByte = 32000;
				return;
			}

			if(dataName.equalsIgnoreCase(PARAM_DOWNLOADTIME))
			{
				// Parsed as long, so values beyond int range are accepted here.
				params.m_downloadTime = Long.parseLong(childNode.getNodeValue());
				return;
			}
		}
		catch(Exception ex)
		{
			// Every failure in this method, including the empty-element check above, is rethrown
			// as Invalid Parameter naming the element.
			throw new CommandParameterException("Invalid Parameter",COMMAND_INSERT_TX_DATA,dataName);
		}
	}

	public String getName()
	{
		return WPTxInsertDataCommand.class.getName();
	}

	public long getAvgExecTime()
	{
		// The timing and size figures all come from the worker queue, not from this class.
		return mWorkerQueue.getAvgExecTime();
	}
	
	public long getAvgQueueTime()
	{
		return mWorkerQueue.getAvgQueueTime();
	}
	
	public int getQueueSize()
	{
		return mWorkerQueue.getQueueSize();
	}
	
	/**
	 * Queue job holding one parsed data-point list; the list size is passed to the WPTask
	 * constructor along with the command name.
	 */
	class WPTxStepData extends WPTask
	{
		public List				mDataPoints;

		public WPTxStepData(List dataPoints)
		{
			super("WPTxInsertDataCommand",dataPoints.size());
			mDataPoints = dataPoints;
		}

		public void execute()
		{
			// The connection is taken when the worker runs the job, not when it is queued, and the
			// finally block returns it to the pool even if the insert throws.
			Connection connection = DBConnectionPool.getConnection();
			try
			{
				WPDatabaseCalls.insertTxData(connection,mDataPoints);
			}
			finally
			{
				DBConnectionPool.returnConnection(connection);
			}
		}
	}

	/**
	 * Holds one object's values together with the request-level attributes; fields never set by
	 * setValues keep Java defaults (0, null or false).
	 */
	public class WPInsertUrlDataCommandParams
	{
		public Date		m_timeStamp;		
		public String	m_ip;
		public int		m_requestID;
		public int		m_resourceId;
		public int		m_viewId;
		public String	m_url;
		public Date		m_objectTimestamp;
		public Date		m_objectStartTime;
		public int		m_objectType;
		public int		m_agent;
		public int 		m_sequence;
		public int		m_objectSize;
		public int		m_timeToFirstByte;
		public long		m_downloadTime;
		public boolean	m_isunderstress	= false; 
	};
}
