package com.cynovan.service.command.base;

import com.cynovan.service.command.set.XMLGenerator;

/**
 * Command execution failed.
 */
public class CommandException extends Exception {
	private String sXMLMessage;
	private String sDescription = "";
    private int iMessageCode = 0;
    
    /**
     * Constructs a new CommandException instance.
     *
     * @param  sMsg Description of the error.
     * @param  iMsgCode Error code.
     */
    public CommandException(String sMsg, int iMsgCode) {
		// The Throwable message carries both code and description, so logs show the code even when
		// getXMLMessage is never called.
		super("Error Code : " + iMsgCode + " ; " + "Description : " + sMsg);
		sDescription = sMsg;
		iMessageCode = iMsgCode;
	}

	 
	/**
	 * Returns the error description as an XML string.
	 *
	 * @return Error description as an XML string.
	 */
	public String getXMLMessage() {
		// The XML is built lazily on first request and then cached; an empty result is rebuilt on
		// the next call.
		if (sXMLMessage == null || sXMLMessage.equals("")) 
			generateXML();
		return sXMLMessage;
    }


	/**
	 * Generates the XML of the error message.
	 */
	protected void generateXML() {
		sXMLMessage = XMLGenerator.generateResponseXML(sDescription, iMessageCode);
    }

	
}
