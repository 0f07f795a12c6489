/*
 * Prints "true" or "false" telling whether the enclosing StressTestData tag's resource may be
 * stress tested. It uses the count that ancestor loaded, so this tag must be nested inside that
 * tag.
 */
package com.cynovan.util.web.taglib.stress;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class CanScheduleStressTest extends TagSupport
{
  
    public CanScheduleStressTest() {}
    
    public int doStartTag() throws JspException
    {   
        try
        {
            JspWriter out = pageContext.getOut();
            HttpSession session = pageContext.getSession();
            // Without a g_nLevel session value the user counts as read-only, and a negative level
            // is read-only too.
            boolean readOnly = true;
            if (session.getAttribute("g_nLevel")!=null)
                readOnly = ((Integer)session.getAttribute("g_nLevel")).intValue()<0;
            StressTestData stressData = (StressTestData)findAncestorWithClass(this, StressTestData.class);

            // A count of -1 or above 0 prints true unless read-only; for example, count 0 gives
            // false, while count -1 with level 2 gives true.
            if ((stressData.getStressTestCount()!=-1) && (stressData.getStressTestCount() <= 0) || readOnly) {
                out.print("false");
            } else
                out.print("true");

            return SKIP_BODY;
         } catch (Exception ex) {
            ex.printStackTrace();
            throw new JspException("I/O problem");
        }
    }
}
