package com.bo.wstk.streams;

/**
 * Leaves the new struct as its constructor made it.
 */
public class WSTKDefaultSerializableInitializer implements WSTKSerializableInitializer
{
	public void initialize(WSTKSerializable obj)
	{
	}
}
