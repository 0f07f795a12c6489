/*
 * Serves a form for fetching a URL through HTTPConnection and shows what came back. GET without
 * showData writes the form, which posts back here. POST sends the request with the session's
 * "Cookies" map and renders method, data, cookies, the browser's request headers and the fetched
 * body in two textareas. With Show Data checked, the body is also stored in the session under a
 * fresh key, and a script opens a window whose GET with showData=key prints it once. POST needs
 * the session attribute g_sUserTimeZone and otherwise redirects to login.jsp.
 */
package com.cynovan.net.http;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class HTTPSServlet extends HttpServlet
{
    static int counter = 0;

    public void doGet( HttpServletRequest request, HttpServletResponse response )
        throws IOException, ServletException
    {
        HttpSession     sess         = request.getSession();

        response.setContentType("text/html");

        PrintWriter     out         = response.getWriter();
        // A non-blank showData parameter selects viewing. String.valueOf prints the stored
        // StringBuffer's text, or "null" if the key is unknown or was already shown, since
        // removeAttribute makes each stored result viewable once.
        String          showDataKey = request.getParameter("showData");
        if ( showDataKey != null && showDataKey.trim().length() > 0 )
        {
            out.println("<pre>" + escapeHtml(String.valueOf(sess.getAttribute( showDataKey ))) + "</pre>");
            sess.removeAttribute( showDataKey );
        }
        else
        {
            out.println("<html>");
            out.println("<body bgcolor=lightgrey>");
            out.println("<font color=navy>");
            out.println("<pre>");

            out.println("<form action=\"" + request.getContextPath() + "/HTTPSServlet\" method=POST>");
            out.println("URL       <input type=text size=60 name=\"url\"><br>");
            out.println("Show Data <input type=checkbox name=\"showData\" CHECKED><br>");

            // Choosing none makes doPost pass a null method to HTTPConnection, which then requests
            // the URL as typed with no data string.
            out.println("Method    <select name=\"method\" class=\"inputDropdown\"><option>none</option><option>post</option><option>get</option></select><br>");

            out.println("Data");
            out.println("          <textarea name=\"data\" cols=60 rows=10></textarea><br>");
            out.println("<input type=submit><input type=reset>");
            out.println("</form></font></pre></body></html>");
            out.flush();
        }
    }

    public void doPost(HttpServletRequest request,HttpServletResponse response) throws IOException,ServletException
    {
        HttpSession     sess        = request.getSession();
        // Holds the cookies gathered by earlier POSTs in this session, saved at the end of doPost;
        // it is null on the first POST.
        Map             cookies     = (Map)sess.getAttribute( "Cookies" );

        // Pages are fetched for the logged-in console user only, as the console pages require.
        if (sess.getAttribute("g_sUserTimeZone") == null)
        {
            response.sendRedirect(request.getContextPath() + "/login.jsp");
            return;
        }

        response.setContentType("text/html");

        PrintWriter         out             = response.getWriter();
        boolean             showData        = false;
        String              showDataKey     = null;
        String              showDataParam   = request.getParameter("showData");
        // A checked checkbox without a value attribute submits "on". The key joins a random double
        // and the current milliseconds, for example 0.42_1000, giving each POST its own session
        // key.
        if (showDataParam != null && showDataParam.equalsIgnoreCase("on"))
        {
            showData        = true;
            showDataKey     = String.valueOf(Math.random())+"_"+String.valueOf(Calendar.getInstance().getTime().getTime());
        }

        String              url             = request.getParameter("url");
        String              method          = request.getParameter("method");
        String              data            = request.getParameter("data");

        HTTPConnection      conn            = null;

        if (method.equals("none"))
            conn = new HTTPConnection( url, null, null );
        else
            conn = new HTTPConnection( url, method, data );

        if (cookies != null)
        {
            // Handing the session map to the connection lets execute send those cookies and add
            // any Set-Cookie values from the response to that same map.
            conn.setCookies( cookies );
        }

        StringBuffer buffer =   new StringBuffer();
        // execute appends the response body line by line, or the stack trace on failure, to
        // buffer; its returned statistics are not used here.
        conn.execute(buffer);
        // Without a session map this is the connection's own initial map, so cookies is non-null
        // from here on and cookies.size() below needs no null check.
        cookies = conn.getCookies();

        out.println("<html>");                 

        if (showData)
        {
            // The buffer is stored before the script is written, so the window's later GET finds
            // it under showDataKey.
            sess.setAttribute(showDataKey,buffer);
            out.println("<SCRIPT> window.open(\"" + request.getContextPath() + "/HTTPSServlet?showData="+showDataKey+"\",\"viewwin\", \"menubar=no,toolbar=no,location=yes,scrollbars=yes,status=yes,resizable=yes\"); </SCRIPT>");
        }

        out.println("<body bgcolor=lightgrey>");
        out.println("<font color=navy size=+2>"+escapeHtml(url)+"</font><pre>");

        out.println("<table>");
        out.println("<tr bgcolor=navy><td halign=left><font size=+1 color=white>HTTP Headers</font></td></tr>");
        out.println("<tr><td>");
        out.println("<TEXTAREA NAME=\"header\" COLS=100 ROWS=10>");
            if (method != null && (!method.equals("none") & method.trim().length() > 0))
                out.println("Method: "+method);

            if (data != null && data.trim().length() > 0)
                out.println("Data:   "+escapeHtml(data)+"\n");

            if ( cookies.size() > 0 )
            {
                out.println("Cookies");
                out.println("-------");
                out.println();

                Iterator iter = cookies.keySet().iterator();

                while ( iter.hasNext() )
                {
                    String cookieName   = iter.next().toString();
                    String cookieVal    = cookies.get(cookieName).toString();

                    out.println("    "+escapeHtml(cookieName)+"="+escapeHtml(cookieVal));
                }
            }

            // These are the headers of the browser's request to this servlet, not those of the
            // fetched response.
            Enumeration headers = request.getHeaderNames();
            out.println("Headers");
            out.println("-------");
            out.println();
            while (headers!=null && headers.hasMoreElements() )
            {
                String header = (String)headers.nextElement();
                out.println(escapeHtml(header)+"="+escapeHtml(request.getHeader(header)));
            }
        out.println("</TEXTAREA></td></tr>");
        out.println("<tr bgcolor=navy><td halign=left><font size=+1 color=white>HTML</font></td></tr>");
        out.println("<tr><td>");
        out.println("<TEXTAREA NAME=\"data\" COLS=100 ROWS=30>");
            if (buffer == null)
                out.println("no results");
            else
                out.print( escapeHtml(buffer.toString()));
        out.println("</TEXTAREA></td></tr></table></pre></body></html>");
        out.flush();
        // Saving the map after the page is written carries the cookies from this fetch into the
        // next POST of the session.
        sess.setAttribute("Cookies", cookies);
    }

    /**
     * Escapes the HTML special characters so the value is shown as text.
     */
    private static String escapeHtml(String value)
    {
        if (value == null)
            return null;

        // Uses the same four-entity escaping as the reader servlet. Inside the textareas it keeps
        // a fetched page's own </TEXTAREA> or tags from ending or altering the box.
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
