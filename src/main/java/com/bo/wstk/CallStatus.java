package com.bo.wstk;

/**
 * HTTP status code and message of a request.
 */
public class CallStatus
{
	private int _code;
	private String _message;

	public CallStatus(int code, String message)
	{
		_code=code;
		_message=message;
	}

	public int code()
	{
		return _code;
	}

	public String message()
	{
		return _message;
	}
}
