/*
 * Runs one background thread that serves status requests for the components registered in this
 * JVM. getInstance creates the single server on first use and starts it; run binds the first free
 * port from MONITOR_SERVER_PORTS and then accepts connections in an endless loop, giving each
 * socket to a new RequestHandler thread. A handler reads one request line and, for GET_STATUS,
 * calls check on every registered component and writes back one response element followed by the
 * end-of-message line. Progress and errors build up in a status message readable through
 * getStatusMessage.
 */
package com.cynovan.admin.monitor;

import com.cynovan.util.exception.ExceptionUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

public class MonitorRequestServer extends Thread implements MonitorConstants {
    private static MonitorRequestServer mServer = null;
    /**
     * Holds the default until run picks a port; if every port fails it is left at the last one
     * tried.
     */
    private int mPort = 9999;
    private Hashtable mComponents = null;
    /**
     * Becomes true once a port is bound and again on each accepted connection; set false when
     * accept fails or no port can be bound.
     */
    private boolean mActive = false;
    private String mStatusMessage = "";

    private MonitorRequestServer() {
    }

    /**
     * The first call creates and starts the thread; later calls return the same instance without
     * starting it again.
     */
    public static MonitorRequestServer getInstance() {
        if (mServer == null) {
            mServer = new MonitorRequestServer();
            mServer.start();
        }
        return mServer;
    }

    public boolean isActive() {
        return mActive;
    }

    public int getPort() {
        return mPort;
    }

    public String getStatusMessage() {
        return mStatusMessage;
    }

    /**
     * Echoes to stderr and appends to a log that keeps growing, one message per line.
     */
    private void appendStatus(String message) {
        System.err.println(message);
        mStatusMessage = mStatusMessage + message;
        mStatusMessage = mStatusMessage + "\n";
    }

    /**
     * Null is ignored and the map is created on the first add. A name already present is stored
     * under the name doubled plus a random number, so both components stay registered, though the
     * log line shows the original name.
     */
    public void addMonitoredComponent(MonitoredComponent component) {
        if (component == null) {
            return;
        }
        if (mComponents == null) {
            mComponents = new Hashtable();
        }
        String name = component.getName();
        if (mComponents.containsKey(name)) {
            name = name + name + Math.random();
        }
        appendStatus("Component Added: " + component.getName());
        mComponents.put(name,component);
    }

    /**
     * Needs the key as stored, which for a duplicate is the altered one returned by
     * getMonitoredComponentNames; returns null before any registration or for an unknown key.
     */
    public MonitoredComponent removeMonitoredComponent(String name) {
        if (mComponents == null) {
            return null;
        }
        return (MonitoredComponent)mComponents.remove(name);
    }

    /**
     * Returns null, not an empty enumeration, before any component was added.
     */
    public Enumeration getMonitoredComponentNames() {
        if (mComponents == null) {
            return null;
        }
        return mComponents.keys();
    }

    public void run() {
        ServerSocket server = null;
        // find a port to listen on
        for (int x=0;x < MONITOR_SERVER_PORTS.length;x++) {
            try {
                mPort = MONITOR_SERVER_PORTS[x];
                appendStatus("Trying port " + mPort);
                server = new ServerSocket(mPort);
                mActive = true;
                break;
            } catch (Exception ex) {
                // ignore
            }
        }
        if (server != null) {
            appendStatus("Listening on port " + mPort);
            while (true) {
                Socket socket = null;
                try {
                    // Each handler takes mComponents as it is at accept time, so a connection
                    // accepted before the first registration sees null for its whole request.
                    socket = server.accept();
                    mActive = true;
                    // establish handler thread; with no component registered it answers so
                    RequestHandler handler = new RequestHandler(this,mComponents,socket);
                    handler.start();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    mActive = false;
                    appendStatus("Exception:\n" +
                                 ExceptionUtilities.extractStackTrace(ex));
                    try {
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (IOException ioex) {
                        ioex.printStackTrace();
                    }
                }
            }
        } else {
            appendStatus("ERROR: Unable to create monitor server.");
            mActive = false;
        }
    }

    /**
     * Serves one connection on its own thread, so a slow component check holds up only that reply.
     */
    private static class RequestHandler extends Thread {
        private Socket mSocket = null;
        private Hashtable mComponents = null;

	private final MonitorRequestServer server;

        public RequestHandler(MonitorRequestServer server, Hashtable components,Socket socket) {
	    this.server = server;
            mSocket = null;
            mComponents = null;
            this.mComponents = components;
            mSocket = socket;
        }

        public void run() {
            BufferedReader br = null;
            PrintWriter pw = null;

            try {
                br = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
                pw = new PrintWriter(mSocket.getOutputStream());
            } catch (Exception ex) {
                ex.printStackTrace();
                if (pw != null) {
                    pw.close();
                }
                return;
            }

            try {
                StringBuffer buffer = new StringBuffer();
                // Only the first line is read. If the client closes without sending, readLine
                // returns null and equals throws, which the outer catch answers with an error
                // element.
                String line = br.readLine();
                buffer.append("<" + RESPONSE_TAG + ">\n");
                // Any other request gets an empty response.
                if (line.equals(MSG_GET_STATUS)) {
                    if (mComponents == null || mComponents.size() == 0) {
                        buffer.append("\t<" + MESSAGE_TAG + ">No Registered Components</" + MESSAGE_TAG +">\n");
                    } else {
                        // loop through registered components and ask for
                        // status
                        MonitoredComponent component = null;
                        MonitorData md = null;

                        Enumeration names = mComponents.keys();
                        String name = null;
                        buffer.append("\t<" + COMPONENT_LIST_TAG + ">\n");

                        // Components are checked one after another in Hashtable key order; one
                        // that throws yields an error element with its stack trace and the rest
                        // are still checked.
                        while (names != null && names.hasMoreElements()) {
                            name = (String)names.nextElement();
                            try {
                                component = (MonitoredComponent)mComponents.get(name);
                                md = component.check();
                                buffer.append(md.toString());
                            } catch (Exception ex) {
                                buffer.append("\t\t<" + ERROR_TAG + " component=\"" + name + "\">" +
                                              ExceptionUtilities.extractStackTrace(ex) +
                                              "</" + ERROR_TAG + ">");
                            }
                        }
                        buffer.append("\t</" + COMPONENT_LIST_TAG + ">\n");
                    }
                }
                buffer.append("</" + RESPONSE_TAG + ">");
                pw.println(buffer.toString());
                // The marker on its own line is what ends MonitorClient's read loop.
                pw.println(END_OF_MESSAGE_STR);
                pw.flush();
            } catch (Exception ex) {
                ex.printStackTrace();
                // Sent without a response wrapper; the partly built buffer is never written.
                pw.println("\t<" + ERROR_TAG + " component=\"MonitorRequestServer\">" +
                           ExceptionUtilities.extractStackTrace(ex) +
                           "</" + ERROR_TAG + ">");
                pw.println(END_OF_MESSAGE_STR);
                pw.flush();
            } finally {
                // closing the writer closes the socket and with it the reader
                pw.close();
            }
        }
    }
    // end of request handler
}
