package com.bo.wstk.streams;

/**
 * A struct whose type is written before it, so that the reader can make the matching instance.
 */
public interface WSTKTypedSerializable extends WSTKSerializable
{
	public int getType();
}
