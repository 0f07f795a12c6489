package com.cynovan.service.transaction.base;

import com.cynovan.net.http.WPHttpClient;
import com.cynovan.net.internalcomm.CommunicationQueue;
import com.cynovan.service.command.set.XMLGenerator;
import com.cynovan.service.mail.SendEMail;
import com.cynovan.service.transaction.agent.URLEventInfo;
import com.cynovan.service.transaction.agent.URLSummaryInfo;
import com.cynovan.service.transaction.util.TransactionUtil;
import com.cynovan.service.transaction.xml.XmlUtil;
import com.cynovan.util.WPProperties;
import com.cynovan.util.exception.WPCustomerException;
import com.cynovan.util.exception.CynoVanException;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Category;

public abstract class TxBase implements Runnable {
    private static final Category       m_logCAT         = Category.getInstance(TxBase.class.getName() + ".GENERAL");
    /**
     * The client object for this transaction
     */
    public WPHttpClient                 client           = null;

    public XmlUtil                      xmlUtil          = null;

    public TransactionUtil              txUtil           = null;

    /**
     * False when no IndraAddress is configured, so no data is sent
     */
    public boolean                      isDBConnect      = true;

    /**
     * Number of retries
     */
    public int                          mRetryCount      = 2;

    /**
     * In Milli seconds
     */
    public int                          mRetryInterval   = 3000;
    private int                         iCurrentResourceId = 0;
    private int                         iCurrentViewId     = 0;

    /**
     * The HashTable storing all the steps for the multi-step transaction
     */
    public Hashtable                    htbSteps         = new Hashtable();
    /**
     * The ResourceId identifying the transaction uniquely
     */
    protected int                       iResourceId      = 0;
    /**
     * Transaction base URL
     */
    protected String                    sTxBaseUrl       = null;
    /**
     * Name of the transaction
     */
    public String                       mTxName          = null;
    /**
     * Transaction version
     */
    protected String                    sTxVer           = null;
    /**
     * The list of people to whom the mail to be sent in case of Alert
     */
    protected String                    sTxCCMail        = null;
    protected String                    sTxAlertMail     = null;
    /**
     * The SMTP host name to connect while sending mail
     */
    protected String                    sSMTP            = null;
    /**
     * Retries After fail used as default if not specified any in the ini file.
     */
    protected String                    sRetriesAfterFailDefault = "1";
    public Properties                   prpProperties    = null;
    /**
     * Object which can send mail
     */
    protected SendEMail                 smEmailer        = new SendEMail();
    /**
     * The default error message to be displayed whenever
     * there is no error message for unhandled expections
     */
    protected String                    sDefaultErrMsg   = "Error downloading the URL.";
    public SSLSocketFactory             factory          = null;
    public int iThreshHold = 25000;
    public int iWarningThreshHold = 10000;
    public int iCriticalThreshHold = 20000;
    URLEventInfo                        event            = new URLEventInfo(0, 0, 0, 0L, 0L, "", "");
    private StringBuffer                sbXML            = new StringBuffer();
    private StringBuffer                sbDownloadData   = new StringBuffer();
    /**
     * String Buffer for instant display of status.
     */
    private StringBuffer                sbStatus         = new StringBuffer(XMLGenerator.generateCommandHeader("raisealert"));
    private StringBuffer                sbSummaryData         = null;
    protected int                       iAgent           = 0;
    protected int                       iSequence        = 0;
    /**
     * Number of steps executed till now
     */
    public int                          iStepsExecuted    = 0;
    public int                          mFrequency       = 15; //default value
    public int                          iWholeTxRemainingRetryCount = 0;
    public String                       lRequestID       = "0";
    public Vector                       vctEvent         = new Vector();
    public boolean          isUnderStress    = false;
	public boolean          isTxWithStress   = false;
	/**
	 * Message used to request a retry when the threshold is exceeded.
	 */
	private final String					sThreshHoldMsg = "Timeout exceeded the specified threshhold. Requesting retry.";
	
	protected boolean bTestNow = false;
	/**
	 * @return bTestNow
	 */
	public boolean isbTestNow() {
		return bTestNow;
	}
	/**
	 * @param bTestNow
	 */
	public void setbTestNow(boolean bTestNow) {
		this.bTestNow = bTestNow;
	}
	/**
	 * Sets frequency of the transaction
	 */
	public void setFrequency( int frequency )
	{
		mFrequency = frequency;
	}
   	/**
   	 * returns frequency of the transaction
   	 */
	public int getFrequency(  )
	{
		return mFrequency;
	}

   	/**
   	 * sets the retry interval between two retryies of failure transact
   	 */
	public void setRetryInterval( int interval )
	{
		mRetryInterval = interval;
	}

   	/**
   	 * returns the retry interval between two retryies of failure transact
   	 */
	public int getRetryInterval(  )
	{
		return mRetryInterval;
	}

   	/**
   	 * sets the retry count of failure transact
   	 */
	public void setRetryCount( int count )
	{
		mRetryCount = count;
	}

   	/**
   	 * returns the retry count of failure transact
   	 */
	public int getRetryCount(  )
	{
		return mRetryCount;
	}
    /**
     * The Initializor
     */
    protected void startAfresh() {
    	iCurrentResourceId = 0;
    	iCurrentViewId = 0;
        htbSteps = new Hashtable();
        iResourceId = 0;
        mTxName = null;
        factory = null;
		iThreshHold = 25000;
        iWarningThreshHold = 10000;
        iCriticalThreshHold = 20000;
		iWholeTxRemainingRetryCount = 0;
        lRequestID = "0";

        initialize();
    }
    /**
     * This function should not be called direct without
     * calling startAfresh() TxFunction.
     */
    protected void initialize() {
        iAgent = 0;
        iSequence = 0;
        iStepsExecuted = 0;
        vctEvent = new Vector();
        // The StringBuffer used to generate XML
    	sbXML = new StringBuffer();
        // The StringBuffer used to generate status with the raise alert mode.
    	sbStatus = new StringBuffer(XMLGenerator.generateCommandHeader("raisealert"));
        // The StringBuffer used to generate XML
        sbXML = new StringBuffer();
		// The StringBuffer used to generate XML
		sbDownloadData = new StringBuffer();
		sbSummaryData = new StringBuffer(XMLGenerator.generateCommandHeader("InsertSummaryData", "mode=\"tx\" RetryCount=\"0\" requestid=\""+ lRequestID +"\""));
	    // The client Object to be used to connect to the Server
    	client = new WPHttpClient("client", bTestNow);
        xmlUtil = new XmlUtil() ;
        txUtil = new TransactionUtil();

		client.setCriticalThreshHold(iCriticalThreshHold);
        client.setWarningThreshHold(iWarningThreshHold);
        event = new URLEventInfo(0, 0, 0, 0L, 0L, "", "");

        isDBConnect = true;
        client.updateDB = true;

        try {
        	iAgent = Integer.parseInt(getProperty(prpProperties, "AgentNumber"));
	        iSequence = Integer.parseInt(getProperty(prpProperties, "SequenceNumber"));
        } catch(NumberFormatException nfex) {
			m_logCAT.error( nfex );
        }

		sbXML.append(XMLGenerator.generateXMLHeader()).append(XMLGenerator.generateCommandListHeader(iAgent));
		sbDownloadData.append(XMLGenerator.generateCommandHeader("InsertTxData", "stressrunning=\"" + isTxWithStress + "\" RetryCount=\"0\" requestid=\""+ lRequestID +"\""));
        client.setProperties(prpProperties);
	    client.setBaseURL(sTxBaseUrl);
        sTxCCMail = getProperty(prpProperties, "TransactionErrorEmail");
        sSMTP = getProperty(prpProperties, "MailServer");

		sRetriesAfterFailDefault = WPProperties.getInstance().getProperty("Transaction", "RetriesAfterFail", sRetriesAfterFailDefault);
        try{
            client.setRetryCount(Integer.parseInt(getProperty(prpProperties, "Retries", sRetriesAfterFailDefault)));
            client.setRetryInterval(Integer.parseInt(getProperty(prpProperties, "RetryInterval", "3000")));
        } catch( NumberFormatException nfex ){
            m_logCAT.error( nfex );
        }

        if( getProperty( prpProperties, "IndraAddress1" ) == null ){
            //No IndraAddress key is there, it indicates that we are not connected to Indra.
            isDBConnect=false;
			client.skipImageDB=false;
        }
        client.setFrequency(mFrequency);
        client.setTimeStamp(new Date());
    }
    /**
     * Reads a property without a default value.
     * @param pr
     * @param key
     */
    private String getProperty( Properties pr, String key ) {
        return getProperty( pr, key, null );
    }
    /**
     * Reads a trimmed property, falling back to the default value.
     * @param pr
     * @param key
     * @param defValue
     * @return the value for corresponding key from the ini file
     */
    private String getProperty( Properties pr, String key, String defValue ) {
        String value = null;
        try{
            value = pr.getProperty( key );
            if( value != null )
                value = value.trim();
            else
                value = defValue;
        }catch( Exception e ){
            m_logCAT.error( e );
            value=defValue;
        }

        return value;
    }
    protected void finalizeStuff() {
    	if (isDBConnect) {
            try {

                //Add Summary Data
	        		if (iWholeTxRemainingRetryCount == 0 || bTestNow) {
	        			sbDownloadData.append(XMLGenerator.generateCommandFooter());
						sbXML.append(XMLGenerator.generateTxHeartbeatNode(iAgent, client.getTimeStamp(), new Date()));
						sbXML.append(sbDownloadData);
	        		}
		            sbXML.append(sbSummaryData.append(XMLGenerator.generateCommandFooter()));
					// Alert status is left out for stressed runs and for attempts that will be
					// retried; only a final, unstressed attempt reports step statuses, including
					// steps that never ran.
					if(isUnderStress || isTxWithStress || iWholeTxRemainingRetryCount > 0)
					{
						// We don't want to insert this status in case of under stress
					}
					else
					{
			            appendUnExecutedStepsStatus();
						sbXML.append(sbStatus);
						sbXML.append(XMLGenerator.generateCommandFooter());
					}
		            sbXML.append(XMLGenerator.generateCommandListFooter());

					Enumeration enm = null;
					List indraList = null;

					indraList = new ArrayList();
					enm = prpProperties.keys();
					String sPropName = "";

					// Every property whose key starts with "IndraAddress" becomes a destination,
					// so the same XML is queued once for all configured addresses, in the order
					// the property keys are enumerated.
					while( enm.hasMoreElements() ){
						sPropName = (String) enm.nextElement();
						if( sPropName.startsWith( "IndraAddress" ) ){
							indraList.add( prpProperties.getProperty( sPropName ) );
						}
					}

	                if ( client.getDebugLevel() >= 10)
	                {
						m_logCAT.debug("========================XML START======================\n");
		        		m_logCAT.debug(sbXML.toString());
						m_logCAT.debug("========================XML END========================\n");
	                }

	                CommunicationQueue.getInstance().addJob(sbXML.toString(), indraList);

					m_logCAT.debug( "XML: " + sbXML.toString() );
            } catch (Exception ex) {
            	m_logCAT.error( ex );
            }
            // These references are dropped only when isDBConnect is true; otherwise the client
            // stays set after finalizeStuff returns.
            client = null;
    	    smEmailer = null;
            factory = null;
            System.gc();
        }
    }
    /**
     * 
     *A method to generate status xml for unexecuted steps when XML is formed during a transaction failure.
     */
    public void appendUnExecutedStepsStatus(){
    	// Steps are keyed 1..size, so this assumes step numbers are contiguous from 1; a gap makes
    	// get return null and the iViewId read throws.
    	int iTotalNumOfSteps = htbSteps.size();
		// iStepsExecuted points at the step that failed or last ran, so counting starts one past
		// it. With 5 steps and 2 executed, steps 3, 4 and 5 are reported as "Not Executed".
		iStepsExecuted++;
		while(iStepsExecuted <= iTotalNumOfSteps){
			TxStepDataX unExecutedStep = (TxStepDataX)htbSteps.get(new Integer(iStepsExecuted));			
            sbStatus.append(XMLGenerator.generateAlertXMLNode(unExecutedStep.iViewId,"Not Executed", 0, iSequence, 0, 0, client.getTimeStamp(), new Date(URLSummaryInfo.getScheduleTime(mFrequency, client.getTimeStamp().getTime(), bTestNow))));
            iStepsExecuted++;
		}
    }
    /**
     * Replaces Transaction Step values, like URL, PostData or the Search String with
     * corresponding values specified by the implementor and stored in the Hashtable.
     * @param step
     * @param newData
     * @param type
     * 				1001 - URL, 1002 - Post Data, 1003 - Search String
     */
    protected void replaceStepData(int step, String newData, int type) {
        // The step must already be registered through addStep; an unknown step number yields null
        // and the field assignment throws.
        TxStepDataX txData = (TxStepDataX) htbSteps.get(new Integer(step));

        // An unrecognised type leaves the step data unchanged but still re-puts it under the same
        // key.
        switch(type){
            case URL_TYPE:
                txData.sUrl = newData;
                break;
            case SEND_DATA_TYPE:
                txData.sData = newData;
                break;
            case SEARCH_STRING_TYPE:
                txData.sSearchString = newData;
                break;
        }

        htbSteps.remove(new Integer(step));
        htbSteps.put(new Integer(step), txData);
    }
    /**
     * Formats exception message to be displayed.
     * @param exc
     * @return the exception message or default exception message as per the exception
     */
    private String getErrMsg(Exception exc) {
        String retMsg = exc.getMessage();

        if (retMsg == null || retMsg.trim().length() == 0) {
            retMsg = sDefaultErrMsg;
        }

        return retMsg;
    }
    /**
     * An interface function to get the post data of a step.
     * @param step the serial number of the step in transaction
     * @return the data contained in the corresponding transaction step
     */
    protected String getPostData(int step) {
        return getTxStepData(step).sData;
    }
    /**
     * An interface function to get the url of a step.
     * @param step the serial number of the step in transaction
     * @return the url contained in the corresponding transaction step.
     */
    protected String getStep(int step) {
        return getTxStepData(step).sUrl;
    }

    /**
     * Gets the TxStepDataX object for the given Step
     * @param step
     */
    public TxStepDataX getTxStepData(int step) {
        return (TxStepDataX) htbSteps.get(new Integer(step));
    }

    /**
     * Adds Transaction Step
     * @param step the serial number of the step
     * @param txData the TxStepDataX Object which stores the transaction step details
     */
    protected void addStep(int step, TxStepDataX txData) {
        htbSteps.put(new Integer(step), txData);
    }


    /**
     * Method to enforce a HTTP GET/POST Request.
     * When using POST you should specify what data you want to send with the request.
     *
     * When using GET you just specify an empty string as data.
     *
     * @param httpMethodType The HTTP method to use ("GET" or "POST").
     * @param sUrl The URL to the resource you want to GET
     * @param data The data to send with the request.
     * @param stringToLookFor The string by which you know that you have got your data.
     * @return String The data received from the resource.
     */
    
    public String call(String httpMethodType, String sUrl, String data, String stringToLookFor)
			throws WPCustomerException, CynoVanException {
		// The counter advances before the request, so executeStep addresses step numbers starting
		// at 1 and a failure leaves it on the failing step.
		iStepsExecuted++;
        String answer = executeStep(httpMethodType, sUrl, data, stringToLookFor);
		m_logCAT.debug("*************************************************");

		m_logCAT.debug(sUrl + "\n");
		m_logCAT.debug(answer);
		m_logCAT.debug("*************************************************\n\n");
        return answer;
    }

    public String executeStep(String sHttpMethod, String sUrl, String sData, String sStringToLookFor )
			throws WPCustomerException, CynoVanException {
		
		String sOutput = "";
		int iResourceId = 0;
		int iViewId = 0;

		// The step's stored URL is overwritten with the one actually requested, so later reads of
		// getStep return the called URL.
		replaceStepData(iStepsExecuted, sUrl, URL_TYPE);
		
		// if factory exists
		if ( factory != null )
		{
			client.setSSLFactory( factory );
		}

		iResourceId = getTxStepData(iStepsExecuted).iResourceId;
		iViewId = getTxStepData(iStepsExecuted).iViewId;
		iCurrentResourceId = iResourceId;
		iCurrentViewId = iViewId;
		
		client.setResourceID(iResourceId);
		client.setViewID(iViewId);

		if (sHttpMethod.equals("GET")) {
			sOutput = client.getRequestAnswer(sUrl, sStringToLookFor, iResourceId);
		} else {
			sOutput = client.getRequestAnswer(sUrl, sData, sStringToLookFor, iResourceId);
		}
	      
		sbDownloadData.append(client.getXML());
		// Summary XML is kept on the final attempt, or on any attempt whose step came back with
		// status 20.
		if (iWholeTxRemainingRetryCount == 0 || client.getEventStatus() == WPProperties.STATUS_NORMAL)
			sbSummaryData.append(client.getSummaryXML());
		
		// Request the retry only for non-normal status
		if((iWholeTxRemainingRetryCount > 0) && client.getEventStatus() > WPProperties.STATUS_NORMAL) {
			throw new WPCustomerException(sThreshHoldMsg +" URL: "+sUrl );
		}

		// if this request is a ssl request, get a new factory
		if ( factory == null && sUrl.startsWith( "https" ) )
		{
			factory = client.getSSLFactory();
		}
		setTransactionStatus(client, iResourceId, iViewId, client.getEventStatus(), sUrl);
		return sOutput;
	}


	/**
	* Sets status for the transaction step
	 */
	private void setTransactionStatus(WPHttpClient htClient, int iResourceId, int iViewId, 
									int eventStatus, String sUrl) {
		URLEventInfo event1 = new URLEventInfo(0, 0, 0, 0L, 0L, "", "");
		event1.setEventStatus(eventStatus);
		event1.setResourceID(iResourceId);
		event1.setViewID(iViewId);
		event1.setDownloadTime(htClient.getTxStepDownloadTime());
		event1.setUrl(sUrl);
		vctEvent.add(event1);
	}

    /**
     * Method to raise an Event to WSA-Agent
     * @param exc
     */
    public void raiseEvent(Exception exc) {
        String sErrMsg = getErrMsg(exc);

    	if (isDBConnect) { // do not append error when the boolean value is false.
    		if (!isUnderStress) { // do not append error when the boolean value is true.
                String sMsg = "";
				// While whole-transaction retries remain, earlier summary rows are discarded and
				// the header is rewritten with the current remaining retry count.
				if (iWholeTxRemainingRetryCount > 0) {
					sbSummaryData.setLength(0);
					sbSummaryData.append(XMLGenerator.generateCommandHeader("InsertSummaryData", "mode=\"tx\" RetryCount=\"" + iWholeTxRemainingRetryCount + "\" requestid=\""+ lRequestID +"\""));
				}
	            // The branch is picked by substrings of the exception message, so changing those
	            // message texts elsewhere changes which code is recorded here.
	            if (sErrMsg.indexOf("Required String") > -1) {
	        		sMsg = sErrMsg;
	        		sbDownloadData.append(XMLGenerator.generateDataInsertXMLNode(client.getResourceID(), client.getViewID(), client.getCurrentURL(), 
	        			client.getTimeStamp(), client.getTimeStamp(), 0, iAgent, iSequence, client.getSize(), -1L *client.getTimeToFirstByte(), -1L *(client.getDownloadTime()+client.getTimeToFirstByte())));
	        		sbSummaryData.append(XMLGenerator.generateSummaryDataInsertXMLNode(client.getResourceID(), client.getViewID(), client.getCurrentURL(), 
	    			new Date(URLSummaryInfo.getScheduleTime(mFrequency, client.getTimeStamp().getTime(), bTestNow)), client.getTimeStamp(), iAgent, -1L * client.getTimeToFirstByte(), client.getSize(), -1L *(client.getTimeToFirstByte()+client.getDownloadTime())));
	        	} else if (sErrMsg.indexOf("Connection Timeout") > -1) { 	//Connect timeout exception is thrown
	        		sMsg = "Connection timed out while connecting to web server.";
	        		sbDownloadData.append(XMLGenerator.generateDataInsertXMLNode(client.getResourceID(), client.getViewID(), client.getCurrentURL(), 
	        			client.getTimeStamp(), client.getTimeStamp(), 0, iAgent, iSequence, 0, 0, -30500L));
	        		sbSummaryData.append(XMLGenerator.generateSummaryDataInsertXMLNode(client.getResourceID(), client.getViewID(), client.getCurrentURL(),
					new Date(URLSummaryInfo.getScheduleTime(mFrequency, client.getTimeStamp().getTime(), bTestNow)), client.getTimeStamp(), iAgent, 0, 0, -30500L));
				} else if(sErrMsg.indexOf("Read timed out") > -1) { 	//Reads timeout exception is thrown
					sMsg = "Read timed out while receiving the data";
					sbDownloadData.append(XMLGenerator.generateDataInsertXMLNode(client.getResourceID(), client.getViewID(), client.getCurrentURL(), 
						client.getTimeStamp(), client.getTimeStamp(), 0, iAgent, iSequence, 0, 0, -31000L));
					sbSummaryData.append(XMLGenerator.generateSummaryDataInsertXMLNode(client.getResourceID(), client.getViewID(), client.getCurrentURL(), 
				    new Date(URLSummaryInfo.getScheduleTime(mFrequency, client.getTimeStamp().getTime(), bTestNow)), client.getTimeStamp(), iAgent, 0, 0, -31000L));
				} else if(sErrMsg.indexOf(sThreshHoldMsg) > -1) { 	//Threshold exceeded, retry requested
					sbSummaryData.setLength(0);
					sbSummaryData.append(XMLGenerator.generateCommandHeader("InsertSummaryData", "mode=\"tx\" RetryCount=\"" + iWholeTxRemainingRetryCount + "\" requestid=\""+ lRequestID +"\""));
					sbSummaryData.append(XMLGenerator.generateSummaryDataInsertXMLNode(client.getResourceID(), client.getViewID(), client.getCurrentURL(), 
				    new Date(URLSummaryInfo.getScheduleTime(mFrequency, client.getTimeStamp().getTime(), bTestNow)), client.getTimeStamp(), iAgent, 0, 0, -32000L));
	            } else {
	        		sMsg = sDefaultErrMsg;
	        		sbDownloadData.append(XMLGenerator.generateDataInsertXMLNode(client.getResourceID(), client.getViewID(), client.getCurrentURL(), 
	        			client.getTimeStamp(), client.getTimeStamp(), 0, iAgent, iSequence, 0, 0, -32000L));
					sbSummaryData.append(XMLGenerator.generateSummaryDataInsertXMLNode(client.getResourceID(), client.getViewID(), client.getCurrentURL(), 
	    			new Date(URLSummaryInfo.getScheduleTime(mFrequency, client.getTimeStamp().getTime(), bTestNow)), client.getTimeStamp(), iAgent, 0, 0, -32000L));
	            }
				// Status 80 is the failure code used for the step that raised the exception.
				prepareStatus(client.getViewID(), sMsg, WPProperties.STATUS_DOWN, iSequence, 0, 0, client.getTimeStamp(), new Date(URLSummaryInfo.getScheduleTime(mFrequency, client.getTimeStamp().getTime(), bTestNow)));
    		}
        }
    }
    /**
	* A generic function to prepare and set the status
	*/
	void prepareStatus(int iview, String sMsg, int istatuscode, int seq, int loadtime, int threshhold, java.util.Date timestamp, java.util.Date scheduletime) {
		// Order matters: statuses of steps that finished come first, then the failing step, then
		// the steps that never ran.
		appendExecutedStepsStatus();
        sbStatus.append(XMLGenerator.generateAlertXMLNode(iview, sMsg, istatuscode, seq, loadtime, threshhold, timestamp, scheduletime));
		appendUnExecutedStepsStatus();
	}
    /**
	* Appends the pending status for executed steps till now
	*/
    public void appendExecutedStepsStatus(){
        int iExecutedSteps = vctEvent.size();

	    for(int iCount = 0; iCount < iExecutedSteps; iCount++ ) {
			String sMsg = "";
			int iStatusThreshHold = 0;
            event = (URLEventInfo)vctEvent.get(iCount);

			// Only statuses 20, 40 and 60 are accepted; anything else throws and stops status
			// generation. Status 20 reports "Normal", while 40 and 60 report the step URL, with
			// the warning and critical thresholds respectively.
			switch (event.getEventStatus())	{
				case WPProperties.STATUS_NORMAL:
					sMsg = "Normal";
					iStatusThreshHold = iWarningThreshHold;
					break;
				case WPProperties.STATUS_WARNING:
					sMsg = event.getUrl();
					iStatusThreshHold = iWarningThreshHold;
					break;
				case WPProperties.STATUS_CRITICAL:
					sMsg = event.getUrl();
					iStatusThreshHold = iCriticalThreshHold;
					break;
				default:
					throw new IllegalArgumentException("Invalid event status code : " + event.getEventStatus() );
			}
			sbStatus.append(XMLGenerator.generateAlertXMLNode(event.getViewID(),sMsg, event.getEventStatus(), iSequence, event.getDownloadTime(), iStatusThreshHold, client.getTimeStamp(), new Date(URLSummaryInfo.getScheduleTime(mFrequency, client.getTimeStamp().getTime(), bTestNow))));
		}
		// each status goes once, also when a failure has already appended them
		vctEvent.clear();
    }

	/**
	 * Constants for executing a specific type of transaction step
	 * through executeStep() method.
	 */
    public static final int URL_TYPE            = 1001;
    public static final int SEND_DATA_TYPE      = 1002;
    public static final int SEARCH_STRING_TYPE  = 1003;



    /**
     * Class of XML Structure for storing information about the
     * transaction steps like
     *
     * ResourceId
     * ViewId
     * Url of the Step
     * Data Sent in the Step
     * String to Look for in resu
     * .
     *
     */
    public class TxStepDataX {
        public int    iResourceId   = 0;
        public int    iViewId       = 0;
        public String sUrl          = "";
        public String sData         = "";
        public String sSearchString = "";

    }
}
