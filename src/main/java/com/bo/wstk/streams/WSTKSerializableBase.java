package com.bo.wstk.streams;

/**
 * Base class of the WSTK structs.
 */
public abstract class WSTKSerializableBase implements WSTKSerializable
{
}
