/*
 * Writes a script that closes the browser window after 5000 ms, then starts a SystemExitDelayed
 * whose delay is set to 2000 ms, and includes the tag body unchanged.
 */
package com.cynovan.util.web.taglib.misc;

import com.cynovan.util.SystemExitDelayed;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Category;

public class SystemExitTag
       extends TagSupport
{
    private static final Category m_logCAT = Category.getInstance(SystemExitTag.class.getName() + ".GENERAL");

    protected SystemExitDelayed exit;

    public int doStartTag() throws JspException
    {
        JspWriter out = pageContext.getOut();
        exit = new SystemExitDelayed();
        exit.setIdelayTimeInMilliseconds(2000);
        try
        {
            out.print("<script language=JavaScript>");
            out.print("setTimeout('self.close()',5000);");
            out.print("</script>");

            // Starting comes after the three prints inside the try, so an IOException while
            // writing skips the start and is only logged.
            this.exit.start();
        }
        catch(IOException e)
        {
            m_logCAT.error("IOException: ", e);
        }
        // EVAL_BODY_INCLUDE sends the body straight to the current output, with no buffering.
        return EVAL_BODY_INCLUDE;
    }
}
