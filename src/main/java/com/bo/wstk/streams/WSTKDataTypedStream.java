/*
 * Each size method returns what the matching write method appends, so a caller can size a struct
 * before writing it.
 */
package com.bo.wstk.streams;

import java.nio.charset.StandardCharsets;

/**
 * The byte counts that the matching writes of WSTKDataOutputStream produce.
 */
public class WSTKDataTypedStream
{
	public int size_short() { return 2; }
	public int size_int() { return 4; }
	public int size_bool() { return 1; }
	public int size_byte() { return 1; }
	public int size_float() { return 4; }
	public int size_double() { return 8; }

	public int size_string(String s)
	{
		// é is one byte in ISO-8859-1 and two in UTF-8, so "héllo" counts 4+5=9 here and 4+6=10 in
		// size_utf8string.
		return size_int() + s.getBytes(StandardCharsets.ISO_8859_1).length;
	}

	public int size_utf8string(String s)
	{
		return size_int() + s.getBytes(StandardCharsets.UTF_8).length;
	}

	public int size_bytes(byte[] b)
	{
		return size_int() + b.length;
	}

	public int size_structs(WSTKSerializable[] structs)
	{
		int size = size_int();
		for (int i = 0; i < structs.length; i++)
			size += structs[i].objectSize(this);
		return size;
	}
}
