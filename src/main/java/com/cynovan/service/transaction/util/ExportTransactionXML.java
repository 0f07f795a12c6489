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

/**
 * Builds an XML export of one transaction and its steps from the TATransaction and TAStep tables,
 * using pooled connections.
 */
public class ExportTransactionXML {
	

	/**
	 * Returns null when a query or a step throws; the exception is printed.
	 */
	public static StringBuffer exportTransactionAsXML(int UIResourceID) {
		StringBuffer buffer = new StringBuffer();
		String sql = new StringBuffer()
				.append(
						"SELECT UIViewID, StepNumber, URL, SendData, RequiredString FROM TAStep WHERE UIResourceID = ")
				.append(UIResourceID).append(" order by StepNumber").toString();

		// The connection is handed back in the finally block on every path, and the helper queries
		// reuse it instead of taking their own.
		Connection connection = DBConnectionPool.getConnection();
		try {
			buffer.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n");

			buffer.append(new StringBuffer().append(
					"<Transaction uiresouceid=\"").append(UIResourceID).append(
					"\">\n").toString());

			// Must run before the StepList so the transaction name, description, frequency and
			// script come first under the root element.
			getTransactionDetails(UIResourceID, connection, buffer);

			Vector rs = new Vector();
			rs.add("UIViewID");
			rs.add("StepNumber");
			rs.add("URL");
			rs.add("SendData");
			rs.add("RequiredString");
			// Each row is read as a Map of column name to String, which is why UIViewID is parsed
			// back to an int below.
			Vector stepData = Account.sqlExecMultiple(sql, rs, connection);
			if (stepData != null && stepData.size() > 0) {
				Enumeration steps = stepData.elements();
				Map step;
				buffer.append("\t<StepList>\n");
				while (steps.hasMoreElements()) {
					step = (Map) steps.nextElement();
					// A row with a null or non-numeric UIViewID throws here and ends the export at
					// this step.
					int viewId = Integer.parseInt((String) step.get("UIViewID"));
					String stepNumber = (String) step.get("StepNumber");
					String url = (String) step.get("URL");
					String sendData = (String) step.get("SendData");
					String requiredString = (String) step
							.get("RequiredString");

					buffer.append(new StringBuffer().append(
							"\t\t<Step number=\"").append(stepNumber).append(
							"\" uiviewId=\"").append(viewId).append("\">\n")
							.toString());
					// Runs one extra query per step; a view with no row writes an empty Name.
					buffer.append(new StringBuffer().append("\t\t\t<Name>")
							.append(escapeData(getStepName(viewId, connection))).append(
									"</Name>\n").toString());
					buffer.append(new StringBuffer().append("\t\t\t<URL>")
							.append(escapeData(url)).append("</URL>\n")
							.toString());
					// Text fields go in CDATA sections, so markup characters in them keep the
					// document well formed.
					buffer.append(new StringBuffer().append(
							"\t\t\t<RequiredString>").append(escapeData(requiredString))
							.append("</RequiredString>\n").toString());
					buffer.append(new StringBuffer().append("\t\t\t<SendData>")
							.append(escapeData(sendData)).append(
									"</SendData>\n").toString());
					buffer.append("\t\t</Step>\n");
				}
				buffer.append("\t</StepList>\n");
			} else {
				// With no steps, this plain text becomes the content of Transaction instead of an
				// empty StepList.
				buffer.append("No Data");
			}
			buffer.append("</Transaction>\n");
		} catch (Exception ex) {
			ex.printStackTrace();
			buffer = null;
		} finally {
			DBConnectionPool.returnConnection(connection);
		}
		return buffer;
	}

	/**
	 * Wraps text in a CDATA section with a space on each side, so "a<b" gives "<![CDATA[ a<b ]]>";
	 * null or blank input gives "".
	 */
	public static String escapeData(String data) {
		String escapedData = "";
		if (data != null && data.trim().length() > 0) {
			escapedData = "<![CDATA[ ";
			escapedData = new StringBuffer().append(escapedData).append(data)
					.toString();
			escapedData = new StringBuffer().append(escapedData).append(" ]]>")
					.toString();
		}
		return escapedData;
	}

	public static void getTransactionDetails(int UIResourceID,
			Connection conn, StringBuffer buffer) {
		String sql = new StringBuffer()
				.append(
						"SELECT * FROM TATransactionSet WITH (NOLOCK) WHERE UIResourceID=")
				.append(UIResourceID).toString();
		Vector rs = new Vector();
		rs.add("JScriptLogic");
		rs.add("ScanFrequency");
		rs.add("TransactionName");
		rs.add("TransactionDescription");
		// A missing transaction row adds no details, and the export goes on with the steps alone.
		Map data = Account.sqlExec(sql, rs, conn);
		if (data != null) {
			buffer.append(new StringBuffer().append("\t<Name>").append(
					escapeData((String) data.get("TransactionName"))).append("</Name>\n")
					.toString());
			buffer.append(new StringBuffer().append("\t<Description>").append(
					escapeData((String) data.get("TransactionDescription"))).append(
					"</Description>\n").toString());
			buffer.append(new StringBuffer().append("\t<Frequency>").append(
					(String) data.get("ScanFrequency")).append(
					" minutes</Frequency>\n").toString());
			buffer.append(new StringBuffer().append("\t<JavaScript>").append(
					escapeData((String) data.get("JScriptLogic"))).append(
					"</JavaScript>\n").toString());
		}

	}

	public static String getStepName(int UIViewID, Connection conn) {
		String stepName = null;
		String sql = new StringBuffer().append(
				"select UIViewName from UIView v with (rowlock) where UIViewID=")
				.append(UIViewID).toString();
		Vector rs = new Vector();
		rs.add("UIViewName");
		Map data = Account.sqlExec(sql, rs, conn);
		if (data != null) {
			stepName = (String) data.get("UIViewName");
		}

		return stepName;
	}

	/**
	 * Takes the resource id as the first argument and writes the export to /tmp/tx.xml, replacing
	 * any file already there.
	 */
	public final static void main(String args[]) throws Exception {
		WPProperties.getInstance().load();
		int resourceId = Integer.parseInt(args[0]);
		StringBuffer buffer = exportTransactionAsXML(resourceId);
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
