package com.bo.wstk;

import com.bo.wstk.bridge.WSTKVar;

/**
 * The result and status of a bridge call.
 */
public class WSTKResponse
{
	public WSTKVar result=null;
	public WSTKInvocationStatus status=null;
}
