package com.cynovan.util.web.taglib;

import com.cynovan.util.web.TagWriter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * JSP tag that writes the opening table of the events list. When bDisplayTools is set it first
 * writes an "add event" row, then the sortable column header row, and it closes its own table.
 */
public class DisplayEventHeader extends TagSupport {
	/** Holds value of property endDate. */
	private String endDate = "";

	/** Holds value of property startDate. */
	private String startDate = "";

	TagWriter tw;

	String sResourceName = "";

	/** Holds value of property iAccountID. */
	int iAccountID;

	/** Holds value of property iResourceID. */
	int iResourceID = 0;

	/** Holds value of property iUserRootAccountID. */
	int iUserRootAccountID;

	/** Holds value of property bDisplayTools. */
	boolean bDisplayTools = false;

	/**
	 * Getter for property endDate.
	 * 
	 * @return Value of property endDate.
	 */
	public String getEndDate() {

		return this.endDate;
	}

	/**
	 * Getter for property startDate.
	 * 
	 * @return Value of property startDate.
	 */
	public String getStartDate() {

		return this.startDate;
	}

	/**
	 * Setter for property iAccountID.
	 * 
	 * @param iAccountID
	 *            New value of property iAccountID.
	 */
	public void setAccountID(int iAccountID) {

		this.iAccountID = iAccountID;
	}

	/**
	 * Setter for property endDate.
	 * 
	 * @param endDate
	 *            New value of property endDate.
	 */
	public void setEndDate(String endDate) {

		this.endDate = endDate;
	}

	/**
	 * Setter for property iResourceID.
	 * 
	 * @param iResourceID
	 *            New value of property iResourceID.
	 */
	public void setResourceID(int iResourceID) {

		this.iResourceID = iResourceID;
	}

	/**
	 * Setter for property sResourceName.
	 * 
	 * @param sResourceName
	 *            New value of property sResourceName.
	 */
	public void setResourceName(String sResourceName) {

		this.sResourceName = sResourceName;
	}

	/**
	 * Setter for property startDate.
	 * 
	 * @param startDate
	 *            New value of property startDate.
	 */
	public void setStartDate(String startDate) {

		this.startDate = startDate;
	}

	/**
	 * Setter for property iUserRootAccountID.
	 * 
	 * @param iUserRootAccountID
	 *            New value of property iUserRootAccountID.
	 */
	public void setUserRootAccountID(int iUserRootAccountID) {

		this.iUserRootAccountID = iUserRootAccountID;
	}

	/**
	 * Setter for property bDisplayTools.
	 * 
	 * @param bDisplayTools
	 *            New value of property bDisplayTools.
	 */
	public void setDisplayTools(boolean bDisplayTools) {

		this.bDisplayTools = bDisplayTools;
	}

	/**
	 * Builds one header cell whose click calls sortBy(code, start, end). Only the dates pass
	 * through jsStringContent; the name goes into the HTML and the code into the script as they
	 * are, so callers pass fixed literals.
	 */
	private String sortByJavaHTML(String name, String value) {

		StringBuffer sBuffer = new StringBuffer();

		sBuffer.append("<td width=\"15%\" align=\"center\" class=\"daterange\" onclick=\"javascript: sortBy(");
		sBuffer.append("'" + value + "', ");
		sBuffer.append("'" + jsStringContent(getStartDate()) + "', ");
		sBuffer.append("'" + jsStringContent(getEndDate()) + "'");
		sBuffer.append(");\">" + name + "</td>");

		return sBuffer.toString();

	}

	static String jsStringContent(String s) {

		String str = String.valueOf(s);
		StringBuffer sb = new StringBuffer(str.length());

		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == ' ' || c == '-'
					|| c == ':' || c == '/' || c == '.') {
				sb.append(c);
			} else {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int j = hex.length(); j < 4; j++) {
					sb.append('0');
				}
				sb.append(hex);
			}
		}

		return sb.toString();
	}

	public int doStartTag() throws JspException {

		try {

			JspWriter out = pageContext.getOut();

			TagWriter tw = new TagWriter(out);

			// Print header
			out.write("<table border=\"0\" cellspacing=\"0\" cellpadding=\"2\" class=\"clsBox\" width=\"100%\">");

			if (bDisplayTools) {

				// The three IDs are ints and need no escaping. The resource name goes through
				// jsStringContent because it sits inside double quotes within a single-quoted
				// onClick.
				tw
						.write(new String[] {
								"<tr><td height=\"5\" colspan=\"8\"><img height=\"5\" src=\"../images/blankpix.gif\"></td></tr>",

								"<tr><td height=\"17\" class=\"general\" colspan=\"8\">"
										+ "<span style=\"cursor:hand\" "
										+ "onClick='AddEvent(\"" + iAccountID
										+ "\", \"" + iUserRootAccountID + "\", \""
										+ iResourceID + "\", \"" + jsStringContent(sResourceName)
										+ "\");'",
								"onMouseOver='SetStatus(\"Add a user generated event.\");'",
								"onMouseOut='ClearStatus();'>",
								"<img border=\"0\" width=\"16\" height=\"15\" src=\"../images/event/post.gif\">",
								"Click here to add a user generated event.</span></td></tr>",
								"<tr><td height=\"5\" colspan=\"8\"><img height=\"5\" src=\"../images/blankpix.gif\"></td></tr>"

						});
			}

			// The cell order must match the cells DisplayEvents writes for each row. DisplayEvents
			// reads only ST and RS as sort codes; TM falls through to its default scheduled-time
			// order.
			tw
					.write(new String[] { "<tr class=\"formColumnHeader\">",

							sortByJavaHTML("Status", "ST"),

							sortByJavaHTML("Time", "TM"),

							"<td width=\"1%\" align=\"left\">&nbsp;</td>",

							sortByJavaHTML("Resource", "RS"),

							"<td width=\"1%\" align=\"left\">&nbsp;</td>",

							"<td width=\"33%\" align=\"center\">Description</td>",

							"<td width=\"20%\" align=\"center\">Contact</td>",

							"</tr></table>" });

			return Tag.SKIP_BODY; // Skip the tag body

		} catch (Exception ex) {

			// Only the message is carried over to the JspException; the original cause is not
			// attached.
			throw new JspException(ex.getMessage());
		}
	}
}
