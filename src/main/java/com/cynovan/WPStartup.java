/*
 * Starts the desktop client: loads the properties file and exits after a 30-second pause if it
 * cannot, prepares the browser settings, opens the tip page for today's day of the month, runs the
 * license check and update, then opens the main browser window. If opening the window fails with
 * an IOException, it tries once more, and if that also fails it starts the embedded "console" web
 * application and tray icon before one last attempt.
 */
package com.cynovan;

import com.jniwrapper.win32.registry.RegistryException;
import com.cynovan.admin.WPLicenseManagementAndUpdates;
import com.cynovan.admin.ui.WPTrayIcon;
import com.cynovan.util.WPProperties;
import com.cynovan.util.web.BrowserWindow;

import electric.application.web.WebApplication;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Calendar;

import org.apache.log4j.Logger;

public class WPStartup {

    protected static Logger m_logCAT;
    protected static WPTrayIcon wpTrayIcon;


    public static void main(String args[]) {
        // The logger must be set before loadWPProperties, which logs through it when the file is
        // missing.
        m_logCAT = Logger.getLogger(WPStartup.class.getName() + ".GENERAL");

        loadWPProperties();
        BrowserWindow.initializeLoginURLAndIEPath();

        // Show Tip of the Day
        Calendar cal = Calendar.getInstance();
        // The anchor is the day of the month, e.g. the 7th gives "#7".
        String dayString = new Integer(cal.get(Calendar.DAY_OF_MONTH)).toString();

        try {
            BrowserWindow.launchBrowser("http://www.product-tips.example/tipoftheday.html#" + dayString);
        } catch (IOException e) {
            m_logCAT.error("Exception: ", e);
        }

        try {
            // A license or registry error is only logged; startup continues to the browser.
            WPLicenseManagementAndUpdates.getInstance();
            WPLicenseManagementAndUpdates.update();
        } catch (IOException e) {
            m_logCAT.error("Exception: ", e);
        } catch (RegistryException ex) {
            m_logCAT.error("Exception: ", ex);
        }


        wpStartApplication();
    }


    private static void wpStartApplication() {
        wpStartApplication(null);
    }

    /**
     * A null args marks the first attempt; the retry passes a one-element array, so the recursion
     * is at most one level deep.
     */
    private static void wpStartApplication(String[] args) {

        try {
            BrowserWindow.launchBrowser();
        } catch (MalformedURLException e) {
            m_logCAT.error("Exception: ", e);
        } catch (IOException ex) {
            m_logCAT.error("Exception: ", ex);
            if (args == null) {
                args = new String[1];
                args[0] = "retry";
                m_logCAT.debug("Retrying WPStartApplication.");
                wpStartApplication(args);
            } else {
                try {
                    // Starts the web application and tray icon before launching the browser again;
                    // a failure here is logged and startup ends.
                    startGlue();
                    Thread.sleep(0);
                    BrowserWindow.launchBrowser();
                } catch (IOException eio) {
                    m_logCAT.error("Exception launching browser after starting GLUE: ", eio);
                } catch (InterruptedException eie) {
                    m_logCAT.error("Interrupted Exception: ", eie);
                } catch (Exception eg) {
                    m_logCAT.error("Exception starting GLUE: ", eg);
                }
            }
        }

    }

    private static void loadWPProperties() {
        try {
            WPProperties.getInstance().load();
        } catch (IOException e) {
            System.out.println("Error 1000 - Improper installation.  Wpproperties.ini cannot be found.");
            m_logCAT.error("Error 1000 - Improper installation.  Wpproperties.ini cannot be found.", e);
            try {
                Thread.sleep(30000);
            } catch (InterruptedException e1) {
                m_logCAT.error("Exception: ", e1);
            } finally {
                // Runs in finally, so the process exits with status 1 even if the pause is
                // interrupted.
                System.exit(1);
            }
        }
    }


    /**
     * Starts the web application named "console", then loads the tray icon.
     */
    public static void startGlue() {
        WebApplication application = new WebApplication("console");
        application.start();
        WPTrayIcon.getInstance().load();
    }


}
