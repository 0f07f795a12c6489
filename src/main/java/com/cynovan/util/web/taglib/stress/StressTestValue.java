/*
 * Prints the resource name loaded by the enclosing StressTestData tag when its name attribute is
 * "name"; any other name prints nothing.
 */
package com.cynovan.util.web.taglib.stress;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class StressTestValue extends TagSupport
{
    String name;
    

    public StressTestValue() {
    	release();
    }
    
    public void setName(String name) {
	   this.name = name;	
    }
    
    public String getName() {
    	return name;
    }					    
    			    
    public int doStartTag() throws JspException
    {
        try
        {
    	    JspWriter out = pageContext.getOut();
            pageContext.getRequest();

            StressTestData stressData = (StressTestData)findAncestorWithClass(this, StressTestData.class);
			if (name.equals("name"))
    		                out.print(stressData.getResourceName());
				    			
            return SKIP_BODY;
         } catch (Exception ex) {
            ex.printStackTrace();
            throw new JspException("I/O problem");
        }
    }

    public void release() {
    	// The empty string keeps the equals check in doStartTag from being called on null when the
    	// attribute is omitted.
    	name = "";
    }
	    	    
}
