/*
 * Reads values from one byte array by moving a single ByteBuffer position forward, so callers must
 * read each field in the writer's order and type. A struct read creates the instance, lets the
 * initializer prepare it, then has it read its own fields from this stream.
 */
package com.bo.wstk.streams;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Vector;

/**
 * Reads what WSTKDataOutputStream wrote. Reading past the end throws BufferUnderflowException.
 */
public class WSTKDataInputStream implements WSTKInputStream
{
	private ByteBuffer _buffer;

	public WSTKDataInputStream(byte[] data)
	{
		// ByteBuffer is big-endian by default, which matches the byte order WSTKDataOutputStream
		// writes.
		_buffer = ByteBuffer.wrap(data);
	}

	public short readShort() { return _buffer.getShort(); }
	public int readInt() { return _buffer.getInt(); }
	public boolean readBool() { return _buffer.get() != 0; }
	public byte readByte() { return _buffer.get(); }
	public float readFloat() { return _buffer.getFloat(); }
	public double readDouble() { return _buffer.getDouble(); }

	public String readString()
	{
		return new String(readBytes(), StandardCharsets.ISO_8859_1);
	}

	public String readUTF8String()
	{
		return new String(readBytes(), StandardCharsets.UTF_8);
	}

	public byte[] readBytes()
	{
		// The int count comes first. A negative count throws NegativeArraySizeException, and a
		// count larger than what remains throws BufferUnderflowException.
		byte[] b = new byte[readInt()];
		_buffer.get(b);
		return b;
	}

	public WSTKSerializable readStruct(Class objClass)
	{
		return readStruct(objClass, new WSTKDefaultSerializableInitializer());
	}

	public WSTKSerializable readStruct(Class objClass, WSTKSerializableInitializer initializer)
	{
		WSTKSerializable obj;
		try
		{
			// The class needs an accessible no-argument constructor; reflection failures surface
			// as IllegalArgumentException.
			obj = (WSTKSerializable)objClass.newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalArgumentException(e);
		}
		return read(obj, initializer);
	}

	/**
	 * The structs come back in the order they were written.
	 */
	public Collection readStructs(Class objClass)
	{
		Vector structs = new Vector();
		// A count of zero or less yields an empty collection.
		for (int n = readInt(); n > 0; n--)
			structs.add(readStruct(objClass));
		return structs;
	}

	public WSTKTypedSerializable readTypedStruct(WSTKTypedSerializableFactory factory,
												 WSTKSerializableInitializer initializer)
	{
		// The type int is read before the struct so the factory can pick the instance to fill.
		return (WSTKTypedSerializable)read(factory.create(readInt()), initializer);
	}

	private WSTKSerializable read(WSTKSerializable obj, WSTKSerializableInitializer initializer)
	{
		// The initializer runs before readObject so that it can prepare fields the struct then
		// reads into.
		initializer.initialize(obj);
		obj.readObject(this);
		return obj;
	}
}
