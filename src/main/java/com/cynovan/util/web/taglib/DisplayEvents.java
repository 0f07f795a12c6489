/*
 * Renders a JSP tag that lists the events of an account tree, one resource or one event as rows of
 * an HTML table. doStartTag borrows a pooled connection, expands the account into itself and its
 * descendants through a stored procedure, and builds a SELECT over UIEventManager with left joins
 * to resource class, data source and view. For each row it may run extra queries to find a view
 * and its class name, converts the times from UTC into the session user's time zone, picks a
 * severity icon, and writes either an annotation row or an event row. The values set through the
 * setters must be in place before doStartTag runs, and the connection goes back to the pool in the
 * finally block.
 */
package com.cynovan.util.web.taglib;

import com.cynovan.service.transaction.xml.XmlJspUtil;
import com.cynovan.util.WPProperties;
import com.cynovan.util.db.Account;
import com.cynovan.util.db.DBConnectionPool;
import com.cynovan.util.web.MiscUtilities;
import com.cynovan.util.web.TagWriter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Category;

/**
 * All output is written in doStartTag, which then skips the tag body. The static helper
 * DisplayEventHeader.jsStringContent escapes the resource name placed inside the JavaScript
 * handlers.
 */
public class DisplayEvents extends TagSupport {
	/** Category */
	protected static final Category m_logCAT = Category
			.getInstance(DisplayEvents.class.getName() + ".GENERAL");

	/** Holds value of property endDate. */
	String sEndDate;

	/** Holds value of property startDate. */
	String sStartDate;

	/** Holds value of property sort. */
	String sSort;

	/** Holds value of property sEventID. */
	String sEventID = null;

	/** Holds value of property sUserID. */
	String sUserID = null;

	/**
	 * doStartTag declares a local TagWriter with the same name, so the rows are written through
	 * that local and not through this field.
	 */
	TagWriter tw;

	/** Holds value of property iAccountID. */
	int iAccountID;

	/** Holds value of property iResourceID. */
	int iResourceID;

	/** Holds value of property bDisplayTotal. */
	boolean bDisplayTotal = false;

	/** Holds value of property bDisplayTools. */
	boolean bDisplayTools = false;

	/** Holds value of property bSingleEvent. */
	boolean bSingleEvent = false;

	/**
	 * With these null defaults the query has no date range and uses the default ordering, and a
	 * null sEventID selects the list query instead of a lookup by ID.
	 */
	public DisplayEvents() {
		sStartDate = null;
		sEndDate = null;
		sSort = null;
		// defaults

		sEventID = null;

		sUserID = null;
	}

	/**
	 * Getter for property iAccountID.
	 * 
	 * @return Value of property iAccountID.
	 */
	public int getAccountID() {

		return this.iAccountID;
	}

	/**
	 * Getter for property endDate.
	 * 
	 * @return Value of property endDate.
	 */
	public String getEndDate() {

		return this.sEndDate;
	}

	/**
	 * Getter for property iResourceID.
	 * 
	 * @return Value of property iResourceID.
	 */
	public int getResourceID() {

		return this.iResourceID;
	}

	/**
	 * Getter for property sort.
	 * 
	 * @return Value of property sort.
	 */
	public String getSort() {

		return this.sSort;
	}

	/**
	 * Getter for property startDate.
	 * 
	 * @return Value of property startDate.
	 */
	public String getStartDate() {

		return this.sStartDate;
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
	 * @param sEndDate
	 *            New value of property endDate.
	 */
	public void setEndDate(String sEndDate) {

		this.sEndDate = sEndDate;
	}

	/**
	 * Setter for property sEventID.
	 * 
	 * @param sEventID
	 *            New value of property sEventID.
	 */
	public void setEventID(String sEventID) {

		this.sEventID = sEventID;
	}

	/**
	 * Setter for property startDate.
	 * 
	 * @param sStartDate
	 *            New value of property startDate.
	 */
	public void setStartDate(String sStartDate) {

		this.sStartDate = sStartDate;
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
	 * Setter for property sort.
	 * 
	 * @param sSort
	 *            New value of property sort.
	 */
	public void setSort(String sSort) {

		this.sSort = sSort;
	}

	/**
	 * Setter for property sUserID.
	 * 
	 * @param sUserID
	 *            New value of property sUserID.
	 */
	public void setUserID(String sUserID) {

		this.sUserID = sUserID;
	}

	/**
	 * Setter for property bDisplayTotal.
	 * 
	 * @param bDisplayTotal
	 *            New value of property bDisplayTotal.
	 */
	public void setDisplayTotal(boolean bDisplayTotal) {

		this.bDisplayTotal = bDisplayTotal;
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
	 * Setter for property bSingleEvent.
	 * 
	 * @param bSingleEvent
	 *            New value of property bSingleEvent.
	 */
	public void setSingleEvent(boolean bSingleEvent) {

		this.bSingleEvent = bSingleEvent;
	}

	public int doStartTag() throws JspException {
		Vector columns;

		String sSQL;

		Enumeration e;

		Map hm;
		Map hm2;

		JspWriter out;

		// The connection is taken before the try block so that the finally block can return it on
		// every path, including exceptions.
		Connection connection = DBConnectionPool.getConnection();
		try {

			out = pageContext.getOut();

			TagWriter tw = new TagWriter(out);

			m_logCAT.debug("Account ID: " + getAccountID());
			m_logCAT.debug("Resource ID: " + getResourceID());
			m_logCAT.debug("Sort: " + getSort());
			m_logCAT.debug("Start: " + getStartDate());
			m_logCAT.debug("End: " + getEndDate());

			columns = new Vector();

			columns.add("UIAccountID");

			// The stored procedure returns the account and its descendants, and each element of
			// the result is a Map keyed by the names in columns, here only UIAccountID.
			Vector v = Account
					.sqlExecMultiple(
							"exec usp_UIgetAccountDescendantsAndSelfOrderedSelect "
									+ iAccountID, columns, connection);

			e = v.elements();

			// The list is seeded with "0" so the IN clause is never empty, for example descendant
			// rows 5 and 7 give "0,5,7".
			String listAccountID = "0";

			while (e.hasMoreElements()) {

				hm = (Map) e.nextElement();

				listAccountID += "," + hm.get("UIAccountID");
			}

			sSQL = "SELECT ";

			// "top 1" limits the result to one row. In the list path it is paired with the ORDER
			// BY ScheduledTime DESC below, so it returns the latest scheduled event.
			if (bSingleEvent) {

				sSQL += "top 1";
			}

			sSQL += " a.UIUserID, "
					+ "a.UIEventManagerID, "
					+ "CONVERT(varchar, a.EventTime, 120) as EventTime, "
					+ "a.directory, "
					+ "a.UIAccountID, "
					+ "a.UIRootAccountID, "
					+ "a.UIResourceID, "
					+ "a.UIResourceName, "
					+ "c.UIResourceClassName, "
					+ "e.UIViewID, "
					+ "f.UIViewName, "
					+ "f.UIViewClassID, "
					+ "CONVERT(varchar, a.ScheduledTime, 120) as ScheduledTime, "
					+ "a.Severity, a.Message, a.EscalationAddress, a.EscalationType "
					+ "FROM UIEventManager a with (nolock) "
					+ "LEFT OUTER JOIN UIResource b with (nolock) on (b.UIResourceID=a.UIResourceID) "
					+ "LEFT OUTER JOIN UIResourceClass c with (nolock) on (c.UIResourceClassID=b.UIResourceClassID) "
					+ "LEFT OUTER JOIN UIDataSourceFields d with (nolock) on (d.UIDataSourceFieldID=a.UIDataSourceFieldID) "
					+ "LEFT OUTER JOIN UIDataSource e with (nolock) on (e.UIDataSourceID=d.UIDataSourceID) "
					+ "LEFT OUTER JOIN UIView f with (nolock) on (f.UIViewID=e.UIViewID)";

			boolean bAppend = false;

			// A non-empty event ID replaces every other filter and the ORDER BY. Single quotes are
			// doubled so the value stays inside the SQL string literal, for example O'X becomes
			// O''X.
			if (sEventID != null && sEventID.length() > 0) {

				sSQL += " WHERE a.UIEventManagerID='" + sEventID.replace("'", "''") + "'";

			} else {
				sSQL += " WHERE";

				// The date range is added only when both bounds are set. bAppend records that a
				// condition has already been written, so the next one is joined with AND.
				if (sStartDate != null && sEndDate != null) {
					sSQL += " (a.ScheduledTime between '" + sStartDate.replace("'", "''")
							+ "' AND '" + sEndDate.replace("'", "''") + "')";

					bAppend = true;
				}

				// A positive resource ID takes priority over the account list. One of the two
				// branches always runs, so the WHERE keyword is never left without a condition.
				if (iResourceID > 0) {
					if (bAppend) {
						sSQL += " AND";
					}

					sSQL += " a.UIResourceID=" + iResourceID;

					bAppend = true;

				} else {
					if (bAppend) {
						sSQL += " AND";
					}

					sSQL += " a.UIAccountID IN (" + listAccountID + ")";

					bAppend = true;
				}

				// The ordering is chosen in this order: single event first, then "ST" for
				// severity, then "RS" for resource name. Any other value, including null, falls to
				// scheduled time descending.
				if (bSingleEvent) {

					sSQL += " ORDER BY a.ScheduledTime DESC";

				} else if ("ST".equals(sSort)) {

					sSQL += " ORDER BY a.Severity, a.ScheduledTime DESC, a.EventTime ASC";

				} else if ("RS".equals(sSort)) {

					sSQL += " ORDER BY a.UIResourceName, a.ScheduledTime DESC, a.EventTime ASC";

				} else {
					sSQL += " ORDER BY a.ScheduledTime DESC, a.EventTime ASC";
				}
			}

			// These names tell sqlExecMultiple which columns to copy into each row Map, and the
			// loop below reads each value back under the same key.
			columns = new Vector();

			columns.add("UIResourceName");

			columns.add("EventTime");

			columns.add("ScheduledTime");

			columns.add("Severity");

			columns.add("Message");

			columns.add("EscalationType");

			columns.add("EscalationAddress");

			columns.add("UIEventManagerID");

			columns.add("UIUserID");

			columns.add("UIAccountID");

			columns.add("UIRootAccountID");

			columns.add("UIResourceClassName");

			columns.add("UIResourceID");

			columns.add("UIViewName");

			columns.add("UIViewID");

			columns.add("UIViewClassID");

			columns.add("Directory");

			m_logCAT.debug("SQL: " + sSQL);

			// v is reused here for the event rows, which replace the account rows already folded
			// into listAccountID.
			v = Account.sqlExecMultiple(sSQL, columns, connection);

			HttpSession session = pageContext.getSession();

			int i = 0;

			// CONVERT style 120 in the query yields "yyyy-MM-dd HH:mm:ss", which is parsed here as
			// UTC.
			SimpleDateFormat dfParse = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");

			dfParse.setTimeZone(TimeZone.getTimeZone("UTC"));

			// Times are shown on a 12-hour clock in the user's zone. For example 14:05:00 UTC in a
			// UTC+2 zone prints as 04:05:00 PM.
			SimpleDateFormat dfDisplay = new SimpleDateFormat(
					"yyyy-MM-dd hh:mm:ss aa");

			// This needs the g_sUserTimeZone session attribute. If it is absent, toString throws,
			// and that error is rethrown as a JspException. TimeZone.getTimeZone falls back to GMT
			// for an unknown ID.
			dfDisplay.setTimeZone(TimeZone.getTimeZone(session.getAttribute(
					"g_sUserTimeZone").toString()));

			out
					.println("<table width=\"100%\" cellpadding=\"2\" cellspacing=\"0\" border=\"0\">");

			// Rows, the total and the closing table tag are written only when the query returned a
			// Vector.
			if (v != null) {
				e = v.elements();

				while (e.hasMoreElements()) {

					// The row counter starts at 1 and drives both the row striping and the total
					// line.
					i++;

					hm = (Map) e.nextElement();

					String UIResourceName = (String) hm.get("UIResourceName");

					String TimeStamp = (String) hm.get("EventTime");
					TimeStamp = dfDisplay.format(dfParse.parse((String) hm
							.get("EventTime")));

					String scheduledTime = (String) hm.get("ScheduledTime");
					scheduledTime = dfDisplay.format(dfParse.parse(scheduledTime));

					// The graph link uses the scheduled time, already in display format, as both
					// its start and its end.
					String GraphStartTime = scheduledTime;

					String GraphEndTime = scheduledTime;

					MiscUtilities.replace(TimeStamp, ' ', "&nbsp;");
					MiscUtilities.replace(scheduledTime, ' ', "&nbsp;");

					String Severity = (String) hm.get("Severity");

					String Message = (String) hm.get("Message");

					String EscalationType = (String) hm.get("EscalationType");

					String EscalationAddress = (String) hm
							.get("EscalationAddress");

					// A null address becomes an empty string so the escapeHtml calls further down
					// always receive text.
					if (EscalationAddress != null) {

						MiscUtilities.replace(EscalationAddress, ';', "<br>");

					} else {

						EscalationAddress = "";
					}

					String EventID = (String) hm.get("UIEventManagerID");

					String UIUserID = (String) hm.get("UIUserID");

					String UIAccountID = (String) hm.get("UIAccountID");

					String UIRootAccountID = (String) hm.get("UIRootAccountID");

					String UIResourceID = (String) hm.get("UIResourceID");

					String UIResourceClass = (String) hm.get("UIResourceClassName");

					String UIViewName = (String) hm.get("UIViewName");

					String UIViewID = (String) hm.get("UIViewID");

					String UIViewClassID = (String) hm.get("UIViewClassID");
					String UIViewClassName = "";

					if (UIResourceClass == null) {

						UIResourceClass = "";
					}

					// When the event carries no positive view ID, a view is looked up by resource
					// class. "url" takes any first view of the resource, and "Transaction Set"
					// takes its first "Transaction Report" view. Any other class keeps the
					// original UIViewID and an empty class name.
					if (UIViewID == null || Integer.parseInt(UIViewID) <= 0) {

						columns = new Vector();

						columns.add("UIViewID");
						columns.add("UIViewName");
						columns.add("UIViewClassName");

						hm2 = null;

						if (UIResourceClass.equalsIgnoreCase("url")) {

							sSQL = "select top 1 a.UIViewID, a.UIViewName, b.UIViewClassName from UIView a with (nolock) join UIViewClass b with (nolock) on (b.UIViewClassID=a.UIViewClassID) where a.UIResourceID="
									+ UIResourceID;

							hm2 = Account.sqlExec(sSQL, columns, connection);

						} else if (UIResourceClass
								.equalsIgnoreCase("Transaction Set")) {

							sSQL = "select top 1 a.UIViewID, a.UIViewName, b.UIViewClassName from UIView a with (nolock) join UIViewClass b with (nolock) on (b.UIViewClassID=a.UIViewClassID) where a.UIResourceID="
									+ UIResourceID
									+ " and b.UIViewClassName = 'Transaction Report'";

							hm2 = Account.sqlExec(sSQL, columns, connection);
						}

						// hm2 stays null when neither class matched, and then the view fields keep
						// their row values.
						if (hm2 != null) {
							UIViewID = (String) hm2.get("UIViewID");
							UIViewName = (String) hm2.get("UIViewName");
							UIViewClassName = (String) hm2.get("UIViewClassName");
						}

					} else {

						// An event that already has a view only needs the class name, which is
						// looked up from UIViewClassID.
						sSQL = "select top 1 UIViewClassName from UIViewClass with (nolock) where UIViewClassID="
								+ UIViewClassID;

						columns = new Vector();

						columns.add("UIViewClassName");

						hm2 = Account.sqlExec(sSQL, columns, connection);

						if (hm2 != null) {
							UIViewClassName = (String) hm2.get("UIViewClassName");
						}
					}

					String Directory = (String) hm.get("Directory");

					if (UIResourceID == null) {

						UIResourceID = "";
					}

					if (UIResourceClass == null) {

						UIResourceClass = "";
					}

					String url = "";

					// The graph URL is built only for a positive view ID. If it is left empty, the
					// tools cell below shows no graph icon.
					if (UIViewID != null && Integer.parseInt(UIViewID) > 0) {

						url = "../viewTabs.jsp?UIResourceID=" + UIResourceID
								+ "&UIResourceClass="
								+ URLEncoder.encode(UIResourceClass, "UTF-8")
								+ "&UIViewID=" + UIViewID + "&UIViewClass="
								+ URLEncoder.encode(UIViewClassName, "UTF-8")
								+ "&UIResourceName="
								+ URLEncoder.encode(UIResourceName, "UTF-8")
								+ "&UIViewName="
								+ URLEncoder.encode(UIViewName, "UTF-8")
								+ "&SVR_DIR=" + URLEncoder.encode(Directory, "UTF-8")
								+ "&" + "StartDate="
								+ URLEncoder.encode(GraphStartTime, "UTF-8")
								+ "&EndDate="
								+ URLEncoder.encode(GraphEndTime, "UTF-8")
								+ "&ScanLevel=2";

					}

					String ImageFile = "blank.gif";

					String strAlt = "";

					// Severity must parse as an int. A code that matches none of the four
					// WPProperties constants keeps blank.gif and an empty alt text.
					switch (Integer.parseInt(Severity)) {

					case WPProperties.STATUS_NORMAL:

						ImageFile = "normal.gif";

						strAlt = "Normal";

						break;

					case WPProperties.STATUS_WARNING:

						ImageFile = "warning.gif";

						strAlt = "Warning";

						break;

					case WPProperties.STATUS_CRITICAL:

						ImageFile = "critical.gif";

						strAlt = "Critical";

						break;

					case WPProperties.STATUS_DOWN:

						ImageFile = "down.gif";

						strAlt = "Down";

						break;
					}

					boolean bUserGenerated = false;

					boolean bAnnotation = false;

					// The escalation type adds a prefix to the icon name, for example warning plus
					// EMail gives "../images/event/email_warning.gif". "Annotation" keeps the icon
					// name but switches the row to the annotation layout.
					if (EscalationType.equalsIgnoreCase("EMail")) {

						ImageFile = "email_" + ImageFile;

					} else if (EscalationType.equalsIgnoreCase("User")) {

						ImageFile = "user_" + ImageFile;

					} else if (EscalationType.equalsIgnoreCase("Annotation")) {

						bAnnotation = true;
					}

					ImageFile = "../images/event/" + ImageFile;

					String cls;

					// Rows alternate CSS classes, so the first row (i=1) is reportRowDark and the
					// second row is general.
					if ((i % 2) == 0)
						cls = "general";
					else
						cls = "reportRowDark";

					// The annotation layout puts its icon in one cell spanning the status and
					// tools columns, and the scheduled time spans two columns.
					if (bAnnotation) {
						tw
								.write(new String[] {
										"<tr>",
										"<td colspan=\"2\" width=\"56\" align=\"right\" class=\""
												+ cls
												+ "\">"
												+ "<img alt=\"Annotation\" border=\"0\" width=\"16\" "
												+ "height=\"15\" src=\"../images/event/annotation.gif\"></td>",

										"<td colspan=\"2\" width=\"40%\" class=\""
												+ cls
												+ "\">"
												+ scheduledTime
												+ "</td>",
										"<td width=\"16\" class=\"" + cls
												+ "\">&nbsp;</td>",
										"<td width=\"30%\" class=\"" + cls
												+ "\">" });

						// The edit icon appears only when tools are shown and the event's UIUserID
						// equals the sUserID set on the tag. All other annotations get a blank
						// spacer image.
						if (bDisplayTools && UIUserID.equals(sUserID)) {

							tw
									.write(new String[] {
											"<img style=\"cursor:hand\" border=\"0\" width=\"16\" height=\"15\" src=\"../images/event/edit.gif\"",
											"alt=\"Edit Event\"",
											"onClick='EditAnnotation(\"" + EventID
													+ "\");'",
											"onMouseOver='SetStatus(\"Edit Event\");'",
											"onMouseOver='ClearStatus();'" });

						} else {

							out
									.write("<img border=\"0\" width=\"16\" height=\"15\" src=\"../images/blankpix.gif\">");
						}

						tw.write(new String[] { Message + "</td>",

						"<td width=\"20%\" class=\"" + cls + "\">"
								+ MiscUtilities.escapeHtml(EscalationAddress) + "</td>",

						"</tr>" });

					} else {
						// The event layout has an optional annotate cell, then the status icon,
						// time, resource and tools cells, then the message and address cells.
						out.write("<tr>");

						if (bDisplayTools) {

							tw
									.write(new String[] {

									"<td width=\"16\" class=\""
											+ cls
											+ "\"><img style=\"cursor:hand\" border=\"0\" width=\"16\" height=\"15\" src=\"../images/event/post.gif\"",
											"alt=\"Annotate Event\"",
											"onClick='AnnotateEvent(\"" + EventID
													+ "\", \"" + Severity + "\", \""
													+ UIAccountID + "\", \""
													+ UIRootAccountID + "\", \""
													+ UIResourceID + "\", \""
													+ DisplayEventHeader.jsStringContent(UIResourceName) + "\");'",
											"onMouseOver='SetStatus(\"Annotate Event\");'",
											"onMouseOut='ClearStatus();'", "</td>" });
						}

						tw
								.write(new String[] {

								"<td width=\"15%\" align=\"center\" class=\"" + cls
										+ "\">",

								"<img src=\"" + ImageFile + "\" width=40 height=15"
										+ " alt=\"" + strAlt + "\"></td>",

								"<td width=\"15%\" align=\"center\" class=\"" + cls
										+ "\">" + scheduledTime + "</td>",

								"<td width=\"1%\" class=\"" + cls + "\">",

								"<td width=\"15%\" align=\"center\" class=\"" + cls
										+ "\">" + MiscUtilities.escapeHtml(XmlJspUtil.removeNameIdentifier(UIResourceName)) + "</td>",

								"<td width=\"1%\" class=\"" + cls + "\">" });

						// bUserGenerated is still false at this point, so a row without a URL gets
						// a blank cell. A row with a URL gets a graph icon that opens the URL in a
						// tab through OpenURL.
						if (bDisplayTools) {

							if (bUserGenerated == true
									|| url.length() <= 0) {

								if (bUserGenerated == true
										&& UIUserID.equals(sUserID)) {

									tw
											.write(new String[] {

											"<img style=\"cursor:hand\" border=\"0\" width=\"16\" height=\"15\" src=\"../images/event/edit.gif\"",
											"alt=\"Edit Event\"",
											"onClick='EditEvent(\"" + EventID + "\");'",
											"onMouseOver='SetStatus(\"Edit Event\");'",
											"onMouseOver='ClearStatus();'>" });

								} else {

									out.write("&nbsp;</td>");
								}

							} else {

								tw
										.write(new String[] {
												"<img style=\"cursor:hand\" border=\"0\" width=\"16\" height=\"15\" src=\"../images/event/graph.gif\"",
												"alt=\"View Graph\"",
												"onMouseOver='SetStatus(\"View a graph "
														+ "near the time the event occurred."
														+ "\"); return false;'",
												"onMouseOut='ClearStatus(); return false;'",
												"onClick='OpenURL(\"tab\", \"" + url
														+ "\");'>" });
							}

						} else
							out.write("&nbsp");

						tw
								.write(new String[] {

								"</td>",

								"<td width=\"33%\" class=\"" + cls + "\">"
										+ XmlJspUtil.removeNameIdentifier(Message) + "</td>",

								"<td width=\"20%\" class=\"" + cls + "\">"
										+ MiscUtilities.escapeHtml(EscalationAddress) + "</td></tr>" });
					}

				}

				// The total counts every row written, annotations included.
				if (bDisplayTotal) {
					out
							.write("<tr><td style=\"TEXT-ALIGN:left\" class=formRowLabel colspan=5>Total Events: "
									+ i + "</td></tr>");
				}

				out.write("</table>");
			}
		}

		catch (UnsupportedEncodingException el) {
			m_logCAT.error("HTML encoding exception: " + el);
			System.out.println("Exception: " + el.getMessage());
			el.printStackTrace();
		} catch (Exception ex) {
			// Other exceptions are logged with their stack trace and rethrown as a JspException
			// that carries only the message.
			m_logCAT.error("Error in DisplayEvents: ", ex);

			throw new JspException(ex.getMessage());
		} finally {
			// The connection goes back to the pool on success and on every failure path.
			DBConnectionPool.returnConnection(connection);
		}
		// Only the UnsupportedEncodingException path and the normal path reach this return, since
		// every other exception is rethrown above.
		return Tag.SKIP_BODY; // Skip the tag body
	}
}
