/*
 * Collects one component's status code and named details and renders them as the component XML
 * element that the request server sends and MonitorAdmin parses.
 */
package com.cynovan.admin.monitor;

import com.cynovan.util.web.MiscUtilities;

import java.util.Enumeration;
import java.util.Properties;

public class MonitorData implements MonitorConstants {
    private Properties mDataProperties = null;
    private int mStatus = COMPONENT_STATUS_UNDEFINED;
    private String mName = null;

    public MonitorData(String componentName) {
        mName = componentName;
        mDataProperties = new Properties();
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    /**
     * A repeated key is stored as the key doubled plus a random fraction, so a second "Load" lands
     * under "LoadLoad" followed by a random number and both values survive.
     */
    public void addDetail(String name, String value) {
        if (mDataProperties.containsKey(name)) {
            name = name + name + Math.random();
        }
        mDataProperties.put(name, value);
    }

    public String toString() {
        return toString(true);
    }

    /**
     * Keys and values are escaped into their attributes, so a quote or '<' in a value keeps the
     * reply parsable.
     */
    public String toString(boolean includeStartTabs) {
        StringBuffer buffer = new StringBuffer();

        String startTab = "";
        // Two tabs indent the element inside the componentlist of a response.
        if (includeStartTabs) {
            startTab = "\t\t";
        }

        // The name and the numeric status code go into the attributes unescaped.
        buffer.append(startTab + "<" + COMPONENT_TAG +
                      " name=\"" + mName + "\" status=\"" + mStatus + "\">\n");
        buffer.append(startTab + "\t<" + DETAIL_LIST_TAG + ">\n");

        // Details are written in Hashtable key order, not in the order they were added.
        Enumeration names = mDataProperties.keys();
        String name = null;
        while (names !=null && names.hasMoreElements()) {
            name = (String)names.nextElement();
            buffer.append(startTab + "\t\t<" + DETAIL_TAG + " key=\"" + MiscUtilities.escapeHtml(name) +
                          "\" value=\"" + MiscUtilities.escapeHtml(mDataProperties.getProperty(name)) +
                          "\" />\n");
        }
        buffer.append(startTab + "\t</" + DETAIL_LIST_TAG + ">\n");
        buffer.append(startTab + "</" + COMPONENT_TAG + ">\n");
        return buffer.toString();
    }

}
