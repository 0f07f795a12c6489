/*
 * Stand-in for the JNIWrapper Windows tray icon (com.jniwrapper.win32.shell.TrayIcon). There is no
 * Windows tray here: the icon keeps its settings and listeners and prints its balloon messages
 * to standard output; no mouse message ever comes.
 */
package com.jniwrapper.win32.shell;

import com.jniwrapper.win32.gdi.Icon;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrayIcon
{
	private final List listeners = new CopyOnWriteArrayList();
	private Icon icon;
	private String toolTip;
	private boolean visible;

	public TrayIcon()
	{
	}

	public void setIcon(Icon icon)
	{
		this.icon = icon;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public void setToolTip(String toolTip)
	{
		this.toolTip = toolTip;
	}

	public void addTrayListener(TrayIconListener listener)
	{
		listeners.add(listener);
	}

	public void showMessage(TrayMessage message)
	{
		if (visible)
			System.out.println(message);
	}

	public void dispose()
	{
		visible = false;
		listeners.clear();
	}
}
