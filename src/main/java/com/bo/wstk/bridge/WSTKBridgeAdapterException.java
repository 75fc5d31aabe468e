package com.bo.wstk.bridge;

/**
 * A bridge that cannot be found or loaded, or a configuration that cannot be read.
 */
public class WSTKBridgeAdapterException extends Exception
{
	public WSTKBridgeAdapterException(String message)
	{
		super(message);
	}

	public WSTKBridgeAdapterException(Throwable cause)
	{
		super(cause);
	}
}
