/*
 * Stores a transaction whose name, description, step name and required string contain &, < and
 * tags, and exports it with ExportTransactionXML. The result is then parsed with a standard XML
 * parser, so a raw markup character in the output would make parsing fail or change the text read
 * back.
 */
package com.cynovan.service.transaction.util;

import static org.junit.Assert.assertEquals;

import com.cynovan.util.db.TestDatabase;
import com.cynovan.util.web.AddTransaction;

import java.io.StringReader;
import java.sql.Connection;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class ExportTransactionXMLTest {
	/** Names and required text with markup characters keep the export well formed. */
	@Test
	public void markupInTextIsExportedAsText() throws Exception {
		Connection connection = TestDatabase.create();
		int id = AddTransaction.AddResource(connection, 1, "Shop & Pay", "Cart <b>", 15, "tx.httpGet(1)");
		AddTransaction.AddStep(connection, id, "Home & Away", "http://localhost/", 1, "", "<b>Welcome</b> & more");
		String xml = ExportTransactionXML.exportTransactionAsXML(id).toString();
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		// Name item 0 belongs to the transaction and item 1 to its step; trim allows whitespace
		// around each text.
		assertEquals("Shop & Pay", doc.getElementsByTagName("Name").item(0).getTextContent().trim());
		assertEquals("Cart <b>", doc.getElementsByTagName("Description").item(0).getTextContent().trim());
		assertEquals("Home & Away", doc.getElementsByTagName("Name").item(1).getTextContent().trim());
		assertEquals("<b>Welcome</b> & more", doc.getElementsByTagName("RequiredString").item(0).getTextContent().trim());
	}
}
