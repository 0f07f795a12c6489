/*
 * Stand-in for the JNIWrapper Windows registry API (com.jniwrapper.win32.registry): the values of
 * one key, read from and written through to the store file of RegistryKey. The name "" is the
 * key's default value.
 */
package com.jniwrapper.win32.registry;

import java.util.Properties;

public class RegistryKeyValues
{
	private final RegistryKey key;

	public RegistryKeyValues(RegistryKey key)
	{
		this.key = key;
	}

	private String entry(Object name)
	{
		String valueName = name.toString();
		return valueName.length() == 0 ? key.getPath() : key.getPath() + "|" + valueName;
	}

	/** @return the value, or null where the key has none under that name */
	public Object get(Object name)
	{
		return RegistryKey.read().getProperty(entry(name));
	}

	public Object put(Object name, Object value)
	{
		synchronized (RegistryKey.class) {
			Properties values = RegistryKey.read();
			// Values come back as strings, whatever type was put.
			Object old = values.setProperty(entry(name), value.toString());
			RegistryKey.write(values);
			return old;
		}
	}
}
