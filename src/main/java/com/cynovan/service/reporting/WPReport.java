/*
 * Builds per-user HTML reports of transaction-resource metrics for a daily or weekly period and
 * mails them. runReports gets the matching users from WPReportUtil. For each user it resolves the
 * time zone and date span, fills every resource through generateReportData, and renders HTML with
 * HTMLReportRenderer into a StringWriter (embedded mail) or a file in the working directory
 * (attachment). It then sends the result through SendEMail and, when asked, records the send in
 * the ReportLog table. init must run first because it loads the mail settings that every report in
 * a pass shares; run repeats the scheduled pass hourly, and main parses command-line flags for a
 * single run.
 */
package com.cynovan.service.reporting;

import com.cynovan.service.mail.SendEMail;
import com.cynovan.util.WPProperties;
import com.cynovan.util.db.DBConnectionPool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * WPReport <br>
 * CynoVan Report.<br>
 * Operation:<br>
 *    1. Accept Resource Information(ResourceID, User, Account), Period of Time.<br>
 *    2. Generate HTML Stream (Data Provided)<br>
 *    3. Email Report<br>
 *    4. Move on to next User<br>
 */
public class WPReport implements Runnable 
{
	/**
     * Static loggers for general, e-mail and SQL output.
     **/
	protected static final Category 
		m_logCAT 		= Category.getInstance(WPReport.class.getName()+".GENERAL"), 
		m_logCAT_EMAIL 	= Category.getInstance("EMAIL"), 
		m_logCAT_SQL 	= Category.getInstance(WPReport.class.getName() + ".SQL");
	
	/**
	 * Number of reports processed in the current run.
	 */
	int mReportCount = 0;
	
	/**
     * String m_MAILRELAY - SMTP ServerName.<br>
     * populated during init from WPProperties (Configurable)<br>
     */
	protected String m_MAILRELAY;
    
	/**
     * String m_TOEMAIL - Send To Email Address.<br>
     * populated during init from WPProperties (Configurable)<br>
     */
	protected String m_TOEMAIL;
    
	/**
     * String m_RET_ADDR - E-mail from which Replies are Routed. <br>
     * populated during init from WPProperties (Configurable)<br>
     */
	protected String m_RET_ADDR;
    
	/**
     * String m_FROM - E-mail recognizeable label<br>
     * populated during init from WPProperties (Configurable)<br>
     */
	protected String m_FROM;
	
	/**
     * String m_BCC - E-mail list for BCC<br>
     * populated during init from WPProperties (Configurable)<br>
     */
	protected String[] m_BCC;
	
    /**
     * String m_emailBody - Text Body of E-mail
     *
     */
    protected String m_emailBody = "";
    
	/**
	 * public void init()<br>
	 * Populate Email Values from Property File
	 * @throws IOException 
	 */
	public void init() throws IOException 
    {
		// Each setting is read from the "WPReport" section, and a value whose first character is a
		// double quote loses its first and last characters, so "\"abc\"" becomes abc.
		Object obValue;
		
		//mailrelay
		obValue = WPProperties.getInstance().getProperty ( "WPReport", "MailServer" );
		// When MailServer is absent, m_MAILRELAY keeps whatever value it already had (null on the
		// first init), unlike the fields below, which get a default first.
		if ( obValue != null )
		{
			m_MAILRELAY = obValue.toString();
            
			// Only the first character is checked; the last character is dropped on the assumption
			// that it is the closing quote.
			if ( m_MAILRELAY.length() > 0 && m_MAILRELAY.charAt(0) == '\"' )
			{
				m_MAILRELAY = m_MAILRELAY.substring( 1 , m_MAILRELAY.length() - 1 );
			}
		}
        
		//toemail
		obValue = WPProperties.getInstance().getProperty ( "WPReport", "ToEmail" );
		// An empty value means each report goes to the user's own address; a non-empty ToEmail
		// sends every report in the pass to this one address instead.
		m_TOEMAIL = "";
		if ( obValue != null )
		{
			m_TOEMAIL = obValue.toString();
			if ( m_TOEMAIL.length() > 0 && m_TOEMAIL.charAt(0) == '\"' )
			{
				m_TOEMAIL = m_TOEMAIL.substring( 1 , m_TOEMAIL.length() - 1 );
			}
		}
		
		//from
		obValue = WPProperties.getInstance().getProperty ( "WPReport", "From" );
		// Display name used when the From key is missing.
		m_FROM = "CynoVan Reports";
		if ( obValue != null )
		{
			m_FROM = obValue.toString();
			if ( m_FROM.length() > 0 && m_FROM.charAt(0) == '\"' )
				m_FROM = m_FROM.substring( 1 , m_FROM.length() - 1 );
		}
        
		//return add
		obValue = WPProperties.getInstance().getProperty ( "WPReport", "ReturnAddress" );
		// The return address defaults to empty when ReturnAddress is not configured.
		m_RET_ADDR = "";
		if ( obValue != null )
		{
			m_RET_ADDR = obValue.toString();
			if ( m_RET_ADDR.length() > 0 && m_RET_ADDR.charAt(0) == '\"' )
				m_RET_ADDR = m_RET_ADDR.substring( 1 , m_RET_ADDR.length() - 1 );
		}
        
        //get BCC list
        obValue = WPProperties.getInstance().getProperty ( "WPReport", "BCC" );
        // Reset to null so an absent BCC key means no BCC recipients; runReports checks for null
        // and for length before using it.
        m_BCC = null;
        if ( obValue != null )
        {
            String sBCCList = obValue.toString();
            if ( sBCCList.length() > 0 && sBCCList.charAt(0) == '\"' )
                sBCCList = sBCCList.substring( 1 , sBCCList.length() - 1 );
            // Splits on any single whitespace, comma or semicolon, so "a, b" yields three entries:
            // "a", an empty string and "b"; trailing empty entries are dropped by split.
            m_BCC = sBCCList.split("[\\s,;]");
        }
        
		// An empty body makes runReports fall back to its built-in attachment text for
		// non-embedded users.
		m_emailBody = "";
		
		
        m_logCAT.debug ( "m_MAILRELAY="+ m_MAILRELAY );
        m_logCAT.debug ( "m_FROM="+ m_FROM );
        m_logCAT.debug ( "m_RET_ADDR="+ m_RET_ADDR );
        m_logCAT.debug ( "m_BCC="+ (( m_BCC != null) ? m_BCC.toString() : "(null)" ));
    }
	
	
    /**
     * getChartURLProperty - retrieve the value for the chartServerUrl property.
     * @return String server url
     */
    protected static String getChartURLProperty()
    {
    	Object obValue;
    	
		// Read again on each call, and generateReport calls this once per resource, so a property
		// change between calls is picked up.
		obValue = WPProperties.getInstance().getProperty ( "WPReport", "ChartServerUrl" );
		String chartServerUrl = "";
		if ( obValue != null )
		{
			chartServerUrl = obValue.toString();
			if ( chartServerUrl.length() > 0 && chartServerUrl.charAt(0) == '\"' )
				chartServerUrl = chartServerUrl.substring( 1 , chartServerUrl.length() - 1 );
		}
	
		// The value is used verbatim as the prefix of "UIViewID=...", so it has to supply its own
		// '?' or '&' separator.
		return chartServerUrl;
	}
    
    
    /**
     * getAttachGraphProperty - determines whether or not to attach the graph gif.
     * @return true for attachment, otherwise false
     */
    public boolean getAttachGraphProperty()
    {
    	Object obValue;
    	
		obValue = WPProperties.getInstance().getProperty ( "WPReport", "AttachGraphs" );
        // Defaults to attaching when the AttachGraphs key is absent.
        boolean attachGraph = true;
		if ( obValue != null )
		{
            try
            {
                // Boolean.valueOf yields true only for "true" in any case after trimming; any
                // other text, such as "yes" or "1", gives false.
                attachGraph = Boolean.valueOf(obValue.toString().trim()).booleanValue();
            }
            catch(Exception e)
            {
                attachGraph = true;
            }
		}
	
		return attachGraph;
	}
    
    /**
	 * Creates a new HTML renderer loaded with the configured templates.
	 */
	public static HTMLReportRenderer getHTMLRenderer()
	{
		// Each call builds a new renderer, which reads both template files from disk again.
		return new HTMLReportRenderer();
	}

    /**
     * Returns false only when the account has no transaction resources; otherwise it returns true
     * even if the fetched lists come back empty. Each resource is updated in place, and
     * generateReport later reads these same objects through getLsSummaryData and getTxStepTimes.
     */
    public boolean generateReportData( WPRAccount account, String timeZone, Date GMTStartDate, Date GMTEndDate )
    {
        if ( account.getAllTxResourcesIncludingChildren().size() == 0 )
            return false;
 
        for ( Iterator resTxIter = account.getAllTxResourcesIncludingChildren().iterator();
              resTxIter.hasNext(); )
		{
            WPRResource resource = (WPRResource) resTxIter.next();
            // Load times, summary rows and per-step load times are all fetched for the same period
            // and time zone; getSummaryData receives the whole resource rather than just its id.
            resource.setTxLoadTimes(WPReportUtil.getTxLoadTimes( resource.getiUIResourceID(), timeZone, GMTStartDate, GMTEndDate ));
            resource.setSummaryData(WPReportUtil.getSummaryData(resource, timeZone, GMTStartDate, GMTEndDate));
            resource.setTxStepLoadTimes(WPReportUtil.getTxStepLoadTimes( resource.getiUIResourceID(), timeZone, GMTStartDate, GMTEndDate ));
        }
        
        return true;
    }
    
    /**
	 * Generate the HTML report for the account over the given period.
	 * @param tzName - time zone used for displaying dates
	 * @param emailer - mail sender to which embedded charts are added
	 */
	public void generateReport( Writer aWriter,  WPRAccount account, WPRUser user, boolean weekly, boolean attachGraph, Date GMTStartDate, Date GMTEndDate, String tzName, boolean isHTML, SendEMail emailer )
	{
		// Output goes through pw, which is neither flushed nor closed here; runReports closes the
		// underlying writer after this returns.
		PrintWriter pw = new PrintWriter(aWriter);
		Iterator sumIter = null;
		Iterator resTxIter = null;
		Iterator resTxStepIter = null;
		WPRResource res = null;
		WPRSummaryData sum = null;
		String ChartUrl = "";
		HTMLReportRenderer htmlRend;
		SimpleDateFormat dtFormatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );
		TimeZone tz;
		
		// Dates in the chart URL are always written in UTC; the user's zone travels separately as
		// the tz parameter.
		dtFormatter.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		htmlRend = new HTMLReportRenderer();
		tz = TimeZone.getTimeZone( tzName );
		// The renderer shows every displayed date in the user's zone, independent of the UTC
		// formatter above.
		htmlRend.setTimeZone( tz );
        
        
		//Render Global Header
		htmlRend.renderReportHead( pw );
		//Render Name,Username, Date
		htmlRend.renderPageHead( pw, account, GMTStartDate, GMTEndDate, weekly );
		
		// Two iterators over the same list are needed because the resources are walked twice: once
		// for the diagnostics sections and once for the step-detail sections.
		resTxIter = account.getAllTxResourcesIncludingChildren().iterator();
		resTxStepIter = account.getAllTxResourcesIncludingChildren().iterator();
		
		// The section banner appears only when there is at least one resource, matching the
		// step-details banner further down.
		if ( account.getAllTxResourcesIncludingChildren().size() > 0 )
			htmlRend.renderResourceHead( pw, "Transaction Diagnostics" );
		
		for ( ; resTxIter.hasNext(); )
		{
			res = (WPRResource) resTxIter.next();
			htmlRend.renderResourceHead( pw, res );
			try
			{
				// The level parameter is 1 for weekly and 2 for daily; URLEncoder turns the space
				// in a formatted date into '+' and each ':' into %3A.
				ChartUrl = getChartURLProperty() + "UIViewID=" + WPReportUtil.getFullReportViewId(res.getiUIResourceID()) +
					"&GMTStartDate=" + URLEncoder.encode( dtFormatter.format( GMTStartDate ), "UTF-8" ) +
					"&GMTEndDate=" + URLEncoder.encode( dtFormatter.format( GMTEndDate ), "UTF-8" ) +
					"&tz=" + URLEncoder.encode( tzName, "UTF-8" ) +
					"&level=" + ( weekly ? "1" : "2" );
				
				// For embedded users with graphs enabled, the img tag points at cid:<resourceId>,
				// and the chart URL is handed to the emailer under that same resource id; in every
				// other case the img points straight at the chart server URL.
				if (user.isEmbedded() && attachGraph == true) {
					htmlRend.renderGraph( pw, res.getiUIResourceID() + "" );
					emailer.addBodyPart(ChartUrl, res.getiUIResourceID() );
				} else {
					htmlRend.renderGraphUrl(pw, ChartUrl);
				}         
			}
			catch ( UnsupportedEncodingException e )
			{
				// After an encoding failure the summary rows for this resource are still rendered,
				// just without a graph.
				m_logCAT.error( "XML encoding exception: " + e );
				System.out.println ( "Exception: " + e.getMessage() );
				e.printStackTrace ();
			}
            catch( Exception ex )
            {
                String sMsg = "Exception while generating/adding the URL for chart for resourceid "+res.getiUIResourceID() + " and GMTStartDate "+ dtFormatter.format( GMTStartDate )+" and GMTEndDate "+
                    dtFormatter.format( GMTEndDate ) + " and TimeZone "+tzName;
                
				m_logCAT.error( sMsg, ex );
				// Any other failure skips this resource's summary rows and table tail; its banner
				// has already been written, and the loop carries on with the next resource.
				continue;
            }
			// One table row per summary entry, in the list's order.
			for ( sumIter = res.getLsSummaryData().iterator(); sumIter.hasNext(); )
			{
				sum = (WPRSummaryData) sumIter.next();
				htmlRend.renderResourceDataLine( pw, sum );
			}//End for sumIter
			htmlRend.renderResourceTail( pw );
		}//End for resTxIter
		
		if ( account.getAllTxResourcesIncludingChildren().size() > 0 )
			htmlRend.renderResourceHead( pw, "Transaction Step Details" );
		// Each resource gets a name banner, a step-by-day table and a closing tail.
		for ( ; resTxStepIter.hasNext(); )
		{
			res = (WPRResource) resTxStepIter.next();
			htmlRend.renderTxStepResourceHead( pw, res );
			htmlRend.renderTxStepDetails( pw, res );
			htmlRend.renderResourceTail( pw );
		}
		// The page foot closes the outer table and center opened by renderPageHead; it is written
		// before the template tail.
		htmlRend.renderPageFoot( pw );
		htmlRend.renderReportTail( pw );
	}//End of  generateReport Method
	
	
	
	/**
	 * The row's creation time comes from the database server's getutcdate(), while the report time
	 * is GMTReportDate formatted in UTC as text. SQL errors are logged rather than thrown, so the
	 * caller carries on.
	 */
	public void writeReportLog( Connection dbconn, String userID, Date GMTReportDate, String type, TimeZone tz )
	{
		
		PreparedStatement stmt = null;
		String sql;
		SimpleDateFormat dtFormatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );
		
		dtFormatter.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		
		// The "with (rowlock)" hint and getutcdate() are SQL Server syntax.
		sql = "insert into ReportLog with (rowlock) (UIUserID, CreationTimeStamp, ReportTimeStamp, Type ) values (?" +
			", getutcdate(), ?, ?" +
			" )";
		m_logCAT_SQL.info( sql );
		try
		{
			stmt = dbconn.prepareStatement( sql );
			stmt.setString( 1, userID );
			stmt.setString( 2, dtFormatter.format( GMTReportDate ) );
			stmt.setString( 3, type );
			stmt.executeUpdate();
		}
		catch ( SQLException es )
		{
			m_logCAT_SQL.fatal( "Error inserting report log entry into database", es );
			m_logCAT_SQL.error ( "Previous Error SQL: [" + sql + "]" );
		}
		try
		{
			// Closing sits in its own try so that a failure here, including a statement that was
			// never created, is silently ignored.
			stmt.close();
		}
		catch ( Exception e )
		{}
	}
    
    /**
     * init runs once, and then each pass is followed by a sleep of 3,600,000 ms (one hour). A
     * SQLException from a pass is logged and the loop continues; an IOException from init or an
     * interrupt ends the thread, and other runtime exceptions leave run.
     */
    public void run()
    {
        try 
		{
			this.init();        
            while( true )
            {
                try
                {
                    this.runReports();
                }
                catch (SQLException ex)
                {
                    m_logCAT.error ( "SQL Exception: ", ex );
                }
                //Sleep for an hour
                Thread.sleep( 1 * 60 * 60 * 1000 );
            }
		}
        catch (IOException iex) 
		{
			m_logCAT.error ( "IOException: " + iex );
		} 
		catch (InterruptedException e) 
		{
			m_logCAT.error( "Interrupted Exception error: ", e );
			System.out.println ( "Exception: " + e.getMessage() );
			e.printStackTrace ();
		}
    }
    
	/**
	 * Runs the daily reports, and on Sunday also the weekly reports, for the midnight time zones.
	 */
	public void runReports() throws SQLException 
    {
		// This search string is passed to getUsers to limit which users the scheduled pass
		// selects.
		String  midnightTimeZoneSearchString = WPReportUtil.getTimeZoneSearchList();
        m_logCAT.debug("MidnightTimeZoneSearchString: " + midnightTimeZoneSearchString);
        
		// The weekly pass runs after the daily one, and only when this check is true, so on that
		// day matching users receive both reports.
		boolean bSunday = WPReportUtil.isSundayInMidnightTimezone();
		
		// Account and resource ids of 0 mean no filter (the log reads "all accounts"); null date
		// strings leave the period to getDateSpan, and each successful send is logged to the
		// database.
		runReports( 0, 0, null, null, false, midnightTimeZoneSearchString, true, getAttachGraphProperty(), false, true );	//Run daily reports for midnight time zones
		if ( bSunday )
		{
			runReports( 0, 0, null, null, true, midnightTimeZoneSearchString, true, getAttachGraphProperty(), false, true );	//Run weekly reports for midnight time zones
		}
	}
	
	
	public void runWeeklyReportsForAllUsersNow() throws SQLException
	{
		// Uses an empty time zone search string with midnightOnly false, and logs each send to the
		// database.
		runReports( 0, 0, null, null, true,  "", false, getAttachGraphProperty(), false, true );
	}
    
	
	/**
	 * This method actually runs the report
	 */
	public void runReports( int accountID, int resourceID, String sGMTStartDateString, String sGMTEndDateString,
		                    boolean weekly, String timeZoneSearchString, boolean midnightOnly, boolean attachGraph, boolean recovery,
		                    boolean logProgress ) throws SQLException 
	{

		TimeZone tz = null;
		SimpleDateFormat dtFormatter;
		String freqStr;
        WPRUser user = null;
        WPRAccount account = null;
        SendEMail emailer = null;
		
        dtFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        
        freqStr = weekly ? "Weekly" : "Daily";
		
		// Each element is cast to WPRUser below; the list's size is the "Number of Reports" in the
		// log.
		List users = WPReportUtil.getUsers( accountID, resourceID, sGMTStartDateString, sGMTEndDateString, weekly, midnightOnly, timeZoneSearchString, recovery );
		Iterator userIter = users.iterator();

		// Both Date objects are created once and handed to getDateSpan for each user, whose return
		// value is not used, before the report reads them.
		Date GMTStartDate = new Date();
		Date GMTEndDate = new Date();
		
		m_logCAT.info ( "=========================================" );
		m_logCAT.info ( "= Generating" + ( weekly ? " weekly " : " daily " ) + " reports for " +
						( ( accountID == 0 ) ? "all accounts" : " account " + accountID ) + "..." );
		m_logCAT.info ( "=\tAccount ID:        " + accountID );
		m_logCAT.info ( "=\tResource ID:       " + resourceID );
		m_logCAT.info ( "=\tNumber of Reports: " + users.size() );
		m_logCAT.info ( "=\tGMTStart Date:        " + sGMTStartDateString );
		m_logCAT.info ( "=\tGMTEnd Date:          " + sGMTEndDateString );
		
		// The counter is bumped for every user taken from the list, including those later skipped
		// for a missing account or missing resources.
		mReportCount = 0;				
		while ( userIter.hasNext() ) 
		{
			// A fresh emailer per user keeps the chart body parts added during generateReport tied
			// to that user's message only.
			emailer = new SendEMail();
			user = (WPRUser) userIter.next();
			try //Try Report Generation for All Matching Users
			{
                mReportCount++;
                m_logCAT.info("===== R E P O R T ("+mReportCount+") =====");
                if (user.getAccount() == null )
                {       
                     m_logCAT.info("= No account information for user: " + user.getUserName() );   
                     continue;
                }
                else
                    m_logCAT.info("=");
				 
				m_logCAT.info("= User "+ user.getEmail()+", Root Account ID="+ user.getRootAccountID() + ", Timezone=" +user.getTimeZone());
                
				account = user.getAccount();
				if ( account.getAllTxResourcesIncludingChildren().size() == 0 )
				{
					m_logCAT.info( "= No resources for account: " + account.getName() );
					continue;
				}
				
                // Europe/London is reported as UTC
                if(user.getTimeZone().equalsIgnoreCase("Europe/London")){
                    // This changes the user object itself, so the data fetch, the renderer and the
                    // chart URL all see UTC for this user.
                    user.setTimeZone("UTC");
                }
				
				// TimeZone.getTimeZone returns GMT for an ID it does not recognise, rather than
				// failing.
				tz = TimeZone.getTimeZone( user.getTimeZone() );
		
				WPReportUtil.getDateSpan( sGMTStartDateString, sGMTEndDateString, GMTStartDate, GMTEndDate, tz, weekly );
		
				m_logCAT.info ( "= Generating Report: account=(" + user.getEmail() + "/" + account.getName() + "/" + account.getID() + 
										"), Report Count=" + mReportCount );
				//Create Report
                
				if ( generateReportData( account, user.getTimeZone(), GMTStartDate, GMTEndDate ) )
				{
				    
					//Open File Stream to Generate in
					try
					{
						//Generate File for Report
						
                        Writer out = null;
                        
                        // Embedded users get the HTML in memory to send as the mail body; others
                        // get a file named after the account, which is later attached under the
                        // same name.
                        if (user.isEmbedded() == true) {
                            out = new StringWriter();
							m_logCAT.info( "=\tData (embedded HTML)");
                        } 
						else
						{
							// reportFile throws IOException for an account name that resolves
							// outside the working directory, such as one containing "../"; that is
							// caught below and logged for this user only.
							out = new FileWriter(reportFile(account.getName()+".html"));
							m_logCAT.info( "=\tData (filename=" + account.getName() + ".html)" );
                        }
                        

                        generateReport( out, account, user, weekly, attachGraph, GMTStartDate, GMTEndDate, user.getTimeZone(), true, emailer );

                        // Closing before mailing flushes the file to disk so the attachment is
                        // complete.
                        out.close();

                        //Email Report
						String mailBody;
						if (user.isEmbedded() == false)
						{
							if (m_emailBody.length() == 0)
							{
								mailBody = ( "Please find attached your " + freqStr + " CynoVan Professional 2.0 report" +
									" which summarizes the results of your tests on your web applications and web services." );
							}
							else
								mailBody = m_emailBody;
                        } 
						else 
						{
                            // For embedded users the rendered HTML itself becomes the message
                            // body.
                            mailBody = ((StringWriter) out).toString();
                        }
					
						//Email Contents
						String toEmail = "".equals( m_TOEMAIL ) ? user.getEmail() : m_TOEMAIL;
						// toEmail is the configured override when ToEmail is non-empty, and the
						// user's address otherwise.
						m_logCAT.info( "= Sending " + freqStr + " report for account '" + account.getName() + 
										   "' to '" + toEmail + "'" );
                        
                        // The joined list is only for the log, and each entry gets a trailing
                        // comma; the array itself is passed to the sender.
                        if(m_BCC != null && m_BCC.length > 0)
                        {
                            StringBuffer bcclist = new StringBuffer("");
                            for (int ic = 0; ic < m_BCC.length; ic++)
                                bcclist.append(m_BCC[ic] + ",");
                            m_logCAT_EMAIL.info( "BCC Sending " + freqStr + " report for account '" + account.getName() + 
										   "' to '" + bcclist.toString() + "'" );
                        }
					
						try
						{
                        
                            // Embedded reports go out as an HTML body; the others send mailBody as
                            // text with the file attached under the account name.
                            if ( user.isEmbedded() == true )
                            {
                                emailer.sendEmbeddedHTML(m_FROM, m_RET_ADDR, toEmail, m_BCC,
                                                  "CynoVan "+freqStr+" Report for "+ account.getName(), mailBody);
                            } else
                            {
						        emailer.send(m_FROM, m_RET_ADDR, toEmail, m_BCC,
                             "CynoVan "+freqStr+" Report for "+ account.getName(), mailBody,
                             account.getName() + ".html" );
                            }
						}
						catch ( Exception em )
						{
                            m_logCAT.fatal( "= Exception sending " + freqStr + " report for account '" + account.getName() + 
										   "' to '" + toEmail + "'" , em);
							// A failed send skips the ReportLog insert, so only successful sends
							// are recorded.
							continue;
						}
						//Log to DB
						if ( logProgress )
						{
							// The connection goes back to the pool in the finally block even if
							// writeReportLog throws.
							Connection connection = DBConnectionPool.getConnection();
							try
							{
								writeReportLog( connection, user.getId(), GMTStartDate, weekly ? "weekly" : "daily", tz );
							}
							finally
							{
								DBConnectionPool.returnConnection( connection );
							}
						}
					}//End try get/write data
					catch ( Exception e )
					{
                        // Catches failures in file creation, rendering, closing or logging, and
                        // the loop moves on to the next user.
                        m_logCAT.fatal( "= Error sending report for " + account.getName(), e );
					}
				}//End if generateReportSuccessful
				else
				{                    
                    m_logCAT.info("= No report data for " + user.getEmail() + " from " + account.getName() );
                }
			}
			catch ( Exception e )
			{
                // Anything else that fails for one user is logged here, so the loop continues with
                // the remaining users.
                m_logCAT.fatal( "= Error generating report for user: " + user.getUserName(), e );
			}//End catch users logic
		}//End of looping through 'users'
		
		m_logCAT.info ( "=" );
		m_logCAT.info( "= Finished generating reports, " + mReportCount + " out of " + users.size() );
		m_logCAT.info( "=========================================" );
	}

	/**
	 * Resolves a report file name against the working directory and
	 * ensures the resulting file lies inside it.
	 */
	private static File reportFile( String name ) throws IOException
	{
		// The canonical working directory gets a trailing separator so that a sibling such as
		// /srv/appx does not match the prefix /srv/app.
		String basePath = new File( "" ).getAbsoluteFile().getCanonicalPath();
		String prefix = basePath.endsWith( File.separator ) ? basePath : basePath + File.separator;
		// Canonicalising resolves ".." segments and symbolic links before the prefix check, so
		// "../a.html" resolves to the parent directory and is rejected.
		File file = new File( name ).getAbsoluteFile().getCanonicalFile();
		if ( !file.getPath().startsWith( prefix ) )
			throw new IOException( "Report file is outside the working directory: " + name );
		return file;
	}

	public static void usage() {
        // Exits with status 0 without printing anything.
        System.exit(0);
	}//End usage method
	
	/**
	 * This is the main method that is executed from the shell
	 * Accepts arguments
	 */
	public static void main( String[] args ) 
	{
		int resourceID = 0, accountID = 0;
		WPReport reportGenerator = null;
		boolean recovery = false, logProgress = false;
		boolean weeklyReport = false, attachGraph = false, midnightOnly = false;
		String sGMTStartDateString = null, sGMTEndDateString = null;
		String timeZoneSearchString = null;
        
        // With no arguments the run behaves as "-w": weekly reports for all accounts, with no time
        // zone filter.
        if( args.length < 1 )
        {
            args = new String[1];
            args[0] = "-w";
        }
		
		try {
			// Properties are loaded before any flag is handled and before init reads the mail
			// settings.
			WPProperties.getInstance().load();
			boolean gotStartDate = false;
			for (int i = 0; i < args.length; i++) 
			{
				// Flags match case-insensitively, except that "-R" is checked with equals first;
				// "-r" therefore means recovery, while "-R" takes a resource id.
				if (args[i].compareToIgnoreCase("-?") == 0) 
				{
					usage();
				} 	
				else 
				if (args[i].compareToIgnoreCase("-A") == 0) 
				{
					// -A and -R consume the next argument; a non-numeric value throws
					// NumberFormatException, which the outer catch prints as a stack trace.
					i++;
					if (args.length > i)
						accountID = Integer.parseInt( args[i] );
					else
						usage();
				} 
				else 
				if (args[i].equals("-R")) 
				{
					i++;
					if (args.length > i)
						resourceID = Integer.parseInt( args[i] );
					else
						usage();
				} 
				else
				if (args[i].compareToIgnoreCase("-g") == 0) 
				{
					attachGraph = true;
				} 	
				else
				if (args[i].compareToIgnoreCase("-l") == 0) 
				{
					logProgress = true;
				} 		
				else
				if (args[i].compareToIgnoreCase("-r") == 0) 
				{
					recovery = true;
				} 
				else 
				if (args[i].compareToIgnoreCase("-w") == 0) 
				{
					// -w and -d simply set the mode, so whichever comes last on the command line
					// wins.
					weeklyReport = true;
				} 
				else
				if (args[i].compareToIgnoreCase("-d") == 0) 
				{
					weeklyReport = false;
				} 
				else 
				if (args[i].startsWith("-t") || args[i].startsWith("-T")) 
				{
					// -t forces daily mode and midnight-only selection; a weekly flag placed after
					// it switches back to weekly.
					weeklyReport = false;
					midnightOnly = true;
					if ( args[i].length() > 2 )
					{
						try {
							// The text after "-t" is an integer offset, so "-t5" passes 5 and
							// "-t-3" passes -3; a non-numeric suffix exits with -1.
							timeZoneSearchString = WPReportUtil.getTimeZoneSearchList(Integer.parseInt(args[i].substring(2)));
						} 
						catch (Exception e)
						{
							System.err.println("Invalid timezone offset: " + e.getMessage());
							System.exit(-1);
						}
					} 
					else 
					{
						timeZoneSearchString = WPReportUtil.getTimeZoneSearchList();
					}
					// An empty search list means no zone qualifies, so the process exits with -1
					// instead of running.
					if ( timeZoneSearchString.length() == 0 )
					{
						m_logCAT.error ( "No timezones for which to generate reports." );
						System.exit(-1);
					}
				}
				else {
					
					// The first bare argument is the start date, and every later one overwrites
					// the end date.
					if ( !gotStartDate )
					{
						try
						{
							SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd" );
							
							df.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
							sGMTStartDateString = args[i];
							// Parsing only validates; the original string is what gets passed on.
							// Because parse(String) ignores trailing text, any argument that
							// begins with a valid yyyy-MM-dd passes.
							df.parse( sGMTStartDateString );
						}
						catch (Exception e)
						{
							System.err.println( "Invalid date format for start date: " + e.getMessage() );
							// An invalid date becomes null with a message on stderr, and the run
							// still goes ahead.
							sGMTStartDateString = null;
						}
						gotStartDate = true;
					} 
					else 
					{
						try
						{
							SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd" );
							
							df.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
							sGMTEndDateString = args[i];
							df.parse( sGMTEndDateString );
						}
						catch (Exception e)
						{
							System.err.println ( "Invalid date format for end date: " + e.getMessage() );
							sGMTEndDateString = null;
						}
					}
				}
			}
			
			reportGenerator = new WPReport();        
			// init runs after parsing so the mail settings come from the properties loaded above.
			reportGenerator.init();
						
			System.err.print ( "Running reports " );
			
			if ( accountID > 0 )
				System.err.print ( "for accountID " + accountID );
			if ( resourceID > 0 )
				System.err.print ( " and resource ID " + resourceID );
			System.err.println ( "..." );
			reportGenerator.runReports(accountID, resourceID, sGMTStartDateString, sGMTEndDateString, weeklyReport,
									   timeZoneSearchString, midnightOnly, attachGraph, recovery, logProgress);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		System.exit(-1);
	}// End main method
    
    public static class WPRSummaryData
    {
        public int      m_UIResourceID;
        public String   m_UIResourceName;
        public int      m_outages;
        public long     m_timeOnError;
        public double   m_percentUpTime;
        public long     m_loadTime;
        public long 	m_timeToFirstByte;
        public Date     m_date;
        
        
        /**
         * Normalises one summary row. A positive timeOnError with zero outages counts as one
         * outage. A full day of error (86,400,000 ms) with a positive load time is reset to no
         * downtime and 100% uptime, keeping the outage count; zero error time forces zero outages
         * and 100%. Finally the time is converted to whole seconds. For example, outages 0,
         * timeOnError 90,500, uptime 98.9 and load 1,200 give outages 1, timeOnError 90 and uptime
         * 98.9. A negative timeOnError such as -1,000 becomes -1, which the renderer shows as N/A.
         */
        public WPRSummaryData( int UIResourceID, String UIResourceName, int outages, long timeOnError, double percentUpTime, long loadTime, long timeToFB, Date date )
        {
            this.m_UIResourceID = UIResourceID;
            this.m_UIResourceName = UIResourceName;
            this.m_outages = outages;
            this.m_timeOnError = timeOnError;
            if ( timeOnError > 0 && m_outages == 0 ) m_outages = 1;
            this.m_percentUpTime = percentUpTime;
            if ( loadTime > 0 && timeOnError == 86400000 ) 
            {
                m_timeOnError = 0;
                m_percentUpTime = 100;
            }
            else if ( m_timeOnError == 0 )
            {
                m_outages = 0;
                m_percentUpTime = 100; 
            }
            m_timeOnError = m_timeOnError/ 1000;
            this.m_loadTime = loadTime;
            this.m_timeToFirstByte = timeToFB;
            // Cloning keeps later changes to the caller's Date out of this row.
            this.m_date = (Date) date.clone();
        }
    }

public static class WPRLoadTime {
	public Date m_date;
	public long m_loadTime;
	public long m_timeToFirstByte;
	public long m_totalDownTime;
	public int m_outages;

	/**
	 * The Date is stored as given, without the copy WPRSummaryData makes.
	 */
	public WPRLoadTime(Date date, long loadTime, long timeToFirstByte, long totalDownTime, int outages) {
		m_date = date;
		m_loadTime = loadTime;
		m_timeToFirstByte = timeToFirstByte;
		m_totalDownTime = totalDownTime;
		m_outages = outages;
	}
}

/**
 * m_viewIds holds WPRTxStepDataPoint entries (renderTxStepLines casts them so), which supply the
 * row order and step names, while m_steps maps an Integer view id to that step's WPRTxStepData.
 */
static public class WPRTxStepAvg
{
	public int m_resourceId;
	public Vector m_viewIds = null;
	//Access steps using viewId as 'key'
	public Hashtable m_steps = new Hashtable();
	public Date m_startdate;
	public Date m_enddate;

	public WPRTxStepAvg( int iResId, Vector vSteps, Date startDate, Date endDate )
	{
		// The start and end dates are copied, so the renderer's day loop is unaffected by later
		// changes to the caller's dates.
		m_startdate = new Date( startDate.getTime() );
		m_enddate = new Date( endDate.getTime() );
		m_resourceId = iResId;
		m_viewIds = vSteps;
	}	
	
	//addStep adds a Step to this data structure
	//key is the ViewId for which the TxStepData is being added
	public void addStep( WPRTxStepData wpTxData, int iViewId )
	{
		// A second step with the same view id replaces the first.
		m_steps.put( new Integer( iViewId ), wpTxData );
	}


}//End of WPRTxStepAvg

//Store the datapoints of one step
//Access datapoints using Date.getTime() as 'key'
static public class WPRTxStepData
{
	/**
	 * Keys are the scan time in milliseconds as a Long; the renderer looks up start + n ×
	 * 86,400,000 exactly, so only points at those exact instants appear.
	 */
	public Hashtable htbData = new Hashtable();

	public WPRTxStepData()
	{
	}

	public void addDataPoint( String sName, long lPgDownload, int iView, Date dtScan )
	{
		WPRTxStepDataPoint datapoint = new WPRTxStepDataPoint();

		datapoint.dtScanDate = dtScan;
		datapoint.iViewId = iView;
		datapoint.lPageDownload = lPgDownload;
		datapoint.sStepName = sName;
		// A datapoint with the same scan time as an earlier one replaces it.
		htbData.put( new Long( dtScan.getTime() ), datapoint );
	}
}

public static class WPRTxStepDataPoint
{
	public Date dtScanDate;
	public String sStepName = "";
	public long lPageDownload = 0;
	public int iViewId = 0;
}

public static class WPREvent 
{
	public int m_UIResourceID;
	public int m_status;
	public Date m_eventTime;
	public String m_message;
	public String m_type;
	
	public WPREvent( int resourceID, int status, Date eventTime, String message, String type )
	{
		m_UIResourceID = resourceID;
		m_status = status;
		m_eventTime = eventTime;
		m_message = message;
		m_type = type;
	}
	
	public boolean isUp()
	{
		// Any status other than STATUS_DOWN counts as up.
		return m_status != WPProperties.STATUS_DOWN;
	}
}

/**
 * Holds the head and tail templates plus formatters and a row counter that the render calls share,
 * so one instance should render one report at a time. setTimeZone has to be called before any
 * dates are rendered.
 */
public static class HTMLReportRenderer 
{
	protected String m_HEAD_FILENAME;
	protected String m_TAIL_FILENAME;
	protected String m_headHTML = "";
	protected String m_tailHTML = "";
	
	private int m_rowNum = 0;
	private SimpleDateFormat m_dtFormatter = new SimpleDateFormat("MM-dd-yyyy");
	private NumberFormat m_nFormatter = NumberFormat.getInstance();
	protected TimeZone m_timeZone = TimeZone.getTimeZone("UTC");
    
	public HTMLReportRenderer()
	{
		Object obValue;
        // Template names get the same quote stripping as the mail settings, and relative names
        // resolve against the working directory.
        obValue = WPProperties.getInstance().getProperty ( "WPReport", "HeadFileName" );
        m_HEAD_FILENAME = "head_template.html";
		if ( obValue != null )
		{
			m_HEAD_FILENAME = obValue.toString();
			if ( m_HEAD_FILENAME.length() > 0 && m_HEAD_FILENAME.charAt(0) == '\"' )
				m_HEAD_FILENAME = m_HEAD_FILENAME.substring( 1, m_HEAD_FILENAME.length() - 1 );
		}
        
        obValue = WPProperties.getInstance().getProperty ( "WPReport", "TailFileName" );
        m_TAIL_FILENAME = "foot_template.html";
		if ( obValue != null )
		{
			m_TAIL_FILENAME = obValue.toString();
			if ( m_TAIL_FILENAME.length() > 0 && m_TAIL_FILENAME.charAt(0) == '\"' )
				m_TAIL_FILENAME = m_TAIL_FILENAME.substring( 1, m_TAIL_FILENAME.length() - 1 );
		}
		// Both files are read inside one try, so if the head loads but the tail fails, both
		// templates end up empty. Lines are rejoined with CRLF whatever the file used.
		try
		{
			String line;
			StringBuffer buf = new StringBuffer();
			BufferedReader br = new BufferedReader( new FileReader( m_HEAD_FILENAME ) );
            
			for ( line = br.readLine(); line != null; line = br.readLine() )
			{
				buf.append( line );
				buf.append( "\r\n" );
			}
			this.m_headHTML = buf.toString();
			br.close();
            
			buf.setLength( 0 );
			br = new BufferedReader( new FileReader( m_TAIL_FILENAME ) );
			for ( line = br.readLine(); line != null; line = br.readLine() )
			{
				buf.append( line );
				buf.append( "\r\n" );
			}
			this.m_tailHTML = buf.toString();
			br.close();
		}
		catch ( Exception e )
		{
            WPReport.m_logCAT.fatal( "Error loading HTML templates", e );
			// With empty templates the report still renders, just without the head and tail
			// wrapper.
			m_headHTML = "";
			m_tailHTML = "";
		}
	}
    
	public void setTimeZone( TimeZone tz )
	{
		// The formatter's zone governs every date shown in the tables, and the zone's ID is
		// printed in the page head.
		m_timeZone = tz;
		m_dtFormatter.setTimeZone( tz );
	}

	//Render TxStep Detail
public void renderTxStepDetails( PrintWriter pw, WPRResource res  )
{
	renderTxStepLines( pw, res );
}//End of renderTxStepDetail

/**
 * Lays out one column per day, starting at the step start date and continuing while the date is
 * before the end date. An end exactly 7 days after the start gives 7 columns; one millisecond
 * later gives 8. Each entry in m_viewIds becomes a row, and every row has the same number of cells
 * as the header.
 */
public void renderTxStepLines( PrintWriter pw, WPRResource res )
{
   long lMilliSecInDay = 86400000;
   // The averages are looked up in the resource's own map under its own resource id.
   WPRTxStepAvg wpavg   = (WPRTxStepAvg) res.getTxStepTimes().get( new Integer( res.getiUIResourceID() ) );
   Hashtable htbsteps = wpavg.m_steps;
   Vector vctViewIds = wpavg.m_viewIds;
   Date dt = new Date( wpavg.m_startdate.getTime());

   pw.println ( "<TABLE cellSpacing=1 cellPadding=1 width='100%' bgColor=#000000 border=0>" );

   pw.println( "<tr>");
   pw.println ( "<TD class='summaryColLabelsCell' nowrap><font class='summaryColLabelsFont'>Step\\Date</font></TD>" );
   while ( dt.compareTo( wpavg.m_enddate ) < 0 )
   {
      pw.println ( "\t<TD class='summaryColLabelsCell' nowrap><font class='summaryColLabelsFont'>" + m_dtFormatter.format(dt) + "</font></TD>" );
      dt.setTime( dt.getTime() + lMilliSecInDay );
   }
   pw.println( "</tr>" );
   //Render rest if rows
   for ( int i=0; i < vctViewIds.size(); i++ )
   {
      // The view id from the ordered list selects the step data; a missing entry fills the whole
      // row with N/A.
      WPRTxStepData step = (WPRTxStepData) htbsteps.get( new Integer (((WPRTxStepDataPoint)vctViewIds.get(i)).iViewId) );

      pw.println ( "<tr>" );
      pw.println ( "<td class='txStepName' nowrap><font class='summaryFont'>" + ((WPRTxStepDataPoint) vctViewIds.get(i)).sStepName + "</font></td>" );
      if ( step != null )
      {
         dt = new Date( wpavg.m_startdate.getTime() );
		 WPReport.m_logCAT.debug ( "///////////////rendering step line and date is "+ m_dtFormatter.format(dt));
         while ( dt.compareTo( wpavg.m_enddate ) < 0 )
         {
            // A cell shows data only when a point was stored at exactly this day's millisecond
            // value.
            WPRTxStepDataPoint datapoint = (WPRTxStepDataPoint) step.htbData.get( new Long (dt.getTime () ) );
            if ( datapoint != null )
            {
               pw.print( "<td class='summaryCell' nowrap><font class='summaryFont'>");
			   // Milliseconds are shown as seconds, so 1,534 prints as 1.534.
			   pw.print( ((double)datapoint.lPageDownload/ 1000) );
			   pw.print( "</font></td>");
            }
            else
            {
               pw.println( "<td class='summaryCell' nowrap><font class='summaryFont'>N/A</font></td>" );
            }
            dt.setTime( dt.getTime() + lMilliSecInDay );
         }//End while
      }//End if step was found
      else //No data for this step
      {
         dt = new Date( wpavg.m_startdate.getTime() );
         while ( dt.compareTo( wpavg.m_enddate ) < 0 )
         {
            pw.println( "<td class='summaryCell' nowrap colsp><font class='summaryFont'>N/A</font></td>" );
            dt.setTime( dt.getTime()+ lMilliSecInDay );
         }
      }
      pw.println ( "</tr>" );
   }
}
	
/**
 * The src uses the cid: scheme with the resource id, the same id generateReport passes to
 * emailer.addBodyPart.
 */
public void renderGraph( PrintWriter pw, String imageUrl )
{
    pw.println ( "<center>" );
    pw.println ( "<img src=\"" + "cid:" + imageUrl +  "\">" );
    pw.println ( "</center>" );
}


public void renderGraphUrl( PrintWriter pw, String imageUrl )
{
    pw.println ( "<center>" );
    pw.println ( "<img src=\"" + imageUrl + "\">" );
    pw.println ( "</center>" );
}

/**
 * Opens a center element and an outer table cell that stay open for all the sections and are
 * closed by renderPageFoot. Weekly reports show the start-to-end range, while daily ones show only
 * the start date.
 */
public void renderPageHead( PrintWriter pw, WPRAccount account, Date startDate, Date endDate, boolean weekly )
{
    pw.println ( "<center>" );
    pw.println ( "<table width='90%'><tr><td>" );
    pw.println ( "<TABLE bgcolor=0x000000 cellSpacing=1 cellPadding=3 width='100%' border=0>" );
    pw.println ( "  <TBODY>" );
    pw.println ( "    <TR>" );
    pw.println ( "      <TD class='pageHead' align=middle width='100%' nowrap>" );
    pw.println ( "        <font class='pageHeadFont'>" + ((weekly) ? "Weekly" : "Daily") + " report for " + account.getName() + "</font><br>" );
    if(weekly)
    {
        pw.println ( "        <font class='pageHeadFont'>From " + m_dtFormatter.format( startDate ) + " to " + m_dtFormatter.format( endDate ) + "</font><br>" );
    }
    else
    {
        pw.println ( "        <font class='pageHeadFont'>" + m_dtFormatter.format( startDate ) + "</font><br>" );
    }
    
    pw.println ( "        <font class='pageHeadFont'><font size=-2>All Dates In " + m_timeZone.getID() + " Time</font></font>" );
    pw.println ( "      </TD>" );
    pw.println ( "    </TR>" );
    pw.println ( "  </TBODY>" );
    pw.println ( "</TABLE><br>" );
    pw.println ( "<br>" );
    pw.println ( "    <p>This is your " + ((weekly) ? "Weekly" : "Daily") + " Report from CynoVan Professional." );
    pw.println ( "    CynoVan Professional is the price/performance leader for testing, managing, and " );
    pw.println ( "    reporting on your web applications and web services. </p>" );
    pw.println ( "    <p>For more information and online <a href='http://www.vendor.example/software/OneClick/ds_main.html'>downloads</a> of CynoVan software, " );
    pw.println ( "    please visit the CynoVan website at <a href='http://www.vendor.example'>http://www.vendor.example</a></p>" );
    pw.println ( "    <br>" );
}

/**
 * A section banner only; unlike the resource overload, it leaves m_rowNum alone.
 */
public void renderResourceHead( PrintWriter pw, String sHeader )
{
    pw.println ( "<TABLE bgcolor=0x000000 cellSpacing=1 cellPadding=3 width='100%' border=0>" );
    pw.println ( "  <TBODY>" );
    pw.println ( "    <TR>" );
    pw.println ( "      <TD class='pageHead' align=middle width='100%' nowrap>" );
    pw.println ( "        <font class='pageHeadFont'>" + sHeader + "</font><br>" );
    pw.println ( "      </TD>" );
    pw.println ( "    </TR>" );
    pw.println ( "  </TBODY>" );
    pw.println ( "</table><br>" );
}

public void renderPageFoot( PrintWriter pw )
{
    pw.println( "</td></tr></table>" );
    pw.println ( "</center>" );
}

/**
 * The template is written verbatim, with no substitution.
 */
public void renderReportHead( PrintWriter pw )
{
	pw.print( m_headHTML.toString() );
}

public void renderReportTail( PrintWriter pw )
{
	pw.print( m_tailHTML.toString() );
}

/**
 * Leaves the data table and its TBODY open for renderResourceDataLine rows; renderResourceTail
 * closes them. The row counter is reset for each resource.
 */
public void renderResourceHead( PrintWriter pw, WPRResource res )
{
    pw.println( "<TABLE bgcolor=0x000000 cellSpacing=1 cellPadding=3 width='100%' border=0>" );
    pw.println( "  <TBODY>" );
    pw.println( "    <TR>" );
    pw.println( "      <TD class='summaryHeadCell' align=middle width='100%' nowrap>" );
    pw.println( "        <a class='summaryHeadURL' href='" + res.getsUrl() + "'><font class='summaryHeadFont'>" + res.getsUIResourceName() + "</font></a>" );
    pw.println( "      </TD>" );
    pw.println( "    </TR>" );
    pw.println( "  </TBODY>" );
    pw.println( "</TABLE>" );
    pw.println( "<TABLE cellSpacing=1 cellPadding=1 width='100%' bgColor=#000000 border=0>" );
    pw.println( "  <TBODY>" );
    pw.println( "    <tr>"+
	                "<TD class='summaryColLabelsCell' nowrap><font class='summaryColLabelsFont'>Date</font></TD>"+
	                "<td class='summaryColLabelsCell' nowrap><font class='summaryColLabelsFont'>Outages</font></td>"+
	                "<td class='summaryColLabelsCell' nowrap><font class='summaryColLabelsFont'>Total Time Down</font></td>"+
	                "<td class='summaryColLabelsCell' nowrap><font class='summaryColLabelsFont'>% Up Time</font></td>"+
	                "<td class='summaryColLabelsCell' nowrap><font class='summaryColLabelsFont'>Avg Load Time</font></td>" +
                "</tr>" );
    m_rowNum = 0;
}

/**
 * Writes only the closed banner table; renderTxStepLines then opens the step table that
 * renderResourceTail closes.
 */
public void renderTxStepResourceHead ( PrintWriter pw, WPRResource res )
{
    pw.println( "<TABLE bgcolor=0x000000 cellSpacing=1 cellPadding=3 width='100%' border=0>" );
    pw.println( "  <TBODY>" );
    pw.println( "    <TR>" );
    pw.println( "      <TD class='summaryHeadCell' align=middle width='100%' nowrap>" );
    pw.println( "        <a class='summaryHeadURL' href='" + res.getsUrl() + "'><font class='summaryHeadFont'>" + res.getsUIResourceName() + "</font></a>" );
    pw.println( "      </TD>" );
    pw.println( "    </TR>" );
    pw.println( "  </TBODY>" );
    pw.println( "</TABLE>" );
    m_rowNum = 0;
}

/**
 * m_timeOnError is already in seconds here; 3,725 splits into 1 hour, 2 minutes and 5 seconds and
 * prints as "01:02:05". A negative error time or negative load time shows N/A instead.
 */
public void renderResourceDataLine( PrintWriter pw, WPRSummaryData sum )
{
    String cellStart = "<td class='summaryCell' nowrap><font class='summaryFont'>";
    String cellEnd = "</font></td>";
    
    m_rowNum++;                
    pw.print( "    <tr>" );
    
    long sec; long min; long hour; String timeOnError;
    if ( sum.m_timeOnError < 0  || sum.m_loadTime < 0 )
        timeOnError = "N/A";
    else
    {
        hour = sum.m_timeOnError / 3600;
        min = ( sum.m_timeOnError % 3600) / 60;
        sec = ( sum.m_timeOnError - ((hour*3600) + (min * 60)) );
        // The shared formatter is reconfigured on every call, first for two-digit time parts and
        // then for uptime, so the order of these settings matters.
        m_nFormatter.setMinimumIntegerDigits( 2 );
        m_nFormatter.setMaximumFractionDigits( 0 );
        m_nFormatter.setMinimumFractionDigits( 0 );
        timeOnError = m_nFormatter.format( hour ) + ":" + m_nFormatter.format( min ) + ":" + m_nFormatter.format( sec );
    }
	// Uptime is printed with at least three integer digits and exactly two decimals, so 99.5
	// becomes "099.50" (the separator follows the default locale).
	m_nFormatter.setMinimumIntegerDigits( 3 );
	m_nFormatter.setMaximumFractionDigits( 2 );
	m_nFormatter.setMinimumFractionDigits( 2 );
    pw.print( cellStart + m_dtFormatter.format( sum.m_date ) + cellEnd );
    if ( sum.m_outages >= 0  && sum.m_loadTime >= 0 )
        pw.print( cellStart + sum.m_outages + cellEnd );
    else
        pw.print( cellStart + "N/A" + cellEnd );
    pw.print( cellStart + timeOnError + cellEnd );
    if ( sum.m_percentUpTime >= 0  && sum.m_loadTime >= 0 )
        pw.print( cellStart + m_nFormatter.format( sum.m_percentUpTime ) + cellEnd );
    else
        pw.print( cellStart + "N/A" + cellEnd );
    // Load time skips the formatter and prints as a plain double, so 1,534 ms becomes 1.534.
    if ( sum.m_loadTime >= 0  )
		pw.print( cellStart + ((double)sum.m_loadTime / 1000 ) + cellEnd );
    else
		pw.print( cellStart + "N/A" + cellEnd );
    pw.println( "</tr>" );
    
}

/**
 * Closes the table opened by renderResourceHead for a resource, or by renderTxStepLines, and adds
 * spacing before the next section.
 */
public void renderResourceTail( PrintWriter pw )
{
    pw.println( "  </TBODY>" );
    pw.println( "</TABLE><br>" );
}

} //End of HTMLReportRenderer class

} //End of WPReport Class
