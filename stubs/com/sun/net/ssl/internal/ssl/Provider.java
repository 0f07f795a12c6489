/*
 * Stand-in for the old JSSE provider class com.sun.net.ssl.internal.ssl.Provider, which is gone
 * from current JDKs. It registers no services: the JDK's own TLS provider does the work.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider
{
	public Provider()
	{
		super("SunJSSE-compat", "1.0", "Stand-in for the old JSSE provider; the JDK's TLS does the work");
	}
}
