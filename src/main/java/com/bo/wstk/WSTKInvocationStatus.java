/*
 * Carries the outcome of one bridge invocation: service and method names, a text message, and a
 * numeric code drawn from the STATUS_ constants. The same fields are sized, written and read in a
 * fixed order so the status can travel inside a serialized reply.
 */
package com.bo.wstk;

import com.bo.wstk.streams.WSTKDataInputStream;
import com.bo.wstk.streams.WSTKDataOutputStream;
import com.bo.wstk.streams.WSTKDataTypedStream;
import com.bo.wstk.streams.WSTKInputStream;
import com.bo.wstk.streams.WSTKOutputStream;
import com.bo.wstk.streams.WSTKSerializableBase;

public class WSTKInvocationStatus extends WSTKSerializableBase
{
	public static final int STATUS_NO_ERROR = 0;
	public static final int STATUS_HTTP_ERROR = 1;
	public static final int STATUS_MARSHALLING_ERROR = 2;
	public static final int STATUS_HTTPASYNC_WAITING = 3;
	public static final int STATUS_HTTPASYNC_ERROR = 4;
	public String serviceName="";
	public String methodName="";
	public String message="no error detected";
	public int code=STATUS_NO_ERROR; // no error by default
	
	public WSTKInvocationStatus()
	{
	}
	
	public WSTKInvocationStatus(String serviceName, String methodName)
	{
		this.serviceName = serviceName;
		this.methodName = methodName;
	}
	
	public WSTKInvocationStatus(String serviceName, String methodName, String message, int code)
	{
		this.serviceName = serviceName;
		this.methodName = methodName;
		this.message = message;
		this.code = code;
	}
	 

	/**
	 * Must total the same fields that writeObject() writes: three strings and one int.
	 */
	public int objectSize(WSTKDataTypedStream s)
	{
		int size = 0;
		
		size += s.size_string(this.serviceName);
		size += s.size_string(this.methodName);
		size += s.size_string(this.message);
		size += s.size_int();

		return size;
	}
	
	/**
	 * The field order must match writeObject() exactly. The stream passed in must be a
	 * WSTKDataInputStream, or the cast fails.
	 */
	public void readObject(WSTKInputStream is)
	{
		WSTKDataInputStream dis = (WSTKDataInputStream)is;
		
		this.serviceName = dis.readString();
		this.methodName = dis.readString();
		this.message = dis.readString();
		this.code = dis.readInt();
	}
	
	/**
	 * The stream passed in must be a WSTKDataOutputStream, or the cast fails.
	 */
	public void writeObject(WSTKOutputStream os)
	{
		WSTKDataOutputStream dos = (WSTKDataOutputStream)os;
				
		dos.writeString(this.serviceName);
		dos.writeString(this.methodName);		
		dos.writeString(this.message);
		dos.writeInt(this.code);		
	}
}
