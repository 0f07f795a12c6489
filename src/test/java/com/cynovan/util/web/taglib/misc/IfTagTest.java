/*
 * Drives an IfTag with its condition, then and else children as a page would. Each child gets the
 * IfTag as parent, a body and a doAfterBody call, and all of them share one output BodyContent.
 * The condition "TRUE" must print only the then body, and "false" only the else body.
 */
package com.cynovan.util.web.taglib.misc;

import static org.junit.Assert.assertEquals;

import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.jasper.runtime.BodyContentImpl;
import org.junit.Test;

public class IfTagTest {

	/**
	 * The child's body content wraps the shared output, so whatever the child writes out of its
	 * body lands where render reads it.
	 */
	private static void run(BodyTagSupport tag, IfTag parent, String body, BodyContent out) throws Exception {
		tag.setParent(parent);
		tag.doStartTag();
		BodyContent content = new BodyContentImpl(out);
		content.print(body);
		tag.setBodyContent(content);
		tag.doAfterBody();
	}

	private static String render(String condition) throws Exception {
		BodyContent out = new BodyContentImpl(null);
		IfTag tag = new IfTag();
		tag.doStartTag();
		// The condition is padded with a space and a newline, so "TRUE" only gives "then" if the
		// tag trims its body and ignores case.
		run(new IfConditionTag(), tag, " " + condition + "\n", out);
		run(new IfThenTag(), tag, "then", out);
		run(new IfElseTag(), tag, "else", out);
		return out.getString();
	}

	@Test
	public void printsThenOrElseBodyByCondition() throws Exception {
		assertEquals("then", render("TRUE"));
		assertEquals("else", render("false"));
	}
}
