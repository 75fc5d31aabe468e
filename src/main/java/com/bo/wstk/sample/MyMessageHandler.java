/*
 * Holds a message given at construction and returns it from getMessage. onRemoveObject only logs.
 */
package com.bo.wstk.sample;

import com.bo.wstk.WSTKInvocationStatus;
import com.bo.wstk.bridge.WSTKObject;

public class MyMessageHandler extends WSTKObject
{
	private String _msg="";
	MyMessageHandler(String msg)
	{
		super();
		_msg=msg;
	}

	public void onRemoveObject()
	{
		System.out.println("object removed");
	}

	public String getMessage(WSTKInvocationStatus status)
	{
		return _msg;
	}
}
