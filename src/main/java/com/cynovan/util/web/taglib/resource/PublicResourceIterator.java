/*
 * Runs the stored procedure usp_select_public_resources for an account ID and repeats the tag body
 * once per returned UI resource, each time storing the current resource as a page attribute named
 * by the tag's id. The ID comes from the tag attribute or else from the session. The list is
 * reloaded when the ID differs from the previous run's ID or when no list is held. A SQLException
 * is wrapped in a JspException, and the pooled connection is returned in a finally block either
 * way.
 */
package com.cynovan.util.web.taglib.resource;

import com.cynovan.util.db.DBConnectionPool;
import com.cynovan.util.db.tables.UIResource;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class PublicResourceIterator
        extends BodyTagSupport {
    List list = null;
    Iterator iter = null;
    /**
     * 0 means no ID yet; release copies the value into prevUIAccountID and then resets it to 0.
     */
    int UIAccountID = 0;
    int prevUIAccountID = 0;

    public PublicResourceIterator() {
        super();
        this.release();
    }

    public int getUIAccountID() {
        return this.UIAccountID;
    }

    public void setUIAccountID(int UIAccountID) {
        this.UIAccountID = UIAccountID;
    }

    public int doStartTag() throws JspException {
        Connection c = DBConnectionPool.getConnection();
        HttpSession session = this.pageContext.getSession();
        try {
            //first check if the tag attribute is there
            if (this.UIAccountID <= 0) //if not, get from session
            {
                // "userAccountID" wins when it is positive. For example, userAccountID 0 with
                // selectedAccountID 7 gives 7.
                Integer i = (Integer) session.getAttribute("userAccountID");
                if (i != null && i.intValue() > 0) {
                    this.UIAccountID = i.intValue();
                }
                else {
                    i = (Integer) session.getAttribute("selectedAccountID");
                    if (i != null && i.intValue() > 0) {
                        this.UIAccountID = i.intValue();
                    }
                }
            }
            if (this.UIAccountID != this.prevUIAccountID || this.list == null) {
                // The ID is added to the procedure text as is, so 0 is passed when no source gave
                // a positive ID.
                this.list = UIResource.loadAll(c,
                        "exec usp_select_public_resources " + this.UIAccountID);
            }
        }
        catch (SQLException e) {
            throw new JspException(e);
        }
        finally {
            DBConnectionPool.returnConnection(c);
        }
        // A null or empty result skips the body, so doInitBody never calls next on an empty
        // iterator.
        if (this.list == null || this.list.size() <= 0) {
            return SKIP_BODY;
        }
        else {
            return EVAL_BODY_TAG;
        }
    }

    public void doInitBody() throws JspException {
        this.iter = this.list.iterator();
        pageContext.setAttribute(getId(), this.iter.next());
    }

    public int doAfterBody()
            throws JspException {
        if (this.iter.hasNext()) {
            pageContext.setAttribute(getId(), this.iter.next());
            return EVAL_BODY_TAG;
        }
        else {
            try {
                // Output from every pass builds up in the body content and is written to the
                // enclosing writer only once, after the last resource.
                this.getBodyContent().writeOut(getPreviousOut());
            }
            catch (IOException e) {
                throw new JspException(e.getMessage());
            }
            return SKIP_BODY;
        }
    }

    public int doEndTag() throws JspException {
        this.release();
        // Cleared after release, so the next doStartTag always finds list null and reloads.
        this.list = null;
        return EVAL_PAGE;
    }

    public void release() {
        this.prevUIAccountID = this.UIAccountID;
        this.UIAccountID = 0;
    }
}
