package com.cynovan.service.transaction.xml;

/**
 * Names are marked with the "wp_tx_rh^" prefix. Adding twice still leaves one prefix, and removing
 * from an unprefixed name returns it unchanged. A null name throws NullPointerException.
 */
public class XmlJspUtil {
    
    // Prefix for XML jsp
    private static final String XML_TX_PREFIX = "wp_tx_rh^";
    
    /**
     * Adds the xml namespace to a name so we know what to look for to 
     * extract it out of the page for xml handling.
     * 
     * @param name
     * @return
     */
    public static String addNameIdentifier(String name) {        
        
        // Add
        if (!name.startsWith(XML_TX_PREFIX))
            name = XML_TX_PREFIX + name;
        
        // Return
        return name;
    }
    
    /**
     * Removes the xml namespace id from an item.
     * 
     * @param name
     * @return
     */
    public static String removeNameIdentifier(String name) {        
        
        // Remove
        if (name.startsWith(XML_TX_PREFIX))
            name = name.substring(XML_TX_PREFIX.length(), name.length());
        
        // Return
        return name;
    }
        
    /**
     * Returns whether the name we pass is from an xml jsp or not
     * 
     * @param name
     * @return
     */
    public static boolean isXMLTransaction(String name) {
        
        // The prefix check is case-sensitive.
        return name.startsWith(XML_TX_PREFIX);
    }  
}
