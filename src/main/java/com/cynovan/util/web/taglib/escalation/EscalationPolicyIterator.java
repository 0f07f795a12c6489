/*
 * Loads the escalation rules for one UI resource ID and repeats the tag body once per rule, each
 * time storing the current rule as a page attribute named by the tag's id. doStartTag takes the ID
 * from the tag attribute or, when that is not positive, from the session's "selectedResourceID".
 * It borrows a pooled connection only for the load and returns it in a finally block. doInitBody
 * publishes the first rule, doAfterBody publishes each later one and flushes the collected output
 * after the last, and release saves the ID into prevUIResourceID and resets it to 0.
 */
package com.cynovan.util.web.taglib.escalation;

import com.cynovan.util.db.DBConnectionPool;
import com.cynovan.util.db.tables.EscalationRule;

import java.io.IOException;
import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.log4j.Category;

public class EscalationPolicyIterator extends BodyTagSupport {
    protected static final Category m_logCAT = Category.getInstance(EscalationPolicyIterator.class.getName() + ".GENERAL");
    protected static final Category m_logCAT_SQL = Category.getInstance(EscalationPolicyIterator.class.getName() + ".SQL");

    /**
     * ID used by the previous run of this tag instance; doStartTag compares it with the current ID
     * to decide whether to reload.
     */
    protected int prevUIResourceID = 0;
    protected int UIResourceID = 0;

    protected List list = null;
    protected Iterator iter = null;

    public EscalationPolicyIterator() {
        super();
        release();
    }

    public void setUIResourceID(int UIResourceID) {
        this.UIResourceID = UIResourceID;
    }

    public int getUIResourceID() {
        return UIResourceID;
    }

    public int doStartTag() throws JspException {
        Connection conn = DBConnectionPool.getConnection();
        try {
            HttpSession session = this.pageContext.getSession();
            if (this.UIResourceID <= 0) {
                try {
                    // A missing attribute becomes the text "null", which fails to parse; the
                    // exception is swallowed, so the ID keeps its non-positive value.
                    this.UIResourceID = Integer.parseInt(String.valueOf(session.getAttribute("selectedResourceID")));
                } catch (NumberFormatException e) {
                }
            }
            // doEndTag clears list, so after a completed run this condition is true and the rules
            // are reloaded even for an unchanged ID.
            if (this.UIResourceID != this.prevUIResourceID || list == null) {
                this.list = EscalationRule.load(conn, this.UIResourceID);
            }
        } finally {
            DBConnectionPool.returnConnection(conn);
        }
        // A null or empty list skips the body, so doInitBody never calls next on an empty
        // iterator.
        if (this.list == null || this.list.size() <= 0) {
            return SKIP_BODY;
        } else {
            return EVAL_BODY_TAG;
        }
    }

    public void doInitBody() throws JspException {
        this.iter = this.list.iterator();
        pageContext.setAttribute(getId(), iter.next());
    }

    public int doAfterBody() throws JspException {
        if (this.iter.hasNext()) {
            pageContext.setAttribute(getId(), iter.next());
            return EVAL_BODY_TAG;
        } else {
            try {
                // Output from every pass builds up in the body content and is written to the
                // enclosing writer only once, after the last rule.
                this.getBodyContent().writeOut(getPreviousOut());
            } catch (IOException e) {
                throw new JspException(e.getMessage());
            }
            return SKIP_BODY;
        }
    }

    public int doEndTag() throws JspException {
        release();
        this.list = null;
        return EVAL_PAGE;
    }

    public void release() {
        // The constructor also calls this, so prevUIResourceID starts at 0.
        this.prevUIResourceID = this.UIResourceID;
        this.UIResourceID = 0;
    }
}
