/*
 * Inflates a whole compressed payload into one in-memory byte array.
 */
package com.bo.wstk.streams.compression;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.InflaterInputStream;

/**
 * Restores the bytes that WSTKCompressedData compressed.
 */
public class WSTKUncompressedData
{
	private byte[] _data;

	public WSTKUncompressedData(byte[] data)
	{
		_data = data;
	}

	public byte[] getData() throws IOException
	{
		// Input that is not valid zlib data makes read throw ZipException, which is an
		// IOException.
		InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(_data));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads in 8192-byte steps until -1, so the result grows to whatever size the payload
		// inflates to.
		for (int n; (n = in.read(buffer)) != -1; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
