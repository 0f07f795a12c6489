package com.cynovan.service.transaction.xml;

import java.io.BufferedReader;
import java.net.URL;
import java.util.Hashtable;

import org.apache.log4j.Category;
import org.apache.soap.Envelope;
import org.apache.soap.encoding.SOAPMappingRegistry;
import org.apache.soap.rpc.SOAPContext;
import org.apache.soap.transport.http.SOAPHTTPConnection;

/**
 * Posts a SOAP envelope over Apache SOAP's HTTP transport and returns the response text.
 */
public class SOAPCall {

    private static final Category m_logCAT = Category.getInstance(SOAPCall.class.getName() + ".GENERAL");

    /**
     * There is one context per SOAPCall, used by every invoke, so a content type set once applies
     * to all calls.
     */
    private SOAPContext mContext = new SOAPContext();

    public SOAPCall() {
    }

    /**
     * The context of the request; its root part carries the content type of the envelope.
     */
    public SOAPContext getSOAPContext() {
        return mContext;
    }

    /**
     * Posts the envelope to the URL with the SOAPAction and extra HTTP headers given.
     *
     * @return the response text, a SOAP fault included
     */
    public String invoke(URL url, String soapActionURI, Envelope envelope, Hashtable headers) throws Exception {
        SOAPHTTPConnection connection = new SOAPHTTPConnection();
        connection.send(url, soapActionURI, headers, envelope, new SOAPMappingRegistry(), mContext);
        BufferedReader reader = connection.receive();
        StringBuffer response = new StringBuffer();
        String line;
        while ((line = reader.readLine()) != null) {
            // Line breaks become "\n", and every line ends with one, the last included.
            response.append(line).append("\n");
        }
        reader.close();
        // The whole response, faults included, goes to the debug log.
        m_logCAT.debug("SOAP response from " + url + ": " + response);
        return response.toString();
    }
}
