/*
 * Builds XML text fragments by string concatenation: exception responses, object and summary
 * measurement records, alerts, command lists with agent status heartbeats, transaction and
 * stress-transaction blocks with profile and step items, site-performance blocks and address
 * lists. Every method is static and only reads its arguments and the clock, so calls share no
 * state. Header and footer methods return only an opening or a closing tag, and the caller must
 * join header, child nodes and the matching footer in that order, because nothing here checks
 * nesting. Most dates go through convertToGMT, while transaction and stress headers use
 * convertToXMLFormat in the local zone, with the same pattern.
 */
package com.cynovan.service.command.set;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * This class is responsible for generating XML commands and responses
 * based on requested action parameters
 * The XML header is <?xml version="1.0"?>
 * 
 */
public class XMLGenerator
{
   private static final Category m_logCAT = Category.getInstance (XMLGenerator.class.getName() + ".GENERAL");

   /**
    * Generates response XML
    * @param sMsg
    * @param iCode
    * @return XML String
    */
   public static String generateResponseXML (String sMsg , int iCode)
   {
      // The message is escaped, so '<' or '&' in it keep the document well-formed; the code number
      // is written as plain decimal.
      String sXML = 
         generateXMLHeader ()
         + "<Exception>\n" 
         + "	<ExceptionCode>" + iCode + "</ExceptionCode>\n"
         + "	<ExceptionMessage>" + escape (sMsg) + "</ExceptionMessage>\n"
         + "</Exception>\n";
         
      return sXML;
   }
    
   /**
    * Builds one ObjectInfo record for a single downloaded object, with its URL, two GMT times,
    * type, agent, sequence, size and timing values as child elements in fixed order.
    */
   public static String generateDataInsertXMLNode (
                                                    int iResourceId,
                                                    int iViewId,
                                                    String sUrl,
                                                    Date dtTimeStamp,
                                                    Date dtObjectStartTime,
                                                    int iObjectType,
                                                    int iAgentNum,
                                                    int iSequenceNum,
                                                    int iObjectSize,
                                                    long iTimeToFirstByte,
                                                    long lDownloadTime)
   {
      // The buffer starts with the opening tag, so every later append lands inside ObjectInfo
      // until the closing tag is appended last.
      StringBuffer sbXML = new StringBuffer ("<ObjectInfo>\n");
      sbXML.append ("	<ResourceId>").append (iResourceId).append ("</ResourceId>\n");
      sbXML.append ("	<ViewId>").append (iViewId).append ("</ViewId>\n");
      // The URL goes inside CDATA, so '&' or '<' in a query string need no entity escaping and are
      // written exactly as given.
      sbXML.append ("	<URL><![CDATA[").append (sUrl).append ("]]></URL>\n");
      // convertToGMT renders the date in GMT; for example, new Date(0) becomes "1970-01-01
      // 00:00:00.000" whatever the host zone is.
      sbXML.append ("	<ObjectTimeStamp>").append (convertToGMT (dtTimeStamp)).append (
         "</ObjectTimeStamp>\n");
      sbXML.append ("	<ObjectStartTime>").append (convertToGMT (dtObjectStartTime)).append (
         "</ObjectStartTime>\n");
      sbXML.append ("	<ObjectType>").append (iObjectType).append ("</ObjectType>\n");
      sbXML.append ("	<AgentNumber>").append (iAgentNum).append ("</AgentNumber>\n ");
      sbXML.append ("	<Sequence>").append (iSequenceNum).append ("</Sequence>\n");
      sbXML.append ("	<ObjectSize>").append (iObjectSize).append ("</ObjectSize>\n ");
      sbXML.append ("	<TimeToFirstByte>").append (iTimeToFirstByte).append (
         "</TimeToFirstByte>\n");
      sbXML.append ("	<DownloadTime>").append (lDownloadTime).append ("</DownloadTime>\n");
      sbXML.append ("</ObjectInfo>\n");

      return sbXML.toString ();
   }    
   
          
   /**
    * Summary form of ObjectInfo: it carries schedule and actual times instead of timestamp and
    * start time, and has no object type or sequence; the size is a long here.
    */
   public static String generateSummaryDataInsertXMLNode (
                                                    int iResourceId,
                                                    int iViewId,
                                                    String sUrl,
                                                    Date dtScheduleTime,
                                                    Date dtActualTime,                                                    
                                                    int iAgentNum,
                                                    long iTimeToFirstByte,
                                                    long objectSize,
                                                    long lDownloadTime)
   {
      StringBuffer sbXML = new StringBuffer ("<ObjectInfo>\n");
      sbXML.append ("	<ResourceId>").append (iResourceId).append ("</ResourceId>\n");
      sbXML.append ("	<ViewId>").append (iViewId).append ("</ViewId>\n");
      sbXML.append ("	<URL><![CDATA[").append (sUrl).append ("]]></URL>\n");
      sbXML.append ("	<ScheduleTime>").append (
         convertToGMT (dtScheduleTime)).append ("</ScheduleTime>\n");
      sbXML.append ("	<ActualTime>").append (
         convertToGMT (dtActualTime)).append ("</ActualTime>\n");
      sbXML.append ("	<AgentNumber>").append (iAgentNum).append ("</AgentNumber>\n ");
      sbXML.append ("	<TimeToFirstByte>").append (
         iTimeToFirstByte).append ("</TimeToFirstByte>\n");
      sbXML.append ("	<ObjectSize>").append (objectSize).append ("</ObjectSize>\n");
      sbXML.append ("	<DownloadTime>").append (
         lDownloadTime).append ("</DownloadTime>\n");
      sbXML.append ("</ObjectInfo>\n");

      return sbXML.toString ();
   }
     
   /** Text for an element or a double-quoted attribute value: &, <, > and " as entities. */
   private static String escape (String s)
   {
      // Ampersands are replaced first, so the '&' inside entities added by the later replacements
      // is not escaped again; "a<b&c" becomes "a&lt;b&amp;c". String.valueOf turns a null message
      // into the text "null".
      return String.valueOf (s).replace ("&", "&amp;").replace ("<", "&lt;").replace (">", "&gt;").replace ("\"", "&quot;");
   }

   /**
    * Only generateResponseXML adds this declaration itself; callers building command lists or
    * other documents prepend it when they need one.
    */
   public static String generateXMLHeader ()
   {
      return "<?xml version=\"1.0\"?>\n";
   }
   
   /**
    * Opens a CommandList for one agent, stamped with the current time in GMT; the caller appends
    * command blocks and then generateCommandListFooter. With agent 7 the result starts
    * "<CommandList agent=\"7\" timestamp=\"".
    */
   public static String generateCommandListHeader (int iAgentNum)
   {
      return new StringBuffer("<CommandList agent=\"").append(iAgentNum).append("\" timestamp=\"").append(convertToGMT(new Date())).append("\">\n").toString ();
   }  
     
   public static String generateCommandListFooter ()
   {
      return "</CommandList>\n";
   }
   
   /**
    * Each generateCommandHeader overload opens a command element that generateCommandFooter
    * closes. The name is written between quotes as given.
    */
   public static String generateCommandHeader (String sCommandName)
   {
      return new StringBuffer("<command name=\"").append(sCommandName).append("\">\n").toString ();
   }
   
   public static String generateCommandHeader (String sCommandName , String sAttributes)
   {
      // sAttributes is inserted verbatim after a space, so the caller supplies complete
      // key="value" pairs; ("run", "x=\"1\"") gives <command name="run" x="1">.
      return new StringBuffer("<command name=\"").append(sCommandName).append("\" ").append(sAttributes).append(">\n").toString ();
   }
   
   public static String generateCommandHeader (String sCommandName , int iAgent)
   {
      // Adds the agent number as an attribute; the heartbeat builders below use this form.
      return new StringBuffer("<command name=\"").append(sCommandName).append("\" agent=\"").append(iAgent).append("\">\n").toString ();
   }
   
   public static String generateCommandHeader (String sCommandName , int iAgent , String sIP)
   {
      // The IP string is placed inside quotes as given, after the agent attribute.
      return new StringBuffer("<command name=\"").append(sCommandName).append("\" agent=\"").append(iAgent).append("\" ip=\"").append(sIP).append("\">\n").toString ();
   }  
   
   public static String generateCommandFooter ()
   {
      // Closes any of the four command header forms; one footer is needed per header.
      return "</command>\n";
   }
    
    /**
     * Returns a complete agentstatus command, header to footer, with the current date in GMT and a
     * UrlCycleInfo data block holding sequence, cycle and start date. It can be appended directly
     * between a command list header and footer.
     */
    public static String generateUrlHeartbeatNode(Date dtNow
                                        , int iAgent
                                        , int iSequence
                                        , int iCycle
                                        , Date dtStartDt)
    {
       String sXML = 
          generateCommandHeader ("agentstatus", iAgent) +
             "<date>" + convertToGMT (dtNow) + "</date>\n" + 
             "<data type=\"UrlCycleInfo\">\n" + 
             "<sequence>" + iSequence + "</sequence>\n" + 
             "<cycle>" + iCycle + "</cycle>\n" + 
             "<startdate>" + convertToGMT (dtStartDt) + "</startdate>\n" + 
             "</data>\n" + 
             generateCommandFooter ();
             
      return sXML;
    }    
    
    /**
     * Same agentstatus wrapper as the URL heartbeat, but with a TxInfo data block holding only the
     * start date. The parameter order differs: agent, start date, then current date.
     */
    public static String generateTxHeartbeatNode(int iAgent
                                        , Date dtStartDt
                                        , Date dtNow)
    {
       String sXML = 
          generateCommandHeader ("agentstatus", iAgent) +
             "<date>" + convertToGMT (dtNow) + "</date>\n" + 
             "<data type=\"TxInfo\">\n" + 
             "<startdate>" + convertToGMT (dtStartDt) + "</startdate>\n" + 
             "</data>\n" + 
             generateCommandFooter ();
             
      return sXML;
    }    
         
   /**
    * Opens a transaction element that generateTxFooter closes; profile and step nodes go between
    * them. Start and stop times are formatted in the local zone, not GMT. The boolean is written
    * as "true" or "false", and the attribute names, including the spelling "threshhold" and the
    * capitalised RetryCount, must match exactly what the reader expects.
    */
   public static String generateTxHeader (int iResourceId
                                        , int iWarningThreshhold
                                        , int iCriticalThreshhold
                                        , int iScanFrequency
                                        , Date dtStartTime
                                        , Date dtStopTime
                                        , boolean isStressRunning
                                        , int iRetryCount
                                        , String sRequestID)
   {
   
      String sXML = new StringBuffer("<transaction resourceid=\"")
      .append(iResourceId)
      .append("\" warningthreshhold=\"")
      .append(iWarningThreshhold)
      .append("\" criticalthreshhold=\"")
      .append(iCriticalThreshhold)
      .append("\" scanfrequency=\"")
      .append(iScanFrequency)
      .append("\" starttime=\"")
      .append(convertToXMLFormat(dtStartTime))
      .append("\" stoptime=\"")
      .append(convertToXMLFormat(dtStopTime))
      .append("\" ")
      .append("stressrunning")
      .append("=\"")
      .append(isStressRunning)
      .append("\" RetryCount=\"")
      .append(iRetryCount)
      .append("\" requestid=\"")
      .append(sRequestID)
      .append("\">\n")
      .toString (); 
             
      return sXML;
   }    

   
   /**
    * Opens a transaction_stress element, which only generateStressTxFooter closes, not
    * generateTxFooter. It adds user count and delay to the transaction attributes but has no retry
    * count, stress flag or request id, and its times are in the local zone.
    */
   public static String generateStressTxHeader (int iResourceId
                                        , int iWarningThreshhold
                                        , int iCriticalThreshhold
                                        , int iScanFrequency
                                        , Date dtStartTime
                                        , Date dtStopTime
                                        ,int iTotalusers
                                        ,int iDelay)
   {
      String sXML = 
         "<transaction_stress" +
         " totalusers=\"" + iTotalusers + "\"" +
         " delay=\"" + iDelay + "\"" +
         " resourceid=\"" + iResourceId + "\"" + 
         " warningthreshhold=\"" + iWarningThreshhold + "\"" + 
         " criticalthreshhold=\"" + iCriticalThreshhold + "\"" + 
         " scanfrequency=\"" + iScanFrequency + "\"" + 
         " starttime=\"" + convertToXMLFormat (dtStartTime) + "\"" +  
         " stoptime=\"" + convertToXMLFormat (dtStopTime) + "\"" + 
         ">\n";
             
      return sXML;
   }    
                

   
   public static String generateStressTxFooter ()
   {
      return "</transaction_stress>\n";
   }
    
   /**
    * Opens a siteperformance element that generateSPFooter closes. Its threshold attributes are
    * spelled "threshold", unlike the "threshhold" attributes of the transaction headers.
    */
   public static String generateSPHeader(int iScanFrequency, int iResourceID, int iViewID, String sUrl, int iWarningThreshold, int iCriticalThreshold)
   {
      // The URL here is an attribute value, not CDATA, so it is escaped.
      return new StringBuffer("<siteperformance scanfrequency=\"")
      .append(iScanFrequency)
      .append("\" resourceid=\"")
      .append(iResourceID)
      .append("\" viewid=\"")
      .append(iViewID)
      .append("\" url=\"")
      .append(escape (sUrl))
      .append("\" warningthreshold=\"")
      .append(iWarningThreshold)
      .append("\" criticalthreshold=\"")
      .append(iCriticalThreshold)
      .append("\">\n")
      .toString (); 
   }

   public static String generateSPFooter()
   {
      return "</siteperformance>\n";
   }
    
   /**
    * Concatenates one indraaddress node per element in vector order; an empty vector yields an
    * empty string. Each element is cast to String, so a non-String element throws
    * ClassCastException.
    */
   public static String generateIndraNodes (Vector vIndraAddresses)
   {
      StringBuffer sbXML = new StringBuffer ();
      
      for (int i = 0; i < vIndraAddresses.size (); i++)
      {
         sbXML.append (generateIndraNode ((String) vIndraAddresses.get (i)));
      }
      
      return sbXML.toString ();
   }
   
   public static String generateIndraNode (String sIndraAddress)
   {
      // The address is tab-indented and wrapped in CDATA, so it is written exactly as given.
      String sXML = "\t<indraaddress><![CDATA[" + sIndraAddress + 
      "]]></indraaddress>\n";
             
      return sXML;
   }  
   
   /**
    * Builds one profile node, with the name and action each in CDATA. The whitespace written after
    * the action's CDATA section becomes part of the action element's text.
    */
   public static String generateTxProfileNode (String sName, String sAction)
   {
      String sXML = 
             "    <profile>\n" +                
             "       <name><![CDATA["+ sName+ "]]>" + "</name>\n"+
             "       <action><![CDATA["+ sAction+ "]]>" +
             "       </action>\n"+
             "    </profile>\n" ;             
      return sXML;
   }
                     
   /**
    * Builds one item node for a transaction step, keyed by the step_id attribute. The data and
    * match CDATA sections are surrounded by newline and tab whitespace inside their elements, so a
    * reader has to trim the text to get the exact data and search string.
    */
   public static String generateTxStepNode (int iStepNum, String sUrl, int iViewid, String sData, String sSearchString)
   {
      String sXML =       
             "    <item step_id=\"" + iStepNum + "\">\n"+
             "    		<url><![CDATA["+sUrl+"]]>" + "</url>\n"+
             "    		<viewid>"+iViewid+"</viewid>\n"+
             "    		<data>\n"+
             "				<![CDATA["+sData+"]]>\n"+
             "    		</data>\n"+
             "    		<match>\n"+
             "				<![CDATA["+sSearchString+"]]>\n"+
             "    		</match>\n"+
             "    </item>\n" ; 
             
      return sXML;
   }                     
      
   public static String generateTxFooter ()
   {
      // Closes the element opened by generateTxHeader, not the stress header.
      return "</transaction>\n";
   }
   
   /**
    * Builds one Alert for a view, with status, GMT timestamp and schedule time, sequence, download
    * time, threshold, and the message last in CDATA. The download time and threshold are longs
    * written as plain decimal.
    */
   public static String generateAlertXMLNode (
                                                    int iViewId,
                                                    String sMsg,
                                                    int iStatus,                                                    
                                                    int iSequence,
                                                    long iDownloadTime,
                                                    long iThreshold,
                                                    Date dtTimeStamp,
                                                    Date scheduleTime)
   {
      StringBuffer sbXML  = new StringBuffer ();
      sbXML.append ("<Alert viewid=\"");
      sbXML.append(iViewId);
      sbXML.append("\" >\n");
      sbXML.append("	<Status>");
         sbXML.append(iStatus);
      sbXML.append("</Status>\n");   
      
      sbXML.append("	<ObjectTimeStamp>");
         sbXML.append(convertToGMT(dtTimeStamp));
      sbXML.append("</ObjectTimeStamp>\n");   
      
      sbXML.append("	<ScheduleTime>");
         sbXML.append(convertToGMT(scheduleTime));
      sbXML.append("</ScheduleTime>\n"); 
      
      sbXML.append("	<Sequence>");
         sbXML.append(iSequence);
      sbXML.append("</Sequence>\n");   
      
      sbXML.append("	<DownloadTime>");
         sbXML.append(iDownloadTime);
      sbXML.append("</DownloadTime>\n");
      
      sbXML.append("	<ThresholdValue>");
         sbXML.append(iThreshold);
      sbXML.append("</ThresholdValue>\n");
           
      sbXML.append("	<message><![CDATA[");
         sbXML.append(sMsg);
      sbXML.append("]]></message>\n");
      sbXML.append("</Alert>\n");
                        
      return sbXML.toString ();
   }
   
   public static String convertToGMT(Date dt)
   {
      // A new formatter is created on every call because SimpleDateFormat keeps mutable state and
      // is not safe to share across threads.
      SimpleDateFormat dtFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
      // Setting GMT makes the output independent of the host's default zone; new Date(0) always
      // gives "1970-01-01 00:00:00.000".
      dtFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
      String sGMTDate = dtFormatter.format(dt);
      
      return sGMTDate;
   }

   // Formats in the default (local) time zone
   public static String convertToXMLFormat(Date dt)
   {
      // Uses the same pattern as convertToGMT but leaves the default zone in place, so the same
      // instant differs between hosts: new Date(0) on a UTC+2 host gives "1970-01-01
      // 02:00:00.000".
      SimpleDateFormat dtFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
      String sDate = dtFormatter.format(dt);
      
      return sDate;
   }


    
}  //class end
