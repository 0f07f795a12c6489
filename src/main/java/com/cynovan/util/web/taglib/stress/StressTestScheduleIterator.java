/*
 * Repeats its body once for each stress test schedule of the enclosing StressTestData tag's
 * resource, exposing the current entry as a page attribute under this tag's id. doStartTag loads
 * the list, doInitBody sets the first entry, and doAfterBody moves to the next entry. After the
 * last entry it writes the buffered output.
 */
package com.cynovan.util.web.taglib.stress;

import com.cynovan.util.db.DBConnectionPool;
import com.cynovan.util.db.tables.StressTestSchedule;

import java.io.IOException;
import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class StressTestScheduleIterator extends BodyTagSupport
{   List list;
    Iterator iter;

    public StressTestScheduleIterator() {
    	 release();
    }
    
    public int doStartTag() throws JspException
    {
  		Connection cn = DBConnectionPool.getConnection();
       	try {	
       		StressTestData stressData = (StressTestData)findAncestorWithClass(this, StressTestData.class);
			list = StressTestSchedule.load(cn, stressData.getUIResourceID());
    } finally {
       	DBConnectionPool.returnConnection(cn);
    }
    // A null or empty list skips the body, so doInitBody never calls next on an empty iterator.
    return list!=null&&list.size()>0?BodyTagSupport.EVAL_BODY_BUFFERED:BodyTagSupport.SKIP_BODY;
    }
   
    public void doInitBody() throws JspException
    {
       iter = list.iterator();
       pageContext.setAttribute(getId(), iter.next());
    }

    public int doAfterBody() throws JspException
    {
        if(iter.hasNext())
        {
            pageContext.setAttribute(getId(), iter.next());
            return BodyTagSupport.EVAL_BODY_BUFFERED;
        } else
        {
            try
            {
                // All passes build up in the one body buffer, which reaches the enclosing writer
                // only once, here.
                bodyContent.writeOut(getPreviousOut());
            }
            catch(IOException e)
            {
                throw new JspException(e);
            }
            return SKIP_BODY;
        }
    }

    public void release() {
    	list = null;
    	iter = null;
    }
}
