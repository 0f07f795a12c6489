/*
 * Runs console JSP tag handlers without a container. fake backs servlet interfaces with maps, page
 * builds a Jasper PageContext from those fakes, and run drives one tag through start and end while
 * capturing its output. The first test checks how an event row prints its message, address and
 * view link. The second reuses each handler across page contexts with different sessions or
 * parameters, as a container may. Each call must then read the current request rather than keep
 * values from an earlier one.
 */
package com.cynovan.util.web.taglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cynovan.util.db.TestDatabase;
import com.cynovan.util.db.tables.EscalationRule;
import com.cynovan.util.stresstests.AddStressTest;
import com.cynovan.util.web.AddTransaction;
import com.cynovan.util.web.taglib.chart.ChartData;
import com.cynovan.util.web.taglib.escalation.EscalationPolicyIterator;
import com.cynovan.util.web.taglib.resource.PublicResourceIterator;
import com.cynovan.util.web.taglib.stress.StressTestData;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.jasper.runtime.JspFactoryImpl;
import org.junit.Test;

/** The console's tags on one request each, as a page runs them; a handler may serve several requests in turn. */
public class ConsoleTagsTest {

	/** Getters read the map (parameters, attributes); other calls return the value of "<method>" or null. */
	static <T> T fake(Class<T> type, Map<String, Object> values) {
		// setAttribute writes into the same map that getAttribute reads, so a value set by a tag
		// can be read back. Any other method without a map entry returns null, which makes the
		// proxy throw when that method's return type is primitive.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			String name = method.getName();
			if (name.equals("getParameter") || name.equals("getAttribute"))
				return values.get(args[0]);
			if (name.equals("setAttribute"))
				return values.put((String) args[0], args[1]);
			// The angle brackets keep method entries apart from parameter and attribute names
			// stored in the same map.
			return values.get("<" + name + ">");
		}));
	}

	/** A page of one request with these parameters and session attributes; its output goes to the writer. */
	static PageContext page(StringWriter written, Map<String, Object> session, Object... parameters) {
		// The values map backs the servlet, its config and the response together. The request map
		// holds the parameters plus the session.
		Map<String, Object> values = new HashMap<>(), request = new HashMap<>();
		values.put("<getServletContext>", fake(ServletContext.class, new HashMap<>()));
		values.put("<getServletConfig>", fake(ServletConfig.class, values));
		values.put("<getWriter>", new PrintWriter(written));
		// Parameters come in name, value pairs, so an odd count runs past the end of the array.
		for (int i = 0; i < parameters.length; i += 2)
			request.put((String) parameters[i], parameters[i + 1]);
		request.put("<getSession>", fake(HttpSession.class, session));
		// The arguments are no error page, a session is needed, an 8192-character buffer and
		// autoflush on.
		return new JspFactoryImpl().getPageContext(fake(Servlet.class, values), fake(HttpServletRequest.class, request),
			fake(HttpServletResponse.class, values), null, true, 8192, true);
	}

	static Map<String, Object> session(String name, Object value) {
		Map<String, Object> session = new HashMap<>();
		// Every fake session carries the UTC time zone plus one chosen entry. Passing "" and null
		// stores an entry under the empty name, so the keys the tags look for stay absent.
		session.put("g_sUserTimeZone", "UTC");
		session.put(name, value);
		return session;
	}

	static String run(TagSupport tag, Map<String, Object> session) throws Exception {
		StringWriter written = new StringWriter();
		PageContext page = page(written, session);
		tag.setPageContext(page);
		tag.doStartTag();
		// Without this flush, what doStartTag wrote would stay in the page's buffer and never
		// reach the returned string.
		page.getOut().flush();
		tag.doEndTag();
		return written.toString();
	}

	@Test
	public void eventsShowTheirMessageAsStoredAndLinkTheirView() throws Exception {
		Connection db = TestDatabase.create();
		int id = AddTransaction.AddResource(db, 1, "Shop", "", 15, "");
		// The message and the address both hold HTML, so the check can tell which of them is
		// printed as stored and which is escaped.
		db.createStatement().execute("insert into UIEventManager (UIAccountID, UIRootAccountID, UIResourceID, UIResourceName, Severity, Message,"
			+ " EscalationAddress, EventTime, ScheduledTime, EscalationType) values (1, 1, " + id + ", 'Shop', 60, 'Slow <b>cart</b>',"
			+ " 'a<b>@example.com', now(), now(), 'EMail')");
		DisplayEvents events = new DisplayEvents();
		events.setAccountID(1);
		events.setDisplayTools(true);
		String page = run(events, session("", null));
		// The message keeps its <b> tags, while the address comes out as &lt;b&gt;.
		assertTrue(page, page.contains("Slow <b>cart</b></td>") && page.contains("a&lt;b&gt;@example.com</td></tr>"));
		// The view link carries the new resource ID, with the class "Transaction Set" URL-encoded
		// as Transaction+Set.
		assertTrue(page, page.contains("OpenURL(\"tab\", \"../viewTabs.jsp?UIResourceID=" + id + "&UIResourceClass=Transaction+Set&UIViewID="));

		DisplayEventHeader header = new DisplayEventHeader();
		header.setResourceName("Shop");
		header.setDisplayTools(true);
		assertTrue(run(header, session("", null)).contains("Click here to add a user generated event."));
	}

	/** The container may hand one handler several requests in turn, calling release() only at the end. */
	@Test
	public void aHandlerServingAnotherRequestReadsThatRequest() throws Exception {
		Connection db = TestDatabase.create();
		int shop = AddTransaction.AddResource(db, 1, "Shop", "", 15, "");
		int load = new AddStressTest().AddResource(db, 1, "Load", "", 1, "");
		// This second account becomes ID 2, and no resource is added for it, so a session of
		// account 2 finds nothing for the public-resource iterator.
		db.createStatement().execute("insert into UIAccount (UIParentAccountID, UIRootAccountID, AccountName) values (1, 1, 'Branch')");

		EscalationPolicyIterator rules = new EscalationPolicyIterator();
		rules.setId("rule");
		// One handler serves two requests selecting different resources. The "rule" attribute
		// exposed by doInitBody must belong to the resource in each request's session.
		for (int resource : new int[] { shop, load }) {
			PageContext page = page(new StringWriter(), session("selectedResourceID", resource));
			rules.setPageContext(page);
			assertEquals(BodyTag.EVAL_BODY_BUFFERED, rules.doStartTag());
			rules.doInitBody();
			assertEquals(resource, ((EscalationRule) page.getAttribute("rule")).getUIResourceID());
			rules.doEndTag();
		}
		rules.setPageContext(page(new StringWriter(), session("", null)));
		// With no resource selected, the reused handler must skip its body rather than iterate the
		// last request's rules.
		assertEquals(Tag.SKIP_BODY, rules.doStartTag());

		PublicResourceIterator resources = new PublicResourceIterator();
		resources.setPageContext(page(new StringWriter(), session("userAccountID", 1)));
		assertEquals(BodyTag.EVAL_BODY_BUFFERED, resources.doStartTag());
		resources.doEndTag();
		resources.setPageContext(page(new StringWriter(), session("userAccountID", 2)));
		assertEquals(Tag.SKIP_BODY, resources.doStartTag());

		StressTestData stress = new StressTestData();
		// The order is the reverse of the loop above, stress test first, so a name kept from an
		// earlier request would fail the check.
		for (int resource : new int[] { load, shop }) {
			stress.setPageContext(page(new StringWriter(), session("selectedResourceID", resource)));
			stress.doStartTag();
			assertEquals(resource == load ? "Load" : "Shop", stress.getResourceName());
			stress.doEndTag();
		}
		stress.setPageContext(page(new StringWriter(), session("", null)));
		stress.doStartTag();
		// With no selected resource, the name must be empty rather than "Shop" from the previous
		// request.
		assertEquals("", stress.getResourceName());

		// This takes the first view stored for the Shop resource; its ID is passed as the UIViewID
		// request parameter.
		ResultSet view = db.createStatement().executeQuery("select UIViewID from UIView where UIResourceID = " + shop);
		view.next();
		ChartData chart = new ChartData();
		// The level goes from 3 to 1, so getLevel must follow each request's parameter and not
		// keep the earlier, larger value.
		for (String level : new String[] { "3", "1" }) {
			chart.setPageContext(page(new StringWriter(), session("", null), "UIViewID", view.getString(1), "level", level,
				"GMTStartDate", "2030-01-01 00:00:00", "GMTEndDate", "2030-01-02 00:00:00"));
			chart.doStartTag();
			assertEquals(Integer.parseInt(level), chart.getLevel());
			chart.doEndTag();
		}
	}
}
