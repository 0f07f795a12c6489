/*
 * Stand-in for the JNIWrapper Windows GDI icon (com.jniwrapper.win32.gdi.Icon): it only names the
 * file an icon would be taken from; nothing is drawn.
 */
package com.jniwrapper.win32.gdi;

public class Icon
{
	private final String fileName;

	private Icon(String fileName)
	{
		this.fileName = fileName;
	}

	public static Icon extractSmallAssociatedIcon(String fileName)
	{
		return new Icon(fileName);
	}

	public String toString()
	{
		return fileName;
	}
}
