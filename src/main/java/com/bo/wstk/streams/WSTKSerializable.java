package com.bo.wstk.streams;

/**
 * A struct that writes its fields to a WSTKOutputStream and reads them back in the same order.
 */
public interface WSTKSerializable
{
	public void readObject(WSTKInputStream is);

	public void writeObject(WSTKOutputStream os);

	public int objectSize(WSTKDataTypedStream s);
}
