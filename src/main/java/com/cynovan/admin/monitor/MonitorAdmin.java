/*
 * Polls a list of hosts for monitor status and turns the XML replies into ComponentDetail objects.
 * gatherData clears the collected results, then for each host fetches the reply through
 * MonitorClient.getStatus and feeds it to a SAX parser that calls back into this object.
 * startElement builds a ComponentDetail for each component element and attaches the detail
 * elements that follow to it. Results sit both in a Hashtable keyed by component name and in a
 * Vector in parse order, and getData copies the Vector out. Parse and connection errors are
 * printed and the next host is still polled.
 */
package com.cynovan.admin.monitor;

import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.ParserFactory;

public class MonitorAdmin extends HandlerBase implements MonitorConstants {
    private static final String DEFAULT_PARSER_NAME = "org.apache.xerces.parsers.SAXParser";

    /**
     * Holds one parsed component: its name, host, IP, numeric status with a readable label, and
     * its key/value details.
     */
    public class ComponentDetail {
        private String mName = null;
        private int mStatus = COMPONENT_STATUS_UNDEFINED;
        private String mHost = null;
        private String mIP = null;
        private String mStatusDesc = null;
        private Properties mDetails = null;

        /**
         * Expects a name shaped as type^host/ip, as MonitoredComponent builds it, so
         * "type^host/ip" splits into name "type", host "host" and IP "ip"; a name lacking either
         * separator makes nextToken throw NoSuchElementException.
         */
        public ComponentDetail(String name, int status) {
            StringTokenizer tk = new StringTokenizer(name,"^");
            mName = tk.nextToken();
            tk = new StringTokenizer(tk.nextToken(),"/");
            mHost = tk.nextToken();
            mIP = tk.nextToken();

            mStatus = status;
            switch (mStatus) {
                case COMPONENT_OK:
                    mStatusDesc = "Running";
                    break;
                case COMPONENT_UNSTABLE:
                    mStatusDesc = "Potential Problem";
                    break;
                case COMPONENT_FAILURE:
                    mStatusDesc = "Failure";
                    break;
                // Any code outside the three known ones, COMPONENT_STATUS_UNDEFINED included, gets
                // a label carrying the raw number.
                default:
                    mStatusDesc = "Unknown status: " + mStatus;
            }
            mDetails = new Properties();
        }

        public void addDetail(String key, String value) {
            mDetails.put(key, value);
        }

        public String getName() {
            return mName;
        }

        public String getHost() {
            return mHost;
        }

        public String getHostIP() {
            return mIP;
        }

        public int getStatus() {
            return mStatus;
        }

        public String getStatusDesc() {
            return mStatusDesc;
        }

        public Properties getDetails() {
            return mDetails;
        }

        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Component\n");
            buffer.append("\tName: " + mName + "\n");
            buffer.append("\tHost: " + mHost + "\n");
            buffer.append("\tIP:   " + mIP + "\n");
            buffer.append("\tDetails\n");
            // Details are listed in Hashtable key order, not in the order they were added.
            Enumeration names = mDetails.keys();
            while (names.hasMoreElements()) {
                String name = (String)names.nextElement();
                buffer.append("\t  " + name + "=" + mDetails.get(name) + "\n");
            }
            return buffer.toString();
        }
    } // end of Component Detail class

    private Parser mParser = null;
    /**
     * Keyed by component name, so a second component with the same name replaces the first here
     * while the Vector keeps both.
     */
    private Hashtable mData = null;
    private Vector mDataVector = null;
    /**
     * Detail elements are attached to this; it is set by each component start tag and carries over
     * from one parsed document to the next.
     */
    private ComponentDetail mCurrentComponent = null;
    private String[] mHosts = null;

    /**
     * One parser with this object as its handler is reused for every host; if creating it throws,
     * the exception is only printed.
     */
    public MonitorAdmin(String[] hosts) {
        try {
            mHosts = hosts;
            mParser = ParserFactory.makeParser(DEFAULT_PARSER_NAME);
            mParser.setDocumentHandler(this);
            mParser.setErrorHandler(this);
            mData = new Hashtable();
            mDataVector = new Vector();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void gatherData() {
        // Fresh collections each call keep rounds apart; within one round results build up over
        // all hosts.
        mData = new Hashtable();
        mDataVector = new Vector();
        if (mHosts != null && mHosts.length > 0) {
            String host = null;
            for (int x=0;x < mHosts.length;x++) {
                host = mHosts[x];
                try {
                    // Each reply is one responselist document holding every server's response on
                    // that host, so one parse covers all ports of the host.
                    mParser.parse(new InputSource(new StringReader(MonitorClient.getStatus(host))));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null, not an empty array, when nothing was collected.
     */
    public ComponentDetail[] getData() {
        ComponentDetail[] array = null;
        if (mDataVector != null && mDataVector.size() > 0) {
            array = new ComponentDetail[mDataVector.size()];
            mDataVector.copyInto(array);
        }
        return array;
    }


    public void startDocument() {
    }

    /**
     * mData is reset only in gatherData, so after each host's document this prints every component
     * gathered so far in the round, earlier hosts included.
     */
    public void endDocument() {
        Enumeration names = mData.keys();
        while (names.hasMoreElements()) {
            ComponentDetail cd = (ComponentDetail)mData.get(names.nextElement());
            System.err.println(cd.toString());
            System.err.println("========================");
        }
    }

    /**
     * Tags match case-insensitively and other elements such as response or componentlist are
     * ignored. A missing or non-numeric status makes parseInt throw, and a detail with no
     * component started yet throws NullPointerException; either exception ends that host's parse
     * and is printed by gatherData.
     */
    public void startElement(String name,AttributeList attrs) {
        if (name.equalsIgnoreCase(COMPONENT_TAG)) {
            String cName = attrs.getValue("name");
            int cStatus = Integer.parseInt(attrs.getValue("status"));

            mCurrentComponent = new ComponentDetail(cName,cStatus);
            mData.put(cName,mCurrentComponent);
            mDataVector.addElement(mCurrentComponent);
        } else if (name.equalsIgnoreCase(DETAIL_TAG)) {
            String dKey = attrs.getValue("key");
            String dValue = attrs.getValue("value");

            mCurrentComponent.addDetail(dKey,dValue);
        }
    }

    public void characters(char ch[], int start, int length) {
    }

    public void ignorableWhitespace(char ch[], int start, int length) {
    }

    public void warning(SAXParseException ex) {
        ex.printStackTrace();
    }

    public void error(SAXParseException ex) {
        ex.printStackTrace();
    }

    /**
     * Only prints the exception; it is not rethrown from here.
     */
    public void fatalError(SAXParseException ex)
    throws SAXException {
        ex.printStackTrace();
    }

    private String getLocationString(SAXParseException ex) {
        StringBuffer str = new StringBuffer();

        String systemId = ex.getSystemId();
        if (systemId != null) {
            int index = systemId.lastIndexOf('/');
            if (index != -1)
                systemId = systemId.substring(index + 1);
            str.append(systemId);
        }
        str.append(':');
        str.append(ex.getLineNumber());
        str.append(':');
        str.append(ex.getColumnNumber());

        return str.toString();

    } // getLocationString(SAXParseException):String

    /**
     * Polls ten fixed hosts once; the parsed components are printed by endDocument.
     */
    public static final void main(String args[]) {
        String[] hosts = {
            "node01.monitor.example",
            "node02.monitor.example",
            "node03.monitor.example",
            "node04.monitor.example",
            "node05.monitor.example",
            "node06.monitor.example",
            "node07.monitor.example",
            "node08.monitor.example",
            "node09.monitor.example",
            "node10.monitor.example",
        };
        MonitorAdmin ma = new MonitorAdmin(hosts);
        ma.gatherData();
    }
}
