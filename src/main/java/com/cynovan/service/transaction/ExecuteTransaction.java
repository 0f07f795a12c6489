/*
 * Runs a transaction described by an XML DOM node, either once or as a stress test with many
 * concurrent copies. executeTestNow fetches the XML for a resource id, parses it and takes the
 * first transaction node the command element yields. It then calls go, which builds one child
 * ExecuteTransaction per simulated user from a deep copy of that node and runs it inline or on its
 * own thread in a shared static thread group. Each child's run parses steps and thresholds in
 * loadXMLandInit, then performSteps evaluates the node's action script in a Rhino scope. Children
 * reach the parent through mExTxMain, whose mIsStopTime flag and mThreadCount counter coordinate
 * shutdown in stop.
 */
package com.cynovan.service.transaction;

import com.cynovan.admin.ui.WPTrayIcon;
import com.cynovan.net.internalcomm.CommunicationQueue;
import com.cynovan.service.command.set.WPTxExecuteCommand;
import com.cynovan.service.transaction.base.ExecBridge;
import com.cynovan.service.transaction.base.TxBase;
import com.cynovan.service.transaction.util.GetTransactionXML;
import com.cynovan.util.WPProperties;
import com.cynovan.util.exception.WPCustomerException;

import java.io.PrintStream;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Category;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.parsers.DOMParser;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ExecuteTransaction extends TxBase {

  /**
   * go compares node names against these case-insensitively to choose between a single user and a
   * stress run.
   */
  public final static String TRANSACTION_NODE = "transaction";
  public final static String STRESS_NODE = "transaction_stress";

  /**
   * Two categories let stress-thread logging be tuned apart from general logging.
   */
  private static final Category m_logCAT = Category.getInstance(
      ExecuteTransaction.class.getName() + ".GENERAL");
  private static final Category m_logCAT_STRESS = Category.getInstance(
      ExecuteTransaction.class.getName() + ".STRESS");

  protected String mXmlFile = null;

  protected Hashtable mData = null;

  protected ParseUtil mParseUtil = new ParseUtil();

  protected String mTxAction = null;
  /**
   * Every parse method casts this to Element, so it must hold an element before go,
   * getNameAndNumberOfSteps or loadXMLandInit is called.
   */
  protected Node mTxNode = null;

  protected int mThreadNum = 0;
  /**
   * Static, so every parent in the JVM shares one group; stop nulls it once the threads have
   * ended, and go recreates it lazily.
   */
  protected static ThreadGroup mThreadGroup = null;

  /**
   * Children copy this reference in their constructor, but stop assigns a new Boolean rather than
   * changing this one, so children see a stop only by reading mExTxMain.mIsStopTime.
   */
  protected Boolean mIsStopTime = Boolean.FALSE;

  /**
   * Null on a root object and set on each per-user child built in go.
   */
  protected ExecuteTransaction mExTxMain = null;

  //variable for keeping the count of the number of steps in a transaction
  protected int mStepCount = 0;

  //variable used for keeping the track of the total number of threads created
  protected int mThreadCount = 0;

  protected int mForceThreadCount = 1;
  protected boolean mForceStressTest = false;

  /**
   * Force a stress test on a non-stress transaction.
   */
  public void setForceStressTest(boolean force, int threadCount) {
    // When force is true, go ignores the node name and runs threadCount users, starting them 50 ms
    // apart.
    mForceStressTest = force;
    mForceThreadCount = threadCount;
  }

  // This function sets the Transaction with Stress Flag
  public void setTxWithStress(boolean txWithStressFlag) {
    isTxWithStress = txWithStressFlag;
  }

  //This methods takes keeps the number of threads and there duration from the XML
  //depending upon the node name and this.mTxNode
  public void go(long ms) {
    long timeStarted = System.currentTimeMillis();

    // The cast assumes an element; an element with no children ends go before any user runs, and
    // stop is then not called.
    Element e = (Element) mTxNode;
    if(!e.hasChildNodes()) {
      m_logCAT.fatal("Transaction/Stress Test XML is incorrect..!!");
      return;
    }

    //keep the number of useres for running the stress test
    int totalUsers = 0;
    //in milliseconds
    int delay = 0;

    //depending upon the name of node this is the code for the parsing

    if (mForceStressTest || e.getNodeName().equalsIgnoreCase(STRESS_NODE)) {
      // Forcing takes precedence over the stress node's own attributes.
      if (mForceStressTest) {
        totalUsers = mForceThreadCount;
        delay = 50;  // Just use a constant delay.
      } else {
        NamedNodeMap nnm = e.getAttributes();
        // A missing totalusers or delay attribute makes getNamedItem return null, so getNodeValue
        // throws; an unparseable value falls back to 50.
        totalUsers = mParseUtil.parseInt(nnm.getNamedItem("totalusers").
                                         getNodeValue(), 50);
        delay = mParseUtil.parseInt(nnm.getNamedItem("delay").getNodeValue(),
                                    50);
      }
    } else if (e.getNodeName().equalsIgnoreCase(TRANSACTION_NODE)) {
      // A plain transaction node means one user; any other node name leaves totalUsers at 0, so no
      // user runs and go goes straight to stop.
      totalUsers = 1;
    }

    //create multiple threads depending upon the number users
    //run the for loop for that many time
    for (int thread = 0; thread < totalUsers && !mIsStopTime; thread++) {
      // The loop condition also ends user creation early once stop has set mIsStopTime.
      m_logCAT.debug("inside go .. thread = " + thread);

      // each user walks its own copy of the node: a DOM is not safe for concurrent readers
      ExecuteTransaction et = new ExecuteTransaction(new DocumentImpl().importNode(mTxNode, true), this);

      m_logCAT.debug("inside go ..started thread thread = " + (thread + 1));

      // With more than one user each child gets its own thread; with one user the child runs on
      // the calling thread, so go blocks until it finishes.
      if (totalUsers > 1) {
        m_logCAT_STRESS.debug("Creating stress thread = " + thread);
        WPTrayIcon.getInstance().showInfoMessage("Running CynoVan Stress Test");

        // The parent flag makes stop wait on the thread group; the child flag keeps its run
        // looping and suppresses retries and event raising.
        isUnderStress = true;
        et.isUnderStress = true;
        et.mThreadNum = thread;

        if (mThreadGroup == null) {
          mThreadGroup = new ThreadGroup("stresstest");
        }

        // Joining the shared group lets stop interrupt every stress thread with one call.
        Thread t = new Thread(mThreadGroup, et );
        t.start();
        try {
          // Staggers thread starts: with 10 users and a 50 ms delay, the last thread starts about
          // 450 ms after the first.
          Thread.sleep(delay);
        } catch (InterruptedException ee) {
        }
      } else {
        WPTrayIcon.getInstance().showInfoMessage("Running CynoVan Performance Test");

        //if not stress test, then start doing a run on the object who loaded me,
        //main has loaded the object and hence will also pass the stopping of the caller.

        et.run();
        // Drops the back reference once the inline run has returned.
        et.mExTxMain = null;
      }
      // Counts started users; stress children decrement it as they exit, and stop waits for it to
      // reach zero.
      mThreadCount++;
    }

    //waits until the requested duration has elapsed
    if (totalUsers > 1 && ms > 0) {
      //sleep here
      while (true) {
        // Elapsed time since go began; e.g. ms=10000 with 3000 elapsed sleeps 7000 ms, and the
        // loop re-checks after each wake, so an interrupt only cuts one sleep short. Only
        // multi-user runs with a positive duration wait here.
        long sleepDuration = System.currentTimeMillis() - timeStarted;
        if (sleepDuration < ms) {
          //sleep for the remaining time
          sleepDuration = ms - sleepDuration;

          if (sleepDuration > 0) {
            try {
              Thread.sleep(sleepDuration);
              continue;
            } catch (InterruptedException ee) {
              //just sleep if interrupted
              continue;
            }
          }
        }
        break;
      }
    }

    // Ends the run: for stress runs this blocks until every child thread has exited.
    stop();
  }

  /**
   * Counted only by the single-node constructor; objects built by the other constructors report 0.
   */
  public int getStepCount() {
    return mStepCount;
  }

  public String getTxName() {
    return this.mTxName;
  }

  public void stop() {
    m_logCAT.debug("woo hoo.. inside stop alarm...!!!");

    // Stress children hold their own reference to the old Boolean, so setting the parent's field
    // is what makes them leave their loops.
    if (mExTxMain != null) {
      mExTxMain.mIsStopTime = Boolean.TRUE;
    }
    mIsStopTime = Boolean.TRUE;

    if (isUnderStress) {
      m_logCAT.debug("trying to interrupt the threads");

      // Polls once a second, interrupting the group each time, until every child has decremented
      // mThreadCount and no group thread is alive. Children only check the stop flag after an
      // iteration ends, so this lasts as long as the slowest run in progress.
      while (mThreadCount > 0 || mThreadGroup.activeCount() > 0) {
        mThreadGroup.interrupt();

        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
        }

      }
      m_logCAT.debug("yipeee .. all threads stopped...!!!");

      if (mThreadGroup != null) {
        mThreadGroup = null;
      }
      // Requests a collection once the stress threads have released their node copies.
      System.gc();
      m_logCAT.debug("Exiting out of the ghetto ...");
    }

  }

  /**
   * Constructor used to satisfy the need to re-instantiate this object with the
   * incoming Node object representing a stress test node.
   */
  public ExecuteTransaction(Node txNode, ExecuteTransaction et) {
    // Per-user child: inherits the parent's flags, frequency and name, but its own step count
    // stays 0 and its steps are parsed later in run.
    mExTxMain = et;

    isTxWithStress = et.isTxWithStress;
    mIsStopTime = et.mIsStopTime;
    mFrequency = et.mFrequency;
    mTxNode = txNode; // Important!
    mTxName = et.getTxName();

    mData = new Hashtable();
    // Each child gets its own data table and the parent's test-now flag.
    bTestNow = et.isbTestNow();
  }

  /**
   * Constructor for parsing out the name and number of steps of a transaction
   */
  public ExecuteTransaction(Node txNode) {
    mExTxMain = null;

    mData = new Hashtable();

    mTxNode = txNode;

    try {
      // A parse failure is only logged; the object keeps whatever name and count were set before
      // it.
      getNameAndNumberOfSteps();
    } catch (Exception e) {
      m_logCAT.fatal("Error parsing the transaction node : " + e.getMessage());
    }
  }

  /**
   * The main root.
   */
  public ExecuteTransaction(String xmlFile) {
    // Only the file path is kept; mTxNode stays null, so go or loadXMLandInit would fail until a
    // node is supplied.
    mXmlFile = xmlFile;

    mData = new Hashtable();
  }

  //find out the name and the number of steps
  void getNameAndNumberOfSteps() {

    Element e = (Element) mTxNode;
    NodeList nl = e.getChildNodes();
    int len = nl.getLength();

    for (int i = 0; i < len; i++) {
      Node n = nl.item(i);
      // Child names are lowercased, so Profile and ITEM match too; whitespace text nodes fall
      // through uncounted.
      String name = n.getNodeName().toLowerCase();

      if (name.equals("profile")) {
        Hashtable h = mParseUtil.getData(n);
        // With several profile children the last one's name wins.
        mTxName = mParseUtil.get(h, "name");
      } else if (name.equals("item")) {
        mStepCount++;
      }
    } //end of the for loop
    m_logCAT.debug("the name of tx is " + mTxName + " and it is has " +
                   mStepCount + " steps");

  }

  /**
   * Rebuilds per-run state from mTxNode: configuration properties, thresholds and ids from the
   * node's attributes, then steps, profile and indraaddress values from its children. run calls it
   * on every iteration, so each stress loop starts from freshly parsed steps.
   */
  void loadXMLandInit() {

    Element e = (Element) mTxNode;
    NodeList nl = e.getChildNodes();
    int len = nl.getLength();

    prpProperties = new Properties();

    prpProperties.setProperty("AgentNumber",
                              WPProperties.getInstance().
                              getProperty("Transaction", "AgentNumber"));
    prpProperties.setProperty("SequenceNumber",
                              WPProperties.getInstance().
                              getProperty("Transaction", "SequenceNumber"));
    prpProperties.setProperty("MailServer",
                              WPProperties.getInstance().
                              getProperty("Transaction", "MailServer"));
    prpProperties.setProperty("TransactionErrorEmail",
                              WPProperties.getInstance().
                              getProperty("Transaction", "TransactionErrorEmail"));

    // Called before the thresholds, steps and profile below are set.
    super.startAfresh();

    NamedNodeMap nnm = e.getAttributes();

    // These attributes must exist, or getNodeValue on null throws; unparseable values fall back to
    // 15000, 20000 and 0.
    iWarningThreshHold = mParseUtil.parseInt(nnm.getNamedItem(
        "warningthreshhold").getNodeValue(), 15000);
    iCriticalThreshHold = mParseUtil.parseInt(nnm.getNamedItem(
        "criticalthreshhold").getNodeValue(), 20000);
    iResourceId = mParseUtil.parseInt(nnm.getNamedItem("resourceid").
                                      getNodeValue(), 0);

    //if it is understress, then no retries are there
    if (!isUnderStress) {
      // A missing RetryCount is only logged; getAttribute then returns an empty string, which
      // parseInt turns into 0 after a second log line.
      if (null == nnm.getNamedItem("RetryCount")) {
        m_logCAT.error("RetryCount is empty in transaction. resourceid: " +
                       iResourceId);
      }
      iWholeTxRemainingRetryCount = mParseUtil.parseInt(e.getAttribute(
          "RetryCount"), 0);

      // Outside stress runs the requestid attribute must be present.
      lRequestID = nnm.getNamedItem("requestid").getNodeValue();
    } else {
      // Stress users get no retries and report request id "0".
      iWholeTxRemainingRetryCount = 0;
      lRequestID = "0";
    }

    nnm = null;

    int txIndex = 0;

    // Addresses are numbered from 1, so the first indraaddress child becomes property
    // IndraAddress1.
    int iIndraaddress = 1;

    //perform two passes on this
    for (int pass = 0; pass < 2; pass++) {

      // Pass 0 adds steps and addresses in document order; pass 1 reads the profile, so initialize
      // runs after every step is added, wherever profile appears among the children.
      for (int i = 0; i < len; i++) {
        Node n = nl.item(i);

        if (n == null || n.getNodeName() == null) {
          continue;
        }

        String name = n.getNodeName().toLowerCase();

        // getData returns null for a node with no children, so empty elements and bare text nodes
        // are skipped.
        Hashtable h = mParseUtil.getData(n);

        if (h != null) {

          if (name.equalsIgnoreCase("profile")) {
            //set the name and action
            if (pass == 1) {
              mTxName = mParseUtil.get(h, "name");
              mTxAction = mParseUtil.get(h, "action");
              super.initialize();
            }
          } else if (name.equalsIgnoreCase("item")) {
            //add a step
            if (pass == 0) {

              TxStepDataX tsdx = new TxStepDataX();
              tsdx.iResourceId = iResourceId;
              tsdx.sSearchString = mParseUtil.get(h, "match");
              tsdx.sUrl = mParseUtil.getURL(h);
              tsdx.sData = mParseUtil.get(h, "data");
              // Unlike the attributes, viewid has no fallback: a missing value arrives as "" and
              // throws NumberFormatException, aborting this run.
              tsdx.iViewId = Integer.parseInt(mParseUtil.get(h, "viewid"));
              // Steps are numbered from 1 in document order.
              txIndex++;
              super.addStep(txIndex, tsdx);
            }
          } else if (name.equalsIgnoreCase("indraaddress")) {
            //collect the indra addresses as numbered properties
            if (pass == 0) {
              prpProperties.setProperty("IndraAddress" + iIndraaddress,
                                        mParseUtil.getString(n));
              iIndraaddress++;
            }
          }
        } //end of outside if
      }
    }

  }

  public String getMatch(int id) {
    // Reads the step added under id in loadXMLandInit, so valid ids run from 1 to the number of
    // items.
    return getTxStepData(id).sSearchString;
  }

  public void performSteps() throws Exception {
    // A fresh context and scope per call means no script state carries over between runs or stress
    // iterations.
    Context cx = Context.enter();
    //initialize the global objects
    Scriptable scope = cx.initStandardObjects(null);

    ScriptableObject.defineClass(scope, ExecBridge.class);
    // Create an object
    Scriptable sc = cx.newObject(scope, "ExecBridge");
    // The same bridge object is visible to the script under both transaction and tx.
    scope.put("transaction", scope, sc);
    scope.put("tx", scope, sc);

    scope.put("client", scope, cx.toObject(client, scope));

    scope.put("xmlutil", scope, cx.toObject(xmlUtil, scope));

    scope.put("txutil", scope, cx.toObject(txUtil, scope));

    // do_init hands client, this transaction and both utilities to the bridge's initialize; it is
    // called before the action so the action sees an initialized tx.
    cx.evaluateString(scope,
                      "function do_init(a, b, c, d) { tx.initialize(a, b, c, d) }",
                      "<do_init>", 1, null);
    Function fct = (Function) scope.get("do_init", scope);

    Object params[] = new Object[] {
        client, this, xmlUtil, txUtil}
        ;
    fct.call(cx, scope, scope, params);

    m_logCAT.debug("Starting executing the javascript for transaction " +
                   mTxName);
    // mTxAction is the profile's action text from pass 1 of loadXMLandInit; an empty action
    // evaluates to nothing.
    cx.evaluateString(scope, mTxAction, "<action>", 1, null);
    m_logCAT.debug("Finished executing the javascript for transaction " +
                   mTxName);

    // If the script throws, this line is not reached and the exception propagates to run.
    Context.exit();

    cx = null;
    scope = null;
    sc = null;

  }

  /**
   * The running engine.
   */
  public void run() {
    String sTxReference = "";

    // A non-stress run leaves after one successful pass; stress children repeat until the parent's
    // stop flag is set.
    do {
      m_logCAT_STRESS.debug("Running thread number " + mThreadNum);

      try {

        //Load the XML and do the initialization
        m_logCAT.debug("Load XML and Init (" + mExTxMain.mThreadCount + ")");
        // Reparsed on every iteration, so each pass starts with a fresh step list.
        loadXMLandInit();
        //Do the steps which are present in the document
        m_logCAT.debug("Performing Steps (" + mExTxMain.mThreadCount + ")");
        try {
          performSteps();
        } catch (WrappedException we) {
          // a Java exception thrown inside the script arrives wrapped by Rhino
          throw we.getWrappedException() instanceof WPCustomerException ? (Exception) we.getWrappedException() : we;
        }
        m_logCAT.debug("Done Performing Steps (" + mExTxMain.mThreadCount +
                       ")");

        //Reset the retry counter
        iWholeTxRemainingRetryCount = 0;

        //a single run is enough unless the thread is used for stress testing
        if (!isUnderStress) {
          break;
        }

      } catch (WPCustomerException e) {
        // Customer errors are logged at info level; only a non-stress run raises them as an event,
        // so stress users log them and loop again.
        m_logCAT.info("Exception encountered. isUnderStress = " + isUnderStress,
                      e);
        if (!isUnderStress) {
          raiseEvent(e);
        }

      } catch (Exception e) { // We should never get here.
        m_logCAT.error("ExecuteTx Exception (txname=" + mTxName +
                       "), isUnderStress = " + isUnderStress, e);
      }

      // Kill 'em if they're dying!
      if ( mExTxMain==null || mExTxMain.mIsStopTime.booleanValue()) {
        // Synchronized on the parent because many child threads update the same counter.
        if ( mExTxMain!=null) synchronized (mExTxMain) {
          mExTxMain.mThreadCount--;
        }
        m_logCAT_STRESS.debug("threads remaining " + mExTxMain.mThreadCount);
        m_logCAT_STRESS.debug("exiting out of thread " + mThreadNum);
        break;
      }
    } while (isUnderStress);

    // Step status is appended only for a database-connected run that is neither under stress nor
    // flagged as a stress transaction.
    if (isDBConnect && !isUnderStress &&
        !isTxWithStress) {
      super.appendExecutedStepsStatus();
    }

    m_logCAT_STRESS.debug("Outside Loop (" + mExTxMain.mThreadCount + ")");
    // Every exit from the loop reaches this.
    super.finalizeStuff();
  }

  public static void main(String[] args) throws Exception {
    WPProperties.getInstance().load();
    // Accepts one to three arguments: resource id, optional thread count, optional run duration in
    // ms.
    if (args.length == 0 || args.length > 3) {
      System.err.println("USAGE: TxRun <Resource ID> [Thread Count]");
      System.exit(0);
    }

    int resourceID = Integer.parseInt(args[0]);
    int threadCount = 1;
    // Passed to go as the stress run's duration, not as a start gap.
    long delay = 10000; // Default to 10 seconds.

    if (args.length >= 2) {
      threadCount = Integer.parseInt(args[1]);
    }
    if (args.length == 3) {
      delay = Long.parseLong(args[2]);
    }

    System.err.println("Executing tx for " + resourceID + " (" + threadCount +
                       ")...");

    executeTestNow(resourceID, threadCount, delay, new PrintStream(System.out));
    // The results go out on the communication queue.
    CommunicationQueue.waitUntilSent();
    // Exits only after waitUntilSent has returned.
    System.exit(0);
  }

  /**
   * Test Now.
   */
  public static void executeTestNow(int resourceId,
                                    int threadCount,
                                    long delay,
                                    PrintStream out) {
    try {
      // Fetches the transaction XML for the resource; any failure from here on is caught and
      // logged below.
      String xml = GetTransactionXML.getXML(resourceId);

      m_logCAT.info("Transaction XML for TestNow: " + xml);

      DOMParser parser = new DOMParser();
      // The handler only logs; fatalError does not rethrow, so what follows a fatal error is left
      // to the parser.
      parser.setErrorHandler(new ErrorHandler() {
        public void warning(SAXParseException ex) {
          m_logCAT.error(ex);
        }

        public void error(SAXParseException ex) {
          m_logCAT.error(ex);
        }

        public void fatalError(SAXParseException ex) throws SAXException {
          m_logCAT.error(ex);
        }
      }
      );

      // Dropping ignorable whitespace keeps child lists to the elements the parsers look for.
      parser.setFeature(
          "http://apache.org/xml/features/dom/include-ignorable-whitespace",
          false);
      // do not resolve external entities or DTDs
      parser.setFeature(
          "http://xml.org/sax/features/external-general-entities", false);
      parser.setFeature(
          "http://xml.org/sax/features/external-parameter-entities", false);
      parser.setFeature(
          "http://apache.org/xml/features/nonvalidating/load-external-dtd",
          false);

      parser.parse(new InputSource(new StringReader(xml)));

      Element e = parser.getDocument().getDocumentElement();

      Node node = null;
      // Takes the first child of the root named command, compared case-insensitively.
      if (e.hasChildNodes()) {
        NodeList nl = e.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
          Node n = nl.item(i);
          if (n.getNodeName().equalsIgnoreCase("command")) {
            node = n;
            break;
          }
        }
      }
      if (node == null) {
        m_logCAT.info("Unable to find the command node.");
      }

      WPTxExecuteCommand ec = new WPTxExecuteCommand();
      // The command's parseXML result is used as a list of transaction nodes, and only its first
      // element is run.
      List list = (List) ec.parseXML(node);
      if (list == null) {
        m_logCAT.info("The transaction list is null.");
      }

      ExecuteTransaction et = new ExecuteTransaction((Node) list.get(0));

      // More than one thread forces a stress run with that many users; a zero duration becomes
      // 10000, so go keeps the run going 10 s before stopping.
      if (threadCount > 1) {
        et.setTxWithStress(true);
        et.setForceStressTest(true, threadCount);

        delay = (delay == 0) ? 10000 : delay;
      }

      // The child constructor copies this flag into every per-user copy.
      et.setbTestNow(true);
      et.go(delay);
    } catch (Exception ex) {
      m_logCAT.error("Error in executeTransactionLocally: ", ex);
    }
  }

  /**
   * Helpers that read a node's element children into a map keyed by lowercased name, holding each
   * child's trimmed text.
   */
  class ParseUtil {
    String getString(Node n) {
      // Joins only direct text and CDATA children, ignoring nested elements; e.g. " a" text, CDATA
      // "b" and " " text give "ab" after trim.
      StringBuffer sb = new StringBuffer("");
      if (n.hasChildNodes()) {
        NodeList nl = n.getChildNodes();
        int len = nl.getLength();
        // Handle CDATA
        for (int i = 0; i < len; i++) {
          Node cn = nl.item(i);
          if (cn != null) {
            int type = cn.getNodeType();
            if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
              sb.append(cn.getNodeValue());
            }
          }
        }
      }
      return sb.toString().trim();
    }

    Hashtable getData(Node n) {
      Hashtable h = null;
      // Null when the node has no children, but an empty table when it has only text; repeated
      // child names keep the last value.
      if (n.hasChildNodes()) {
        h = new Hashtable();
        NodeList nl = n.getChildNodes();
        int len = nl.getLength();
        for (int i = 0; i < len; i++) {
          Node cn = nl.item(i);
          if (cn != null && cn.getNodeType() == Node.ELEMENT_NODE) {
            String nodeName = cn.getNodeName();
            if (nodeName != null) {
              nodeName = nodeName.toLowerCase();
            } else {
              nodeName = "Unknown-" + System.currentTimeMillis();
            }
            h.put(nodeName, getString(cn));
          }
        }
        return h;
      }
      return h;
    }

    String get(Hashtable h, String key) {
      // A null table gives null while a missing key gives "", so callers can tell the two apart.
      if (h == null) {
        return null;
      }

      String s = (String) h.get(key);
      if (s == null) {
        return "";
      }

      return s;
    }

    String getURL(Hashtable h) {
      return get(h, "url");
    }

    int parseInt(String s, int iDefault) {
      int i = iDefault;

      // Any failure, including a null string, returns the default after logging; e.g. "abc" with
      // default 50 gives 50.
      try {
        i = Integer.parseInt(s);
      } catch (Exception ex) {
        m_logCAT.error(
            "ExecuteTransaction:ParseUtil : Could not parse integer " + s);
      }

      return i;
    }
  } // end class ParseUtil

}
