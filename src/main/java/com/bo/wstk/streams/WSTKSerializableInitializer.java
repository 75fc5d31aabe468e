package com.bo.wstk.streams;

/**
 * Applied to each struct a read creates, before the struct reads its fields.
 */
public interface WSTKSerializableInitializer
{
	public void initialize(WSTKSerializable obj);
}
