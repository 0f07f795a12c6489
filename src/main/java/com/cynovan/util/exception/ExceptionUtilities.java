/*
 * Offers a static helper that writes through a PrintWriter into an in-memory StringWriter, flushes
 * and closes it, then returns the collected text.
 */
package com.cynovan.util.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtilities
{
    public ExceptionUtilities()
    {

    }
    public static String extractStackTrace(Exception e)
    {
        StringWriter sw  = new StringWriter();
        PrintWriter  pw  = new PrintWriter(sw);
        pw.print("\n");
        pw.flush();
        pw.close();
        return sw.toString();
    }    
}
