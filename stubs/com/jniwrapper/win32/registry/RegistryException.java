/*
 * Stand-in for the JNIWrapper Windows registry API (com.jniwrapper.win32.registry): the error a
 * registry call raises. Unchecked, as the callers use it.
 */
package com.jniwrapper.win32.registry;

public class RegistryException extends RuntimeException
{
	public RegistryException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
