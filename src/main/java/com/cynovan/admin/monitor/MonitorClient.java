/*
 * Fetches the status of all monitor servers on one host. getStatus tries each port in
 * MONITOR_SERVER_PORTS in turn, sends the GET_STATUS message and copies the reply lines into one
 * responselist document until the end-of-message marker or end of stream. A port with no listener,
 * or any I/O error, is skipped, so the result may hold between zero and four responses. main runs
 * several concurrent requests against one host for testing.
 */
package com.cynovan.admin.monitor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

public class MonitorClient implements MonitorConstants {

    public static String getStatus(String host) {
        return getStatus(host,false);
    }

    public static String getStatus(String host,boolean debug) {
        StringBuffer buffer = new StringBuffer();
        Socket socket = null;
        buffer.append("<responselist>\n");
        // Every port is queried, not just the first that answers: each server binds the first free
        // port from the same list, so servers on one host sit on different ports.
        for (int x=0; x < MONITOR_SERVER_PORTS.length;x++) {
            int port = MONITOR_SERVER_PORTS[x];
            if (debug) {
                System.err.println("Trying port " + port);
            }
            try {
                socket = new Socket(host,port);
                PrintWriter pw = new PrintWriter(socket.getOutputStream());
                BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                pw.println(MSG_GET_STATUS);
                pw.flush();

                String line = null;
                while ((line = br.readLine()) != null) {
                    if (debug) {
                        System.err.println("* " + line);
                    }
                    // The marker line is left out of the result, and blank lines are dropped too.
                    if (line.equals(END_OF_MESSAGE_STR)) {
                        break;
                    } else if (line.trim().length() > 0) {
                        buffer.append(line + "\n");
                    }

                }
            } catch (Exception ex) {
                if (debug) {
                    System.err.println("No connection on port " + port + " (" +
                                       ex.getMessage() + ")");
                }
            } finally {
                // Closing here releases this port's connection before the next port is tried;
                // errors from close are ignored.
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (Exception ex) {
                }
            }
        }
        buffer.append("</responselist>");
        return buffer.toString();
    }

    /**
     * Method for testing.
     *
     * @param args  Command line, can contain <pre>host</pre> and/or <pre>thread</pre>.
     */
    public static final void main(String[] args) {
        String host = "localhost";
        int threads = 5;

        // One argument sets the host, two set the host and the thread count; any other count keeps
        // localhost and 5 threads.
        if (args.length == 1) {
            host = args[0];
        } else if (args.length == 2) {
            host = args[0];
            threads = Integer.parseInt(args[1]);
        }

        ThreadGroup group = new ThreadGroup("Alone");
        for (int x=0;x < threads;x++) {
            class ClientThread extends Thread {
                private String mHost = null;

                public ClientThread(String host,int counter,ThreadGroup group) {
                    super(group,"ClientThread-" + host + "-" + counter);
                    this.mHost = host;
                    counter++;
                }

                public void run() {
                    String message = getStatus(mHost);
                    System.err.println(message);
                }
            }

            ClientThread ct = new ClientThread(host,x,group);
            ct.start();
        }
        // Polls every 100 ms until no thread in the group is still running, then exits with status
        // -1.
        while (group.activeCount() > 0) {
            try {
                Thread.sleep(100);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        System.exit(-1);
    }
}
