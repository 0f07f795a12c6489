package com.cynovan.service.transaction.agent;

import com.cynovan.net.http.WPHttpClient;
import com.cynovan.util.exception.WPCustomerException;

import java.io.StringReader;
import java.net.URL;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Purpose of this class is to extract URL information for the objects which exists in the page.
 */
public final class HTMLParser implements Runnable {
    /**
     * source URL string
     */
    private StringBuffer src;
    /**
     * parse buffer
     */
    private StringBuffer buffer;
    /**
     * holds base URL of the page
     */
    private String baseURL;
    /**
     * holds url of the page to be processed
     */
    private String url;
    /**
     * holds content type
     */
    private String sContentType;
    /**
     * holds the html content that has to be parsed
     */
    private String htmlOutput;
    /**
     * Total read time of an URL
     */
    private long lReadTime;
    /**
     * size of the content in bytes
     */
    private long lObjectSize;
    /**
     * Time required to get a first byte back from the server
     */
    private long lTimeToFirstByte;
    /**
     * holds current threads resource Id
     */
    public int SAResourceID;
    /**
     * holds result of HTMLParser class execution.
     */
    private int result;
    private int threadCount;
    /**
     * indicates whether to fetch the page from the URL or to parse the passed in content.
     */
    public boolean connectURL;
    /**
     * base url of the page.
     */
    private URL uBaseURL;
    /**
     * This vector stores all the URL information that need's to be down loaded.
     */
    public Vector urlVector;
    /**
     * The page and the frames fetched so far, so each is parsed once.
     */
    private HashSet frameURLs = new HashSet();
    private Thread sleepingThread;
    /**
     * holds current running thread object.
     */
    private volatile Thread runningThread;
    /**
     * HTTP client object.
     */
    private WPHttpClient httpClient;
    /**
     * HTTP connection Information.
     */
    private URLResourceInfo headerInfo;

    /**
     * constructor of the class.
     */
    public HTMLParser ( URLResourceInfo headerInfo, String url, String reader ) throws WPCustomerException {
        // The first constructor sets every field to its default here, then overrides connectURL,
        // headerInfo, htmlOutput and sContentType below before it starts parsing.
        this.src = new StringBuffer();
        this.buffer = new StringBuffer();
        this.baseURL = null;
        this.url = null;
        this.sContentType = null;
        this.htmlOutput = null;
        this.lReadTime = 0L;
        this.lObjectSize = 0L;
        this.lTimeToFirstByte = 0L;
        this.SAResourceID = 0;
        this.result = 0;
        this.threadCount = 0;
        this.connectURL = true;
        this.uBaseURL = null;
        this.urlVector = null;
        this.sleepingThread = null;
        this.runningThread = null;
        this.httpClient = null;
        this.headerInfo = null;
        // With connectURL false, run() parses the passed-in content and never fetches the URL; the
        // url argument is used only to build the base URL for resolving frame sources.
        this.connectURL = false;
        this.headerInfo = headerInfo;
        this.htmlOutput = reader;
        this.sContentType = "text/html";
        this.urlVector = new Vector();
        // Parsing runs synchronously in the constructor, so urlVector is complete once the
        // constructor returns, or a WPCustomerException is thrown.
        this.scheduleParser( headerInfo, url );
    }

    /**
     * constructor of the class.
     */
    public HTMLParser () {
        this.src = new StringBuffer();
        this.buffer = new StringBuffer();
        this.baseURL = null;
        this.url = null;
        this.sContentType = null;
        this.htmlOutput = null;
        this.lReadTime = 0L;
        this.lObjectSize = 0L;
        this.lTimeToFirstByte = 0L;
        this.SAResourceID = 0;
        this.result = 0;
        this.threadCount = 0;
        this.connectURL = true;
        this.uBaseURL = null;
        this.urlVector = null;
        this.sleepingThread = null;
        this.runningThread = null;
        this.httpClient = null;
        this.headerInfo = null;
    }

    /**
     * Class init and execution method. Starts processing the http page.
     *
     * @param headerInfo
     * @param strURL
     * @return boolean result.
     * @throws WPCustomerException
     */
    public boolean scheduleParser ( URLResourceInfo headerInfo, String strURL ) throws WPCustomerException {
        // Every call replaces urlVector with a new empty vector, so links collected by an earlier
        // run are not carried over.
        this.url = strURL;
        this.headerInfo = headerInfo;
        this.urlVector = new Vector();
        // run() is called directly on the caller's thread, not on a new thread, and scheduleParser
        // always returns true whatever the parse outcome.
        this.run();
        return true;
    }

    /**
     * Used for processing the page. run() method of the HTMLParser class which get's called by scheduleParser method.
     */
    public void run () {
        // A malformed url makes new URL throw; the catch below prints it and returns, leaving
        // urlVector empty.
        try {
            //if   block will excute for html pages.
            //else block will excute for applets and images.
            this.uBaseURL = new URL( this.url );
            this.frameURLs.add( this.url );

            if ( this.connectURL == true ) {
                this.htmlOutput = this.processURL( this.url );
            }

            // The content type is reset to text/html on every run, so the image branch below is
            // never taken and the text/html branch always parses the content.
            this.sContentType = "text/html";

            // determine the content type, this may be text/html or other image like JPEG, plugins,applets, etc.
            if ( this.htmlOutput == null ) {
                // A null htmlOutput means processURL failed or no content was passed in; nothing
                // is parsed and urlVector stays empty.
                return;
            }

            if ( this.sContentType.equals( "image/jpeg" ) || this.sContentType.equals( "image/vnd" ) || this.sContentType == null ) {
                //add thid image object URL to a stream.                
                if ( !this.urlVector.contains( this.htmlOutput + "*t=2" ) ) {
                    // Collected entries are strings of the form "<url>*t=<n>", where n is 2 for
                    // images, 3 for embed or object sources and 4 for applets. Duplicates are
                    // skipped by comparing the full tagged string.
                    this.urlVector.addElement( this.htmlOutput + "*t=2" );
                }

                if ( this.sleepingThread != null ) {
                    this.sleepingThread.interrupt();
                }

                return;
            }

            //strip of any extra text after the content type.
            int pos = this.sContentType.indexOf( ";" );
            if ( pos != -1 ) {
                // This keeps only the media type, so "text/html; charset=UTF-8" becomes
                // "text/html".
                this.sContentType = this.sContentType.substring( 0,
                        pos );
            }
            // check if the content type is html or plain text. if not then return.
            if ( this.sContentType.equals( "text/html" ) || this.sContentType.equals( "text/plain" ) ) {
                StringReader strReader = new StringReader( this.htmlOutput );
                // parse() fills urlVector through CallbackHandler; frames found during parsing are
                // fetched and parsed recursively into the same vector.
                this.parse( strReader );
                if ( this.sleepingThread != null ) {
                    this.sleepingThread.interrupt();
                }
                return;
            }
        }
        catch ( Exception excep ) {
            // Errors are printed and swallowed, so the caller cannot tell a failure from a page
            // with no objects.
            excep.printStackTrace();
            if ( this.sleepingThread != null ) {
                this.sleepingThread.interrupt();
            }
            return;
        }
    }

    /**
     * Parses the html content of the given reader.
     * All the information extracted are added to a vector for further processing.
     */
    private synchronized void parse ( StringReader reader ) {
        CallbackHandler cb = null;
        try {
            // A null reader is treated as nothing to parse, and the finally block still clears the
            // buffer.
            if ( reader == null ) {
                return;
            }

            //check if this reader is ready for reading, may be exception occured during URL connection.
            boolean isReady = reader.ready();

            //if it is ready then read it otherwise return
            if ( isReady ) {
                // The true argument tells ParserDelegator to ignore the charset declared in the
                // document; the content is already a String.
                cb = new CallbackHandler( this );
                new ParserDelegator().parse( reader,
                        cb,
                        true );
                reader.close();
                // result becomes 3 only after a full parse; processURL sets it to 1 whether the
                // fetch succeeds or fails.
                this.result = 3;
                this.buffer = null;
            }
        }
        catch ( Exception ioe ) {
            this.buffer = null;
            if ( this.sleepingThread != null ) {
                this.sleepingThread.interrupt();
            }
            return;
        }
        finally {
            if ( reader != null ) {
                // StringReader.close can be called repeatedly, so closing again after the normal
                // close above does no harm.
                reader.close();
                reader = null;

            }
            // buffer is cleared on every exit path, so it is null after any parse call.
            this.buffer = null;
        }
    }

    /**
     * CallbackHandler class. This class stores Html base, href, image, object, applet and other html object that is needs to be processed.
     */
    private static class CallbackHandler extends HTMLEditorKit.ParserCallback {
        /**
         * holds the tag definition.
         */
        private HTML.Tag tag;
        /**
         * holds the last tag value
         */
        private HTML.Tag lastTag;
        /**
         * holds the state of the parse, 1 once flushed
         */
        public int state;

        /**
         * The enclosing parser is the shared target: urlVector, src, baseURL and uBaseURL on it
         * are updated as tags are seen.
         */
        private final HTMLParser parser;

        /**
         * constructor of the class.
         */
        public CallbackHandler ( final HTMLParser parser ) {
            this.parser = parser;
            this.state = 0;
        }

        /**
         * Flushes any pending information.
         */
        public void flush () throws BadLocationException {
            super.flush();
            // state goes from 0 to 1 once the parser has flushed, which marks the end of the
            // document.
            this.state = 1;
        }

        /**
         * dummy
         */
        public void handleEndTag ( HTML.Tag t, int pos ) {
        }

        /**
         * pasres the start tag.
         */
        public void handleStartTag ( HTML.Tag t,
                                     MutableAttributeSet a,
                                     int pos ) {
            //save the last tag and set current tag.
            this.lastTag = this.tag;
            this.tag = t;

            //check for base tag, base tag value stores the actual page address.
            if ( this.tag == HTML.Tag.BASE ) {
                // A BASE tag replaces the URL used to resolve later frame sources. If the href is
                // not an absolute URL, the exception is printed and the previous base is kept.
                this.parser.baseURL = ( String ) a.getAttribute( HTML.Attribute.HREF );
                try {
                    this.parser.uBaseURL = new URL( this.parser.baseURL );
                }
                catch ( Exception excep ) {
                    excep.printStackTrace();
                }
            }

            // check for applet tag, which is a part of the html page.
            if ( this.tag == HTML.Tag.APPLET ) {
                // ARCHIVE is preferred to CODE as the applet resource; both are strings joined
                // onto the codebase as given.
                String codebase = ( String ) a.getAttribute( HTML.Attribute.CODEBASE );
                String urlApplet = ( String ) a.getAttribute( HTML.Attribute.ARCHIVE );
                if ( urlApplet == null || urlApplet.equals( "" ) ) {
                    urlApplet = ( String ) a.getAttribute( HTML.Attribute.CODE );
                }

                // Applets with no codebase are never recorded, since their address cannot be built
                // here. For example, codebase "lib" and code "A.class" give "lib/A.class*t=4".
                if ( codebase != null && !codebase.equals( "" ) ) {
                    if ( !codebase.endsWith( "/" ) ) {
                        codebase = codebase + "/";
                    }
                    urlApplet = codebase + urlApplet;

                    if ( !this.parser.urlVector.contains( urlApplet + "*t=4" ) ) {
                        this.parser.urlVector.addElement( urlApplet + "*t=4" );
                    }
                }
            }
            //check for image tag.
            if ( this.tag == HTML.Tag.IMG ) {
                // src is a shared buffer that this branch never clears, so each IMG source is
                // appended to earlier ones. A missing SRC appends the text "null".
                this.parser.src.append( ( String ) a.getAttribute( HTML.Attribute.SRC ) );
                if ( this.parser.src.toString() != null ) {
                    // This appends "*t=2" to src before comparing, so the stored entry carries the
                    // type suffix.
                    if ( !this.parser.urlVector.contains( this.parser.src.append( "*t=2" ).toString() ) ) {
                        this.parser.urlVector.addElement( this.parser.src.toString() );
                    }
                }
            }

            //frame is the main part of the page, so need to process the frame.
            if ( this.tag == HTML.Tag.FRAME ) {
                try {
                    String srcURL = ( String ) a.getAttribute( HTML.Attribute.SRC );
                    URL uTemp = null;
                    // Clearing htmlOutput first means a frame with an empty src is not re-parsed
                    // from the page's previous content.
                    this.parser.htmlOutput = null;

                    // A FRAME with no SRC attribute throws NullPointerException here; the catch
                    // below prints it and skips the frame.
                    if ( srcURL.length() > 0 ) {
                        //create the temporary full URL path from the base URL and source of the frame.
                        uTemp = new URL( this.parser.uBaseURL, srcURL );
                        // The frame is fetched synchronously on the parsing thread, so every frame
                        // adds one full HTTP request to the parse time. A frame already fetched, or
                        // the page itself, is not fetched again.
                        if ( this.parser.frameURLs.add( uTemp.toExternalForm() ) ) {
                            this.parser.htmlOutput = this.parser.processURL( uTemp.toExternalForm() );
                        }
                    }
                    // Forced to text/html as in run(), so frame content is always parsed and the
                    // image branch is not reached.
                    this.parser.sContentType = "text/html";

                    // determine the content type, this may be text/html or other image like JPEG, plugins,applets, etc.
                    if ( this.parser.htmlOutput != null ) {
                        //determine if this link is a jpeg or gpeg object
                        if ( this.parser.sContentType.equals( "image/jpeg" ) || this.parser.sContentType.equals( "image/vnd" ) || this.parser.sContentType == null ) {
                            this.parser.urlVector.addElement( this.parser.htmlOutput );
                        } else {

                            //strip of any extra text after the content type.
                            pos = this.parser.sContentType.indexOf( ";" );
                            if ( pos != -1 ) {
                                this.parser.sContentType = this.parser.sContentType.substring( 0,
                                        pos );
                            }
                            // check if the content type is html or plain text.
                            if ( this.parser.sContentType.equals( "text/html" ) || this.parser.sContentType.equals( "text/plain" ) ) {
                                StringReader strReader = new StringReader( this.parser.htmlOutput );
                                // The recursive parse is synchronized on the same HTMLParser; Java
                                // monitors are reentrant, so nested frames do not deadlock. A page
                                // that frames itself is not fetched again, so the recursion ends.
                                this.parser.parse( strReader );
                            }
                        }
                    }
                }
                catch ( Exception excep ) {
                    excep.printStackTrace();
                }
            }
        }

        /**
         * Processes all the simple tags
         */
        public void handleSimpleTag ( HTML.Tag tag,
                                      MutableAttributeSet a,
                                      int position ) {
            //if the html object is not a regular html tag
            if ( tag instanceof HTML.UnknownTag ) {
                //if it is embed and not applet
                if ( tag.toString().equals( "embed" ) ) {
                    // The embed address is the codebase, with a slash added if missing, followed
                    // by src. Without a codebase it is src alone; with neither, nothing is
                    // recorded.
                    String sTempString = "";
                    String codebase = ( String ) a.getAttribute( HTML.Attribute.CODEBASE );
                    if ( null != codebase && !codebase.equals( "" ) ) {
                        if ( !codebase.endsWith( "/" ) ) {
                            codebase = codebase + "/";
                        }
                        sTempString = sTempString + codebase;
                    }
                    String src = ( String ) a.getAttribute( HTML.Attribute.SRC );
                    // An empty codebase still counts as present here, so the address becomes src;
                    // a missing src then gives "null" text rather than null.
                    if ( codebase != null ) {
                        sTempString = sTempString + src;
                    } else {
                        sTempString = src;
                    }
                    if ( null != sTempString && !sTempString.equals( "" ) ) {
                        if ( !this.parser.urlVector.contains( sTempString + "*t=3" ) ) {
                            this.parser.urlVector.addElement( sTempString + "*t=3" );
                        }
                    }
                }
            }
            // Applets reported as simple tags are handled the same way as in handleStartTag.
            if ( tag == HTML.Tag.APPLET ) {
                String codebase = ( String ) a.getAttribute( HTML.Attribute.CODEBASE );
                String urlApplet = ( String ) a.getAttribute( HTML.Attribute.ARCHIVE );

                if ( urlApplet == null || urlApplet.equals( "" ) ) {
                    urlApplet = ( String ) a.getAttribute( HTML.Attribute.CODE );
                }

                if ( codebase != null && !codebase.equals( "" ) ) {
                    if ( !codebase.endsWith( "/" ) ) {
                        codebase = codebase + "/";
                    }
                    urlApplet = codebase + urlApplet;

                    if ( !this.parser.urlVector.contains( urlApplet + "*t=4" ) ) {
                        this.parser.urlVector.addElement( urlApplet + "*t=4" );
                    }
                }
            }
            if ( tag == HTML.Tag.BASE ) {
                String base = ( String ) a.getAttribute( HTML.Attribute.HREF );
                this.parser.baseURL = base;
                try {
                    // Unlike the start-tag path, a bad BASE href here is ignored silently.
                    this.parser.uBaseURL = new URL( base );
                }
                catch ( Exception excep ) {
                }
            }
            if ( tag == HTML.Tag.IMG ) {
                // Here src is cleared first, so each simple IMG is recorded on its own with
                // "*t=2".
                this.parser.src.delete( 0,
                        this.parser.src.length() );
                this.parser.src.append( ( String ) a.getAttribute( HTML.Attribute.SRC ) );

                // The src != null test is always true; only the duplicate check can skip an entry.
                if ( ( this.parser.src != null ) && ( !this.parser.urlVector.contains( this.parser.src.append( "*t=2" ).toString() ) ) ) {
                    this.parser.urlVector.addElement( this.parser.src.toString() );
                }
            }
            if ( tag == HTML.Tag.FRAME ) {
                try {
                    //get the URL of the src frame.
                    String srcURL = ( String ) a.getAttribute( HTML.Attribute.SRC );
                    URL uTemp = null;
                    this.parser.htmlOutput = null;

                    if ( srcURL.length() > 0 ) {
                        //create the temporary full URL path from the base URL and source of the frame.
                        uTemp = new URL( this.parser.uBaseURL, srcURL );
                        if ( this.parser.frameURLs.add( uTemp.toExternalForm() ) ) {
                            this.parser.htmlOutput = this.parser.processURL( uTemp.toExternalForm() );
                        }
                    }

                    this.parser.sContentType = "text/html";

                    // determine the content type, this may be text/html or other image like JPEG, plugins,applets, etc.
                    if ( this.parser.htmlOutput != null ) {
                        //determine if this link is a jpeg or gpeg object
                        if ( this.parser.sContentType.equals( "image/jpeg" ) || this.parser.sContentType.equals( "image/vnd" ) || this.parser.sContentType == null ) {
                            // Unreachable while the content type is forced to text/html just
                            // above.
                            this.parser.urlVector.addElement( this.parser.htmlOutput + "*t=2" );
                        } else {
                            //strip of any extra text after the content type.
                            int pos = this.parser.sContentType.indexOf( ";" );
                            if ( pos != -1 ) {
                                this.parser.sContentType = this.parser.sContentType.substring( 0,
                                        pos );
                            }

                            // check if the content type is html or plain text.
                            if ( this.parser.sContentType.equals( "text/html" ) || this.parser.sContentType.equals( "text/plain" ) ) {
                                StringReader strReader = new StringReader( this.parser.htmlOutput );
                                this.parser.parse( strReader );
                            }
                        }
                    }
                }
                catch ( Exception excep ) {
                }
            }
            if ( tag == HTML.Tag.OBJECT ) {
                String codebase = ( String ) a.getAttribute( HTML.Attribute.CODEBASE );
                if ( codebase != null ) {
                    // OBJECT entries are added without a duplicate check, so repeated codebases
                    // appear more than once.
                    this.parser.urlVector.addElement( codebase + "*t=3" );
                }
            }
        }
    }

    /**
     * Connect to the site and retrieve the html page for a given URL.
     *
     * @return the page content, or null if the request failed.
     */
    private String processURL ( String url ) {
        try {
            // A new client is used for each fetch with no retries, so a single failed request
            // yields null content.
            WPHttpClient httpClient = new WPHttpClient( "test" );
            httpClient.setRetryCount( 0 );
            httpClient.setRetryInterval( 0 );
            httpClient.setBaseURL( url );
            String sOutput = httpClient.getRequestAnswer( url, null, 1 );
            httpClient = null;
            // result is 1 after any fetch attempt, successful or not.
            this.result = 1;
            return sOutput;
        }
        catch ( Exception excep ) {
            this.result = 1;
            if ( this.sleepingThread != null ) {
                this.sleepingThread.interrupt();
            }
            return null;
        }
    }
}
