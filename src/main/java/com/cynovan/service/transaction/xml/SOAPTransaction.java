package com.cynovan.service.transaction.xml;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.URL;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;

import org.apache.soap.Envelope;
import org.apache.soap.util.xml.XMLParserUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * This class passes an SOAP envelope to an SOAP server and retrieves the
 * response.
 * 
 * SOAP Header Prototype - WP_HTTP_HEADER Key^Value - WP_SOAP_ACTION theAction
 * 
 * 
 */
public class SOAPTransaction {

    /**
     * Lower-case forms, because soapFaultOccurred lower-cases the response before searching. A
     * response containing "SOAP-ENV:Fault" therefore matches the first fault tag.
     */
    public static final String SOAP_ENV_TAG_1 = "soap-env:envelope";
    public static final String SOAP_ENV_TAG_2 = "soap:envelope";
    public static final String SOAP_FAULT_TAG_1 = "soap-env:fault";
    public static final String SOAP_FAULT_TAG_2 = "soap:fault";
    /**
     * The trailing space is part of each directive tag. A line matches only with exactly one space
     * after the keyword. "WP_HTTP_HEADER Content-Type^text/xml" yields key "Content-Type" and
     * value "text/xml".
     */
    public static final String HTTP_HEADER_TAG = "WP_HTTP_HEADER ";
    public static final String SOAP_ACTION_TAG = "WP_SOAP_ACTION ";
    public static final String HTTP_HEADER_SEPERATOR_CHAR = "^";

    // The Soap XML for the envelope
    private String mXml = null;

    // Soap server to hit
    private String mURLString = null;
    private URL mURL = null;

    // XML Parser
    private DocumentBuilder mBuilder = null;

    // The soap envelope
    private Envelope mEnvelope = null;

    // Any Soap/HTTP Headers (Non Content-Type)
    private Hashtable mHeaders = null;

    // The SOAP Action URI
    private String mActionURI = null;

    /**
     * The constructor.
     * 
     * Passed to ctor are 1) The Web Service (URI) endpoint. 2) The XML String.
     * 
     * @param url
     */
    public SOAPTransaction(String url, String xml) {

        // Set the URL and XML
        mURLString = url;
        mXml = xml;

        // Get the builder
        mBuilder = XMLParserUtils.getXMLDocBuilder();

        // Setup Headers
        mHeaders = new Hashtable();
    }

    /**
     * Grab the XML and parse out any headers we find. If you have no headers to
     * pass, use addHeader.
     * 
     */
    public boolean init() {

        // Is everything ok?
        boolean res = false;

        // Any failure, such as unparseable XML or a malformed URL, is reported only as false.
        // Fields assigned before the failure keep their new values.
        try {

            // Check incoming XML can be parsed, and then
            // setup http headers also.
            mXml = extractHeaders(mXml);
            // Directive lines are not XML, so they must be stripped before parsing.
            mEnvelope = Envelope.unmarshall(parseSoapXML(mXml));

            // Grab the URL
            mURL = new URL(mURLString);

            // If here, it was all ok
            res = true;

        } catch (Exception ex) {
            // Do nothing, sink error
        }

        // Return
        return res;
    }

    /**
     * Parse the xml string looking for any headers. These headers are extracted
     * and put into mHeaders.
     * 
     * Valid headers are lines in the following form:
     * 
     * WP_HTTP_HEADER Content-Type^text/xml
     * WP_HTTP_HEADER Content-Length^400
     * WP_SOAP_ACTION theAction
     * 
     * @param xml
     * @return
     */
    private String extractHeaders(String xml) {

        // Set return as xml
        String res = xml;

        try {

            // Entire Xml, and Curr String
            StringBuffer filteredXml = new StringBuffer();
            BufferedReader br = new BufferedReader(new StringReader(xml));
            String line = null;

            // For each line, parse out if it's a tag we're interested in
            while ((line = br.readLine()) != null) {

                // Is this a header?
                if (line.startsWith(HTTP_HEADER_TAG)) {

                    String header = line.substring(HTTP_HEADER_TAG.length(),
                            line.length());

                    // Find the header
                    int index = header.indexOf(HTTP_HEADER_SEPERATOR_CHAR);
                    // A header line without a ^ is dropped entirely. It becomes neither a header
                    // nor part of the XML.
                    if (index == -1)
                        continue;

                    // Since we use a ^ just add the header here straight away
                    // to the hashttable.
                    String key = header.substring(0, index);

                    // Value
                    String value = header.substring(key.length() + 1, header
                            .length());
                    // A repeated key overwrites the earlier value.
                    addHeader(key, value);
                }

                // Just a straight up Soap Action
                else if (line.startsWith(SOAP_ACTION_TAG)) {

                    // Just grab the string and set
                    mActionURI = line.substring(SOAP_ACTION_TAG.length(), line
                            .length());
                }

                // Just put it back into the curr string
                else {

                    // Append it out
                    filteredXml.append(line);
                    // Line endings become "\n", and a final newline is added even if the input had
                    // none.
                    filteredXml.append("\n");
                }
            }

            // Set res to what we parsed, and return it
            res = filteredXml.toString();
            return res;

        } catch (Exception ex) {
            // Do nothing, retain orig dataXml
        }

        // Reached only if reading failed; the original text, directives included, is returned
        // unfiltered.
        return res;
    }

    // Stuff for being able to handle SOAP/HTTP Headers such as Auth.
    /**
     * Add another SOAP HTTP header.
     * 
     * @param key
     * @param value
     */
    public void addHeader(String key, String value) {
        // Hashtable throws NullPointerException for a null key or value.
        mHeaders.put(key, value);
    }

    /**
     * Remove a SOAP HTTP header.
     * 
     * @param key
     */
    public void removeHeader(String key) {
        mHeaders.remove(key);
    }

    /**
     * Get a http header by name.
     * 
     * @param key
     * @return
     */
    public String getHeader(String key) {
        // Returns null when no header has that name.
        return (String) mHeaders.get(key);
    }

    // Accessors for the SOAP action URI
    public void setActionURI(String action) {
        mActionURI = action;
    }

    public String getActionURI() {
        return mActionURI;
    }

    /**
     * The command to execute the transaction. The init() method MUST be called
     * prior to this. The response is returned into the passed StringBuffer.
     * 
     * @param buffer
     * @return
     */
    public boolean execute(StringBuffer buffer) {

        // Is everything ok?
        boolean res = false;

        try {

            // Make the curr call
            SOAPCall call = new SOAPCall();

            // Whatever the buffer already holds becomes the text/xml root part. The response is
            // appended after that content rather than replacing it.
            call.getSOAPContext().setRootPart(buffer.toString(), "text/xml");

            // Invoke the curr call
            buffer.append(call.invoke(mURL, mActionURI, mEnvelope, mHeaders));

            // Any exception from the call yields false, and the buffer may then hold none of the
            // response.
            res = true;

        } catch (Exception ex) {
            // Sink error
            res = false;
        }

        // Return
        return res;
    }

    /**
     * This checks the received XML and whether it holds a soap:Fault in it
     * which makes it an XML soap failure, and not an ip or http failure.
     * 
     */
    public static boolean soapFaultOccurred(String responseXml) {

        // Lower-casing makes the search case-insensitive. A match anywhere, even inside text
        // content, counts as a fault. A null response throws NullPointerException.
        String xml = responseXml.toLowerCase();

        return (xml.indexOf(SOAP_FAULT_TAG_1) != -1)
               || (xml.indexOf(SOAP_FAULT_TAG_2) != -1);
    }

    /**
     * Parses XML string into Element.
     * 
     * @param xml
     * @return
     */
    private Element parseSoapXML(String xml) {

        // Create it
        Element element = null;

        try {

            // Parse with the document builder
            Document doc = mBuilder.parse(new InputSource(new StringReader(xml)));
            // On any parse failure this returns null rather than throwing.
            element = doc.getDocumentElement();

        } catch (Exception ex) {

            // Do nothing, sink error
        }

        // Return
        return element;
    }

    public static final void main(String[] args) {

        try {

            StringBuffer xml = new StringBuffer();

            xml.append("<?xml version='1.0' encoding='UTF-8'?>");
            xml
                    .append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/1999/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/1999/XMLSchema\">");
            xml.append("<SOAP-ENV:Body>");
            xml
                    .append("<ns1:doSpellingSuggestion xmlns:ns1=\"urn:GoogleSearch\" SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">");
            xml
                    .append("<key xsi:type=\"xsd:string\">YOUR_GOOGLE_API_KEY</key>");
            xml.append("<phrase xsi:type=\"xsd:string\">radi</phrase>");
            xml.append("</ns1:doSpellingSuggestion>");
            xml.append("</SOAP-ENV:Body>");
            xml.append("</SOAP-ENV:Envelope>");

            // Create it
            SOAPTransaction st = new SOAPTransaction(
                    "http://api.google.com/search/beta2", xml.toString());

            // Extract headers and build the envelope
            st.init();

            // Call the method
            StringBuffer buffer = new StringBuffer();
            st.execute(buffer);

        } catch (Exception ex) {
            // Do nothing, sink error
        }
    }
}
