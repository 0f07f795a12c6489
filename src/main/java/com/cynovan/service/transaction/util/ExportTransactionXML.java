/*
 * Builds an XML document for one transaction resource from its database rows: a name, description,
 * scan frequency and script, followed by the steps in step-number order. exportTransactionAsXML
 * borrows one pooled connection and passes it to getTransactionDetails, which writes the header
 * elements. It then runs the step query and calls getStepName once per step on that same
 * connection, returning the connection in its finally block. escapeData wraps every text value
 * except Frequency. main loads properties, exports the id given as its first argument and writes
 * the result to a fixed file.
 */
package com.cynovan.service.transaction.util;

import com.cynovan.util.WPProperties;
import com.cynovan.util.db.Account;
import com.cynovan.util.db.DBConnectionPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

public class ExportTransactionXML {
	

	/**
	 * Returns null when a query or a step throws; the exception is printed.
	 */
	public static StringBuffer exportTransactionAsXML(int UIResourceID) {
		// The whole document is built in memory; the id is an int, so concatenating it into the
		// SQL can only add digits and a sign.
		StringBuffer buffer = new StringBuffer();
		String sql = "SELECT UIViewID, StepNumber, URL, SendData, RequiredString FROM TAStep WHERE UIResourceID = "
				+ UIResourceID + " order by StepNumber";

		// This one connection is shared by every query below, including those in
		// getTransactionDetails and getStepName, and is given back only in the finally block.
		Connection connection = DBConnectionPool.getConnection();
		try {
			buffer.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n");

			buffer.append("<Transaction uiresouceid=\"" + UIResourceID
					+ "\">\n");

			getTransactionDetails(UIResourceID, connection, buffer);

			// The column names tell Account.sqlExecMultiple which values to read; each row comes
			// back as a Map keyed by these names, as the cast below relies on.
			Vector rs = new Vector();
			rs.add("UIViewID");
			rs.add("StepNumber");
			rs.add("URL");
			rs.add("SendData");
			rs.add("RequiredString");
			Vector stepData = Account.sqlExecMultiple(sql, rs, connection);
			// A null or empty result writes the text "No Data" straight into Transaction instead
			// of a StepList element, after any details already written.
			if (stepData != null && stepData.size() > 0) {
				Enumeration steps = stepData.elements();
				Map step;
				buffer.append("\t<StepList>\n");
				while (steps.hasMoreElements()) {
					step = (Map) steps.nextElement();
					// A null or non-numeric UIViewID makes parseInt throw, which the catch turns
					// into a null result for the whole export.
					int viewId = Integer.parseInt((String) step.get("UIViewID"));
					String stepNumber = (String) step.get("StepNumber");
					String url = (String) step.get("URL");
					String sendData = (String) step.get("SendData");
					String requiredString = (String) step
							.get("RequiredString");

					buffer.append("\t\t<Step number=\"" + stepNumber
							+ "\" uiviewId=\"" + viewId + "\">\n");
					// Runs one extra query per step; a view with no row writes an empty Name.
					buffer.append("\t\t\t<Name>"
							+ escapeData(getStepName(viewId, connection))
							+ "</Name>\n");
					buffer.append("\t\t\t<URL>"
							+ escapeData(url) + "</URL>\n");
					// Text fields go in CDATA sections, so markup characters in them keep the
					// document well formed.
					buffer.append("\t\t\t<RequiredString>" + escapeData(requiredString)
							+ "</RequiredString>\n");
					buffer.append("\t\t\t<SendData>"
							+ escapeData(sendData)
							+ "</SendData>\n");
					buffer.append("\t\t</Step>\n");
				}
				buffer.append("\t</StepList>\n");
			} else {
				buffer.append("No Data");
			}
			buffer.append("</Transaction>\n");
		} catch (Exception ex) {
			ex.printStackTrace();
			// Dropping the partly written buffer means callers get null, never a truncated
			// document.
			buffer = null;
		} finally {
			DBConnectionPool.returnConnection(connection);
		}
		return buffer;
	}

	/**
	 * Example: "a<b" becomes "<![CDATA[ a<b ]]>", so the padding spaces become part of the element
	 * text; null, "" or "   " all give "", producing an empty element.
	 */
	public static String escapeData(String data) {
		String escapedData = "";
		if (data != null && data.trim().length() > 0) {
			escapedData = "<![CDATA[ ";
			escapedData = escapedData + data;
			escapedData = escapedData + " ]]>";
		}
		return escapedData;
	}

	/**
	 * Appends to the caller's buffer on the caller's connection and does not return it; when
	 * sqlExec gives null nothing is written, so Transaction goes straight to the steps.
	 */
	public static void getTransactionDetails(int UIResourceID,
			Connection conn, StringBuffer buffer) {
		String sql = "SELECT * FROM TATransactionSet WITH (NOLOCK) WHERE UIResourceID="
				+ UIResourceID;
		Vector rs = new Vector();
		rs.add("JScriptLogic");
		rs.add("ScanFrequency");
		rs.add("TransactionName");
		rs.add("TransactionDescription");
		Map data = Account.sqlExec(sql, rs, conn);
		if (data != null) {
			buffer.append("\t<Name>"
					+ escapeData((String) data.get("TransactionName")) + "</Name>\n");
			buffer.append("\t<Description>"
					+ escapeData((String) data.get("TransactionDescription"))
					+ "</Description>\n");
			// ScanFrequency is written raw, not wrapped; "15" gives "<Frequency>15
			// minutes</Frequency>".
			buffer.append("\t<Frequency>"
					+ (String) data.get("ScanFrequency")
					+ " minutes</Frequency>\n");
			buffer.append("\t<JavaScript>"
					+ escapeData((String) data.get("JScriptLogic"))
					+ "</JavaScript>\n");
		}

	}

	/**
	 * Returns the view's UIViewName, or null when sqlExec returns null.
	 */
	public static String getStepName(int UIViewID, Connection conn) {
		String stepName = null;
		String sql = "select UIViewName from UIView v with (rowlock) where UIViewID="
				+ UIViewID;
		Vector rs = new Vector();
		rs.add("UIViewName");
		Map data = Account.sqlExec(sql, rs, conn);
		if (data != null) {
			stepName = (String) data.get("UIViewName");
		}

		return stepName;
	}

	public final static void main(String args[]) throws Exception {
		WPProperties.getInstance().load();
		// args[0] must be present and numeric, otherwise main throws before any export; properties
		// are loaded before this so the export runs with them in place.
		int resourceId = Integer.parseInt(args[0]);
		StringBuffer buffer = exportTransactionAsXML(resourceId);
		// A null buffer means the export failed, so no file is written.
		if (buffer != null) {
			try {
				File file = new File("/tmp/tx.xml");
				PrintWriter pw = new PrintWriter(new FileOutputStream(file));
				pw.println(buffer.toString());
				pw.flush();
				pw.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

}
