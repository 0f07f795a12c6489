/*
 * Stand-in for the JNIWrapper Windows tray (com.jniwrapper.win32.shell): a balloon message with a
 * title, a text and an icon type (1 info, 2 warning, 3 error).
 */
package com.jniwrapper.win32.shell;

public class TrayMessage
{
	private final String title;
	private final String message;
	private final int type;

	public TrayMessage(String title, String message, int type)
	{
		this.title = title;
		this.message = message;
		this.type = type;
	}

	public String toString()
	{
		String[] kinds = {"", "INFO", "WARNING", "ERROR"};
		return "[" + title + " " + (type > 0 && type < kinds.length ? kinds[type] : "") + "] " + message;
	}
}
