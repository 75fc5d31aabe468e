package com.bo.wstk;

/**
 * HTTP authentication of a lookup policy. Mode 1 sends BASIC credentials; mode 0, the default,
 * sends none.
 */
public class WSTKAuthenticationInfo
{
	private int _httpAuthenticationMode=0;
	private String _httpUserName=null;
	private String _httpUserPassword=null;

	public void setHttpAuthenticationMode(int mode)
	{
		_httpAuthenticationMode=mode;
	}

	public int getHttpAuthenticationMode()
	{
		return _httpAuthenticationMode;
	}

	public void setHttpUserName(String userName)
	{
		_httpUserName=userName;
	}

	public String getHttpUserName()
	{
		return _httpUserName;
	}

	public void setHttpUserPasword(String password)
	{
		_httpUserPassword=password;
	}

	public String getHttpUserPassword()
	{
		return _httpUserPassword;
	}
}
