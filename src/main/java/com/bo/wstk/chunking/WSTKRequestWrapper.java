package com.bo.wstk.chunking;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The request of a streamed-in call. After the arguments, its input stream holds the extra blob,
 * which the bridge method reads.
 */
public class WSTKRequestWrapper extends HttpServletRequestWrapper
{
	public WSTKRequestWrapper(HttpServletRequest request)
	{
		super(request);
	}
}
