package com.bo.wstk.streams;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the WSTK binary format into memory: big-endian numbers, strings and byte arrays as an
 * int byte count followed by the bytes, struct arrays as an int count followed by each struct.
 */
public class WSTKDataOutputStream implements WSTKOutputStream
{
	private ByteArrayOutputStream _bytes = new ByteArrayOutputStream();

	public WSTKDataOutputStream()
	{
	}

	public void writeShort(int v)
	{
		_bytes.write(v >>> 8);
		_bytes.write(v);
	}

	public void writeInt(int v)
	{
		writeShort(v >>> 16);
		writeShort(v);
	}

	public void writeBool(boolean v)
	{
		_bytes.write(v ? 1 : 0);
	}

	public void writeByte(byte v)
	{
		_bytes.write(v);
	}

	public void writeFloat(float v)
	{
		writeInt(Float.floatToIntBits(v));
	}

	public void writeDouble(double v)
	{
		long bits = Double.doubleToLongBits(v);
		writeInt((int)(bits >>> 32));
		writeInt((int)bits);
	}

	public void writeString(String s)
	{
		writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	public void writeUTF8String(String s)
	{
		writeBytes(s.getBytes(StandardCharsets.UTF_8));
	}

	public void writeBytes(byte[] b)
	{
		writeInt(b.length);
		_bytes.write(b, 0, b.length);
	}

	public void writeStruct(WSTKSerializable struct)
	{
		struct.writeObject(this);
	}

	public void writeStructs(WSTKSerializable[] structs)
	{
		writeInt(structs.length);
		for (int i = 0; i < structs.length; i++)
			writeStruct(structs[i]);
	}

	public void writeTypedStruct(WSTKTypedSerializable struct)
	{
		writeInt(struct.getType());
		writeStruct(struct);
	}

	public byte[] toByteArray()
	{
		return _bytes.toByteArray();
	}
}
