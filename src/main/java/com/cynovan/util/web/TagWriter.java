/*
 * Wraps a JSP writer and prints each string of the array on its own line, in order.
 */
package com.cynovan.util.web;

import javax.servlet.jsp.JspWriter;

public class TagWriter {
   private JspWriter out;

   public TagWriter(JspWriter out) {
      this.out = out;
   }

   public void write(String[] buf) throws Exception {
      for (int i = 0; i < buf.length; i++) {
         out.println(buf[i]);
      }
   }
}
