/*
 * Evaluates its body as text and hands the result to the enclosing IfTag: a trimmed,
 * case-insensitive "true" sets the condition to true, and any other text sets it to false.
 */
package com.cynovan.util.web.taglib.misc;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class IfConditionTag extends BodyTagSupport {

    public int doStartTag() throws JspTagException {
        // Checked before the body runs, so a misplaced tag fails at once.
        IfTag parent = (IfTag) findAncestorWithClass(this, IfTag.class);
        if (parent == null) {
            throw new JspTagException("Condition not inside if tag");
        }
        return EVAL_BODY_TAG;
    }

    public int doAfterBody() {
        IfTag parent = (IfTag) findAncestorWithClass(this, IfTag.class);
        String strbodyContent = this.getBodyContent().getString();
        // For example " TRUE " gives true, while "yes" or an empty body gives false.
        if (strbodyContent.trim().equalsIgnoreCase("true"))
            parent.setCondition(true);
        else
            parent.setCondition(false);
        return SKIP_BODY;
    }

}
