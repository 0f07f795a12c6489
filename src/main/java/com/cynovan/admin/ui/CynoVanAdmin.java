/*
 * Builds a Swing admin window with two views that the Tools menu swaps through a CardLayout: one
 * runs a transaction by resource id, the other sends an HTTP(S) request. The Execute button parses
 * the id and starts a background thread. That thread appends the configured transaction URL plus
 * "?rid=" and each line of the reply to the first text area. The Connect button reads the URL and
 * data fields, picks POST when data is present and GET otherwise, and writes the request details
 * and HTTPConnection's reply into the output area. Failures on either path become stack-trace text
 * appended to that path's area, and main loads the properties before showing the window because
 * the thread reads its base URL from them.
 */
package com.cynovan.admin.ui;

import com.cynovan.net.http.HTTPConnection;
import com.cynovan.util.WPProperties;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class CynoVanAdmin extends JFrame
{
    private JTextField jTextField2;
    private JPanel jPanel8;
    private JLabel jLabel5;
    private JPanel jPanel6;
    private JPanel jPanel3;
    private JPanel jPanel5;
    private JPanel jPanel2;
    private JMenuBar jMenuBar1;
    private JTextField jTextField1;
    private JLabel jLabel4;
    private JPanel jPanel4;
    private JButton jButton2;
    private JLabel jLabel3;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JTextArea jTextArea2;
    private JPanel jPanel10;
    private JPanel jPanel9;
    private JTextArea jTextArea3;
    private JLabel jLabel2;
    private JMenuItem jMenuItem4;
    private JMenuItem jMenuItem3;
    private JScrollPane jScrollPane1;
    private JTextArea jTextArea1;
    /**
     * Root of both views under a CardLayout; the names "executetransaction" and "httputility" used
     * when adding cards must match the names passed to show() in the two menu handlers.
     */
    private JPanel jPanel1;
    private JMenu jMenu1;
    private JMenuItem jMenuItem1;
    private JLabel jLabel1;
    private JPanel jPanel7;
    private JMenu jMenu2;
    private JButton jButton1;
    private JMenuItem jMenuItem2;
    
    public CynoVanAdmin()
    {
        initComponents();
    }
    
    private void initComponents()//GEN-BEGIN:initComponents
    {
        jPanel1 = new JPanel();
        jPanel2 = new JPanel();
        jLabel1 = new JLabel();
        jPanel3 = new JPanel();
        jPanel4 = new JPanel();
        jLabel2 = new JLabel();
        jTextField1 = new JTextField();
        jButton1 = new JButton();
        jScrollPane1 = new JScrollPane();
        jTextArea1 = new JTextArea();
        jPanel5 = new JPanel();
        jPanel6 = new JPanel();
        jPanel10 = new JPanel();
        jLabel5 = new JLabel();
        jPanel7 = new JPanel();
        jLabel3 = new JLabel();
        jTextField2 = new JTextField();
        jPanel8 = new JPanel();
        jLabel4 = new JLabel();
        jScrollPane2 = new JScrollPane();
        jTextArea2 = new JTextArea();
        jPanel9 = new JPanel();
        jButton2 = new JButton();
        jScrollPane3 = new JScrollPane();
        jTextArea3 = new JTextArea();
        jMenuBar1 = new JMenuBar();
        jMenu1 = new JMenu();
        jMenuItem2 = new JMenuItem();
        jMenu2 = new JMenu();
        jMenuItem3 = new JMenuItem();
        jMenuItem4 = new JMenuItem();
        jMenuItem1 = new JMenuItem();
                
        setTitle("CynoVan Admin");
        addWindowListener(new WindowAdapter()
            {
                public void windowClosing(WindowEvent evt)
                {
                    exitForm(evt);
                }
            }
        );
        
        // A CardLayout displays the first card added, so the Execute Transaction view is what
        // appears when the window opens.
        jPanel1.setLayout(new CardLayout());
        
        jPanel2.setLayout(new BorderLayout());
        
        jPanel2.setBackground(new Color(255, 153, 0));
        jLabel1.setBackground(new Color(255, 153, 0));
        jLabel1.setForeground(new Color(0, 0, 0));
        jLabel1.setText("Execute Transaction");
        jPanel2.add(jLabel1, BorderLayout.NORTH);
        
        jPanel3.setLayout(new BorderLayout());
        
        jPanel4.setBackground(new Color(0, 0, 0));
        jLabel2.setForeground(new Color(255, 255, 255));
        jLabel2.setText("Resource ID");
        jPanel4.add(jLabel2);
        jTextField1.setColumns(10);
        jPanel4.add(jTextField1);
        jButton1.setText("Execute");
        jButton1.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    executeTransactionAction(evt);
                }
            }
        );
        jPanel4.add(jButton1);
        jPanel3.add(jPanel4, BorderLayout.NORTH);
        
        jScrollPane1.setViewportView(jTextArea1);
        jPanel3.add(jScrollPane1, BorderLayout.CENTER);
        jPanel2.add(jPanel3, BorderLayout.CENTER);
        // Registered under "executetransaction"; showExecuteTransactionPanel looks the card up by
        // this exact string.
        jPanel1.add(jPanel2, "executetransaction");
        
        jPanel5.setLayout(new BorderLayout());
        
        // Stacks the banner, URL row, data row and button row top to bottom, in the order they are
        // added below.
        jPanel6.setLayout(new BoxLayout(jPanel6, BoxLayout.Y_AXIS));
        
        // The heading sits at the left edge of the banner.
        jPanel10.setLayout(new FlowLayout(FlowLayout.LEFT));
        jPanel10.setBackground(new Color(255, 153, 0));
        jPanel10.setForeground(new Color(0, 0, 0));
        jPanel10.setMinimumSize(new Dimension(99, 30));
        jPanel10.setPreferredSize(new Dimension(99, 20));
        jLabel5.setHorizontalAlignment(SwingConstants.LEFT);
        jLabel5.setText("HTTP(S) Utility");
        jLabel5.setVerticalAlignment(SwingConstants.TOP);
        jLabel5.setPreferredSize(new Dimension(89, 14));
        jPanel10.add(jLabel5);
        jPanel6.add(jPanel10);
        
        jPanel7.setBackground(new Color(0, 0, 0));
        jPanel7.setForeground(new Color(255, 255, 255));
        jLabel3.setForeground(new Color(255, 255, 255));
        jLabel3.setText("URL");
        jPanel7.add(jLabel3);
        jTextField2.setColumns(40);
        jPanel7.add(jTextField2);
        jPanel6.add(jPanel7);
        
        jPanel8.setBackground(new Color(0, 0, 0));
        jPanel8.setForeground(new Color(255, 255, 255));
        jLabel4.setForeground(new Color(255, 255, 255));
        jLabel4.setText("Data");
        jPanel8.add(jLabel4);
        // Forty columns by three rows set the data area's preferred size, which the scroll pane
        // uses when the row is laid out.
        jTextArea2.setColumns(40);
        jTextArea2.setRows(3);
        jScrollPane2.setViewportView(jTextArea2);
        jPanel8.add(jScrollPane2);
        jPanel6.add(jPanel8);
        
        jPanel9.setBackground(new Color(0, 0, 0));
        jPanel9.setForeground(new Color(255, 255, 255));
        jButton2.setText("Connect");
        jButton2.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    performHTTPRequest(evt);
                }
            }
        );
        jPanel9.add(jButton2);
        jPanel6.add(jPanel9);
        jPanel5.add(jPanel6, BorderLayout.NORTH);
        
        jScrollPane3.setViewportView(jTextArea3);
        jPanel5.add(jScrollPane3, BorderLayout.CENTER);
        // Registered under "httputility", the name showHttpUtilityPanel passes to the CardLayout.
        jPanel1.add(jPanel5, "httputility");
        getContentPane().add(jPanel1, BorderLayout.CENTER);
        
        jMenu1.setText("File");
        jMenuItem2.setText("Close");
        jMenuItem2.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    CloseMenuItemAction(evt);
                }
            }
        );
        jMenu1.add(jMenuItem2);
        jMenuBar1.add(jMenu1);
        
        jMenu2.setText("Tools");
        jMenuItem3.setText("HTTP Utility");
        jMenuItem3.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    showHttpUtilityPanel(evt);
                }
            }
        );
        jMenu2.add(jMenuItem3);
        jMenuItem4.setText("Execute Transaction");
        jMenuItem4.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    showExecuteTransactionPanel(evt);
                }
            }
        );
        jMenu2.add(jMenuItem4);
        jMenuItem1.setText("Options...");
        jMenu2.add(jMenuItem1);
        jMenuBar1.add(jMenu2);
        setJMenuBar(jMenuBar1);
        // Sizes the frame from the preferred sizes of everything added above, so it has to run
        // after the content and menu bar are in place.
        pack();
    }    // GEN-END:initComponents
    
    private void showExecuteTransactionPanel(ActionEvent evt)
    {
        ((CardLayout)jPanel1.getLayout()).show(jPanel1, "executetransaction");
    }
    
    /**
     * Returns the text unchanged, not trimmed, when it holds any non-blank character, and null
     * otherwise: "  " gives null, " a " gives " a ". Callers test only for null.
     */
    private String validateEntry(String entry)
    {
        if (entry != null && entry.trim().length() > 0)
        {
            return entry;
        }
        
        return null;
    }
    
    /**
     * Runs on the event thread, so the request blocks the window until HTTPConnection returns.
     */
    private void performHTTPRequest(ActionEvent evt)
    {
        HTTPConnection conn     = null;
        String         url      = validateEntry(jTextField2.getText());
        String         data     = validateEntry(jTextArea2.getText());
        String         method   = null;
        
        if (url != null && url.toLowerCase().startsWith("http"))
        {
            // Output is cleared only for an accepted URL, so the invalid-URL message below is
            // appended after whatever the area already shows.
            jTextArea3.setText("");
            
            // Any non-blank data switches the request to POST; an empty or blank data area gives
            // GET.
            if (data != null)
                method = "post";
            else
                method = "get";
            
            try
            {
                jTextArea3.append("URL:    '"+url+"'\n");
                jTextArea3.append("Method: '"+method+"'\n");
                // String concatenation prints an absent body as 'null' inside the quotes.
                jTextArea3.append("Data:   '"+data+"'\n");
                
                conn = new HTTPConnection(url, method, data);
                
                StringBuffer sb = new StringBuffer();
                
                // The reply is gathered into sb, which is printed whole after the call returns.
                conn.execute(sb);
                
                if ( sb == null )
                    jTextArea3.append("no results\n");
                else
                    jTextArea3.append(sb.toString()+"\n");
            }
            catch (Exception ex)
            {
                // Any exception raised by the constructor or execute is shown as a stack trace in
                // the output area instead of a dialog.
                jTextArea3.append(extractStackTrace(ex));
            }
        }
        else
        {
            // With an empty field url is null, so this prints "Invalid URL: null".
            jTextArea3.append("Invalid URL: "+url);
        }
    }
    
    private void showHttpUtilityPanel(ActionEvent evt)
    {
        ((CardLayout)jPanel1.getLayout()).show(jPanel1, "httputility");
    }
    
    private void CloseMenuItemAction(ActionEvent evt)
    {
        exitApplication();
    }
    
    private void executeTransactionAction(ActionEvent evt)
    {
        // The field must hold a decimal integer; otherwise parseInt throws before anything is
        // appended or a thread is started.
        int rid = Integer.parseInt(jTextField1.getText());
        
        jTextArea1.append("Running transaction (rid="+rid+")...\n");
        // Each click starts a separate thread, so several runs can be active at once and their
        // lines interleave in the same text area.
        ExecuteThread et = new ExecuteThread(this, rid, jTextArea1);
        
        et.start();
    }
    
    /**
     * Fetches the transaction URL off the event thread so a slow reply does not block the window;
     * it keeps the owner only to reuse extractStackTrace.
     */
    private static class ExecuteThread extends Thread
    {  
        private final  CynoVanAdmin		        owner;
        /**
         * The initial 5 is always overwritten by the constructor's rid.
         */
        private int                                 mResourceId         = 5;
        private JTextArea                           mStatusTextArea     = null;
        
        public ExecuteThread(CynoVanAdmin admin, int rid, JTextArea jta)
        {
            super();
            
            owner = admin;
            
            mResourceId      = rid;
            mStatusTextArea  = jta;
        }
        
        public void run()
        {
            try
            {
                execute(mResourceId);
            }
            catch (Exception ex)
            {
                // Outer guard around execute, which also catches its own exceptions and reports
                // them the same way.
                mStatusTextArea.append(owner.extractStackTrace(ex));
            }
        }
        
        private void execute(int rid)
        {
            try
            {
                String urlString = WPProperties.getInstance().getProperty("ExecuteTransactionURL") + "?rid=" + rid;
                
                mStatusTextArea.append("Calling: "+urlString+"\n");
                
                URL url         = new URL(urlString);
                URLConnection   con     = url.openConnection();
                // Reading the input stream sends the request; the body is decoded with the
                // platform default charset.
                BufferedReader  br      = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String          line    = null;
                
                // readLine strips line terminators, so each line gets a "\n" appended to keep the
                // reply's line structure.
                while ((line = br.readLine()) != null)
                {
                    mStatusTextArea.append(line);
                    mStatusTextArea.append("\n");
                }
            }
            catch (Exception ex)
            {
                mStatusTextArea.append(owner.extractStackTrace(ex));
            }
        }
    }
    
    /**
     * Renders the exception and its cause chain as text for the status areas.
     */
    private String extractStackTrace(Exception ex)
    {
        StringWriter  sw = new StringWriter();
        PrintWriter   pw = new PrintWriter(sw);
        
        // The leading newline makes the trace start on its own line after any partial output
        // already in the area.
        pw.print("\n");
        
        ex.printStackTrace(pw);
        // Flushing before toString makes sure all printed text has reached the StringWriter.
        pw.flush();
        pw.close();
        
        return sw.toString();
    }
    
    /** Exit the Application */
    final void exitForm(WindowEvent evt)
    {
        exitApplication();
    }
    
    /**
     * Ends the JVM with status 0; both the window's close button and File > Close end up here.
     */
    private void exitApplication()
    {
        System.exit(0);
    }
    
    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) throws Exception
    {
        // Must run before the window is built, since ExecuteThread reads ExecuteTransactionURL
        // from this singleton.
        WPProperties.getInstance().load();
        // show() makes the packed frame visible.
        new CynoVanAdmin().show();
    }
    
}
