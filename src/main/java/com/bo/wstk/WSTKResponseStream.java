package com.bo.wstk;

import com.bo.wstk.streams.WSTKDataInputStream;

/**
 * The status of a bridge call and a stream over the byte array it returned.
 */
public class WSTKResponseStream
{
	public WSTKInvocationStatus status=null;
	public WSTKDataInputStream dataStream=null;
}
