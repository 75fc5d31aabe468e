/*
 * Runs one bridge invocation on its own thread so the caller can poll isFinished() and later
 * collect the result and status. The status object passed in is updated in place, by the bridge
 * call or by the failure handler.
 */
package com.bo.wstk.bridge;

import com.bo.wstk.WSTKInvocationStatus;
import com.businessobjects.log.Logger;

public class AsyncThread extends Thread
{
	private static Logger _logger = Logger.getInstance(AsyncThread.class.getName());	
	private Bridge _bridge=null;
	private String _methodName=null;
	private byte[] _data;
	private String _ssoToken=null;
	private WSTKInvocationStatus _status=null;
	private String _methodDotID=null;
	private WSTKVar _var;
	private volatile boolean _finish;

	public AsyncThread(
		Bridge bridge,
		String methodName,
		byte[] data,
		String ssoToken,
		WSTKInvocationStatus status,
		String methodDotID)
	{
		_bridge=bridge;
		_methodName=methodName;
		_ssoToken=ssoToken;
		_status = status;
		_methodDotID=methodDotID;
		// The argument bytes are copied so the caller can reuse or change its array while the
		// thread runs.
		int size = data.length;
		_data=new byte[size];		
		for(int i=0; i<size; i++)
			_data[i]=data[i];
		_finish=false;
	}

	public void run()
	{
		_logger.info(_methodDotID + " STARTS.");

		try
		{
			_var = _bridge.call_invoke(_methodName,_data,_ssoToken,_status);
		}catch (Throwable t)
		{
			// Any failure becomes STATUS_HTTP_ERROR with an empty WSTKVar, so getResult() is not
			// null once the thread finishes.
			t.printStackTrace();
			_status.message = "invocation failed in AsyncThread : " + t.toString();
			_status.code = WSTKInvocationStatus.STATUS_HTTP_ERROR;
			_var = new WSTKVar("".getBytes());		
		}
		// _finish is volatile and written after _var, so a thread that sees isFinished() return
		// true also sees the result.
		_finish=true;
		
		_logger.info(_methodDotID + " ENDS with status code= " + _status.code);
	}

	public WSTKVar getResult()
	{
		return _var;
	}

	public WSTKInvocationStatus getStatus()
	{
		return _status;
	}

	public boolean isFinished()
	{
		return _finish;
	}
}
