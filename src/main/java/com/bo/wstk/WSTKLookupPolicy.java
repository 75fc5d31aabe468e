package com.bo.wstk;

/**
 * Where and how a WSTKSmartProxy reaches its bridge: the URL and the HTTP authentication.
 */
public class WSTKLookupPolicy
{
	private String _url=null;
	private WSTKAuthenticationInfo _authInfo=new WSTKAuthenticationInfo();

	public WSTKLookupPolicy url(String url)
	{
		_url=url;
		return this;
	}

	public String url()
	{
		return _url;
	}

	public void setAuthenticationInfo(WSTKAuthenticationInfo authInfo)
	{
		_authInfo=authInfo;
	}

	public WSTKAuthenticationInfo getAuthenticationInfo()
	{
		return _authInfo;
	}
}
