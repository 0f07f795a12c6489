package com.cynovan.net.util;

/**
 * A DataSource over bytes or a string, for mail parts and attachments.
 * JavaMail's own ByteArrayDataSource does the work.
 */
public class ByteArrayDataSource extends javax.mail.util.ByteArrayDataSource
{
	public ByteArrayDataSource(byte[] data, String mimeType)
	{
		super(data, mimeType);
	}

	public ByteArrayDataSource(String data, String mimeType)
	{
		// Each character becomes one byte; characters above 255 are sent as '?'.
		super(data.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), mimeType);
	}
}
