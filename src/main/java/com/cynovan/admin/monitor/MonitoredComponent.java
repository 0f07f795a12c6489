/*
 * Base for anything that reports to the monitor server: subclasses implement check to return a
 * MonitorData, and getName identifies the component in replies.
 */
package com.cynovan.admin.monitor;

import java.net.InetAddress;
import java.net.UnknownHostException;

public abstract class MonitoredComponent {
    private String mName = null;

    /**
     * Builds the name as type^ plus the local host's InetAddress text (hostname/ip), which
     * MonitorAdmin splits apart; a blank type becomes UNDEFINED and an unknown host falls back to
     * a random number.
     */
    public MonitoredComponent(String type) {
        if (type == null || type.trim().length() == 0) {
            type = "UNDEFINED";
        }
        type = type + "^";
        try {
            mName = type + InetAddress.getLocalHost().toString();
        } catch (UnknownHostException ex) {
            mName = type + Math.random();
        }
    }

    public String getName() {
        return mName;
    }

    public abstract MonitorData check();
}
