/*
 * Provides an applet version of the transaction runner: the user enters a resource id and the
 * applet requests a URL on the same host and port as the hosting page. The URL path comes from the
 * applet's `execUrl` parameter, and the reply is streamed into the text area. Unlike the desktop
 * window, the request runs directly inside the button's action handler. Failures appear in the
 * text area as stack traces.
 */
package com.cynovan.admin.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JApplet;
import javax.swing.JTextArea;

public class TxApplet extends JApplet {
    private int mResourceId = 5;
    public TxApplet() {
        super();
        initComponents();
    }

    /**
     * Reads lines from the given reader until end of stream, appending each with a newline to the
     * given text area. It then closes the reader, and any exception is written as a stack trace to
     * the same area.
     */
    private class ReaderThread extends Thread {
        private BufferedReader mBr = null;
        private JTextArea mTa = null;
        public ReaderThread(BufferedReader br, JTextArea ta) {
            mBr = br;
            mTa = ta;
        }
    public void run() {
        try {
            String line = null;
            while ((line=mBr.readLine()) != null) {
                mTa.append(line + "\n");
            }
            mBr.close();
        } catch (Exception ex) {
            mTa.append(extractStackTrace(ex));
        }
    }
    }
    /**
     * Runs on the caller's thread; called from the button listener, this is the event thread, so
     * the applet's UI is blocked until the whole response has been read.
     */
    private void execute(int resourceId) {
        try {

            String urlExecJsp = getParameter("execUrl");

            String urlString = "http://" + getDocumentBase().getHost() + ":" + getDocumentBase().getPort() + "/" + urlExecJsp + "?rid=" + resourceId;

            URL cb = getCodeBase();
            jTextArea1.append(cb.toString() + "/" + cb.getPath());
            jTextArea1.append("Calling: " + urlString);
            URL url = new URL(urlString);
            URLConnection con = url.openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String line = null;
            // Each line's terminator is stripped by `readLine`, so a newline is added back after
            // every line.
            while ( (line = reader.readLine()) != null ) {
                jTextArea1.append(line);
                jTextArea1.append("\n");
            }
        } catch (Exception ex) {
            jTextArea1.append(extractStackTrace(ex));
        }
    }
    /**
     * The output area fills the centre, and a left-aligned black panel on top holds the label, a
     * ten-column id field and the Run Tx button.
     */
    private void initComponents() {
        jScrollPane1 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();
        jPanel1 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jTextField1 = new javax.swing.JTextField();
        jToggleButton1 = new javax.swing.JToggleButton();
        
        jTextArea1.setText("Starting up...");
        jScrollPane1.setViewportView(jTextArea1);
        
        getContentPane().add(jScrollPane1, BorderLayout.CENTER);
        
        jPanel1.setLayout(new FlowLayout(FlowLayout.LEFT));
        jPanel1.setBackground(new java.awt.Color(0, 0, 0));
        jPanel1.setForeground(new java.awt.Color(255, 255, 255));
        jLabel1.setForeground(new java.awt.Color(255, 255, 255));
        jLabel1.setText("Enter Resource Id");
        jPanel1.add(jLabel1);
        
        jTextField1.setColumns(10);
        jPanel1.add(jTextField1);
        
        jToggleButton1.setBackground(new java.awt.Color(255, 153, 0));
        jToggleButton1.setText("Run Tx");
        jToggleButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButton1ActionPerformed(evt);
            }
        });
        
        jPanel1.add(jToggleButton1);
        
        getContentPane().add(jPanel1, BorderLayout.NORTH);
    }

    /**
     * The toggle button's selected state is never read; every click fires this handler the same
     * way.
     */
    private void jToggleButton1ActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            jTextArea1.append("Getting text field value!");
            // If parsing throws, `execute` is skipped, "Action performed." is not written, and
            // only the stack trace is appended.
            execute(Integer.parseInt(jTextField1.getText()));
            jTextArea1.append("Action performed.");
        } catch (Exception ex) {
            jTextArea1.append(extractStackTrace(ex));
        }
    }
    
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JTextArea jTextArea1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JToggleButton jToggleButton1;
    private javax.swing.JTextField jTextField1;

    /**
     * Prints a leading newline so the trace starts on its own line, then renders the full stack
     * trace into a string.
     */
    private String extractStackTrace(Exception ex) {
        StringWriter writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);
        pw.print("\n");
        ex.printStackTrace(pw);
        pw.flush();
        pw.close();
        return (writer.toString());
    }
}
