package com.bo.wstk.streams;

/**
 * Makes the instance of the typed struct whose type has been read.
 */
public interface WSTKTypedSerializableFactory
{
	public WSTKTypedSerializable create(int type);
}
