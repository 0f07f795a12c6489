/*
 * Queues transaction runs. parseXML picks out the children named transaction or
 * transaction_stress. execute reads each one's frequency, stress flag, start, stop and resource id
 * attributes, wraps the node in an ExecuteTransaction and queues a RunTransaction. Jobs flagged as
 * stress-running go to the front of the queue and the rest go to the back; on a worker thread each
 * job runs its transaction for the stop-minus-start duration.
 */
package com.cynovan.service.command.set;

import com.cynovan.service.command.base.CommandException;
import com.cynovan.service.command.base.CommandExecuter;
import com.cynovan.service.command.base.Statistics;
import com.cynovan.service.command.base.WPTask;
import com.cynovan.service.command.util.WorkerQueue;
import com.cynovan.service.transaction.ExecuteTransaction;
import com.cynovan.util.WPProperties;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Category;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WPTxExecuteCommand implements CommandExecuter,Statistics {

    // declare a CATEGORY variable
    private static final Category m_logCAT =
        Category.getInstance(WPTxExecuteCommand.class.getName()+".GENERAL");

    //CommandExecuter fields
    public static final String COMMAND_EXECUTE_TX = "TxExecuteCommand";

     // xml command attributes
	public static final String ATTR_RESOURCEID = "resourceid";
    public static final String ATTR_TIMESTAMP = "timestamp";
    public static final String ATTR_AGENT = "agent";
    public static final String ATTR_ADDRESS = "ip";
    public static final String ATTR_FREQUENCY = "scanfrequency";
    public static final String ATTR_STARTIME = "starttime";
    public static final String ATTR_STOPTIME = "stoptime";
    public static final String ATTR_TOTALUSERS = "totalusers";
    public static final String ATTR_DELAY = "delay";
	public static final String ATTR_ISSTRESSRUNNING = "stressrunning";

    private static SimpleDateFormat m_dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	WorkerQueue mWorkerQueue  = null;

	/**
	 * The thread count and timeout come from the Transaction section of WPProperties, with
	 * defaults of 5 and 600000 when the properties are absent.
	 */
	public WPTxExecuteCommand() {
        // sets thread count
		mWorkerQueue = new WorkerQueue(
						WPProperties.getInstance().getPropertyInt(
											"Transaction", "TxThreadCount", 5),
										"TxExecuteCommand",
						WPProperties.getInstance().getPropertyInt(
                                      "Transaction", "TxTimeout", 600000));
    }

	public void stop() {
		m_logCAT.info("Stopping Service");
		mWorkerQueue.stop();
    }

	public void pause() {
		m_logCAT.info("Pausing Service");
		mWorkerQueue.pause();
    }

	public void resume() {
		m_logCAT.info("Resuming Service");
		mWorkerQueue.resume();
    }

    /**
     * Expects the node list from parseXML. A missing frequency, starttime, stoptime or resourceid
     * attribute, a missing stressrunning attribute on a transaction node, or a frequency that is
     * not an integer throws out of the loop. Jobs already queued stay queued, and the remaining
     * nodes are not processed.
     */
    public boolean execute(Object txNodeList ) {
		Date dtStartTime = new Date();
		Date dtStopTime = new Date();
		// Declared outside the loop, so a transaction_stress node, which never sets the flag,
		// inherits the value from the previous transaction node in the list, or false if there is
		// none.
		boolean isStressRunning = false;

        Iterator iterator = ((List)txNodeList).iterator();
		while( iterator.hasNext() ) {

				Node nd = (Node)iterator.next();
				nd.normalize();

            // Get the attributes and values for the transaction element
			NamedNodeMap attrs = nd.getAttributes();

            // check validity of Frequency, 
            String sFrequency = attrs.getNamedItem(ATTR_FREQUENCY).getNodeValue();
            int iFrequency = Integer.parseInt(sFrequency);
            // The frequency attribute must still parse as an integer for a stress node, even
            // though the value is then replaced by -1.
            if(nd.getNodeName().equalsIgnoreCase("transaction_stress")) {
    			iFrequency = -1;
            }
            else {
    			String value = attrs.getNamedItem(ATTR_ISSTRESSRUNNING).getNodeValue();
    			// Boolean.valueOf yields true only for "true" in any letter case; any other text
    			// yields false.
    			isStressRunning = Boolean.valueOf(value).booleanValue();
            }

            // check validity of starttime
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			String sStartDate = attrs.getNamedItem(ATTR_STARTIME).getNodeValue();
            try {
				    // On failure the start keeps its earlier value: the time execute was entered
				    // for the first node, or the previous node's start for later nodes.
				    dtStartTime = dateFormat.parse(sStartDate);
            } catch(Exception ex) {
			    m_logCAT.error("Invalid start date : " + sStartDate + 
					    ". Defaulting to " + dtStartTime );
            }

            //  stop time
			String sStopDate = attrs.getNamedItem(ATTR_STOPTIME).getNodeValue();
            try {
				    dtStopTime = dateFormat.parse(sStopDate);
            } catch(Exception ex) {
				    // The default stop is the start plus two days and six hours: 172,800,000 +
				    // 21,600,000 = 194,400,000 ms.
				    dtStopTime = new Date(dtStartTime.getTime() + 
                            (24*60*60*1000*2) + (24*60*60*1000/4));
			    m_logCAT.error("Invalid stop date : " + sStopDate + " defaulting to " + dtStopTime );
            }

            // resource id
			String sResourceId = attrs.getNamedItem(ATTR_RESOURCEID).getNodeValue();


            // create execute transaction object
			ExecuteTransaction et = new ExecuteTransaction(nd);
			et.setTxWithStress( isStressRunning );
			et.setFrequency( iFrequency );

			// create a worker job
			RunTransaction job = new RunTransaction(et,
                                        dtStopTime.getTime() - dtStartTime.getTime(),
									sResourceId);

			//if stress then add to the top of the queue
			if(isStressRunning)
                mWorkerQueue.insertJob(job);
			else
				mWorkerQueue.addJob(job);
        }

        return true;
    }

    /**
     * Only direct children are checked, case-insensitively, and nothing is validated here. The
     * method never throws, and an element with no matching children yields an empty list.
     */
    public Object parseXML(Node xml ) throws CommandException {
        List llTxList = new ArrayList();
		NodeList nodeList  = xml.getChildNodes();

        for(int w=0; w<nodeList.getLength(); w++) {
            Node node = nodeList.item(w);
            if( node.getNodeName().equalsIgnoreCase("transaction") ||
				node.getNodeName().equalsIgnoreCase("transaction_stress" )){
                llTxList.add(node);
            }
        }

        return llTxList;
    }

    public String getName() {
        return WPTxExecuteCommand.class.getName();
    }

    public long getAvgExecTime() {
        return mWorkerQueue.getAvgExecTime();
    }
    public long getAvgQueueTime() {
        return mWorkerQueue.getAvgQueueTime();
    }
    public int getQueueSize() {
        return mWorkerQueue.getQueueSize();
    }

	/**
	 * Task Class to run the transaction Task
	 *
	 */
	class RunTransaction extends WPTask {
		public String sUIResourceID;
		public long duration;
		public ExecuteTransaction tx;

		public RunTransaction(ExecuteTransaction tx, long duration,
							  String sUIResourceID) {
			// The task name carries the transaction's name, and its step count is passed as the
			// task's second argument.
			super("Tx : " + tx.getTxName(), tx.getStepCount());
			this.tx = tx;
			this.duration = duration;
			this.sUIResourceID = sUIResourceID;
		}

		public void execute() {
			m_logCAT.info("Executing transaction: UIResourceID=" +
                        sUIResourceID);
			tx.go(duration);
			// The reference is released after the run returns.
			tx = null;
		}
   	}
}
