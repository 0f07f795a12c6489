package com.cynovan.net.http;

import com.sun.net.ssl.internal.ssl.Provider;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.security.Security;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <code>HTTPConnection</code> wrapps a <code>java.net.URLConnection</code> and provides
 * a few convenience/timing methods.  The client will be responsible for providing the method
 * type used on the URL request.
 *
 */
public class HTTPConnection
{
    private String              mUrl        = null;
    private boolean             mSendData   = false;
    private String              mUrlMethod  = null;
    private String              mUrlData    = null;
    private Map                 mCookies    = new HashMap();

    /**
     * Creates a <code>HTTPConnection<code> and a optional data string for the URL connection.
     *
     * <p>A data string could either be specified in the URL, url parameter, or can be specified
     * by the data parameter. Which type of data string to use pertains to the method type specified
     * by the method parameter. For example, if the method type is set to "post", the data string
     * must be specified in the data parameter.</p>
     * <p>If the method type is "get", the data string is appended to the URL, after an '&' when
     * the URL has a query; without a data string the URL goes as given, with its query. A "post"
     * without a data string sends an empty body.</p>
     *
     * @param   url    The URL to connect to (ie http://www.destination.example/mydes.html?a=1).
     * @param   method The request method type (ie get/post).
     * @param   data   The data string to post to a URL (ie. "a=1&b=2&c=3'.
     */
    public HTTPConnection ( String url,
                            String method,
                            String data )
    {
        // The method is matched case-insensitively, so "POST" and "Get" are accepted; any other
        // non-null value fails before any field is set. A null method is allowed and means nothing
        // is sent.
        if (method != null) {
            if (!method.equalsIgnoreCase("post") && !method.equalsIgnoreCase("get") )
            {
                throw new RuntimeException("Unknown method type: " + method);
            }
        }

        this.mUrl = url;

        if (method != null) {

            mUrlMethod      = method;
            mUrlData        = data;
            // Set for any non-null method. Only a "post" later uses it, because a "get" carries
            // its data in the URL.
            mSendData       = true;

            if (method.equalsIgnoreCase("get")) {

                int loc = mUrl.indexOf("?");
                if (loc != -1)
                {
                    if (mUrlData    == null || mUrlData.trim().length() == 0)
                    {
                        // the query typed into the URL goes as it is
                    }
                    else if (mUrlData.startsWith("?"))
                    {
                        // Drops the leading '?' so the URL never ends up with a second '?'.
                        mUrl = mUrl + "&" + mUrlData.substring(1, mUrlData.length());
                    }
                    else
                    {
                        mUrl = mUrl + "&" + mUrlData;
                    }
                }
                else
                {
                    // Blank data leaves the URL untouched, so no bare trailing '?' is added.
                    if ( mUrlData != null && mUrlData.trim().length() > 0)
                    {
                        mUrl = mUrl + "?";
                        mUrl = mUrl + mUrlData;
                    }
                }
            }
        }

        // Both calls act on the whole JVM, not just this connection, and they run again on every
        // construction.
        System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
        Security.addProvider(new Provider());
    }

    /**
     * Returns the live map. Changes made through it, including cookies that execute adds, are seen
     * by whoever shares the map.
     */
    public Map getCookies()
    {
        return mCookies;
    }

    public void setCookies(Map cookies)
    {
        // Keeps the given map itself, so later responses write their cookies into the caller's
        // map.
        mCookies = cookies;
    }

    /**
     * Statistical information about a connection.
     *
     *
     */
    public class Statistics
    {
        private Date    mConnectionCreationDate         = null;
        private long    mConnectionCreationDuration     = 0;
        private int     mTimeToFirstByte                = 0;
        private long    mConnectionDuration             = 0;
        private long    mReadInputDuration              = 0;
        private long    mWriteOutputDuration            = 0;
        private long    mTotalDuration                  = 0;
        private long    mSize                           = 0;

        public Date getConnectionCreationDate()
        {
            return this.mConnectionCreationDate;
        }

        public void setConnectionCreationDate(Date d)
        {
            this.mConnectionCreationDate = d;
        }

        public int getTimeToFirstByte()
        {
            return this.mTimeToFirstByte;
        }

        public void setTimeToFirstByte(int time)
        {
            this.mTimeToFirstByte = time;
        }

        public long getSize()
        {
            return this.mSize;
        }

        public void setSize(long size)
        {
            this.mSize = size;
        }

        public long getConnectionCreationDuration()
        {
            return mConnectionCreationDuration;
        }
        public void setConnectionCreationDuration(long connectionCreateTime)
        {
            this.mConnectionCreationDuration = connectionCreateTime;
        }

        public long getConnectionDuration()
        {
            return this.mConnectionDuration;
        }

        public void setConnectionDuration(long time)
        {
            this.mConnectionDuration = time;
        }

        public long getReadInputDuration()
        {
            return this.mReadInputDuration;
        }

        public void setReadInputDuration(long readInputTime)
        {
            this.mReadInputDuration = readInputTime;
        }

        public long getWriteOutputDuration()
        {
            return this.mWriteOutputDuration;
        }

        public void setWriteOutputDuration(long writeOutputTime)
        {
            this.mWriteOutputDuration = writeOutputTime;
        }

        public long getTotalDuration()
        {
            return this.mTotalDuration;
        }

        public void setTotalDuration(long totalTime)
        {
            this.mTotalDuration = totalTime;
        }
    }

    /**
     * Executes a HTTP connection to the URL specified in the constructor (ie. <i>url</i>).
     * <p>This method modifies the input parameter by writing data onto the buffer. On failure
     * the stack trace is appended to the buffer.</p>
     *
     * @param   buffer  <code>StringBuffer</code> that contains the contents of the host's output stream.
     *
     * @return  The statistics from the connection
     */
    public Statistics execute( StringBuffer buffer )
    {
        Statistics stats    = new Statistics();
        long localstart     = 0;
        // Taken before the try, so the total also covers a failed request.
        long start          = System.currentTimeMillis();

        try
        {
            stats.setConnectionCreationDate( Calendar.getInstance().getTime());

            URL url = new URL( this.mUrl );

            localstart = System.currentTimeMillis();

            long startConnectionTime = System.currentTimeMillis();
            URLConnection con = url.openConnection();
            // Measures only openConnection, which does not contact the server yet.
            stats.setConnectionCreationDuration( (System.currentTimeMillis()) - localstart);

            // Request headers must be set before any stream is opened, because the connection is
            // established at that point.
            setCookies( con );

            if (mSendData && mUrlMethod.equalsIgnoreCase("post"))
            {
                /*
                 * URLConnection flags
                 */
                con.setDoInput( true );                                             //  default
                // Without this, getOutputStream refuses to hand out a stream.
                con.setDoOutput( true );                                            //  must be set to write data
                con.setUseCaches( false );

                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                localstart = System.currentTimeMillis();
                DataOutputStream out = new DataOutputStream(con.getOutputStream());
                        // writeBytes keeps only the low byte of each char, so the body is expected
                        // to be URL-encoded ASCII. A null body is sent as empty.
                        out.writeBytes( this.mUrlData == null ? "" : this.mUrlData );
                        out.flush();
                        out.close();

                // Runs from before openConnection to after the body is sent. Time to first byte is
                // set to that same value, truncated to int. For a "get" both fields stay 0.
                stats.setConnectionDuration( System.currentTimeMillis() - startConnectionTime );
                stats.setTimeToFirstByte( (int)stats.getConnectionDuration());
                stats.setWriteOutputDuration( (System.currentTimeMillis()) - localstart );
                System.err.println("out.writeBytes() "+stats.getWriteOutputDuration()+" milliseconds");
            }

            localstart = System.currentTimeMillis();
            // Bytes are decoded with the platform default charset. readLine drops "\r\n" and "\n"
            // alike, and every line gets back a single "\n".
            BufferedReader in = new BufferedReader( new InputStreamReader( con.getInputStream() ) );
            String line = null;
            while( (line = in.readLine() ) != null)
            {
                buffer.append( line );
                buffer.append("\n");
            }
            stats.setReadInputDuration( System.currentTimeMillis() - localstart );

            // Counts the whole buffer in default-charset bytes, including any text the caller
            // already had in it, after the line endings have been normalized.
            stats.setSize(buffer.toString().getBytes().length);
            System.err.println("Read input in "+stats.getReadInputDuration()+" milliseconds");

            // Runs only after the body has been read in full, so a failed read leaves the cookie
            // map unchanged.
            getCookies( con );


        }
        catch (Exception ex)
        {
            // Any failure, from a malformed URL to a read error, ends up here. The stack trace
            // goes into the caller's buffer, not into an exception.
            StringWriter writer = new StringWriter();
                         PrintWriter errWriter = new PrintWriter(writer);
                                     ex.printStackTrace(errWriter);

            if (buffer == null)
                buffer = new StringBuffer();

            buffer.append("\nException Encountered\n" + writer.toString());
        }

        stats.setTotalDuration( System.currentTimeMillis() - start );
        return stats;
    }

    /**
     * Maintains the cookie state.
     *
     * @param   urlConxn    The URLConnection from which the cookie information is obtained from.
     */
    private void getCookies(URLConnection urlConxn)
    {
        // Starts at index 1 because index 0 of an HTTP response is the status line, which has a
        // null key. The loop ends at the first null key.
        int        x        = 1;
        String     key      = "";
        String     cookie   = "";
        int        i        = x;

        key = urlConxn.getHeaderFieldKey(x);

        while (key != null)
        {
            if ( key.equalsIgnoreCase("Set-Cookie") )
            {
                cookie = urlConxn.getHeaderField(x);

                i = cookie.indexOf(";");

                if (i < 0)
                    i = cookie.length();

                cookie = urlConxn.getHeaderField(x);
                // Everything after the first ';' is dropped. Example: "SID=ab; Path=/" becomes
                // "SID=ab".
                cookie = cookie.substring(0, i);

                i = cookie.indexOf("=");

                // Splits at the first '=', so "SID=ab" stores SID -> "ab". A repeated name keeps
                // the last value seen.
                getCookies().put(cookie.substring(0,i), cookie.substring(i+1));
            }
            
            key = urlConxn.getHeaderFieldKey(++x);
        }
    }

    /**
     * Sets a representation of the current cookie state to the HTTP header.
     *
     * @param   urlConxn    The URLConnection from which the cookie information is placed in.
     */
    private void setCookies(URLConnection urlConxn)
    {
        // The map is joined as "a=1; b=2" in its iteration order. No Cookie header is set when the
        // map is empty.
        int iNumCookies     = getCookies().size();
        String sCookieString= "";

        if (iNumCookies > 0)
        {
            Iterator iter = getCookies().keySet().iterator();

            while ( iter.hasNext() )
            {
                String cookieName       = iter.next().toString();
                String cookieVal        = cookieName + "=" + getCookies().get(cookieName).toString();

                if (sCookieString.equals(""))
                {
                    sCookieString = cookieVal;
                }
                else
                {
                    sCookieString = sCookieString + "; " + cookieVal;                
                }
            }

            urlConxn.setRequestProperty("Cookie", sCookieString);
        }
    }

    public static final void main(String[] args)
    {
        // Usage: url [method [data]]. With no arguments or more than three, the process exits with
        // -1 and does nothing.
        if (args.length == 0 || args.length > 3)
        {
            System.exit(-1);
        }

        String url      = args[0];
        String method   = null;
        String data     = null;

        if (args.length >= 2)
            method = args[1];

        if (args.length == 3)
            data = args[2];

        HTTPConnection con = new HTTPConnection(url, method, data);
        StringBuffer buffer = new StringBuffer();

        con.execute(buffer);

        if (buffer != null && buffer.length() > 0)
        {
            // Prints the response body, or the stack trace if the request failed, to standard
            // output.
            System.out.print(buffer);
        }
    }
}
