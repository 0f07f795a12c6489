/*
 * Writes its body out only when the enclosing IfTag's condition is true. doStartTag needs an IfTag
 * ancestor whose hasCondition is true, so a condition tag must come first. The body is always
 * evaluated into a buffer, and doAfterBody then decides whether to copy it out.
 */
package com.cynovan.util.web.taglib.misc;

import java.io.IOException;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class IfThenTag extends BodyTagSupport {

    public int doStartTag() throws JspTagException {
        IfTag parent = (IfTag) findAncestorWithClass(this, IfTag.class);
        if (parent == null) {
            throw new JspTagException("Then tag not inside if tag");
        }
        if (!(parent.hasCondition())) {
            throw new JspTagException("Condition tag must come before then tag");
        }
        return EVAL_BODY_TAG;
    }

    public int doAfterBody() {
        IfTag parent = (IfTag) findAncestorWithClass(this, IfTag.class);
        if (parent.getCondition()) {
            try {
                BodyContent body = getBodyContent();
                // The enclosing writer is the output outside this tag's buffer; when the condition
                // is false, nothing is printed and the buffered text is dropped.
                JspWriter out = body.getEnclosingWriter();
                out.print(body.getString());
            } catch (IOException ioe) {
                // The failure is only printed to standard error, and the tag still returns
                // SKIP_BODY.
                ioe.printStackTrace();
            }
        }
        return SKIP_BODY;
    }

}
