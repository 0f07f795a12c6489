package com.cynovan.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

/**
 *   Central location for product properties.
 */
public final class WPProperties 
{

	static{
		// Runs when the class loads, before the singleton is built, so every later Calendar and
		// Date in the process defaults to UTC, including getInstallDate.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC")); //Always initialize to UTC
	}
	
	protected static final WPProperties instance = new WPProperties();


	protected Category m_logCAT;

	// Status values
	public static final int STATUS_UNKNOWN = Integer.MAX_VALUE;
	public static final int STATUS_NORMAL = 20;  	
	public static final int STATUS_WARNING = 40;
	public static final int STATUS_CRITICAL = 60;  	
	public static final int STATUS_DOWN = 80;

	// Command errors
	public static final int ERROR_PARAMETER_ERROR = 102;
	public static final int ERROR_UNKNOWN_COMMAND = 101;
	public static final int ERROR_INVALID_COMMAND = 100;
	public static final int ERROR_UNKNOWN = 0;  

	//Log4J Categories
	public static final String LOG_CATEGORY_EMAIL = "EMAIL";



	protected Properties m_props = null;

	protected boolean propertiesLoaded;


	/**
	 * To retrieve handle to this class do
	 * WPProperties.getInstance()
	 */
	protected WPProperties() {
	}

	/**
	 * get an instance of this class
	 *
	 * @return WPProperties - instance of WPProperties
	 */
	public static WPProperties getInstance() {
		return instance;
	}

	/**
	 * Load properties from file
	 */
	public void load() throws IOException 
	{
		
		
		// Properties must be read first, because initLog looks up log4j.config among them.
		// m_logCAT is only assigned after logging is configured.
		loadProperties();
		initLog();

		m_logCAT = Category.getInstance(WPProperties.class.getName()+".GENERAL");

		logCommands();

	}

	/**
	 * Load Properties
	 */
	protected void loadProperties() throws IOException {
		// Repeat calls are no-ops once a load has succeeded. If opening the stream fails, the flag
		// stays false.
		if (propertiesLoaded)
			return;

		if(m_props==null)
			m_props = new Properties();

		synchronized (m_props) 
		{
			InputStream in = getPropertiesStream();
			m_props.load(in);
			// When load throws, the stream is not closed.
			in.close();
			propertiesLoaded = true;
		}

	}


	public String getProperty(String sPropName) 
	{	
		
		return getProperty(null, sPropName);
	}

	public boolean getPropertyBoolean(String propertyName, boolean def)
	{
		String propertyValue = getProperty(null, propertyName, Boolean.toString(def));
		return Boolean.valueOf(propertyValue).booleanValue();
	}
	public int getPropertyInt(String propertyName) {
		// Throws NumberFormatException when the property is absent or not an integer.
		return Integer.parseInt(getProperty(propertyName));
	}

	/**
	 * Get the int property with default val
	 *
	 * @param propertyName
	 * @param def int
	 * @return int
	 */
	public int getPropertyInt(String propertyName, int def)
	{
		return Integer.parseInt(getDefaultProperty(propertyName, Integer.toString(def)));
	}



	public Properties getProperties() {
		return m_props;
	}

	/**
	 * Replaces the whole set without touching propertiesLoaded. Passing null makes later reads
	 * through getProperty throw once loading has happened.
	 */
	public void setProperties(Properties props) {
		m_props = props;
	}

	/**
	 * Return list of properties matching passed. 
	 * Will return all properties starting with "propertyPrefix"
	 * @param propertyPrefix
	 */
	public List getPropertyList(String propertyPrefix)
	{
		return getPropertyList(null, propertyPrefix);
	}
	
	
	/**
	 * Matching is by key prefix, so "port" also matches "portal". Values come back in Hashtable
	 * enumeration order.
	 */
	public List getPropertyList(String section, String propertyPrefix)
	{
		if (section!=null && section.length() > 0){
			propertyPrefix = section + "." + propertyPrefix;
		}
		List properties = new ArrayList();
		Enumeration enm = m_props.keys(); 
		String sPropName = "";
		while (enm.hasMoreElements())
		{
			sPropName = (String) enm.nextElement();
			if (sPropName.startsWith(propertyPrefix))
			{
				properties.add(m_props.getProperty(sPropName));
			}
		}
		return properties;
	}
	
	
	public String getProperty(String section, String propertyName)
	{
		return getProperty(section, propertyName , null);
	}
	
	public int getPropertyInt(String section, String property, int defValue)
	{
		return Integer.parseInt(getProperty(section, property, String.valueOf(defValue)));
	}
	
	/**
	 * A key of the form "section.name" takes priority over the plain name, e.g. section "db" and
	 * name "url" checks "db.url" first.
	 */
	public String getProperty(String section, String propertyName, String defValue)
	{	
		// Before any load or setProperties, reads return the default rather than failing on a null
		// lock.
		if(m_props == null && !propertiesLoaded)
			return defValue;

		synchronized (m_props) {
			//if section is defined, try it first
            if (section!=null && section.length() > 0) {
                if (m_props.containsKey(section + "." + propertyName))
                    return m_props.get(section + "." + propertyName).toString();
            }
            if (m_props.containsKey(propertyName))
                return m_props.get(propertyName).toString();
            return defValue;
		}
	}

	public String getDefaultProperty(String propertyName, String defaultValue)
	{
		return getProperty(null, propertyName, defaultValue);
	}

	public void setProperty(String propertyName, String value)
	{	
		setProperty(null, propertyName, value);
	}
	
	
	/**
	 * Setting before anything is loaded is silently dropped.
	 */
	public void setProperty(String section, String propertyName, String value)
	{	
		if(m_props == null && !propertiesLoaded)
			return;

		synchronized (m_props) {
			if (section!=null && section.length() > 0){
				propertyName = section + "." + propertyName;
			}
			m_props.setProperty(propertyName, value);
		}
		
	}

	/**
	 * @return a Map of the available commands, read from the properties whose
	 *         names start with "command"
	 */
	public Map getCommands()
	{
		Map cmds = new HashMap();

		// If propertiesLoaded is true and m_props is null, the synchronized block throws.
		if(m_props!=null || propertiesLoaded) {
			synchronized (m_props) {
				Enumeration enumeration = m_props.propertyNames();

				while(enumeration.hasMoreElements()) {
					String name = enumeration.nextElement().toString();
					if(name.toLowerCase().startsWith("command")) {
						// The value is split on runs of commas, colons, semicolons, whitespace or
						// '='. The first two pieces become the name and its handler, e.g. "run=cls"
						// or "run, cls" gives run→cls, and any further pieces are ignored.
						String[] strs = m_props.getProperty(name).toString().split("[,:;\\s=]+");
						if(strs!=null&&strs.length>1) {
							cmds.put(strs[0], strs[1]);
						}
					}
				}
			}
		}
		return cmds;
	}


	/**
	 * Locates the file through the context class loader; if not found,
	 * falls back to the default file name.
	 */
	private URL getResource(String fileName, String defaultFileName) throws FileNotFoundException
	{
		// If neither name resolves, the error message names fileName, not the default.
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		URL url = classLoader.getResource(fileName);

		if(url == null){
			url = classLoader.getResource(defaultFileName);
		}

		if (url==null) 
		{
			throw new FileNotFoundException("File " + fileName + " could not be found in the CLASSPATH");
		}
		return url;
	}


	/**
	 *
	 * getPropertiesStream
	 * Returns a stream of the properties file
	 * @return
	 * @throws IOException
	 */
	private InputStream getPropertiesStream() throws IOException
	{
		final String DEFAULT_PROPERTY_FILE = "wpproperties.ini";

		//first check to see if "WPPROPERTIESFILE" exists on the command-line
		String propertiesFile = System.getProperty("WPPROPERTIESFILE");
		if(propertiesFile == null || propertiesFile.length() == 0){
			propertiesFile = DEFAULT_PROPERTY_FILE;  //otherwise use the default
		}

		//now lets check to see if this file exists
		File file = new File(propertiesFile);
		if (file.exists()){
			return new FileInputStream(propertiesFile);
		}

		return getResource(propertiesFile, DEFAULT_PROPERTY_FILE).openStream();

	}



	/**
	 * returns the log config file name
	 * getLogConfig
	 * @return
	 */
	private String getLogConfig() throws FileNotFoundException
	{
		final String DEFAULT_CONFIG_FILE = "logcfg.ini";

		//next lets check the properties for a user defined logging config
		String logFile = getProperty("log4j.config");  //this is the log4j standard
		if(logFile == null || logFile.length()==0 ){
			logFile = DEFAULT_CONFIG_FILE;
		}
		File file = new File(logFile);
		if (file.exists())
			return logFile;

		// getFile returns the URL path, which refers to a usable file only when the resource is
		// not packed inside a jar.
		return getResource(logFile, DEFAULT_CONFIG_FILE).getFile();

	}

	private void initLog() throws IOException {
		// log4j checks the config file for changes every 30 seconds.
		PropertyConfigurator.configureAndWatch(getLogConfig(), 30000);
	}

	private void logCommands() {
		// The listing only runs when debug logging is enabled, although it logs at info and error
		// levels.
		if(m_logCAT.isDebugEnabled()) {
			Map commands = getCommands();
			if(commands == null||commands.size() == 0)
				m_logCAT.error("No Commands Found");
			else {
				m_logCAT.info("Commands:");
				Iterator iterator = commands.keySet().iterator();
				while(iterator.hasNext()) {
					String command = (String)iterator.next();
					m_logCAT.info(command+": "+commands.get(command));
				}
			}

		}
	}

	public static int getDaysInstalled() {
		Date d = WPProperties.getInstallDate();
		Date currentDate = new Date();
		// Takes the absolute difference in whole days, truncated, so an install date in the future
		// also counts as positive.
		int daysInstalled = new Long(Math.abs(currentDate.getTime() - d.getTime()) /1000/60/60/24).intValue();
		return daysInstalled;
	}
	/**
	 * InstallDate must be "month-day-year", e.g. "3-15-2020", and is read as midnight in the
	 * default time zone. A missing property throws NullPointerException, and a bad format throws
	 * NumberFormatException or NoSuchElementException.
	 */
	public static Date getInstallDate(){
		Object prop = WPProperties.getInstance().getProperty("InstallDate");
		String sDate = prop.toString();
		StringTokenizer st = new StringTokenizer(sDate,"-");
		int iMonth = new Integer(st.nextToken()).intValue();
		int iDay = new Integer(st.nextToken()).intValue();
		int iYear = new Integer(st.nextToken()).intValue();
		Calendar installDateCal = Calendar.getInstance();
		installDateCal.set(iYear, iMonth - 1 , iDay, 0,0,0);
		installDateCal.set(Calendar.MILLISECOND, 0);
		Date d = installDateCal.getTime();
		return d;
	}

}
