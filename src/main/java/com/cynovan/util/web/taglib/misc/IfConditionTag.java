package com.cynovan.util.web.taglib.misc;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class IfConditionTag extends BodyTagSupport {

    public int doStartTag() throws JspTagException {
        IfTag parent = (IfTag) findAncestorWithClass(this, (ifTagClass == null) ? (ifTagClass = loadClass("com.cynovan.util.web.taglib.misc.IfTag")) : ifTagClass);
        if (parent == null) {
            throw new JspTagException("Condition not inside if tag");
        }
        return EVAL_BODY_TAG;
    }

    public int doAfterBody() {
        IfTag parent = (IfTag) findAncestorWithClass(this, (ifTagClass == null) ? (ifTagClass = loadClass("com.cynovan.util.web.taglib.misc.IfTag")) : ifTagClass);
        String strbodyContent = this.getBodyContent().getString();
        if (strbodyContent.trim().equalsIgnoreCase("true"))
            parent.setCondition(true);
        else
            parent.setCondition(false);
        return SKIP_BODY;
    }
   static Class ifTagClass;
   static Class loadClass(String s)
   {
    try
    {
      return Class.forName(s);
    }
    catch (ClassNotFoundException classnotfoundexception)
    {
      throw new NoClassDefFoundError(classnotfoundexception.getMessage());
    }
  }

}
