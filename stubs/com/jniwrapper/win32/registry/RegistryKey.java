/*
 * Stand-in for the JNIWrapper Windows registry API (com.jniwrapper.win32.registry): a registry
 * key, named by its path. The values live in a small store kept in a properties file named by the
 * system property "registry.file" (default "registry.properties" in the working folder), so what
 * the program writes persists across runs. Each default value is stored under its key's path,
 * for example HKEY_LOCAL_MACHINE/SOFTWARE/CynoVan/LicenseKey.
 */
package com.jniwrapper.win32.registry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class RegistryKey
{
	public static final RegistryKey LOCAL_MACHINE = new RegistryKey("HKEY_LOCAL_MACHINE");

	private final String path;

	private RegistryKey(String path)
	{
		this.path = path;
	}

	public RegistryKey createSubKey(String name)
	{
		// Unlike the registry, no key is created here; it appears in the store only when a value
		// is put.
		return new RegistryKey(path + "/" + name);
	}

	/** The store is one file, always writable, so both forms open the same key. */
	public RegistryKey createSubKey(String name, boolean writable)
	{
		return createSubKey(name);
	}

	String getPath()
	{
		return path;
	}

	static File storeFile()
	{
		return new File(System.getProperty("registry.file", "registry.properties"));
	}

	static synchronized Properties read()
	{
		Properties values = new Properties();
		File file = storeFile();
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				values.load(in);
			} catch (IOException e) {
				throw new RegistryException("Cannot read " + file, e);
			}
		}
		return values;
	}

	static synchronized void write(Properties values)
	{
		File file = storeFile();
		try (OutputStream out = new FileOutputStream(file)) {
			values.store(out, "Registry stand-in");
		} catch (IOException e) {
			throw new RegistryException("Cannot write " + file, e);
		}
	}
}
