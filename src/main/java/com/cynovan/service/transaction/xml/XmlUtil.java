package com.cynovan.service.transaction.xml;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * XML helper handed to transaction scripts as "xmlutil".
 */
public class XmlUtil {

    private static final Category m_logCAT = Category.getInstance(XmlUtil.class.getName() + ".GENERAL");

    public XmlUtil() {
    }

    /**
     * Parses an XML text into a DOM document.
     *
     * @param xml the text to parse
     * @return the document, or null if the text is not well-formed XML
     */
    public static Document parseXmlWithDOM(String xml) {
        try {
            // The default factory is not namespace-aware, so elements are found by qualified name,
            // not by namespace.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception ex) {
            m_logCAT.warn("Could not parse XML: " + ex.getMessage());
            return null;
        }
    }
}
