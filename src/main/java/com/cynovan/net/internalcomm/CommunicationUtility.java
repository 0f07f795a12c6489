/*
 * Posts an XML string once, synchronously, to the first of several server addresses that accepts
 * it, and reports only true or false to the caller. The XML goes out URL-encoded as a single
 * "commands=" form field, and addresses are tried in list order until one answers normally. When
 * none accepts, every address tried and each failure's stack trace are gathered into one error,
 * which is logged along with the XML itself.
 */
package com.cynovan.net.internalcomm;

import com.cynovan.net.http.WPHttpClient;
import com.cynovan.util.exception.ExceptionUtilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Category;

/** Utility for posting command XML to the CommandServlets.
  *
  */
public class CommunicationUtility
{

    private static final Category m_logCAT = Category.getInstance(CommunicationUtility.class.getName() + ".GENERAL");
    /**
     * Method to post XML to the first reachable CommandServlet
     *
     * @param sXML             The XML to be transferred
     * @param commandServlets  List of addresses to send the XML to
     * @return true if the XML was posted, false otherwise
     */
     public static boolean sendToCommandServlet(String sXML, List commandServlets)
    {
        WPHttpClient htcClient = new WPHttpClient("Alerter");
        htcClient.setRetryCount(3);
        htcClient.setRetryInterval(3000);

        // Starts true and is cleared only in the catch blocks; the missing-list and all-failed
        // cases both throw, so true comes back only after a post returned normally.
        boolean bSuccess = true;
        String sRequestXML = null;
        try
        {
            //Send the data
            sRequestXML = "commands=" +
                    URLEncoder.encode(sXML, "UTF-8");
            if (commandServlets == null || commandServlets.size() < 1)
                throw new Exception("Can not communicate with CommandServlet. No URL given.");
            boolean bPostSuccess = false;
            String sResponse = "";
            Iterator iterator = commandServlets.iterator();

            StringBuffer encounteredExceptions = new StringBuffer();
            StringBuffer commandServletURLs = new StringBuffer();
            while (iterator.hasNext())
            {
                try
                {
                    String commandServletURL = iterator.next().toString();
                    m_logCAT.debug("Sending to " + commandServletURL);
                    // Recorded before posting so the final error also lists the addresses that
                    // failed, in the order tried.
                    commandServletURLs.append(commandServletURL + "\n");
                    sResponse = htcClient.getRequestAnswer("POST", commandServletURL, sRequestXML, "Success");
                    bPostSuccess = true;
                    m_logCAT.debug("Sent to " + commandServletURL);
                    break;
                }
                catch (Exception ex)
                {
                    // Each per-address failure is logged only at info; one combined error follows
                    // once every address has failed.
                    m_logCAT.info(ex);
                    String exString = ExceptionUtilities.extractStackTrace(ex);
                    encounteredExceptions.append(exString + "\n");
                }
            }
            // With two addresses that both fail, the message holds both URLs, then the
            // "Exceptions:" heading, then both stack traces.
            if (!bPostSuccess)
                throw new Exception("Error : Could not post data to any of CommandServlet URLs" + "\n" +
                        commandServletURLs.toString() + "\n" +
                        "Exceptions" + ":" + "\n" +
                        encounteredExceptions.toString());
        }
        catch (UnsupportedEncodingException e)
        {
            m_logCAT.error("XML encoding exception: ", e);
            bSuccess = false;
        }
        catch (Exception ex)
        {
            // The XML is logged between marker lines, so the unsent commands can still be read
            // from the log.
            m_logCAT.error(ex);
            m_logCAT.info("=======================XML Start===================");
            m_logCAT.info(sXML);
            m_logCAT.info("=======================XML End=====================");
            bSuccess = false;
        }

        return bSuccess;
    }

}
