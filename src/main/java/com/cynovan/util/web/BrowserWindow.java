package com.cynovan.util.web;

import com.cynovan.util.WPProperties;

import java.io.IOException;
import java.net.URL;

/**
 * Launch Browser Window (IE) with a URL as attribute
 *
 */
public class BrowserWindow {
    
    /**
     * Shared by every instance, so constructing any BrowserWindow resets these for all callers.
     */
    protected static String loginURLString;
    protected static String sIEPath;
    protected static String consoleURLString;
    
    /** Creates a new instance */
    public BrowserWindow() {
        initializeLoginURLAndIEPath();
    }
    
    /** Constructor
     * @param urlString Launches a new IE Window using the url.
     */
    public BrowserWindow(String urlString) throws IOException {
        
        // Builds and discards a second instance; this instance's own fields come from that inner
        // call's static writes.
        new BrowserWindow(urlString, false);
    }
    
    public BrowserWindow(String urlString, boolean wpConsole) throws IOException {
        initializeLoginURLAndIEPath();

        if (wpConsole) {
            // consoleURLString ends just before "login.jsp", so urlString here is a path relative
            // to that base.
            launchBrowser(consoleURLString + urlString);
        }
        else {
            launchBrowser(urlString);
        }

    }
    
    public static void initializeLoginURLAndIEPath() {
        // read in the login URL
        Object prop = WPProperties.getInstance().getProperty("LoginURL");
        // Throws NullPointerException if LoginURL is not configured.
        String urlString = prop.toString();
        setLoginURLString(urlString);
        // split takes a regex, so the dot matches any character; with no match, substrings[0] is
        // the whole login URL.
        String[] substrings = urlString.split("login.jsp");
        setConsoleURLString(substrings[0]);

        // read in the PATH to IE
        prop = WPProperties.getInstance().getProperty("IEPath");
        setsIEPath(prop.toString());
        sIEPath = sIEPath.trim();
        // Ensures "iexplore.exe" can be appended directly, e.g. "C:\IE" becomes "C:\IE\".
        if (!sIEPath.endsWith("\\")){
            sIEPath = sIEPath.concat("\\");
        }
    }

    public static void launchBrowser() throws IOException {
        launchBrowser(loginURLString);
    }
    public static void launchBrowser(String urlString) throws IOException {

        //simple verification to determine the URL is good
        URL loginURL = new URL(urlString);
        // Fetching the content throws IOException for a bad or unreachable URL before any process
        // starts.
        loginURL.getContent();

        // The path is quoted for spaces, but the URL is not, so exec splits it on whitespace.
        String cmd = "\"" + sIEPath + "iexplore.exe" + "\" " + urlString;
        Runtime.getRuntime().exec(cmd);
    }

    /**
     * @param loginURLString The loginURLString to set.
     */
    public static void setLoginURLString(String loginURLString) {
        BrowserWindow.loginURLString = loginURLString;
    }

    /**
     * @param sIEPath The sIEPath to set.
     */
    public static void setsIEPath(String sIEPath) {
        BrowserWindow.sIEPath = sIEPath;
    }

    /**
     * @return Returns the consoleURLString.
     */
    public static String getConsoleURLString() {
        return consoleURLString;
    }
    /**
     * @param consoleURLString The consoleURLString to set.
     */
    public static void setConsoleURLString(String consoleURLString) {
        BrowserWindow.consoleURLString = consoleURLString;
    }
}
