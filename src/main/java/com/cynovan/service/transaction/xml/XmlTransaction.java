package com.cynovan.service.transaction.xml;

import com.cynovan.net.http.HTTPConnection;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 
 * The class sends the passed XML and returns the entire response.
 * 
 */
public class XmlTransaction {

    // Host to server (url),which we send XML to.
    String mUrl = null;

    // The XML
    String mPayload = null;

    /**
     * The ctor.
     * 
     * @param url
     *            This is where we send the xml to
     * @param payload
     *            This is the xml
     */
    public XmlTransaction(String url, String payload) {
        mUrl = url;
        mPayload = payload;
    }

    /**
     * The command, passes the XML to the specified URL. The response is
     * appended to the passed buffer and the connection statistics are returned.
     * 
     * @param buffer
     * @return
     */
    public HTTPConnection.Statistics execute(StringBuffer buffer) {

        // Return var, by caling post
        HTTPConnection.Statistics stats = null;

        // If creating or running the connection throws, null is returned. Callers must treat null
        // as failure.
        try {

            // Create the conn
            HTTPConnection conn = new HTTPConnection(mUrl, "post", mPayload);
            
            // Execute it
            stats = conn.execute(buffer);
            
        } catch (Exception ex) {
            // Sink it
        }

        return stats;
    }
    
    /**
     * Main method.
     * 
     * @param args
     */
    public static final void main(String[] args) {
        
        // Fixed port for the local test server.
        int port = 5555;
        boolean isServer = true;
        // Only exactly one argument changes the mode. Boolean.valueOf is true only for "true" in
        // any case, so any other single argument runs the client. With no arguments the server
        // runs.
        if(args.length == 1)
            isServer = Boolean.valueOf(args[0]);
        
        if(isServer) {
            
            try {
                
                // The socket
                ServerSocket server = new ServerSocket(port);
                // Each accepted connection gets its own thread. The loop ends only by exception,
                // which ends main without output.
                Socket socket = null;
                
                // Loop
                while(true) {
                    
                    // Wait for a connection
                    socket = server.accept();
                    
                    // Handle request in a seperate thread
                    RequestHandler handler = new RequestHandler(socket);
                    handler.start();
                }
            }
            catch(Exception ex) {
                
            }
        }
        
        // Client, little test
        else {
            
            // Req
            String url = "http://localhost/cynovan/XmlReciever.jsp";
            // The client test posts a fixed payload and parses whatever comes back.
            String payload = "<Request>HelloThere</Request>";
            
            // Create the tx
            XmlTransaction xt = new XmlTransaction(url, payload);
            
            // Call it
            StringBuffer buffer = new StringBuffer();
            xt.execute(buffer);
            
            // parse it out
            XmlUtil.parseXmlWithDOM(buffer.toString());
        }
    }
    
    /**
     * Handle requests in seperate threads.
     * 
     */
    public static class RequestHandler extends Thread {
        
        // The socket
        private Socket mSocket = null;
        
        /**
         * Ctor
         * 
         * @param socket
         */
        public RequestHandler(Socket socket) {
            mSocket = socket;
        }
        
        /**
         * Process request
         */
        public void run() {
            
            // Streams
            BufferedReader br = null;
            PrintWriter pw = null;
            
            try {
                
                br = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
                pw = new PrintWriter(mSocket.getOutputStream());            
            }
            catch(Exception ex) {
                pw.close();
                return;
            }
            
            try {
                
                // Read the request to its end
                String line = null;
                // Reads until the client closes its side. Nothing is written back, so the reply is
                // empty.
                while((line = br.readLine()) != null) {
                }
                
                pw.flush();
                // Closing the writer also closes the socket's output stream, and with it the
                // socket.
                pw.close();
            }
            catch(Exception ex) {
                
            }
        }
    }
}
