/*
 * Provides a desktop window that asks for a numeric resource id and requests a transaction URL for
 * it over HTTP, showing the server's reply line by line. The base URL comes from the
 * `ExecuteTransactionURL` entry in `WPProperties`, and the id is appended as the `rid` query
 * parameter. Each Execute click parses the field on the event thread and hands the request to a
 * new `ExecuteThread`, which appends to the shared text area. Any failure is written into that
 * same text area as a stack trace from `extractStackTrace`.
 */
package com.cynovan.admin.ui;

import com.cynovan.util.WPProperties;
import java.awt.BorderLayout;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JFrame;
import javax.swing.JTextArea;

public class AdminApp extends JFrame {
    public AdminApp() {
        initComponents();
    }
    /**
     * Lays out a black top panel with the label, a five-column id field and the Execute button,
     * and puts the scrolling output area in the centre. `pack()` then sizes the frame from the
     * children's preferred sizes.
     */
    private void initComponents() {
        jTabbedPane1 = new javax.swing.JTabbedPane();
        jPanel1 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jTextField1 = new javax.swing.JTextField();
        jButton1 = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();
        setTitle("Executioner");
        // Closing the window goes through `exitForm`, which ends the whole JVM, including any
        // request thread still reading.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                exitForm(evt);
            }
        });
        
        jPanel1.setBackground(new java.awt.Color(0, 0, 0));
        jLabel1.setForeground(new java.awt.Color(255, 153, 0));
        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        jLabel1.setText("Tx Resource Id");
        jPanel1.add(jLabel1);
        
        jTextField1.setColumns(5);
        jPanel1.add(jTextField1);
        
        jButton1.setBackground(new java.awt.Color(255, 153, 0));
        jButton1.setText("Execute");
        // The listener runs on the event dispatch thread, so `buttonHandler` only parses input and
        // starts a thread, keeping slow network reads off the UI thread.
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonHandler(evt);
            }
        });
        
        jPanel1.add(jButton1);
        
        getContentPane().add(jPanel1, BorderLayout.NORTH);
        
        jScrollPane1.setMinimumSize(new java.awt.Dimension(400, 600));
        jScrollPane1.setViewportView(jTextArea1);
        
        getContentPane().add(jScrollPane1, BorderLayout.CENTER);
        
        pack();
    }
    
    /**
     * Static nested class, so it gets no implicit outer instance; it keeps an explicit `AdminApp`
     * reference only to reach `extractStackTrace`. The default of 5 for the id is always replaced
     * by the constructor argument.
     */
    private static class ExecuteThread extends Thread {
        private int mResourceId = 5;
        private JTextArea mStatusTextArea = null;
        private AdminApp admin;
        public ExecuteThread(AdminApp admin, int resourceId, JTextArea statusTextArea) {
            this.admin = admin;
            mResourceId = resourceId;
            mStatusTextArea = statusTextArea;
        }
        
    public void run() {
        try {
            execute(mResourceId);
        } catch (Exception ex) {
            mStatusTextArea.append( admin.extractStackTrace(ex));
        }
    }
        private void execute(int resourceId) {
            try {
                String urlString = WPProperties.getInstance().getProperty("ExecuteTransactionURL") + "?rid=" + resourceId;
                mStatusTextArea.append("Calling: " + urlString + "\n");
                URL url = new URL(urlString);
                URLConnection con = url.openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String line = null;
                // `readLine` strips line terminators, so a newline is appended after each line to
                // keep the server's line breaks in the output area.
                while ( (line = reader.readLine()) != null ) {
                    mStatusTextArea.append(line);
                    mStatusTextArea.append("\n");
                }
            } catch (Exception ex) {
                mStatusTextArea.append( admin.extractStackTrace(ex));
            }
        }
    }
    /**
     * An empty or non-numeric field makes `parseInt` throw `NumberFormatException`; the trace is
     * shown and no thread starts. Every successful click starts its own thread, so several
     * requests can run at once and interleave their output in the one text area.
     */
    private void buttonHandler(java.awt.event.ActionEvent evt) {
        try {
            int resourceId = Integer.parseInt(jTextField1.getText());
            jTextArea1.append("Running transaction (rid=" + resourceId + ")...\n");
            ExecuteThread et = new ExecuteThread(this, resourceId, jTextArea1);
            et.start();
        } catch (Exception ex) {
            jTextArea1.append(extractStackTrace(ex));
        }
    }
    /** Exit the Application */
    final void exitForm(java.awt.event.WindowEvent evt) {
        System.exit(0);
    }
    
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JButton jButton1;
    private javax.swing.JTextArea jTextArea1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JTextField jTextField1;
    private javax.swing.JTabbedPane jTabbedPane1;

    /**
     * Prints a newline first so the trace starts on a fresh line after any status text already in
     * the area. It then renders the full stack trace into an in-memory string.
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
    
    /**
     * Properties are loaded before the window is built, since each request reads its base URL from
     * them.
     */
    public static void main(String args[]) throws Exception {
        WPProperties.getInstance().load();
        new AdminApp().show();
    }
}
