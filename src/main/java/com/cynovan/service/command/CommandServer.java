package com.cynovan.service.command;

import com.cynovan.admin.monitor.MonitorConstants;
import com.cynovan.admin.monitor.MonitorData;
import com.cynovan.admin.monitor.MonitorRequestServer;
import com.cynovan.admin.monitor.MonitorUtilities;
import com.cynovan.admin.monitor.MonitoredComponent;
import com.cynovan.service.command.base.CommandException;
import com.cynovan.service.command.base.CommandExecuter;
import com.cynovan.service.command.base.CommandNotFoundException;
import com.cynovan.service.command.base.InvalidCommandException;
import com.cynovan.service.command.base.Statistics;
import com.cynovan.service.command.base.WPTask;
import com.cynovan.service.command.util.WorkerQueue;
import com.cynovan.util.WPProperties;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Category;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class CommandServer extends MonitoredComponent
{
	/**
	 * logger
	 */
	protected static final Category m_logCAT = Category.getInstance(CommandServer.class.getName() + ".GENERAL");

	/**
	 * Command server attribute names
	 */
	public static final String ATTR_AGENT = "agent";
	/**
	 * The address attribute is read from the XML as "ip".
	 */
	public static final String ATTR_ADDRESS = "ip";

	/**
	 * Server Status - either true for untested or false for down
	 */
	private static boolean mOperationalStatus = true;
	/**
	 * Server Queue Full TimeStamp
	 */
	private static long mQueueFullTimeStamp = 0;

	/**
	 * Instance of this class
	 */
	private static CommandServer m_cmdServer = null;

	/**
	 * List of registered commands
	 */
	protected Map m_commandList = new HashMap();

	/**
	 * Queue for submitted commands
	 */
	protected WorkerQueue m_commandQueue = new WorkerQueue(1,"CommandServer");

	/**
	 * monitor thread
	 */
	protected CommandServerMonitor m_monitor = null;

	//command queue command constants
	private static final int STOP = 51001;
	/**
	 * These values are used only inside cmdQueueAction to choose which action to run.
	 */
	private static final int PAUSE = 51002;
	private static final int RESUME = 51003;

	// the most recently executed commands
	private List m_lastCommands = new ArrayList();
	/**
	 * The command history keeps at most this many entries; the oldest is dropped first.
	 */
	private static final int m_maxLastCommands = 10;
	/**
	 * SimpleDateFormat is not thread-safe; it is only used while m_lastCommands is locked.
	 */
	private static SimpleDateFormat m_dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	/**
	 * This buffer is shared by all callers and reused, so it is only touched while m_lastCommands
	 * is locked.
	 */
	private StringBuffer m_lcBuf = new StringBuffer(256);

	private CommandServer()
	{
		super(MonitorConstants.CMD_SERVER_TYPE);
	}

	/**
	 * @return whether or not the server is operational
	 */
	public static boolean isOperational() {
		return mOperationalStatus;
	}

	/**
	 * Set the server Operational Status
	 * @param status the status to be set
	 */
	public static void setOperationalStatus(boolean status) {
		mOperationalStatus = status;
	}

	/**
	 * @return the timestamp of when the queue was last full
	 */
	public static long getQueueFullTimeStamp() {
		return mQueueFullTimeStamp;
	}

	/**
	 * Sets the timestamp when the queue is full
	 * @param timestamp the timestamp to be set
	 */
	public static void setQueueFullTimeStamp(long timestamp) {
		mQueueFullTimeStamp = timestamp;
	}

	/**
	 * Runs after the constructor and before getInstance returns. The monitor built here calls
	 * getInstance again; on the same thread the lock is reentrant and m_cmdServer is already set,
	 * so it gets this same instance.
	 */
	private void init()
	{
		loadCommands();
		m_monitor = new CommandServerMonitor(this);
		m_monitor.start();
	}


    /**
     * Status is up if the database is reachable, down otherwise
     */
    public MonitorData check()
    {
    	MonitorData md = new MonitorData(getName());
        if(MonitorUtilities.checkDatabaseConnectivity(md))
             md.setStatus(MonitorConstants.COMPONENT_OK);
        else
			md.setStatus(MonitorConstants.COMPONENT_FAILURE);
		return md;
	}

	/**
	 * Retrieves an instance of CommandServer
	 * @return a CommandServer object
	 */
     public static final synchronized CommandServer getInstance()
    {
        // Synchronized, so there is only ever one instance, and init runs once.
        if (m_cmdServer == null)
        {
            m_cmdServer = new CommandServer();
            m_cmdServer.init();
        }
        return m_cmdServer;
    }
	/**
	 * Entry point for testing commands.  Parses the XML file given as the first argument,
	 * executes its command nodes and then stops the server.
	 */
	public static void main(String[] args) throws Exception
	{
		WPProperties.getInstance().load();
		CommandServer srv = CommandServer.getInstance();
		try
		{
			DOMParser parser = new DOMParser();
			parser.setErrorHandler(new ErrorHandler()
			{
				public void warning(SAXParseException ex) { System.err.println(ex); }
				public void error(SAXParseException ex) { System.err.println(ex); }
				public void fatalError(SAXParseException ex) throws SAXException
				{
					System.err.println(ex);
				}
			});
			parser.setFeature("http://apache.org/xml/features/dom/include-ignorable-whitespace", false);
			// args[0] is required here; if it is missing, the exception is caught and logged, and
			// the server is still stopped.
			parser.parse(args[0]);
			Element e = parser.getDocument().getDocumentElement();
			if (e.hasChildNodes())
			{
				NodeList nodes = e.getChildNodes();
				for (int x= 0; x < nodes.getLength(); x++)
				{
					Node n = nodes.item(x);
					// Only direct children named "command", in any letter case, are run; other
					// nodes are skipped.
					if (n.getNodeName().equalsIgnoreCase("command"))
						srv.executeCommand(n);
				}
			}
		}
		catch (Exception e)
		{
			m_logCAT.error("",e);
		}

		srv.stop();
	}

	/**
	 * Loads the commands from the configuration.
	 */
	public void loadCommands()
	{
		Map cmds = WPProperties.getInstance().getCommands();
		Iterator iter = cmds.keySet().iterator();
		while (iter.hasNext())
		{
			String cmd = iter.next().toString();
			String cls = cmds.get(cmd).toString();
			try
			{
				// A class that is bad or duplicated is logged and skipped, so one bad entry does
				// not stop the rest from loading.
				registerCommand(cmd,cls);
			}
			catch (InvalidCommandException e)
			{
				m_logCAT.error("", e);
			}
		}
	}

	public boolean isStopped() { return m_commandQueue.isStopped(); }
	public boolean isPaused() { return m_commandQueue.isPaused(); }
	public boolean isRunning() { return m_commandQueue.isRunning(); }
	/**
	 * Sends a signal to stop the queue
	 */
	public void stop() { cmdQueueAction(STOP); }
	/**
	 * Sends a signal to pause the queue.
	 */
	public void pause() { cmdQueueAction(PAUSE); }
	/**
	 * Sends a signal to resume the queue.
	 */
	public void resume() { cmdQueueAction(RESUME); }

	private void cmdQueueAction(int action)
	{
		switch (action)
		{
			case STOP:
				// The main queue is switched first, then every registered executer gets the same
				// action.
				m_commandQueue.stop(); break;
			case PAUSE:
				m_commandQueue.pause(); break;
			case RESUME:
				m_commandQueue.resume(); break;
		}
		synchronized(m_commandList)
		{
			if (!m_commandList.isEmpty())
			{
				Iterator iter = m_commandList.values().iterator();
				while (iter.hasNext())
				{
					CommandExecuter cmdExecuter = (CommandExecuter)iter.next();
					switch (action)
					{
						case STOP:
							cmdExecuter.stop(); break;
						case PAUSE:
							cmdExecuter.pause(); break;
						case RESUME:
							cmdExecuter.resume(); break;
					}
				}
			}
		}
	}

	/**
	 * Executes a command.
	 *
	 * @param xmlNode xml node that contains the command to execute
	 *                and it's parameters.
	 * @throws CommandException If any problems occur.
	 */
	public void executeCommand(Node xmlNode) throws CommandException
	{
		// Only a stopped server refuses new commands; a paused server still queues them.
		if (isStopped())
			throw new CommandException("Server is currently stopped.",0);

		NamedNodeMap attrs = xmlNode.getAttributes();
		Node n = attrs.getNamedItem("name");
		// A command node must have a "name" attribute; without it this call throws a
		// NullPointerException.
		String cmd = n.getNodeValue();

		CommandExecuter cmdExecuter = null;
		Object param = null;
		synchronized(m_commandList)
		{
			cmdExecuter = (CommandExecuter)m_commandList.get(cmd);
			if (cmdExecuter == null)
				throw new CommandNotFoundException(cmd);
		}
		// Parsing happens here on the caller's thread, outside the lock, so parse errors reach the
		// caller before anything is queued.
		param = cmdExecuter.parseXML(xmlNode);
		String addr = "Unknown";
		int agent = 0;
		n = attrs.getNamedItem(ATTR_AGENT);
		if (n != null)
		{
			try
			{
				// An agent value that is not a number is taken as 0, the same as when the
				// attribute is missing.
				agent = Integer.parseInt(n.getNodeValue().trim());
			}
			catch (NumberFormatException e)
			{
				agent = 0;
			}
		}
		n = attrs.getNamedItem(ATTR_ADDRESS);
		if (n != null)
			addr = (n.getNodeValue().trim());
		m_commandQueue.addJob(new ExecCommand(cmd, param, addr, agent));
	}

	/**
	 * Utility method for adding a commandexecuter
	 *
	 * @param command command or findIdent, e.g., OPEN
	 * @param className the class to load for this command
	 * @return true if the command was added, false otherwise
	 *
	 * @throws InvalidCommandException if an error occurs loading the class
	 */
	public boolean registerCommand(String command, String className)
		throws InvalidCommandException
	{
		try
		{
			Class cls = Class.forName(className);
			// Needs a public no-argument constructor. Every failure, including the check just
			// below, is wrapped again by the catch with the message "Error registering command".
			Object obj = cls.newInstance();
			if (!(obj instanceof CommandExecuter))
			{
				throw new InvalidCommandException(command, className + " does not implement com.cynovan.Commands.CommandExecuter");
			}

			return registerCommand(command, (CommandExecuter)obj);
		}
		catch (Exception e)
		{
			throw new InvalidCommandException(command, "Error registering command: " + e.getMessage());
		}
	}

	/**
	 * Utility method for adding a commandexecuter
	 *
	 * @param command command or findIdent, e.g., OPEN
	 * @param exec the commandexecuter
	 * @return true if the command was added, false otherwise
	 *
	 * @throws InvalidCommandException if an error occurs adding the command
	 */
	public boolean registerCommand(String command, CommandExecuter exec)
		throws InvalidCommandException
	{
		synchronized(m_commandList)
		{
			// Duplicate names are refused instead of replacing the existing executer.
			if (m_commandList.containsKey(command))
				throw new InvalidCommandException(command, "Command already registered: " + command);

			m_commandList.put(command, exec);
		}
		return true;
	}

	protected boolean performCommand(ExecCommand cmd)
		throws CommandNotFoundException
	{
		CommandExecuter exec = null;
		synchronized (m_commandList)
		{
			if (m_commandList.containsKey(cmd.m_cmd))
				exec = (CommandExecuter)m_commandList.get(cmd.m_cmd);
		}
		// The executer is looked up again at run time, so a command registered when it was queued
		// must still be registered now.
		if (exec == null)
			throw new CommandNotFoundException(cmd.m_cmd);

		try
		{
			// The command is added to the history before it runs, so commands that fail are listed
			// too.
			addLastCommand(cmd.m_cmd, cmd.m_addr, cmd.m_agent);
			// Any exception from execute is swallowed, and the method returns false.
			return exec.execute(cmd.m_param);
		}
		catch (Exception e)
		{
		}

		return false;
	}

	protected void addLastCommand(String command, String addr, int agent)
	{
		synchronized (m_lastCommands)
		{
			//log format
			//[date] - [ip] - [agent] - command
			m_lcBuf.setLength(0);
			m_lcBuf.append("[");
			m_lcBuf.append(m_dateFormat.format(new Date()));
			m_lcBuf.append("] - [");
			m_lcBuf.append(addr);
			m_lcBuf.append("] - [");
			m_lcBuf.append(agent);
			m_lcBuf.append("] - ");
			m_lcBuf.append(command);
			m_lastCommands.add(m_lcBuf.toString());
			//there is no point to having the last commands larger than the max
			if (m_lastCommands.size() > m_maxLastCommands)
				m_lastCommands.remove(0);
		}
	}

	/**
	 * @return the average execution time for all requests, averages of averages
	 */
	public long getAvgExecTime()
	{
		//get the average of the commands
		long avg = 0;
		synchronized (m_commandList)
		{
			Iterator iter = m_commandList.values().iterator();
			while (iter.hasNext())
			{
				Object obj = iter.next();
				if (obj instanceof Statistics)
					avg = (avg + ((Statistics)obj).getAvgExecTime())/2;
			}
		}
		//add this queues average
		return (m_commandQueue.getAvgExecTime() + avg)/2;
	}

	/**
	 * @return the average queuetime for all requests, averages of averages
	 */
	public long getAvgQueueTime()
	{
		//get the average of the commands
		long avg = 0;
		synchronized (m_commandList)
		{
			Iterator iter = m_commandList.values().iterator();
			while (iter.hasNext())
			{
				Object obj = iter.next();
				if (obj instanceof Statistics)
					avg = (avg + ((Statistics)obj).getAvgQueueTime())/2;
			}
		}
		//add this queues average
		return (avg+m_commandQueue.getAvgQueueTime())/2;
	}

	/**
	 * @return the total number of requests in the queues
	 */
	public int getQueueSize()
	{
		int avg = 0;
		synchronized (m_commandList)
		{
			Iterator iter = m_commandList.values().iterator();
			while (iter.hasNext())
			{
				Object obj = iter.next();
				if (obj instanceof Statistics)
					avg += ((Statistics)obj).getQueueSize();
			}
		}
		//add this queues size
		return m_commandQueue.getQueueSize() + avg;
	}

	/**
	 * @return an array of registered commands
	 */
	public Vector getCommands()
	{
		Vector v = new Vector();
		synchronized (m_commandList)
		{
			Iterator iter = m_commandList.keySet().iterator();
			while (iter.hasNext())
				v.add(iter.next().toString());
		}
		return v;
	}

	/**
	 * @return an array of the last commands
	 */
	public Vector getLastCommands()
	{
		Vector v = new Vector();
		synchronized (m_lastCommands)
		{
			Iterator iter = m_lastCommands.iterator();
			while (iter.hasNext())
			{
				v.add(iter.next().toString());
			}
		}
		return v;
	}

	/**
	 * @return the average execution time for the specified cmd
	 * @param cmd the command to retrieve statistics for
	 */
	public long getCmdAvgExecTime(String cmd)
	{
		synchronized (m_commandList)
		{
			if (m_commandList.containsKey(cmd))
			{
				Object obj = m_commandList.get(cmd);
				if (obj instanceof Statistics)
					return ((Statistics)obj).getAvgExecTime();
			}
		}
		// -1 means the command is unknown or does not report statistics.
		return -1;	//return error
	}

	/**
	 * @return the average queue time for the specified cmd
	 * @param cmd the command to retrieve statistics for
	 */
	public long getCmdAvgQueueTime(String cmd)
	{
		long avg = 0;
		synchronized (m_commandList)
		{
			if (m_commandList.containsKey(cmd))
			{
				Object obj = m_commandList.get(cmd);
				if (obj instanceof Statistics)
					return ((Statistics)obj).getAvgQueueTime();
			}
		}
		return -1;	//return error
	}

	/**
	 * @return the queue size for the specified cmd
	 * @param cmd the command to retrieve statistics for
	 */
	public int getCmdQueueSize(String cmd)
	{
		int avg = 0;
		synchronized (m_commandList)
		{
			if (m_commandList.containsKey(cmd))
			{
				Object obj = m_commandList.get(cmd);
				if (obj instanceof Statistics)
					return ((Statistics)obj).getQueueSize();
			}
		}
		return -1;	//return error
	}

	/**
	 * Inner class of the command to queue.
	 */
	class ExecCommand extends WPTask
	{
		String m_cmd;
		Object m_param;
		String m_addr;
		int m_agent;

		public ExecCommand(String cmd, Object param, String addr, int agent)
		{
			super("CommandServer : " + cmd, 1);
			m_cmd = cmd;
			m_param = param;
			m_addr = addr;
			m_agent = agent;

		}
		public void execute()
		{
			try {
				// Exceptions, including a command that is no longer registered, are dropped so the
				// queue worker keeps running.
				performCommand(this);
			} catch (Exception e) {}
		}
	}

	static class CommandServerMonitor extends Thread {

		public long m_threshold;
		public boolean m_doMonitor;
		public boolean m_stop;
		private MonitorRequestServer mMonitorServer;
		private final CommandServer commandServer;

		public CommandServerMonitor(CommandServer commandServer) {
			this.commandServer = commandServer;
			m_threshold = 10*60*1000L; //10 minutes threshold default
			m_doMonitor = true;
			m_stop = false;
			mMonitorServer = null;
			// This overrides the 10-minute default above; the value is in minutes, 7 by default,
			// so 7 gives 420000 ms.
			m_threshold = (WPProperties.getInstance().getPropertyInt("MaxDownTimeBeforeRestart", 7))*60000;
			mMonitorServer = MonitorRequestServer.getInstance();
			// Runs during init, while getInstance is in progress on this thread; the lock is
			// reentrant, so this gets the instance already being built.
			mMonitorServer.addMonitoredComponent(CommandServer.getInstance());
		}

		public void run()
		{
			// if the threshold is less than 1, then shut off monitoring.
			if(m_threshold < 1)
				return;

			m_logCAT.info("Starting Command Server Monitor Thread");

			while(!m_stop)
			{
				if(m_doMonitor)
				{
					if(!commandServer.isOperational())
					{
						// Down time is measured from the queue-full timestamp; this assumes that
						// timestamp was set when the status became non-operational.
						long downTime = System.currentTimeMillis() - commandServer.getQueueFullTimeStamp();
						if(downTime > m_threshold)
						{
							m_logCAT.info("Down Time Threshold Met");
							// Leaving the loop here, with m_stop still false, is the only path
							// that leads to the exit below.
							break;
						}
					}
				}

				try
				{
					Thread.sleep(5000);
				}
				catch(Exception exc)
				{ }
			}

			// Setting m_stop ends the loop without exiting; the fields are not volatile, so
			// another thread's change might not be seen.
			if(m_doMonitor&&!m_stop)
			{
                StringBuffer tasks = new StringBuffer();
                Enumeration taskList = CommandServerInfo.getTaskList();
                if(taskList != null) {
                    while(taskList.hasMoreElements()) {
                        WPTask task = (WPTask)taskList.nextElement();
                        tasks.append(new StringBuffer()
                                .append("Task: name='").append(task.getName())
                                .append("', thread='").append(task.getThreadName())
                                .append(", stepCount=").append(task.getStepCount())
                                .append(", queueDate=").append(task.getQueueDate())
                                .append(", elapsedTime=").append((System.currentTimeMillis() - task.getQueueDate().getTime())/1000)
                                .append(", status=").append(task.getStatusDescription())
                                .append("\n").toString());
                    }
                }
                m_logCAT.fatal(new StringBuffer()
                        .append("CommandServer service down for too long, exiting JVM.\n")
                        .append("Tasks\n")
                        .append(tasks.toString())
                        .toString());
				//give it a few seconds to empty the log file... then exit
				try
				{
					// The pause gives log appenders time to write the fatal message before the JVM
					// ends.
					Thread.sleep(5000);
				}
				catch(Exception exc){ }
				System.exit(-1);
			}
		}
	}
}
