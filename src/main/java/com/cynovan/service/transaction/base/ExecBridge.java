package com.cynovan.service.transaction.base;

import com.cynovan.net.http.WPHttpClient;
import com.cynovan.service.transaction.ExecuteTransaction;
import com.cynovan.service.transaction.util.TransactionUtil;
import com.cynovan.service.transaction.xml.XmlUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.log4j.Category;
import org.mozilla.javascript.ScriptableObject;

public class ExecBridge extends ScriptableObject {
	
	private static final Category m_logCAT = Category.getInstance(ExecuteTransaction.class.getName() + ".GENERAL");
	
	WPHttpClient client = null;
	ExecuteTransaction txn = null;
	XmlUtil xmlUtil = null;
	TransactionUtil txUtil = null;
	
	public ExecBridge(){
	}
	
	/**
	 * This is the name scripts use to refer to this host object.
	 */
	public String getClassName() {
		return "ExecBridge";
	}
	
	/**
	 * This must run before any other bridge function. The client and txn fields stay null until
	 * then, and each argument must be of the cast type or a ClassCastException is thrown.
	 */
	public void jsFunction_initialize(Object client, Object txn, Object xmlUtil, Object txUtil) {
		this.client = (WPHttpClient)client;
		this.txn = (ExecuteTransaction)txn;
		this.xmlUtil = (XmlUtil)xmlUtil;
		this.txUtil = (TransactionUtil)txUtil;
	}

	public void jsFunction_addCookie(String cookie) {
		client.getCookies().add(cookie);
	}
	
	public void jsFunction_removeCookie(String cookie) {
		client.getCookies().remove(cookie);
	}
	
	//This one retrieves the session Id (the last cookie starting with "session")
	public String jsFunction_getSessionId() {
		int len = client.getCookies().size();
		String sessionID = "";
		for (int i=0; i<len; i++) {
			if(((String)client.getCookies().elementAt(i)).startsWith("session")) {
				sessionID = (String)client.getCookies().elementAt(i);
			}
		}
		return sessionID;
	}
	
	/**
	 * getURL
	 * 
	 * @param id
	 * @return String
	 * @throws Exception
	 */
	public String jsFunction_getURL(int id) throws Exception {
		// Fails loudly on a missing URL, so httpGet and httpPost never call with a null URL.
		String s = txn.getStep(id);
		
		if(s == null)
			throw new TxExecException("no URL defined for transaction item \"" + id + "\"");
		else
			return s;
	}

	public String jsFunction_getSendData(int id) {
		return txn.getPostData(id);
	}
	
	public String jsFunction_getSearchString(int id) {
		return txn.getMatch(id);
	}
	
	public String jsFunction_getPostData(int id) throws TxExecException {
		return txn.getPostData(id);
	}
	
	// This one returns the match string of the given step.
	public String jsFunction_getMatch(int id) {
		return txn.getMatch(id);
	}
	
	/**
	 * An empty searchStr always returns true.
	 */
	public boolean jsFunction_stringExists(String str, String searchStr) {
		return (str.indexOf(searchStr) != -1);
	}

	// -----------------------------------------------------------------------
	// call() --performs an HTTP call with the  specified inputs
	// -----------------------------------------------------------------------
	public String jsFunction_call(String method, String url, String data, String match) throws Exception {
		return txn.call(method, url, data, match);
	}
	
	// -----------------------------------------------------------------------
	// executeStep() --performs an HTTP call with the  specified inputs
	// -----------------------------------------------------------------------
	public String jsFunction_executeStep(String method, String url, String data, String match) throws Exception {
		return txn.executeStep(method, url, data, match);
	}
	
	//------------------------------------------------------------
	// httpGet(): perform a simple HTTP GET request
	//
	// This simply calls Call(), with GET and the step's URL
	//------------------------------------------------------------
	public String jsFunction_httpGet(int id) throws Exception {
		return txn.call("GET", this.jsFunction_getURL(id), null, this.jsFunction_getMatch(id));
	}
	
	//------------------------------------------------------------
	// httpPost(): perform a simple HTTP POST request
	//
	// This simply calls Call(), with POST and the step's URL,
	// Post Data, and 'match' string.
	//------------------------------------------------------------
	public String jsFunction_httpPost(int id) throws Exception {

		return txn.call("POST", this.jsFunction_getURL(id), this.jsFunction_getPostData(id), this.jsFunction_getMatch(id));
	}
	
	//------------------------------------------------------------
	// httpXMLPost(): perform a HTTP POST using XML
	//
	// This calls Call(), with POST and the step's URL, Post Data, and match string
	//------------------------------------------------------------
	public String jsFunction_httpXMLPost(int id) throws Exception {
		
		// Unlike httpPost, this reads the step directly, so a missing URL is not rejected here.
		String xmlRequest = txn.getPostData(id);
		String xmlURL = txn.getStep(id);
		String xmlSearchString = txn.getMatch(id);				
		
		return txn.call("POST", xmlURL, xmlRequest, xmlSearchString);
	}
	
	public String jsFunction_getString(String sBigString, String sStartString, String sEndString) throws Exception {
		return jsFunction_getStringOffs(sBigString, sStartString, sEndString, 0);
	}
	
	public String jsFunction_getStringOffs(String sBigString, String sStartString, String sEndString, int offset) throws Exception {
		return getString(sBigString, sStartString, sEndString, offset, false);
	}

	public String jsFunction_getInBetweenString(String sBigString, String sStartString, String sEndString, int offset) throws Exception {
		return getString(sBigString, sStartString, sEndString, offset, true);
	
	}

	
	/**
	 * The third argument selects which step field is replaced. The URL, send data and search
	 * string setters each pass a distinct code.
	 */
	public void jsFunction_replaceURL(int stepnum, String data) {
		txn.replaceStepData(stepnum, data, TxBase.URL_TYPE);
	}
	
	public void jsFunction_replaceSendData(int stepnum, String data) {
		txn.replaceStepData(stepnum, data, TxBase.SEND_DATA_TYPE);
	}
	
	public void jsFunction_replaceSearchString(int stepnum, String data) {
		txn.replaceStepData(stepnum, data, TxBase.SEARCH_STRING_TYPE);
	}
	
	public void jsFunction_trace(String message) {
		m_logCAT.info(message);
	}

	public String jsFunction_getTime() {
		// Uses Date.toString, so the text is in the JVM's default time zone.
		return (new Date()).toString();
	}
	
	public void jsFunction_setDebugLevel(int level) {
		client.setDebugLevel(level);
	}
	
	public void jsFunction_setSleepInterval(int interval) {
		client.setSleepInterval(interval);
	}
	
	public void jsFunction_setRetryCount(int count) {
		txn.setRetryCount(count);
	}
	
	public void jsFunction_setRetryInterval(int interval) {
		txn.setRetryInterval(interval);
	}

	//------------------------------------------
	// getVarValue
	//------------------------------------------
	public String jsFunction_getVarValue(String sHTMLString, String sFormVarName) {

		int iStartPos = 0;
		int iEndPos = 0;
		String sReturnString = null;
		String sSearchResult = null;
		// Positions come from the lowercased copy but are cut from sHTMLString, so the returned
		// value keeps its original case.
		String sBigString = sHTMLString.toLowerCase();
		String sVarName = sFormVarName.toLowerCase();
		
		//Find the FormName 
		sReturnString = "Error";  //Default return value is also error
		// A quoted name is tried first so the name is not matched inside another word. A bare
		// match is the fallback.
		iStartPos = sBigString.indexOf("\"" + sVarName + "\"", iStartPos);
		
		if (iStartPos < 0) {
			iStartPos = sBigString.indexOf(sVarName, iStartPos);
		}

		// Takes the first "value" after the name and the first pair of double quotes after that.
		// Single-quoted or unquoted attributes are not handled. Without the name, a "value" after
		// it or its pair of quotes, the default is returned.
		if (iStartPos >= 0) {
			iStartPos = sBigString.indexOf("value", iStartPos);
		}
		if (iStartPos >= 0) {
			iStartPos = sBigString.indexOf("\"", iStartPos) + 1;
			iEndPos = sBigString.indexOf("\"", iStartPos);
		}
		if (iStartPos <= 0 || iEndPos < 0) {
			return sReturnString;
		}
		
		sSearchResult = sHTMLString.substring(iStartPos, iEndPos);
		
		try {
			//get the value from the form var name
			sReturnString = sFormVarName + "=" + URLEncoder.encode(sSearchResult, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			m_logCAT.error("HTML encoding exception: ", e);
		}
		
		// "Error" is also returned if UTF-8 encoding fails.
		return sReturnString;
	}

	
	// local func to do all getting the string uses
	private String getString(String sBigString, String sStartString, String sEndString, int iOffset, boolean inBetween) {
		int iStartPos = sBigString.indexOf(sStartString, iOffset);
		int iEndPos = 0;

		if (iStartPos == -1) {
			m_logCAT.warn("Start string not found: " + sStartString);
			return "";
		}

		int adjustment = 0;

		if(inBetween)
			adjustment = sStartString.length();
		else
			adjustment = 1;

		// Without inBetween the end search starts one character past the match, so an end string
		// may overlap the start string. With "a<b>c</b>", start "<b>" and end "<", plain mode
		// returns "<b>c". inBetween mode searches from index 4 and returns "c".
		iEndPos = sBigString.indexOf(sEndString, iStartPos + adjustment);
		if (iEndPos == -1) {
			m_logCAT.warn("End string not found: " + sEndString);
			return "";
		}

		String sSearchResult;
		
		// The result never includes the end string. Only plain mode keeps the start string.
		if(inBetween) // get the characters after the start string
			sSearchResult = sBigString.substring(iStartPos + adjustment, iEndPos);
		else //returns the string *including* the match string
			sSearchResult = sBigString.substring(iStartPos, iEndPos);
		
		if (sSearchResult != null)
			return sSearchResult;
		else
			return "";
	} // private String getString(...)

}
