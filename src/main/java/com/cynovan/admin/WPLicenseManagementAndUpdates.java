/*
 * Decides at startup whether the product may keep running and how often the external update agent
 * reminds, using the license and install-date state in WPLicenseStdProEnterprise. update loads
 * that state and stores the remaining evaluation days. For licensed installs it starts the agent
 * with a yearly or ten-day interval when the support agreement is active or in grace, and
 * otherwise only opens a page. For unlicensed installs it starts the agent with a 30-day or 1-day
 * interval, or opens a page and exits.
 */
package com.cynovan.admin;

import com.jniwrapper.win32.registry.RegistryException;
import com.cynovan.util.WPProperties;
import com.cynovan.util.web.BrowserWindow;

import java.io.IOException;

import org.apache.log4j.Category;

/**
 * 
 * Checks the license and eval period and starts the update agent.
 *
 */
public class WPLicenseManagementAndUpdates
{
    /**
     * These are set only inside update, so getNumberOfEvalDaysRemaining returns 0 if it is called
     * before update has run.
     */
    protected static int numberOfEvalDays;
	protected static int numberOfGracePeriodDays;
	protected static int numberOfEvalDaysRemaining;
	protected static Category m_logCAT;
	protected static WPLicenseManagementAndUpdates instance = null;
	
	public static WPLicenseManagementAndUpdates getInstance() throws IOException, RegistryException
	{
		if(instance==null)
			instance = new WPLicenseManagementAndUpdates();
		return instance;
	}
	
	public static int getNumberOfEvalDaysRemaining() {
		return numberOfEvalDaysRemaining;
	}
	
	public WPLicenseManagementAndUpdates() throws IOException, RegistryException {
	
	}
	
	public static void update() throws IOException, RegistryException
	{
		// The logger is assigned here, so ISAgent's error logging depends on update having run
		// first.
		m_logCAT = Category.getInstance(WPLicenseManagementAndUpdates.class.getName()+".GENERAL");
		
		numberOfEvalDays = 30;
		numberOfGracePeriodDays = 15;
		numberOfEvalDaysRemaining = 30;
		
		WPLicenseStdProEnterprise.getInstance().load();
		
		int daysInst = WPLicenseStdProEnterprise.getInstance().getApproxDaysSinceInstall();
		// For example, 12 days installed gives 18 remaining, and 30 or more days gives 0.
		numberOfEvalDaysRemaining = daysInst < numberOfEvalDays ? numberOfEvalDays - daysInst : 0;
		m_logCAT.info("Days installed = "+new Integer(daysInst).toString());
		
		String update_interval_days = "365"; //one year in days by default
		
		ISAgent agent = new ISAgent();

		if(WPLicenseStdProEnterprise.getInstance().validLicenseKeyExists())
		{
			WPSupportAgreement.getInstance().load();
			if(WPSupportAgreement.getInstance().active())
			{
				agent.setReminderInterval(update_interval_days);

				agent.start();
			}			
			else if(WPSupportAgreement.getInstance().gracePeriod())
			{
				update_interval_days = "10";

				//Run the update agent in a thread
				agent.setReminderInterval(update_interval_days);

				//start the thread
				agent.start();
            } else
            {
				BrowserWindow.launchBrowser("http://www.appvendor.example/releasenotes.html");
			}
		}
		else
		{
			// For example, 20 days gives an interval of "30". 40 days falls in the window from 30
			// to 44, so it gives "1" and stores "evalStandard". 45 days or more opens the page and
			// exits.
			if(daysInst < numberOfEvalDays)
			{
				update_interval_days = new Integer(numberOfEvalDays).toString();
			}
			else if (daysInst < numberOfEvalDays+numberOfGracePeriodDays)
			{
				update_interval_days = "1";
				// setLicenseType writes this value into the license-key registry entry as well as
				// the static field.
				WPLicenseStdProEnterprise.getInstance().setLicenseType("evalStandard");
			}
			else
			{
				try {
					BrowserWindow.launchBrowser("http://www.appvendor.example/evalexpired.html");
				} finally {
					// The exit is in finally, so the process stops even when opening the browser
					// throws.
					System.exit(1);
				}
			}

			//Run the update agent in a thread
			agent.setReminderInterval(update_interval_days);

			//start the thread
			agent.start();
		}
	}
	
	
	private static class ISAgent extends Thread
	{
		String reminderInterval;

		public void setReminderInterval(String value)
		{
			reminderInterval = value;
		}
	
		public void ISAgent()
		{
			reminderInterval = "365";

		}

		public void run()
		{
			getUpdates(reminderInterval);
		}

		/**
		 * Starts two Agent.exe processes from the AgentHome directory without waiting for either.
		 * The first passes the reminder interval, and the second passes the app-start flag.
		 */
		public static void getUpdates(String remInterval)
		{
			try
			{
				StringBuffer finalExeString = null;

				Object obj = null;
				String agentHome = null;
	
				//Get agent home from properties file
				obj = WPProperties.getInstance().getProperty("AgentHome");

				agentHome = obj.toString();

				// For a 365 interval, the first command is the quoted path to Agent.exe followed
				// by -ssi{YOUR_IS_APP_ID}, 365.
				finalExeString = new StringBuffer().append("\"").append(agentHome).append("\\Agent.exe").append("\" -ssi{");

				finalExeString.append("YOUR_IS_APP_ID}, ").append(remInterval);

				java.lang.Runtime.getRuntime().exec(finalExeString.toString());

	
				finalExeString = new StringBuffer().append("\"").append(agentHome).append("\\Agent.exe").append("\" -au{");

				finalExeString.append("YOUR_IS_APP_ID").append("} -AppStart");

				java.lang.Runtime.getRuntime().exec(finalExeString.toString());
				
				
			}
			catch(IOException ex)
			{
				m_logCAT.error("Exception while running IS Update Agent: ",ex);
			}
		}
	}
}
