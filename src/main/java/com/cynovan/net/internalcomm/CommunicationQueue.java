/*
 * Sends strings to a list of server addresses in the background, where each addJob wraps the data
 * in a job that the inherited WorkerQueue runs later. A job URL-encodes its data into a single
 * "commands=" form field and POSTs it to the addresses in list order, stopping at the first that
 * answers without an exception. If a whole pass over the list fails, it is repeated one second
 * later, for up to five passes in all. Unless a list is passed in, the addresses come from the
 * Transaction/IndraAddress property list read when the queue is built.
 */
package com.cynovan.net.internalcomm;

import com.cynovan.net.http.WPHttpClient;
import com.cynovan.service.command.CommandServerInfo;
import com.cynovan.service.command.base.WPTask;
import com.cynovan.service.command.util.WorkerQueue;
import com.cynovan.util.WPProperties;
import com.cynovan.util.exception.CynoVanException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Category;

/**
 * Custom queue for sending collected data to indra
 *
 */
public class CommunicationQueue extends WorkerQueue
{
    /**
     * logger
     */
    protected static final Category m_logCAT = Category.getInstance(CommunicationQueue.class.getName() + ".GENERAL");
    protected static final Category m_logCAT_XML = Category.getInstance(CommunicationQueue.class.getName() + ".XML");

    /**
     * indra addresses
     */
    List m_indras = WPProperties.getInstance().getPropertyList("Transaction", "IndraAddress");
    /**
     * singleton instance
     */
    static CommunicationQueue mCommQueue = null;

    private CommunicationQueue()
    {
    	super(1, "CommunicationQueue");
    }

    public static CommunicationQueue getInstance()
    {
        if (mCommQueue == null)
        {
			mCommQueue = new CommunicationQueue();
        }
        return mCommQueue;
    }

    /**
      * Adds a new job to the queue. When it's processed the data will be send to the indra
      * @param data data to send to indra
	  */	
    public void addJob(String data)
    {
    	addJob(data, m_indras);
    }
    
    /**
     * Uses the given addresses instead of the configured ones; a null or empty list makes every
     * pass fail, so the job logs its retry error after five passes.
     */
    public void addJob(String data, List indras)
    {
        super.addJob(new CommunicationQueueJob(data, indras));
    }

    public static void main(String args[]) throws Exception
    {
        // Loads properties first because constructing the queue reads the address list from them.
        WPProperties.getInstance().load();
        //for testing
        CommunicationQueue q = new CommunicationQueue();
        for (int x= 0; x < 100; x++)
        {
            q.addJob("" + x);
        }

        waitUntilSent();
        System.exit(0);
    }

    /**
     * Waits until every job has been sent and left the task list, polling once a second, so an
     * exit after it drops no job still waiting or sending.
     */
    public static void waitUntilSent()
    {
        while (CommandServerInfo.getTaskList().hasMoreElements())
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e){}
        }
    }
    class CommunicationQueueJob extends WPTask
    {
        String m_data;
        List m_customIndras = null;
    	
        public CommunicationQueueJob(String data, List indras)
        {
            super("WPCommunicationJob", 1);
            m_data = data;
            m_customIndras = indras;
        }

        public void execute()
        {
			int retries = 0;
			try
            {
                // The send is evaluated before the counter, so as retries goes from 0 to 4 the
                // send runs up to five times with one second sleeps between; a true result ends
                // the loop at once.
                while (!sendToCommandServlet(m_data, m_customIndras) && retries < 4)
                {
                    Thread.sleep(1000);
                    retries++;
                }
                
                if (retries == 4)
                    m_logCAT.error("Unable to send data to Indra, retries failed.");
            }
            catch (Exception e)
            {
                // The send catches its own failures, so this is mainly reached when a sleep is
                // interrupted, ending the job without further passes.
                m_logCAT.error("Unable to send data to Indra, exception received.", e);
            }
        }

        private boolean sendToCommandServlet(String data, List indras)
        {
            WPHttpClient htcClient = new WPHttpClient("Alerter");
            String sServerURL = "";
            StringBuffer sbParameters;
            boolean bSuccess = false;

            htcClient.setRetryCount(3);
            htcClient.setRetryInterval(3000);
            try
            {
                //Send the data
                sbParameters = new StringBuffer();
                sbParameters.append("commands=");
                // The whole payload becomes one form field; the UTF-8 encoding turns spaces into
                // '+' and reserved characters into %XX escapes.
                sbParameters.append(URLEncoder.encode(data,"UTF-8"));
                String sRequestXML = sbParameters.toString();
                m_logCAT.debug("Sending the collected data to Indra");

                // Checked inside the try, so a missing list is caught below, logged and turned
                // into a false return rather than thrown out of the job.
                if (indras == null || indras.size() < 1)
                    throw new CynoVanException("Can not communicate with Indra. No URL given.");
                
                String sResponse = "";
                Iterator iter = indras.iterator();
                while (iter.hasNext())
                {
                    try
                    {
                        // Assigned before the post so the warning below names the address that
                        // failed; toString lets any element type serve as an address.
                        sServerURL = iter.next().toString();
                        m_logCAT.debug("Sending data to: " + sServerURL);
                        // A normal return counts as delivered and breaks out, leaving later
                        // addresses untried; an exception moves on to the next address.
                        sResponse = htcClient.getRequestAnswer("POST", sServerURL, sRequestXML, "Success");
                        bSuccess = true;
                        break;
                    }
                    catch (Exception ex)
                    {
                        m_logCAT.error("Warning : Could not post data to " + sServerURL);
                    }
                }
            }
            catch (UnsupportedEncodingException e)
            {
                m_logCAT_XML.error("XML encoding exception: " + e);
                System.out.println("Exception: " + e.getMessage());
                e.printStackTrace();
                bSuccess = false;
            } catch (Exception ex)
            {
                m_logCAT.error("Exception sending data to Indra", ex);
            }

            if (!bSuccess)
                m_logCAT.error("Error : Could not post data to any Indras");
            else
                m_logCAT.debug("Successfully sent the data to " + sServerURL);

            return bSuccess;
        }
    }
}
