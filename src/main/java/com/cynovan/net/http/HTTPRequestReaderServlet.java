/*
 * Echoes an incoming request back as an HTML page. doGet collects the request line fields,
 * headers, parameters, a rebuilt form data string and cookies into one plain-text buffer. It then
 * HTML-escapes the whole buffer and writes it inside a pre block. doPost hands POST requests to
 * the same doGet code, so both methods produce the same report. escapeString joins the
 * whitespace-separated pieces of each parameter name and value with '+' while the data string is
 * built, and escapeHtml runs once on the finished text.
 */
package com.cynovan.net.http;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The <code>HTTPRequestReaderServlet</code> is a simple servlet class that redisplays
 * the values posted to it through a GET or POST method.
 * <p/>
 *
 */

public class HTTPRequestReaderServlet extends HttpServlet
{

    /**
     * Handles request from HTTP GET methods.
     *
     * @param   request HTTP Request.
     * @param   response    HTTP Response.
     *
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException
    {
        response.setContentType( "text/html" );

        StringBuffer    buffer          = new StringBuffer();
        PrintWriter     out             = response.getWriter();
        String          method          = request.getMethod();
        String          pathInfo        = request.getPathInfo();
        String          protocol        = request.getProtocol();
        // getQueryString returns null when the URL has no query, so the report then shows
        // queryString=null; getPathInfo likewise gives null when there is no extra path.
        String          queryString     = request.getQueryString();
        Enumeration     headerNames     = request.getHeaderNames();
        Enumeration     paramNames      = request.getParameterNames();

        buffer.append("Request Information\n");
        buffer.append("===================\n");

        buffer.append("queryString=" + queryString + "\n");
        buffer.append("path=" + pathInfo + "\n");
        buffer.append("method=" + method + "\n");
        buffer.append("protocol=" + protocol + "\n");

        buffer.append("\n\n");
        buffer.append("Headers\n");
        buffer.append("=======\n");

        // The null check covers containers that refuse header access, for which getHeaderNames may
        // return null.
        while (headerNames != null && headerNames.hasMoreElements())
        {
            String headerName   = (String)headerNames.nextElement();
            String headerValue  = request.getHeader(headerName);

            buffer.append(headerName + "=" + headerValue + "\n");
        }

        buffer.append("\n\n");
        buffer.append("Parameters\n");
        buffer.append("==========\n");

        StringBuffer    paramString     = new StringBuffer();
        boolean         firstTime       = true;

        while (paramNames != null && paramNames.hasMoreElements())
        {
            String paramName   = (String)paramNames.nextElement();
            // getParameter gives only the first value of a repeated name, so a=1&a=2 is listed
            // once, as a=1.
            String paramValue  = request.getParameter(paramName);

            buffer.append(paramName + "=" + paramValue + "\n");

            // firstTime puts '&' only between pairs: names x and y with values 1 and 2 give
            // x=1&y=2, with no leading '&'.
            if (firstTime)
            {
                firstTime = false;
            }
            else
            {
                paramString.append("&");
            }

            paramString.append(escapeString(paramName));
            paramString.append("=");
            paramString.append(escapeString(paramValue));
        }

        buffer.append("\n\n");
        buffer.append("Data String\n");
        buffer.append("===========\n");

        buffer.append(paramString.toString());

        buffer.append("\n\n");
        buffer.append("Cookies\n");
        buffer.append("=======\n");

        Cookie cookies[] = request.getCookies();
        // getCookies returns null when the request carries no cookies; both null and an empty
        // array print None.
        if ( cookies != null && cookies.length != 0 )
        {
            for (int x = 0; x < cookies.length; x++)
            {
                Cookie c = cookies[x];
                buffer.append(c.toString() + "\n");
            }
        }
        else
        {
            buffer.append("None\n");
        }

        out.println("<html><body><pre>");
        // Escaping the whole report at once shows any '<' or '&' from headers, parameters or
        // cookies as text rather than markup inside the pre block.
        out.print( escapeHtml(buffer.toString()));
        out.println( "</pre></body></html>" );
        out.flush();
    }

    /**
     * Handles request from HTTP POST methods.
     *
     * @param   request HTTP Request.
     * @param   response HTTP Response.
     *
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException
    {
        doGet( request, response );
    }

    /**
     * Replaces each run of whitespace with a single '+' character. This is the escape process for POST strings.
     *
     * @param   value   The string to escape.
     *
     * @return  An escaped string.
     */
    public String escapeString(String value)
    {
        // The default StringTokenizer delimiters are space, tab, newline, carriage return and form
        // feed. So "a  b\tc" gives "a+b+c", leading and trailing whitespace vanish, and an
        // all-whitespace value gives an empty string.
        StringTokenizer tokenizer   = new StringTokenizer(value);
        String          escaped     = "";
        boolean         firstTime   = true;

        while (tokenizer != null && tokenizer.hasMoreTokens())
        {
            if (firstTime)
                firstTime = false;
            else
                escaped = escaped + "+";

            escaped = escaped + tokenizer.nextToken();
        }

        return escaped;
    }

    /**
     * Escapes the HTML special characters so request data is shown as text.
     */
    private static String escapeHtml(String value)
    {
        if (value == null)
            return null;

        // Each of the four special characters maps to its entity, so "a<b" becomes "a&lt;b"; all
        // other characters, the single quote among them, are copied unchanged. The buffer starts
        // at the input length and grows as entities lengthen the text.
        StringBuffer escaped = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char ch = value.charAt(i);
            switch (ch)
            {
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '&': escaped.append("&amp;"); break;
                case '"': escaped.append("&quot;"); break;
                default:  escaped.append(ch);
            }
        }
        return escaped.toString();
    }
}
