/*
 * Keeps a copy of the written bytes and compresses them anew on each getData call.
 */
package com.bo.wstk.streams.compression;

import com.bo.wstk.streams.WSTKDataOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

/**
 * The bytes of a WSTKDataOutputStream, compressed (zlib).
 */
public class WSTKCompressedData
{
	private byte[] _data;

	public WSTKCompressedData(WSTKDataOutputStream dos)
	{
		_data = dos.toByteArray();
	}

	public byte[] getData() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DeflaterOutputStream out = new DeflaterOutputStream(bytes);
		out.write(_data);
		// Closing finishes the deflater and flushes its last block; taking the bytes before this
		// would give truncated data.
		out.close();
		return bytes.toByteArray();
	}
}
