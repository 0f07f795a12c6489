/*
 * Puts a Windows system-tray icon in place, built on the jniwrapper shell classes, and shares it
 * through the static `instance` field. `load()` must run before the icon does anything: it sets
 * the image and tooltip, creates the logger, registers the mouse listener, and builds the popup
 * menu with its invisible invoker window. A right-click shows that menu and a double-click opens
 * the browser console. The menu's Exit entry opens an exit dialog page instead of quitting. The
 * info, warning and error message methods show balloon tips only while the static `bmessaging`
 * flag is on, and the menu checkbox toggles that flag.
 */
package com.cynovan.admin.ui;

import com.jniwrapper.win32.gdi.Icon;
import com.jniwrapper.win32.shell.TrayIcon;
import com.jniwrapper.win32.shell.TrayIconListener;
import com.jniwrapper.win32.shell.TrayMessage;
import com.cynovan.util.WPProperties;
import com.cynovan.util.web.BrowserWindow;

import java.awt.CheckboxMenuItem;
import java.awt.PopupMenu;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;

import javax.swing.JWindow;

import org.apache.log4j.Category;

public class WPTrayIcon extends TrayIcon implements ActionListener, ItemListener
{
    /**
     * Static and set only inside `load()`, so `showPopup` depends on `load()` having run first.
     */
    protected static PopupMenu popupMenu;
    protected static Window popupMenuInvoker;
    
    CheckboxMenuItem chkboxMessages;
    /**
     * Shared by all instances and starts true, so balloon messages show until the user unchecks
     * the menu item.
     */
    protected static boolean bmessaging = true;

    /**
     * Created in `load()`; the listeners that log through it are registered in that same method,
     * so they only run after it exists.
     */
    protected static Category m_logCAT;

    private static final String MENU_ITEM_EXIT = "Exit";
    private static final String MENU_ITEM_OPEN = "Open Console";
    private static final String MENU_ITEM_MESSAGING_ON = "Messages On";
    private static final String MENU_ITEM_MESSAGING_OFF = "Messages Off";

    /**
     * Created eagerly when the class initialises, so `getInstance` only builds a new one if this
     * field has been set to null.
     */
    protected static WPTrayIcon instance = new WPTrayIcon();
    
    /**
    * Retrieves a single instance of WPTrayIcon
    * @return WPTrayIcon
    */
    public static WPTrayIcon getInstance() 
    {
        if( instance == null ) instance = new WPTrayIcon();
        return instance;
    }    	
    
    public void WPTrayIcon()
    {
    }
    
    /**
     * Builds the icon path from the home-directory property plus a backslash file name.
     */
    public void load()
    {
        // The icon path is built from the CynoVanHome property plus a backslash-separated file
        // name, so it assumes a Windows path layout.
        setIcon(Icon.extractSmallAssociatedIcon(WPProperties.getInstance().getProperty("CynoVanHome").toString()+"\\WPTrayIcon.ico"));
        setVisible(true);

        // Uses the class name with a `.GENERAL` suffix as the logger category.
        m_logCAT = Category.getInstance(WPTrayIcon.class.getName()+".GENERAL");
                                        
        setToolTip("CynoVan is running.");
        
        // Only the right-button release and left double-click messages are acted on; every other
        // tray message is ignored.
        addTrayListener(new TrayIconListener() 
        {
            public void trayActionPerformed(long message, int x, int y) 
            {
                // 517 = WM_RBUTTONUP
                if(message == 517L) 
                {
                    showPopup(x, y);
                }
                else 
                // 515 = WM_LBUTTONDBLCLK
                if(message == 515L) 
                {
                    try
                    {
                        BrowserWindow.launchBrowser();
                    }
                    catch(IOException e)
                    {
                        m_logCAT.error("Exception while trying to open browser from tray icon: ", e);
                    }
                }
            }
        });
  
        // The menu order is Open Console, separator, messages checkbox, separator, Exit. Items
        // added by label use that label as their action command, which `actionPerformed` compares
        // against. The checkbox reports through `itemStateChanged` instead.
        popupMenu = new PopupMenu();
        popupMenu.add(MENU_ITEM_OPEN);
        popupMenu.addSeparator();
        // The label stays "Messages On" whatever the state; the check mark alone shows the current
        // value of `bmessaging`.
        chkboxMessages = new CheckboxMenuItem(MENU_ITEM_MESSAGING_ON, bmessaging);
        chkboxMessages.addItemListener(this);
        popupMenu.add(chkboxMessages);
        popupMenu.addSeparator();
        popupMenu.add(MENU_ITEM_EXIT);
        popupMenu.addActionListener(this);
  
        // An AWT `PopupMenu` must belong to a component and is shown relative to one that is on
        // screen, so a `JWindow` is added and made visible to act as that origin for the tray's x
        // and y.
        popupMenuInvoker = new JWindow();
        popupMenuInvoker.add(popupMenu);
        popupMenuInvoker.setVisible(true);
    }
    
    /**
     * Does nothing when messaging is off; otherwise it shows a balloon titled with the product
     * name and marked with the info icon type.
     */
    public void showInfoMessage(String message)
    {
        if( bmessaging )
        {
            // 1 = info icon
            TrayMessage tMessage = new TrayMessage("CynoVan", message, 1);
            super.showMessage(tMessage);
        }
    }

    public void showWarningMessage(String message)
    {
        if( bmessaging )
        {
            // 2 = warning icon
            TrayMessage tMessage = new TrayMessage("CynoVan", message, 2);
            super.showMessage(tMessage);
        }
    }

    public void showErrorMessage(String message)
    {
        if( bmessaging )
        {
            // 3 = error icon
            TrayMessage tMessage = new TrayMessage("CynoVan", message, 3);
            super.showMessage(tMessage);
        }
    }

    private static void showPopup(int x, int y) 
    {
      popupMenu.show(popupMenuInvoker, x, y);
    }
    
    /**
     * Matches the command against the menu labels; an IOException from either browser action is
     * logged, not rethrown.
     */
    public void actionPerformed(ActionEvent e) 
    {
        if( e.getActionCommand().equals(MENU_ITEM_EXIT) )
        {
            try
            {
                new BrowserWindow("exitDialog.jsp", true);
            }
            catch(IOException e1)
            {
                m_logCAT.error("Exception: ", e1);
            }
        }
        else if( e.getActionCommand().equals(MENU_ITEM_OPEN) )
        {
            try
            {
                BrowserWindow.launchBrowser();
            }
            catch(IOException e1)
            {
                m_logCAT.error("Exception: ", e1);
            }
        }
    }
    
	/**
	 * Ignores events from any other item, and sets the flag straight from the new check state.
	 */
	public void itemStateChanged(ItemEvent e)
    {
        Object source = e.getItemSelectable();
        if( source == chkboxMessages ) 
        {
            if( e.getStateChange() == ItemEvent.SELECTED ) bmessaging = true;
            else bmessaging = false;
        }
    }
  
}
