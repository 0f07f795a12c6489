package com.cynovan.net.http;

import com.cynovan.service.transaction.agent.TransactionMonitor;
import com.cynovan.service.transaction.xml.SOAPTransaction;
import com.cynovan.util.WPProperties;
import com.cynovan.util.exception.ExceptionUtilities;
import com.cynovan.util.exception.WPCustomerException;
import com.cynovan.util.exception.CynoVanException;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Category;

/**
 * Stateful HTTP client for one site. It carries cookies, the Referer, the base URL and the current
 * URL from one request to the next. It follows redirects itself and records timing and size of the
 * last fetch. It also writes JVM-wide system properties and the HttpsURLConnection defaults, so
 * every instance in the process shares that state and the last writer wins.
 */
public class WPHttpClient {

	// Loggers
	protected static final Category m_logCAT = Category.getInstance( WPHttpClient.class.getName() + ".GENERAL");
	
	protected static final Category m_logCAT_TRACE = Category.getInstance( WPHttpClient.class.getName() + ".TRACE");

	private static String fileSeperator = System.getProperty("file.separator");
	private static String javaHome = System.getProperty("java.home");

	// private variables
	private String sSiteName = ""; // the site for which we are retrieving a url
	private int iDebugLevel = 0; // decides level of stuff dumped to console
	/**
	 * A value of 1 means automatic redirection and 0 means manual redirection.
	 */
	private int mAutoRedirect = 1; // follows a redirection url in case of
								 // site redirection!
	private long sleepInterval = 0L; // how much do we sleep between sending
						    // requests
	private int iMaxRedirects = 10; // the maximum number of redirects we're
						    // allowed to do? we don't want to get into an
								 // infinite loop!
	private String sBaseURL = ""; // the base URL is the URL with http and the domain name.
	

	private String sPreviousURL = ""; // for setting the referrer!
	private String sCurrentURL = ""; // for keeping track of the page we are on.
	/**
	 * Entries are "name=value" strings, at most one per name, kept in the order they were last
	 * set.
	 */
	private Vector vCookies = new Vector(20, 5); // Vector of cookies, each a
						  // string
	private String sPersonalKeyStore = ""; // default to empty, can be replaced
							    // by another one
	private String sJavaKeyStore = javaHome + fileSeperator + "lib"
			+ fileSeperator + "security" + fileSeperator + "cacerts"; // default
								   // to
								 // cacerts keystore
	private String sCertificate = ""; // The public key certificate file which
							  // the website uses
	private String sPersonalKeyStorePassword = "<personal-keystore-password>"; // default
						    // password, can be replaced by another one
	private String sJavaKeyStorePassword = "changeit"; // default password for
							    // cacerts
	private SSLSocketFactory mSSLSocketFactory = null; // SSL Factory
	private SSLContext ctx; // For SSL security
	private KeyManagerFactory kmf; // For SSL security
	private TrustManagerFactory tmf; // For SSL security
	private KeyStore ks; // For SSL security
	private int stepNumber = 0; // the current step number
	private int iFreq = 15; // fetch frequency, initially 15
	private String sPreviousUrl = "";
	private HttpURLConnection mCurrentConn = null;
	/**
	 * This one verifier is shared by all instances and installed as the JVM default for HTTPS.
	 */
	private static HostnameVerifier hostnameVerifier = new WPHostnameVerifier();	
	public int mResourceID =0;
	
	public int mViewID = 0;	// Home page or session view type
	public boolean updateDB=false; //update db if true.
	public boolean skipImageDB=false; // false...if you want to check only html page
	private String mCurrentObjectURL = "";
	private Hashtable mURLHeaders = null;
	private Vector mRedirectURLs = new Vector();
	private Date mConnStartTime =null;
	private long mConnectionTime =0;	// Time for connection
	private int mSize =0;	// Size of the Object (html / image)
	private long mTimeToFirstByte =0;	// Latency of the image/html.
	private long mDownloadTime =0; // Page load time.
	private Properties mProperties = null;	// Properties read from the property file.
	/**
	 * Used both as the process-wide read timeout and as the limit on a whole body read in
	 * readStream.
	 */
	private int mSocketTimeout = 25000;	// Timeout in milisecond
	private int mWarningThreshHold = 10000; // warning threshold
	private int mCriticalThreshHold = 20000; // critical threshold
	private Date mTimeStamp =null; // The time stamp.
	/**
	 * Extra attempts after the first one; 2 gives 3 attempts in total.
	 */
	private int mRetryCount = 2;	// The number of retries
	private int mRetryInterval = 3000; // Milliseconds to wait before retrying after an error.
	private int mEventStatus = WPProperties.STATUS_NORMAL; // The event status.
	private long mTxStepDownloadTime = 0; // The transaction step download duration.
	private String mXML="";
	private String mSummaryXML="";
	
	protected TransactionMonitor mTxMonitor = null;
	protected boolean bTestNow = false;

	/*
	 Constructor which takes the site name as parameters.
	 
	 @param sSName the name of the site to retrieve.
	 */
	public WPHttpClient(String sSName) {
		sSiteName = sSName;
		setConnectTimeout();
	}
	
	/**
	 * Constructor which takes site name and socket timeout as parameters
	 * @param sSName
	 * @param iSoTimeOut
	 */
	public WPHttpClient(String sSName,int iSoTimeOut){
		sSiteName = sSName;
		// mSocketTimeout has to be set before setConnectTimeout so that this value is the one
		// written.
		mSocketTimeout = iSoTimeOut;
		setConnectTimeout();
	}

	public WPHttpClient(String sSName, boolean testNow){
		sSiteName = sSName;
		setConnectTimeout();
		// Uses the default 25000 ms timeout.
		bTestNow = testNow;
	}

	
	
	/**
	 * sets the sleep interval per instance.
	 * @param interval the new interval
	 */
	public void setSleepInterval(long interval)
	{
		this.sleepInterval = interval;
	}

	/**
	 * Returns the current sleep interval
	 * @return the sleep interval
	 */
	public long setSleepInterval()
	{
		// This overload without an argument returns the interval.
		return this.sleepInterval;
	}
	
	
	/**
	 * Returns the download time of the transaction step
	 * @return the transaction step download time
	 */
	public long getTxStepDownloadTime()
	{
		return this.mTxStepDownloadTime;
	}

	public void setProperties(Properties props){
		mProperties = props;
	}
	
	public Properties getProperties(){
		return mProperties;
	}
	
	public void setWarningThreshHold(int threshHold){
		mWarningThreshHold = threshHold;
	}
	public int getWarningThreshHold(){
		return mWarningThreshHold;
	}
	public void setCriticalThreshHold(int threshHold){
		mCriticalThreshHold = threshHold;
	}
	public int getCriticalThreshHold(){
		return mCriticalThreshHold;
	}
	
	public void setTimeStamp(Date timestamp){
		mTimeStamp = timestamp;
	}
	
	public Date getTimeStamp(){
		return mTimeStamp;
	}
	
	
	public long getConnectionTime(){
		return mConnectionTime;
	}
	
	
	public long getDownloadTime(){
		return mDownloadTime;
	}
	public long getTimeToFirstBye(){
		return mTimeToFirstByte;
	}
	public Enumeration getRedirectURLs(){
		if (mRedirectURLs!=null){
			return mRedirectURLs.elements();
		}
		return null;
	}
	/*
	 *  sets the autoredirect option 
	 *  @param redirect 1 for automatic redirection and 0 for manual redirection
	 */
	public void setAutoRedirect(int redirect){
		mAutoRedirect = redirect;
	}
	/**
	 *  returns the autoredirect option 
	 *  @return int  1 for automatic redirection and 0 for manual redirection
	 */
	public int getAutoRedirect(){
		return mAutoRedirect;
	}
	/**
	 * sets the baseURL for the http client 
	 */
	
	public void setBaseURL(String url){
		sBaseURL = url;
	}
	
	public String getBaseURL(){
		return sBaseURL;
	}
	
	
	/**
	 * Sets the view ID, usually home and session
	 *
	 */
	public void setViewID(int id){
		this.mViewID = id;
	}
	
	/**
	 * Returns the ViewID
	 *
	 */
	 public int getViewID(){
		return this.mViewID;
	}
	
	/**
	 * Returns the retry count of the web page fetch.
	 * @return int
	 */
	public int getRetryCount() {
		return mRetryCount;
	}
	
	/**
	 * sets the retry count of the web page fetch. 
	 * @param iRetryCount
	 */
	public void setRetryCount(int iRetryCount) {
		this.mRetryCount = iRetryCount;
	}
	
	/**
	 * Returns the retry interval of the web page fetch.
	 * @return int
	 */
	public int getRetryInterval() {
		return mRetryInterval;
	}
	
	/**
	 * sets the retry interval of the web page fetch. 
	 * @param iInterval
	 */
	public void setRetryInterval(int iInterval) {
		this.mRetryInterval = iInterval;
	}
	
	/**
	 * Sets the summary string for the trasaction step
	 * @param summary
	 */
	public void setSummaryXML(String summary){
		mSummaryXML = summary;
	}
	
	/**
	 * Returns the summary string for the trasaction step
	 * @return String
	 */
		public String getSummaryXML(){
			return mSummaryXML;
		}
	
	
	public void setXML(String xml){
		mXML = xml;
	}
	
	public String getXML(){
		return mXML;
	}
	
	public void setSSLFactory(SSLSocketFactory factory){
		mSSLSocketFactory = factory;
	}
	
	public SSLSocketFactory getSSLFactory(){
		return mSSLSocketFactory;
	}
	
		
	/**
	 * Sets the cookie vector.
	 * @param ssnCookies
	 */
	public void setCookies(Vector ssnCookies){
		vCookies = ssnCookies;
	}
	
	/**
	 * Returns cookie vector.
	 * @return the cookie vector
	 */
	public Vector getCookies()
	{
		return vCookies;
	}
	
	/**
	 * Sets the event status.
	 * @param status
	 */
	public void setEventStatus(int status){
		mEventStatus = status;
	}
	
	/**
	 * Returns the event status.
	 * @return the event status
	 */
	public int getEventStatus()
	{
		return mEventStatus;
	}
	
	
	public void setDebugLevel(int dgLevel){
		iDebugLevel = dgLevel;
	}
	
	/**
	 * Debug option to print the debug statement.
	 * @return the debug level
	 */
	public int getDebugLevel(){
		return iDebugLevel;
	}
	
	/**
	 * Sets the frequency of the fetch.
	 * @param iFreq
	 */
	public void setFrequency(int iFreq)
	{
		this.iFreq = iFreq;
	}
	
	/**
	 * Returns the frequency of the fetch.
	 * @return the frequency
	 */
	public int getFrequency()
	{
		return iFreq;
	}

	/**
	 * Retrieves the answer for a request, without branching for image retrieval!
	 *
	 * @param sMethod the method, post or get
	 * @param sURL the URL to post to
	 * @param sData the data string to post site info
	 * @param sSearchString the pass-fail search string
	 *
	 * Relative URLs are resolved against the current page or the base URL.
	 * @return the output String
	 * @exception WPCustomerException if the retrieval fails, 
	 * will explain the reason for failure 
	 */
	public String getRequestAnswer(String sMethod,
			String sURL, String sData, String sSearchString)
			throws WPCustomerException, CynoVanException {
		String sOutput = "";
		// The redirect list is replaced on every step, so an enumeration taken from
		// getRedirectURLs earlier keeps the old list.
		mRedirectURLs = new Vector();
		stepNumber++;
		// Any method other than POST, in any case, is sent as a GET, and sData is then ignored.
		if (sMethod.equalsIgnoreCase("POST")) {
			sleep(sleepInterval);
			sOutput = sendPostRequest(sURL, sData);

		} else {

			sOutput = sendGetRequest(sURL);

		}

		// A null or empty search string skips the check.
		if (sSearchString != null && !sSearchString.equals("")){
			// The check runs after the retries, so a missing string is never retried.
			this.verifyStatus(sOutput, sSearchString, sURL, sData);
		}

		return sOutput;
	}
	/**
	 * Retrieves the answer for a GET request
	 *
	 * @param sURL the URL to fetch
	 * @param sSearchString the pass-fail search string
	 * @param iResID the Resource ID from the DB
	 *
	 * Relative URLs are resolved against the current page or the base URL.
	 * @return the output String
	 * @exception WPCustomerException if the retrieval fails, 
	 * will explain the reason for failure 
	 */
	public String getRequestAnswer(String sURL, String sSearchString, int iResID) throws WPCustomerException,
	CynoVanException {

		mRedirectURLs = new Vector();
		String sOutput = "";
		stepNumber++;
		mResourceID = iResID;
		// Every failure of the fetch, after its retries, reaches the caller as a
		// WPCustomerException that starts with the URL.
		try {
			sOutput = sendGetRequest(sURL);
		} catch(Exception ex){
			m_logCAT.info("WPCustomerException during sendGetRequest: ",  ex);
				throw new WPCustomerException("Url : " + sURL + 
											   "\nError : " + ex.getMessage());
		}
		if (sSearchString != null && !sSearchString.equals("")){
			this.verifyStatus(sOutput, sSearchString, sURL, null);
		}

			
		// The page is returned unchanged; the call only resets and, if enabled, fills the XML,
		// event status and step download time.
		sOutput = this.getImageData(sOutput);
		
		return sOutput;
	}

	/**
	 * Retrieves the answer for a POST request, branching for image retrieval!
	 *
	 * @param sURL The URL to post to.
	 * @param sData The data string to post with the request.
	 * @param sSearchString the pass-fail search string
	 * @param iResID The Resource ID from the DB
	 *
	 * If updateDB or skipImageDB is set, the image data of the page is
	 * retrieved through a TransactionMonitor.
	 * 
	 * @return the output String Returns the HTML page.
	 * @exception WPCustomerException if the retrieval fails, 
	 * will explain the reason for failure 
	 */
	public String getRequestAnswer(String sURL,String sData, 
										   String sSearchString, int iResID) 
				   throws WPCustomerException, CynoVanException {
		String sOutput ="";
		mRedirectURLs = new Vector();
		stepNumber++;
		mResourceID = iResID;
		
		
		// The sleep runs once before the first attempt, not between retries.
		sleep(sleepInterval);
		try {
			sOutput = sendPostRequest(sURL, sData); 
		} 
		catch(Exception ex){ 
			m_logCAT.info("WPCustomer Exception during sendPostRequest: ",  ex);
				throw new WPCustomerException("URL : " + sURL + 
											   "\nError : " + ex.getMessage());
		} 
		if (sSearchString != null && !sSearchString.equals("")){
			this.verifyStatus(sOutput, sSearchString, sURL,sData);
		}
						
		sOutput = this.getImageData(sOutput);
		return sOutput;
	}


	/**
	 * Retrieves the certificate for the site specified by the URL.
	 */
	void getSSLCertificate(String sURL) throws WPCustomerException {

		HttpURLConnection httpLocalUrlConn = null;
		try{
			// Debug levels of 100 and above turn on SSL debug output for the whole JVM.
			if (iDebugLevel >= 100){
				System.setProperty("javax.net.debug","all");
			}
		
			System.setProperty("java.protocol.handler.pkgs",
									  "com.sun.net.ssl.internal.www.protocol");
		
			System.setProperty("javax.net.ssl.trustStorePassword",
										sJavaKeyStorePassword);
			System.setProperty("javax.net.ssl.trustStore",sJavaKeyStore);
		
			// Create provider instance
			Security.addProvider(new com.sun.net.ssl.internal.ssl.Provider());
		
			// The certificate file written here is deleted in the finally block below, so it
			// exists only while this method runs.
			WPX509TrustManager tm = new WPX509TrustManager();
			// Retrieves the public key certificate and saves it in a local file.
			sCertificate = tm.writeFile(true);
		
			// KeyManager's decide which key material to use.
			// null means default
			TrustManager[] tma = { tm };
		
			ctx = SSLContext.getInstance("SSL");
		
			ctx.init(null,tma,new SecureRandom());
		
			mSSLSocketFactory = ctx.getSocketFactory();
		
			// The context built here is installed as the JVM default. setSecurityLevel(2) then
			// replaces ctx and mSSLSocketFactory, which the request methods install afterwards.
			HttpsURLConnection.setDefaultSSLSocketFactory(mSSLSocketFactory);
			HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
			
			URL url = new URL(sURL);
			httpLocalUrlConn = (HttpURLConnection)url.openConnection();
			// This throwaway read runs the handshake. Without headers, it records no redirect.
			readStream(httpLocalUrlConn);
			setSecurityLevel(2);
		} catch (Exception ex) {
			m_logCAT.warn("Exception while opening SSL connection with server: ", ex);
			if (httpLocalUrlConn != null) {
				httpLocalUrlConn.disconnect();
			}
			throw new WPCustomerException("Error initializing secure connection with server.");
		} finally {
			// This runs on success and on failure.
			deleteTempCert(sCertificate);
			if (httpLocalUrlConn != null) {
				httpLocalUrlConn.disconnect();
			}
		}
	}
	
	void deleteTempCert(String sFileName)
	{
			// Only names beginning with "Key" are deleted, so a certificate path set from outside
			// is left in place. A null name throws NullPointerException.
			if (sFileName.startsWith("Key")){
				try{
					File cert = new File(sFileName);
					cert.delete();
				} catch(Exception ex){
					m_logCAT.error("Warning : Could not delete the temporary SSL key file.", ex);
				}
			}
	}

	/**
	 * Verifies that the search string is present on the HTML page of the
	 * URL; throws a WPCustomerException otherwise.
	 * @param sHTMLPage
	 * @param sSearchString
	 * @param sURL
	 * @param sData
	 */
	private void verifyStatus(String sHTMLPage, String sSearchString,
			String sURL, String sData) throws WPCustomerException {
		int iPositionOfOK = -1;

		iPositionOfOK = sHTMLPage.indexOf(sSearchString);

		if (iPositionOfOK >= 0){
			return;
		}

		m_logCAT.info("Required string not found: " + sSearchString);

		throw new WPCustomerException("Required String '"
				+ sSearchString + "' not found in " + "URL: " + sURL);
	}
	
	private String getImageData(String sHTMLPage) 
									   throws  CynoVanException, WPCustomerException{
		
		mSummaryXML = "";
		mXML = "";
		
		// With both flags false, mXML and mSummaryXML are left empty. The event status and step
		// download time keep the values of the previous step.
		if (updateDB==true || skipImageDB ==true){
			if (mProperties == null){
				throw new CynoVanException("Database properties are null.");
			}
		
			// A new monitor is created for every page and released below once its results are
			// copied.
			mTxMonitor = new TransactionMonitor(mProperties, bTestNow);
			
			mXML = mTxMonitor.getImageData(this,sHTMLPage);
			// Set the event status.
			mEventStatus = mTxMonitor.transactionEventStatus;
			mTxStepDownloadTime = mTxMonitor.transactionStepDownloadTime;
			mSummaryXML = mTxMonitor.sSummaryXML;
			mTxMonitor = null;
		}
		return sHTMLPage;
	}

	/**
	 Sends a POST request, retrying up to the retry count after an error.
	 @param sURL the URL to post to
	 @param sData the data string to post site info
	 @return the output String
	 @exception WPCustomerException if the retrieval fails,  will explain the reason for failure 
	 */
	private String sendPostRequest(String sURL, String sData)
			throws WPCustomerException, CynoVanException {
		String sOutput = "";

		boolean bRetry = true;
		int iRetry = 0;
		// iRetry starts at 0 and only an exact match with mRetryCount ends the retries, so the
		// count has to be zero or more. The default of 2 gives 3 attempts with mRetryInterval
		// (3000 ms) between them. Runtime exceptions are not caught and end the loop at once.
		while (bRetry) {
			try {
				sOutput = sendSinglePostRequest(sURL, sData);
				bRetry = false;
			} catch (WPCustomerException wpcex) {
				m_logCAT.warn(wpcex);
				if (iRetry == mRetryCount) {
					throw wpcex;
				} else {
					trace(wpcex.getMessage() + " .. will try again after "
							+ this.mRetryInterval + " ms");
					sleep(mRetryInterval);
				}
			} catch (CynoVanException wpex) {
				m_logCAT.warn(wpex);
				if (iRetry == mRetryCount) {
					throw wpex;
				} else {
					trace(wpex.getMessage() + " .. will try again after "
							+ this.mRetryInterval + " ms");
					sleep(mRetryInterval);
				}
			}
			iRetry++;
		}

		return sOutput;
	}

	private String sendSinglePostRequest(String sURL, String sData)
			throws WPCustomerException, CynoVanException {
		String sOutput = null;
		boolean isSOAPRequest = false;
		// A body is treated as SOAP when it contains either envelope tag in any case. A null sData
		// throws NullPointerException.
		if (sData.toLowerCase().indexOf("soap-env:envelope") != -1 ||
				sData.toLowerCase().indexOf("soap:envelope") != -1) {
			isSOAPRequest = true;			
		}

		if (isSOAPRequest) {
			m_logCAT.debug("SOAP Request...");
			sCurrentURL = sURL;
			mCurrentObjectURL = sURL;
			// The SOAP path uses none of this class's cookies, Referer, redirects or SSL setup,
			// and does not update the redirect list.
			SOAPTransaction soapTx = new SOAPTransaction(sURL, sData);
			soapTx.init();			
			// The clock starts after init, so the download time covers only execute; the
			// connection time is always 0.
			mConnStartTime = new Date(System.currentTimeMillis());
			StringBuffer responseXML = new StringBuffer();
			boolean successful = soapTx.execute(responseXML);
			mConnectionTime = 0;
			mDownloadTime = System.currentTimeMillis() - mConnStartTime.getTime();
			sOutput = responseXML.toString();
			mSize = sOutput.getBytes().length;
						
			// Both a failed execute and a fault in the response raise WPCustomerException, which
			// the POST loop retries.
			if ((!successful) || SOAPTransaction.soapFaultOccurred(sOutput)) {
				throw new WPCustomerException("Server-side SOAP fault: " + sOutput);
			}
		} else {

			HttpURLConnection urlConnection = null;
			Hashtable headers = null;
			String sRedirection = null;

			// This local name hides the field. On the first request, when the field is empty,
			// sBaseURL is used instead.
			String sCurrentURL = null;
			if (this.sCurrentURL != null && this.sCurrentURL.trim().length() != 0) {
				sCurrentURL = this.getAbsoluteHttpPath(sURL, this.sCurrentURL);
			} else {
				sCurrentURL = this.sBaseURL;
			}
			

			// Converting relative path to absolute path.
			sURL = this.getAbsoluteHttpPath(sURL, sCurrentURL);
			mConnStartTime = new Date(System.currentTimeMillis());
			urlConnection = this.sendBasicPostRequest (sURL, sData);
			// headers is still null here, so a POST answer is never added to mRedirectURLs. For a
			// status of 400 or more, getInputStream normally throws an IOException inside
			// readStream before getHeader is reached.
			sOutput = this.readStream(urlConnection, headers, sURL);
			mConnectionTime = 0;
			// Calculate the time in milli second.
			mDownloadTime = System.currentTimeMillis() - mConnStartTime.getTime();
			headers = this.getHeader(urlConnection);
			sRedirection = (String) headers.get("location");
			urlConnection.disconnect();

			mCurrentConn = null;
			if (sRedirection != null && this.mAutoRedirect > 0) { 

				
				sRedirection = this.getAbsoluteHttpPath(sRedirection, sCurrentURL);
				// The redirect is fetched through sendGetRequest, which has its own retry loop. If
				// it still fails, the exception reaches the outer POST loop and the POST itself is
				// sent again.
				sOutput = sendGetRequest(sRedirection);
			}
		}
		return sOutput;
	}




	private HttpURLConnection sendBasicPostRequest(String sURL, String sData)
			throws WPCustomerException {

		HttpURLConnection httpLocalUrlConn = null;
		// The field changes before connecting, so even a failed attempt moves the base for later
		// relative URLs.
		sCurrentURL = sURL;
		mCurrentObjectURL = sURL;
		boolean isHTTPS = sURL.toLowerCase().startsWith("https");

		if (iDebugLevel > 0) {
			trace("Url http " + (isHTTPS ? "s" : "") + " POST request is " + sURL);
			trace("and data to post is " + sData);
		}
		try {

			// This is called again on each request so that this instance's timeout is the one in
			// force.
			setConnectTimeout();

			if (isHTTPS) {
				// The first HTTPS request builds the factory through getSSLCertificate, which
				// opens its own connection to this URL and reads it. For a POST, the target
				// therefore also receives a plain GET first.
				if (mSSLSocketFactory == null) {
					getSSLCertificate(sURL);
				}
				// The factory and verifier are installed as static defaults again before each
				// connection because another instance may have replaced them since.
				HttpsURLConnection.setDefaultSSLSocketFactory(mSSLSocketFactory);
				HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

			}

			URL uSite = new URL(sURL);

			httpLocalUrlConn = (HttpURLConnection) uSite.openConnection();

			// No keep alive.
			httpLocalUrlConn.setRequestProperty("Connection", "Close");
			httpLocalUrlConn.setRequestProperty("User-Agent",
					"Mozilla/4.0 (compatible; MSIE 5.01; Windows NT 5.0)");
			httpLocalUrlConn.setRequestMethod("POST");

			// Output has to be enabled before getOutputStream is called.
			httpLocalUrlConn.setDoOutput(true);
			httpLocalUrlConn.setDoInput(true);

			// Prevent redirections till we get cookie info
			// Otherwise we might lose all the cookies since the redirection
			// will be done internally
			httpLocalUrlConn.setInstanceFollowRedirects(false);

			httpLocalUrlConn
					.setRequestProperty("Content-type",
							"application/x-www-form-urlencoded");

			// Set cookies
			setCookies(httpLocalUrlConn);

			// Set referer
			if (!sPreviousURL.equals("")) {
				httpLocalUrlConn.setRequestProperty("Referer", sPreviousURL);
			}

			DataOutputStream out = new DataOutputStream(httpLocalUrlConn
					.getOutputStream());
			// writeBytes keeps only the low 8 bits of each char, so sData has to be ASCII, for
			// example already URL-encoded form data.
			out.writeBytes(sData);
			out.close();

			if (isHTTPS) {
				mConnectionTime = mConnectionTime / 5;
			}

			// Reading the headers here fetches the response, so cookies from the POST are stored
			// before any redirect is followed.
			getCookies(httpLocalUrlConn);
		} catch (Exception ex) {
			m_logCAT.warn(ex); // Get detailed log information in the message
			// A null message selects the "no HTML" text; any other message selects "refused". The
			// stack trace is appended to either one.
			String sEMsg = ex.getMessage();
			String sMsg = "Web server refused connection.";
			if (sEMsg == null) {
				sMsg = "Error reading the page. This error occurs when the browser connects to a site but doesn't receive any HTML from the web server.";
			}

			if (httpLocalUrlConn != null) {
				httpLocalUrlConn.disconnect();
				mCurrentConn = null;
			}
			throw new WPCustomerException(sMsg
					+ ExceptionUtilities.extractStackTrace(ex));
		}
		mCurrentConn = httpLocalUrlConn;
		return httpLocalUrlConn;
	}

	/**
	 Sends a GET request, retrying up to the retry count after an error.
	 @param sURL the URL to fetch
	 @return the output String
	 @exception WPCustomerException if the retrieval fails,  will explain the reason for failure 
	 */

	private String sendGetRequest(String sURL)
			throws WPCustomerException, CynoVanException {

		String sOutput = "";
		boolean bRetry = true;
		int iRetry = 0;
		while (bRetry) {
			try {
				// This start time is overwritten by each hop in sendBasicGetRequest.
				mConnStartTime = new Date(System.currentTimeMillis());
				sOutput = sendSingleGetRequest(sURL);
				// The connection time is reset to 0 on every GET.
				mConnectionTime = 0;
				// Calculate the time in milli second.
				mDownloadTime = System.currentTimeMillis() - mConnStartTime.getTime();

				bRetry = false;
			} catch (WPCustomerException wpcex) {
				m_logCAT.warn(wpcex);
				if (iRetry == mRetryCount) {
					throw wpcex;
				} else {
					trace(wpcex.getMessage() + " .. will try again after "
							+ this.mRetryInterval + " ms");
					sleep(mRetryInterval);
				}
			} catch (CynoVanException wpex) {
				m_logCAT.warn(wpex);
				if (iRetry == mRetryCount) {
					throw wpex;
				} else {
					trace(wpex.getMessage() + " .. will try again after "
							+ this.mRetryInterval + " ms");
					sleep(mRetryInterval);
				}
			}
			iRetry++;
		}
		return sOutput;
	}

	private String sendSingleGetRequest(String sURL)
			throws WPCustomerException, CynoVanException {

		HttpURLConnection getReq = null;
		String sRedirection;

		String sOutput = null;
		int iNumOfRedirects = 0; // number of redirects so far. Compared
								 // against max_redirs

		String sCurrentURL;
		if (this.sCurrentURL != null && this.sCurrentURL.trim().length() != 0) {
			sCurrentURL = this.getAbsoluteHttpPath(sURL, this.sCurrentURL);
		} else {
			sCurrentURL = sBaseURL;
		}
		
		
		// Converting relative path to absolute path.
		sURL = this.getAbsoluteHttpPath(sURL, sCurrentURL);


		sRedirection = sURL;
		// The count is raised at the top of the loop and compared with >=, so up to iMaxRedirects
		// + 1 requests are sent (11 with the default of 10). When the limit is hit, the last page
		// read is returned without any error.
		while (sRedirection != null && (iMaxRedirects >= iNumOfRedirects)) {
			iNumOfRedirects++;
			sleep(sleepInterval);
			Hashtable reqHeaders = null;
			
			
			// Converting relative path to absolute path.
			sRedirection = this.getAbsoluteHttpPath(sRedirection,sCurrentURL);
			int iSlashPos = sRedirection.indexOf("/", 9);
			if (iSlashPos > 0){
				sBaseURL = sRedirection.substring(0, iSlashPos);
			} else {
				sBaseURL = sRedirection;
			}

			getReq = sendBasicGetRequest(sRedirection);
			// check the response code and get the headers
			reqHeaders = getHeader(getReq);

			sOutput = readStream(getReq, reqHeaders, sRedirection);
			

			getReq.disconnect();
			mCurrentConn = null;

			// getHeader lower-cases header names, so "location" matches any spelling of Location.
			// A null value ends the loop.
			sRedirection = (String) reqHeaders.get("location");
			if (iDebugLevel > 5) {
				trace("The redirection url is " + sRedirection);
			}
			// With manual redirection only one request is made, but a Location header is still
			// recorded in mRedirectURLs by readStream.
			if (this.mAutoRedirect< 1)
				break;
				
		} // end of the redirection loop
		return sOutput;
	}

	private String readStream(URLConnection conn) throws WPCustomerException {

		return readStream(conn, null, null);
	}

	private String readStream(URLConnection conn, Hashtable headers, String currentURL) 
	throws WPCustomerException {
		// Any URL whose response carries a non-empty Location header is added to the redirect list
		// of the current step.
		if (headers != null && currentURL != null){
			String location = (String) headers.get("location");
			if (location != null && !location.equals("")){
				// it is a 30x redirection page.
				mRedirectURLs.add(currentURL);
			}
		}
		
		String sOutput = ""; // the output string to put the output result in
		BufferedReader bfReader = null;
		long lReadStartTime = System.currentTimeMillis();

		mSize =0;
		try {
			bfReader = new BufferedReader(new InputStreamReader(conn
					.getInputStream()));
			String sLine = bfReader.readLine();
			StringBuffer sbfOutput = new StringBuffer();
			// This copies whatever mConnectionTime holds at this moment; nothing is measured here.
			mTimeToFirstByte = mConnectionTime;

			// Lines are rejoined with "\n" and without a trailing newline, so "\r\n" endings and a
			// final line break are not kept.
			while (sLine != null) {
				sbfOutput.append(sLine);
				sLine=bfReader.readLine();
				if (sLine!=null){
					sbfOutput.append("\n");
				}
			}
			sOutput = sbfOutput.toString();
			// mSize counts the bytes of the rebuilt string in the default charset, not the bytes
			// received.
			mSize = sOutput.getBytes().length;
			
			//check for Socket read timeout here
			if (System.currentTimeMillis() - lReadStartTime >  mSocketTimeout){
				// This check runs only after the whole body has been read. A read that took longer
				// than mSocketTimeout (25000 ms by default) discards the page and fails.
				throw new IOException("Read timed out");
			}
				
		} catch (IOException ioe) {
			m_logCAT.warn(ioe);
			String sEMsg = ioe.getMessage();
			String sMsg = "Error reading the page. This error occurs when the browser connects to a site but doesn't receive any HTML from the web server.";
			if (sEMsg != null && !sEMsg.equals("")){
				sMsg = sEMsg;
			}
			throw new WPCustomerException(sMsg);
		} finally {
			if (bfReader != null){
				try {
					bfReader.close();
				}catch(IOException ioe){
						
				}
			}

		}
		return sOutput;
	}

	/**
	 * Handling of the relative path/links.
	 * Converts them to an absolute path/URL
	 */
	private String getAbsoluteHttpPath(String sRelativePath,
			String sCurrentURL) {
		// Any value beginning with "http" in any case is taken as absolute. A "//" value always
		// gets "http:", even on an HTTPS page. A value starting with "/" uses sBaseURL, not the
		// current page.
		String newUrl="";
		if (sRelativePath.toLowerCase().startsWith("http")) {
			// Do nothing. It is an absolute path.
			newUrl = sRelativePath;
		} else
		if (sRelativePath.startsWith("//")) {
			// If the path starts with // we will add http prefix.
			newUrl = "http:" + sRelativePath;
		} else
		if (sRelativePath.startsWith("/")) {
			/* First check whether the relative has a slash "/" prefix then 
			 the base url will be used.
			 Example :
			 	Base url http://www.yahoo.com/
				Relative REQUEST Path : /login/login
				New URL : http://www.yahoo.com/login/login
			 */
			newUrl = sBaseURL + sRelativePath;
		} else
		if (sRelativePath.startsWith("./") ||
			sRelativePath.startsWith("../") ){
			// If the last character is "/" then we simply append.
			if (sCurrentURL.endsWith("/")){
				newUrl = sCurrentURL + sRelativePath;
			} else {
				// Check for the last occurance of / to find the base url.
				int iEndPos = sCurrentURL.lastIndexOf("/") + 1;
				newUrl = sCurrentURL.substring(0,iEndPos) + sRelativePath;
			}
		} else if (sCurrentURL.endsWith("/")){
			// If the last character is "/" then we simply append.
			newUrl = sCurrentURL + sRelativePath;
		} else {
			// Check for the last occurance of / to find the base url.
			// A slash within "http://" means the URL has no path yet.
			int iEndPos = sCurrentURL.lastIndexOf("/") + 1;
			if (iEndPos < 10){
				newUrl = sCurrentURL + "/" + sRelativePath;
			} else {
				newUrl = sCurrentURL.substring(0,iEndPos) + sRelativePath;
			}
		} 
		return newUrl;
	}
	
	private void setConnectTimeout()
	{
		// These are system properties, so the last instance to call this sets the read timeout for
		// every connection in the JVM.
		System.setProperty("sun.net.client.defaultReadTimeout", (new Integer(mSocketTimeout)).toString());
		System.setProperty("ReadTimeOut", (new Integer(mSocketTimeout)).toString());
	}
							 
	private HttpURLConnection sendBasicGetRequest(String sURL) 
			throws WPCustomerException 
	{
		HttpURLConnection httpLocalUrlConn = null;
		boolean https = sURL.toLowerCase().startsWith("https");

		if (iDebugLevel > 0){
			this.trace ("Url http " + (https?"s":"")+" GET request is " + sURL );
		}
		try {
			
			setConnectTimeout();
			
			if (https){
				if (mSSLSocketFactory == null) {
					getSSLCertificate(sURL);
				}
				HttpsURLConnection.setDefaultSSLSocketFactory(mSSLSocketFactory);
				HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
			}
			
			long ldlStartTime = System.currentTimeMillis();
			// This overwrites the start time that sendGetRequest set before the redirect loop. The
			// download time computed there therefore runs only from the start of the last hop, not
			// from the first request.
			mConnStartTime = new Date(ldlStartTime);
			URL uSite = new URL(sURL);
			// The current URL changes before connecting, so a failed request still changes the
			// base for the next one.
			sCurrentURL = sURL;
			mCurrentObjectURL = sURL;
			httpLocalUrlConn = (HttpURLConnection) uSite.openConnection();
	
			// set connection to close to not use keep alive stuff!!
			httpLocalUrlConn
					.setRequestProperty("Connection", "Close");
	
			httpLocalUrlConn.setRequestMethod("GET");
			httpLocalUrlConn.setRequestProperty("User-Agent",
						"Mozilla/4.0 (compatible; MSIE 5.01; Windows NT 5.0)");

			//sets the referrer as a header to be sent along with the request
			if (!sPreviousURL.equals("")) {
				httpLocalUrlConn.setRequestProperty("Referer",
						sPreviousURL);
			}
	
	
			// Set output to true
			httpLocalUrlConn.setDoOutput(true);
	
			// Set input to true
			httpLocalUrlConn.setDoInput(true);
	
			// Prevent redirections till we get cookie info
			// Otherwise we might lose all the cookies since the redirection
			// will be done internally
			httpLocalUrlConn.setInstanceFollowRedirects(false);
	
			// Set cookies
			this.setCookies(httpLocalUrlConn);
	
			// Connect
			httpLocalUrlConn.connect();
			
			// Reading the headers here fetches the response. Cookies are stored before the
			// redirect loop decides on the next hop.
			getCookies(httpLocalUrlConn);
			
		} catch (Exception ex) {

			m_logCAT.warn(ex); // Get detailed log information in the message
			String sEMsg = ex.getMessage();
			String sMsg = "Web server refused connection.";
			if (sEMsg == null) {
				sMsg = "Error reading the page. This error occurs when the browser connects to a site but doesn't receive any HTML from the web server.";
			}

			if (httpLocalUrlConn != null) {
				httpLocalUrlConn.disconnect();
				mCurrentConn = null;
			}
			throw new WPCustomerException(sMsg
					+ ExceptionUtilities.extractStackTrace(ex));
		}
		// Only a successful GET sets the Referer used by later requests. POSTs and getLoadTime
		// leave sPreviousURL unchanged.
		sPreviousURL = sURL;
		mCurrentConn = httpLocalUrlConn;
		return httpLocalUrlConn;
	}

	public long getLoadTime(String sURL) 
							throws WPCustomerException {
		//initialize
		mSize =0;
		mDownloadTime =0;
		// getLoadTime does not change sCurrentURL, sPreviousURL, the redirect list or the stored
		// cookies; no response cookies are read here.
		sURL = this.getAbsoluteHttpPath(sURL,this.sCurrentURL);
		
		HttpURLConnection httpLocalUrlConn = null;
		long lStartTime = 0;
		boolean https = sURL.toLowerCase().startsWith("https");
		
		try {
			
			setConnectTimeout();
						
			if (https){
				if (mSSLSocketFactory == null) {
					getSSLCertificate(sURL);
				}
				HttpsURLConnection.setDefaultSSLSocketFactory(mSSLSocketFactory);
				HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
			}
			
			lStartTime = System.currentTimeMillis();
			
			URL uSite = new URL(sURL);
			
			mCurrentObjectURL = sURL;
	
			httpLocalUrlConn = (HttpURLConnection) uSite.openConnection();
	
			httpLocalUrlConn
					.setRequestProperty("Connection", "Close");
	
			httpLocalUrlConn.setRequestMethod("GET");
	
			httpLocalUrlConn.setRequestProperty("User-Agent",
						"Mozilla/4.0 (compatible; MSIE 5.01; Windows NT 5.0)");
			//sets the referrer as a header to be sent along with the request
			if (!sPreviousURL.equals("")) {
				httpLocalUrlConn.setRequestProperty("Referer",
						sPreviousURL);
			}
	
	
			// Set output to true
			httpLocalUrlConn.setDoOutput(true);
			// Set input to true
			httpLocalUrlConn.setDoInput(true);
	
			// When mAutoRedirect is 1, HttpURLConnection follows redirects itself, and the time
			// measured includes every hop. mAutoRedirect is tested as > 0 for POST redirects, < 1
			// in the GET loop and != 1 here, so values other than 0 and 1 behave differently per
			// path.
			if (this.mAutoRedirect != 1){
				//Prevent redirections till we get cookie info
				//Otherwise we might lose all the cookies since the redirection
				//will be done internally
				httpLocalUrlConn.setInstanceFollowRedirects(false);
			}
	
			// Set cookies
			this.setCookies(httpLocalUrlConn);
	
			// Connect
			httpLocalUrlConn.connect();
			
			//in milli-seconds
			mConnectionTime = System.currentTimeMillis() - lStartTime ;
			// HTTPS connect time is reported as a fifth of the measured value, e.g. 500 ms becomes
			// 100 ms.
			if(https){
				mConnectionTime = mConnectionTime/5;
			}

			// getHeader throws for a status of 400 or more, which reaches the WPCustomerException
			// branch below.
			mURLHeaders = getHeader(httpLocalUrlConn);
			readStream(httpLocalUrlConn);
			// With the HTTPS scaling, the download time absorbs the rest of the connect time. For
			// example, a total of 1200 ms and a connect of 500 ms reported as 100 give 1100.
			mDownloadTime = System.currentTimeMillis() - lStartTime - mConnectionTime;
			
		} catch (WPCustomerException wpex) {
			m_logCAT.warn(wpex);//Get detailed log information in the message
			String sEMsg = wpex.getMessage();
			String sMsg = "Web server refused connection.";
			if (sEMsg == null) {
				sMsg = "Error opening the secure channel to server.";
			}
			throw new WPCustomerException(sMsg
					+ ExceptionUtilities.extractStackTrace(wpex));
		} catch (Exception ex) {
			m_logCAT.warn(ex);//Get detailed log information in the message
			this.trace("Time taken " + (System.currentTimeMillis() - lStartTime));
			String sEMsg = ex.getMessage();
			String sMsg = "Web server refused connection.";
			if (sEMsg == null) {
				sMsg = "Error reading the page. This error occurs when the browser connects to a site but doesn't receive any HTML from the web server.";
			}
			throw new WPCustomerException(sMsg
					+ ExceptionUtilities.extractStackTrace(ex));
		} finally{
			if (httpLocalUrlConn != null){
				httpLocalUrlConn.disconnect();
			}
		}
		return mDownloadTime;
	}


		

	/**
	  Sets the required security level.
	  @param iSecLevel can be 1 (personal key store and the server's certificate),
	  				 2 (Java key store with the client trust manager) or
	  				 3 (personal key store, Java key store and the server's certificate)
	 											   			 
	  @exception CynoVanException if some application level error is encounterd
	 */

	 public void setSecurityLevel(int iSecLevel)
				throws CynoVanException {

				System.setProperty("java.protocol.handler.pkgs",
				  					"com.sun.net.ssl.internal.www.protocol");

				 try{
					 
					 // Level 1 uses the personal key store for the client key and trusts only the
					 // certificate file. Level 2 leaves trust to WPX509TrustManager and sends no
					 // client key. Level 3 uses the personal key store and trusts the Java key
					 // store plus the certificate file.
					 switch (iSecLevel)
					 {
						case 1:
							{// iSecLevel == 1
						if(sPersonalKeyStore==null || sPersonalKeyStorePassword == null ||
						   sCertificate==null ||sPersonalKeyStore.equals("") ||
							 sPersonalKeyStorePassword.equals("") ||sCertificate.equals(""))

						{
								 // Passwords are shown as asterisks unless null or empty.
								 String sSSLErrorString="One or more SSL variables not set properly.\n"+
				 "Personal Keystore : "+sPersonalKeyStore+"\n"+
				 "Personal Keystore Password : " + (sPersonalKeyStorePassword == null || sPersonalKeyStorePassword.equals("") ? sPersonalKeyStorePassword : "********")+"\n"+
				 "Web Site Certificate file : "+sCertificate;

							   throw new CynoVanException(sSSLErrorString);
						}
						
						Class.forName ("com.sun.net.ssl.internal.ssl.Provider");
						Security.addProvider(new com.sun.net.ssl.internal.ssl.Provider());
						
						char[] passphrase = this.sPersonalKeyStorePassword.toCharArray();
						
						// Instantiate the keystore and load it with the client's password.
						kmf = KeyManagerFactory.getInstance("SunX509");
						ks = KeyStore.getInstance("JKS");
						ks.load(new FileInputStream(sPersonalKeyStore), passphrase);
						
						kmf.init(ks, passphrase);
						
						// CA certificate is used to authenticate server
						KeyStore ksSvr = KeyStore.getInstance("JKS");
						// Loading with null creates an empty key store, so the certificate added
						// below is the only trust anchor.
						ksSvr.load(null, null);
						CertificateFactory cf = CertificateFactory.getInstance("X.509");
						Certificate serverCert = cf.generateCertificate(
								new FileInputStream(sCertificate));
						ksSvr.setCertificateEntry("server",serverCert);
						
						tmf = TrustManagerFactory.getInstance("SunX509");
						tmf.init(ksSvr);
						
						ctx = SSLContext.getInstance("TLSv1");
						ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
					 	break;
						}
					 case 2:
						 {// iSecLevel ==2
						if(sJavaKeyStore==null||sJavaKeyStore.equals("") ||
						   sJavaKeyStorePassword==null||sJavaKeyStorePassword.equals(""))

						{
								 String sSSLErrorString="One or more SSL variables not set properly.\n"+
				 "Java Keystore : "+sJavaKeyStore+"\n"+
				 "Java Keystore Password : " + (sJavaKeyStorePassword == null || sJavaKeyStorePassword.equals("") ? sJavaKeyStorePassword : "********");

							   throw new CynoVanException(sSSLErrorString);
						}

								   System.setProperty("javax.net.ssl.trustStorePassword",
				sJavaKeyStorePassword);
								   System.setProperty("javax.net.ssl.trustStore",sJavaKeyStore);

								   Security.addProvider(new
			com.sun.net.ssl.internal.ssl.Provider());

								   X509TrustManager tm = new WPX509TrustManager();
								   KeyManager[] km = null;

								   // KeyManager's decide which key material to use.
								   // null means default
								   TrustManager[] tma = { tm };

								   ctx = SSLContext.getInstance("SSL");
				
								   ctx.init(km,tma,new java.security.SecureRandom());

								   break;
						 }

					 case 3:
						 {// iSecLevel == 3
						if(sPersonalKeyStore==null || sPersonalKeyStorePassword == null ||
						   sCertificate==null||sJavaKeyStore==null ||
								 sPersonalKeyStore.equals("") ||
								 sPersonalKeyStorePassword.equals("") ||
								 sCertificate.equals("") || sJavaKeyStore.equals(""))

						{
								 String sSSLErrorString="One or more SSL variables not set properly.\n"+
				 "Personal Keystore : "+sPersonalKeyStore+"\n"+
				 "Personal Keystore Password : " + (sPersonalKeyStorePassword == null || sPersonalKeyStorePassword.equals("") ? sPersonalKeyStorePassword : "********")+"\n"+
				 "Web Site Certificate file : "+sCertificate+"\n"+
                 "Java KeyStore : "+sJavaKeyStore;

							   throw new CynoVanException(sSSLErrorString);
						}
						
						Class.forName ("com.sun.net.ssl.internal.ssl.Provider");
						Security.addProvider(new com.sun.net.ssl.internal.ssl.Provider());
						
						char[] passphrase = this.sPersonalKeyStorePassword.toCharArray();
						
						// Instantiate the keystore and load it with the client's password.
						kmf = KeyManagerFactory.getInstance("SunX509");
						ks = KeyStore.getInstance("JKS");
						ks.load(new FileInputStream(sPersonalKeyStore), passphrase);
						
						kmf.init(ks, passphrase);
						
						// CA certificate is used to authenticate server
						KeyStore ksSvr = KeyStore.getInstance("JKS");
                         // A null password loads the store without checking its integrity.
                         ksSvr.load (new FileInputStream(sJavaKeyStore), null);
						CertificateFactory cf = CertificateFactory.getInstance("X.509");
						Certificate serverCert = cf.generateCertificate(
								new FileInputStream(sCertificate));
						// setCertificateEntry replaces any existing entry named "server" in the
						// loaded store.
						ksSvr.setCertificateEntry("server",serverCert);
						
						tmf = TrustManagerFactory.getInstance("SunX509");
						tmf.init(ksSvr);
						
						ctx = SSLContext.getInstance("TLSv1");
						ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
					 	break;
					 } // end iSecLevel == 3
					 default:
						 {
						  throw new CynoVanException("Invalid security option specified.");
						 }
					 } // end switch


				 } // end of try
				 catch(Exception ex) {
					// Every failure, including the validation errors above, becomes a new
					// CynoVanException that keeps only the message.
					m_logCAT.warn(ex);
					throw new CynoVanException(ex.getMessage());
				 }
				 // This is reached only on success. The new factory is not installed as the
				 // default here; the request methods install mSSLSocketFactory before each HTTPS
				 // connection.
				 mSSLSocketFactory = ctx.getSocketFactory();
			} //end of setSecuritylevel

	/*******************************************************************************
	 *                              getHeader
	 ******************************************************************************/

			/**
			  Checks the Http response code and returns the response headers.
			  @param conn the URLConnection to extract headers from
			  @return the headers, keyed by lower case header name */
			 private Hashtable getHeader(HttpURLConnection conn)
							 throws WPCustomerException{

		// First check for HTTP Response Code (HRC)
		// If HRC >= 400 then throws exception along with HRC
		checkResponseCode(conn);

				//Sets index to point at the first header information.
			int i = 1;
			// Index 0 is the status line, whose key is null, so headers start at 1. The first null
			// key ends the loop.
			String name = conn.getHeaderFieldKey(i);
			String value = "";
			m_logCAT.debug("=============Header============");
			Hashtable htbHeader = new Hashtable();

			for (; name != null; name = conn.getHeaderFieldKey(i))	{
				value = conn.getHeaderField(i);

				// With repeated headers such as Set-Cookie only the last value is kept; cookies
				// are read separately by getCookies.
				htbHeader.put (name.toLowerCase(),value);
				m_logCAT.debug( name + " : " + value);

				i++;
			}

			m_logCAT.debug("=============Header============");
			mURLHeaders = htbHeader;
			return htbHeader;
		} // end of get header

	private void checkResponseCode(URLConnection conn)
	throws WPCustomerException {

		int iRespCode = HttpURLConnection.HTTP_OK;
		String sResponseString = conn.getHeaderField(0);

		if (sResponseString == null || sResponseString.equals("")) {
			//no response line

		} else {
			//extract response code from header
			StringTokenizer st = new StringTokenizer(sResponseString);
			//ignore the http/1.0 part
			st.nextToken();
			// The second token of the status line is the code, e.g. "HTTP/1.1 404 Not Found" gives
			// 404 and throws with that whole line. A missing status line counts as 200. A
			// non-numeric or missing second token throws a runtime exception that the retry loops
			// do not catch. 3xx passes, so callers handle redirects.
			iRespCode = Integer.parseInt(st.nextToken());
		}

		//REDIRECTION CODE IS NOT DONE IN HERE
		if (iRespCode > 399) {
			// there's an error
			throw new WPCustomerException(sResponseString);
		}

	}

	// get the time for debugging or message printing
	static String getTime()
	{
		Date dtTimeStamp = new Date();
		return dtTimeStamp.toString();
	}

	/**
	 * return how many bytes were downloaded into the buffer.
	 * @return the downloaded size in bytes
	 */
	public int getSize()
	{
		return mSize;
	}
	
	public long getTimeToFirstByte(){
		return mTimeToFirstByte;
	}
	

	/*******************************************************************************
	 *                              getCookies
	 ******************************************************************************/

			/**
			     Reads in new cookie from Http response header.
			  @param  conn  HttpURLConnection whose cookies need to be read
			  @return boolean  True iff the response set at least one cookie
			  @exception none, but prints the stack trace on errors
			 */
	private boolean getCookies(HttpURLConnection conn) {

		int count = 1;
		String cookie = null;
		String key = null;
		boolean cookieExist = false;

		// return false if no connection
		if (conn == null) {
			return false;
		}

		try
			{
			// Name of field - usually "Set-Cookie"
			while((key = conn.getHeaderFieldKey(count)) != null)
				{
				if (key.equalsIgnoreCase("Set-Cookie"))
					{//make sure it's Set-Cookie
					cookie = conn.getHeaderField(count); //get Cookie
					String cookieName = null;
					// Attributes after the first ";" are dropped, e.g. "id=7; Path=/" is stored as
					// "id=7". Domain and path are ignored, so every stored cookie goes to every
					// host. A value without "=" throws, which stops the scan of the remaining
					// headers.
					int index = cookie.indexOf(";");
					if(index != -1) //cookie with attributes
						{
						cookie = cookie.substring(0, index);
						cookieName = cookie.substring(0,cookie.indexOf("="));
						}
					else //plain name=value cookie
						{
						cookieName = cookie.substring(0,cookie.indexOf("="));
						}
					//remove the old cookie if the vector already has the same name cookie
					for (int i = 0; i<vCookies.size();i++)
						{
						// The name match is case-sensitive. Because this method replaces any
						// same-named entry before adding, vCookies holds at most one cookie per
						// name, unless setCookies(Vector) supplies a list that breaks this.
						String oldCookie = (String) vCookies.get(i);
						String oldCookieName = oldCookie.substring(0,oldCookie.indexOf("="));
						if (oldCookieName.equals(cookieName))
							{
							vCookies.remove(i);
							}
						}
					// A replaced cookie moves to the end of the vector, and the Cookie header
					// follows this order.
					vCookies.add(cookie);  //add cookie to vector
					cookieExist = true;
					}  // end of if loop
				count++;
			} 
		return cookieExist;
		}
			catch(Exception e)
			{
				m_logCAT.warn("Exception while looking for cookies: "+ e);
				e.printStackTrace();
			}
				return cookieExist;

	}




			/*******************************************************************************
			 *                              setCookies
			 ******************************************************************************/

			/**
			     Sets all the stored cookies on an Https request.
			  @param  conn  HttpsURLConnection whose cookies need to be set
			 */
	private void setCookies(HttpsURLConnection conn) {

		HttpURLConnection hucHttpConnection = (HttpURLConnection) conn ;
		this.setCookies(hucHttpConnection);
				
	} // end of function


			/*******************************************************************************
			 *                              setCookies
			 ******************************************************************************/

			/**
			     Sets all the cookies received from Http  request on Http request later on
			 @param  conn  HttpURLConnection whose cookies need to be set
			 @exception none, but prints debugging info to stdout
			 */
			private void setCookies(HttpURLConnection conn) {
		String sModifyCookie = ""; // each of the cookies loaded in the vector


				// get the number of cookies.. so all the headers are blasted properly!
		int iNumCookies = vCookies.size();
		String sCookieString = ""; // the string to pass in.. to the cookies!
		if (iNumCookies > 0)	{
	
					// join all stored cookies into one Cookie header
					for (int count = 0; count < iNumCookies; count++) {
						// Cookies are joined with "; ", e.g. "a=1" and "b=2" give "a=1; b=2". An
						// empty vector sends no Cookie header.
						sModifyCookie = (String) vCookies.get(count);
						if (sCookieString.equals(""))				{
							sCookieString = sModifyCookie;
						} else {
							sCookieString = sCookieString + "; " + sModifyCookie;
						}
					} // end of set of cookies
					try				{
						// This has to run before the connection is opened. Afterwards
						// setRequestProperty throws IllegalStateException, which is only logged
						// here.
						conn.setRequestProperty("Cookie", sCookieString);
						this.trace("Cookies set : " + iNumCookies);
					}				catch(Exception e)				{
						m_logCAT.warn(e);
						System.out.println ("Exception setRequestProperty of Cookie: " + e.getMessage());
						e.printStackTrace();
					}
				}
	}	// end of setCookies
	
	
	public void trace(Object obj) { 
		m_logCAT_TRACE.debug( obj.toString() );
	}
	//to get the connection
	public HttpURLConnection getCurrentConnection() {
			return mCurrentConn;
	}
	
	public Date getConnectionStartTime(){
		return mConnStartTime;
	}
	
	public int getResourceID(){
		return mResourceID;
	}
	public void setResourceID(int id){
		mResourceID = id;
	}
	
	public String getCurrentURL(){
			return sCurrentURL;
	}
	
	public String getCurrentObjURL(){
			return mCurrentObjectURL;
	}
	
	public Hashtable getHeaders(){
			return mURLHeaders;
	}
	
	
	private void sleep(long lMilliSecs){
		try {
			// An interrupt ends the sleep early and is only logged; the thread's interrupted
			// status is not restored.
			Thread.sleep(lMilliSecs);
		}catch (Exception ex){
			m_logCAT.warn("Could not sleep in WPHttpClient");
		}
	}
	
	/**
	 * Clones the current HTTPClient object and returns 
	 * in back to the calling method.
	 * @return WPHttpClient
	 */
	public WPHttpClient cloneMe(){
		// The constructor calls setConnectTimeout with the default 25000 ms before mSocketTimeout
		// is copied. The process-wide read timeout stays at 25000 until the clone next sends a
		// request. Retry count, retry interval, frequency, bTestNow, summary XML and step download
		// time take their defaults.
		WPHttpClient cloneObj = new WPHttpClient(sSiteName);
		cloneObj.mAutoRedirect = mAutoRedirect;
		cloneObj.sleepInterval = sleepInterval;
		cloneObj.sBaseURL = sBaseURL;
		cloneObj.sPreviousURL = sPreviousURL;
		cloneObj.sCurrentURL = sCurrentURL;
		// Cookies, redirect list, SSL objects, properties and the current connection are shared by
		// reference. Cookies set through either object show up in both.
		cloneObj.vCookies       = vCookies;
		
		cloneObj.sPersonalKeyStore = sPersonalKeyStore;
		cloneObj.sJavaKeyStore = sJavaKeyStore;
		cloneObj.sCertificate = sCertificate;
		cloneObj.sPersonalKeyStorePassword = sPersonalKeyStorePassword;
		cloneObj.sJavaKeyStorePassword = sJavaKeyStorePassword;
		cloneObj.mSSLSocketFactory = mSSLSocketFactory;
		cloneObj.ctx = ctx;
		cloneObj.kmf = kmf;
		cloneObj.tmf = tmf;
		cloneObj.ks  = ks;
		cloneObj.stepNumber = stepNumber;
		cloneObj.mSize = mSize;
		cloneObj.mTimeToFirstByte = mTimeToFirstByte;
		cloneObj.mCurrentConn = mCurrentConn;
		cloneObj.mResourceID = mResourceID;
		cloneObj.mRedirectURLs = mRedirectURLs;
		cloneObj.mConnStartTime = mConnStartTime;
		cloneObj.mConnectionTime = mConnectionTime;
		cloneObj.mCurrentObjectURL = mCurrentObjectURL;
		cloneObj.mURLHeaders = mURLHeaders;
		cloneObj.iMaxRedirects = iMaxRedirects;
		cloneObj.mSocketTimeout = mSocketTimeout;
		cloneObj.mTimeStamp = mTimeStamp;
		cloneObj.mViewID = mViewID;
		cloneObj.mDownloadTime = mDownloadTime;
		cloneObj.iDebugLevel = iDebugLevel;
		cloneObj.updateDB = updateDB;
		cloneObj.skipImageDB = skipImageDB;
		
		cloneObj.mProperties = mProperties;
		cloneObj.mWarningThreshHold = mWarningThreshHold;
		cloneObj.mCriticalThreshHold = mCriticalThreshHold;
		cloneObj.mEventStatus = mEventStatus;
		cloneObj.mXML  = mXML;

		return cloneObj;
	}
}
