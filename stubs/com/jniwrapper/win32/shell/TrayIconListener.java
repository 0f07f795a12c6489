/*
 * Stand-in for the JNIWrapper Windows tray (com.jniwrapper.win32.shell): the listener a tray icon
 * calls with the mouse message and its position.
 */
package com.jniwrapper.win32.shell;

public interface TrayIconListener
{
	void trayActionPerformed(long message, int x, int y);
}
