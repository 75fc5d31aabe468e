/*
 * Sends one bridge call as an HTTP or HTTPS POST and reads back the reply body. call() opens the
 * connection, sets the security and WSTK headers, and then streams the argument bytes followed by
 * any extra-blob chunks. Because the connection is kept in a field, receive() must run after
 * call() on the same instance. receive() sets up the shared read buffer and input stream that
 * getNextChunk() depends on.
 */
package com.bo.wstk;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class WSTKHttpRequest
{
	/**
	 * Used by receive() when no size is given. Also the starting value of the chunkSize() setting,
	 * which call() and receive() do not read.
	 */
	public static final int DEFAULT_CHUNK_SIZE = 65536;
	private WSTKSmartProxy _proxy=null;
	private HttpURLConnection _httpConn=null;
	private InputStream _is = null;
	private byte[] _buffer;
	private int _chunkSize=DEFAULT_CHUNK_SIZE;
	
	public WSTKHttpRequest(WSTKSmartProxy proxy) throws Exception
	{
		_proxy = proxy;
	}
	
	public int chunkSize()
	{
		return _chunkSize;
	}
	
	public WSTKHttpRequest chunkSize(int size)
	{
		_chunkSize=size;
		return this;
	}
	
	/**
	 * Streaming mode values 1, 2, 4 and 8 map to NO, IN, OUT and INOUT, and any other value sends
	 * no WSTKStreamingMode header. The two size headers let the server split the body into the
	 * argument bytes and the extra blob.
	 */
	public void setHeaders(String methodName, boolean needSsoToken, int streamingMode, int argSize, int extraBlobSize)
	{
		_httpConn.setRequestProperty("WSTKBridgeName",_proxy.bridgeName());
		_httpConn.setRequestProperty("WSTKMethodName",methodName);
		if(needSsoToken)
			_httpConn.setRequestProperty("WSTKMethodNeedSsoToken","yes");
		else
			_httpConn.setRequestProperty("WSTKMethodNeedSsoToken","no");
		switch(streamingMode)
		{
			case 1:
				_httpConn.setRequestProperty("WSTKStreamingMode","NO");
				break;
			case 2:
				_httpConn.setRequestProperty("WSTKStreamingMode","IN");
				break;
			case 4:
				_httpConn.setRequestProperty("WSTKStreamingMode","OUT");
				break;
			case 8:
				_httpConn.setRequestProperty("WSTKStreamingMode","INOUT");
				break;
		}
		_httpConn.setRequestProperty("WSTKArgs-Size", Integer.toString(argSize));
		_httpConn.setRequestProperty("WSTKExtraBlob-Size", Integer.toString(extraBlobSize));
	}

	/**
	 * Mode 1 sends an HTTP Basic Authorization header built from "user:password". Other modes add
	 * nothing.
	 */
	public void setSecurityHeaders()
	{
		WSTKAuthenticationInfo authInfo = _proxy.lookupPolicy().getAuthenticationInfo();		
		if (authInfo.getHttpAuthenticationMode() == 1)
		{			
			String credentials = authInfo.getHttpUserName() + ":" + authInfo.getHttpUserPassword();
			
			String encoding = Base64.encode(credentials.getBytes());						
			_httpConn.setRequestProperty("Authorization", "Basic " + encoding);
			System.out.println ("Headers set for BASIC mode");
		}
		else if (authInfo.getHttpAuthenticationMode() == 2)
		{
			// no headers are set for this mode
		}
	}
		
	/**
	 * Returns status code 0 with a message if the connection cannot be opened. Otherwise it
	 * returns the server's HTTP status and message, and the connection is kept for receive(). The
	 * chunkSize argument is not read here.
	 */
	public CallStatus call(String methodName, byte[] data, int chunkSize, boolean needSsoToken, int streamingMode, ExtraBlobHandler extraBlobHandler) throws Exception
	{				
		//create a connector object
		String strUrl = _proxy.lookupPolicy().url();
		URL url = new URL(strUrl);
		try
		{
			if (!strUrl.startsWith("https"))								
				_httpConn= (HttpURLConnection)url.openConnection();
			else
			{	
			   _httpConn= (HttpsURLConnection)url.openConnection();	
			}
		} catch (Throwable t)
		{			
			return new CallStatus(0,"No HTTP server found : " + t.toString());
		}
		
		_httpConn.setDoInput(true);
		_httpConn.setDoOutput(true);		
		_httpConn.setRequestMethod("POST");
		
		// Both header setters read _httpConn, so they can only run once the connection above has
		// been assigned.
		setSecurityHeaders();
		// With no handler the extra-blob size header is sent as 0.
		setHeaders(methodName, needSsoToken,streamingMode,data.length,(extraBlobHandler == null)? 0 : extraBlobHandler.totalSize());
		
		OutputStream os = new BufferedOutputStream(_httpConn.getOutputStream());

		// Write the args
		os.write(data);
		
		// Chunked extrablob
		if (extraBlobHandler!=null)
		{
			// The handler is drained until read() returns null, and each chunk goes straight into
			// the request body after the argument bytes.
			byte[] chunk = extraBlobHandler.read();
			while(chunk!=null)
			{
				os.write(chunk);
				chunk = extraBlobHandler.read();
			}
		}
		// Send it
		os.flush();						
			
		// Asking for the response code completes the request, so nothing more can be written after
		// this.
		return new CallStatus(_httpConn.getResponseCode(),_httpConn.getResponseMessage());
	}

	// A method that receive data from server
	public byte[] receive(int chunkSize) throws Exception
	{
		// Replaces the buffer and stream that getNextChunk() reads from, so this call sets the
		// chunk size for the whole body.
		_buffer = new byte[chunkSize];
		_is = new BufferedInputStream(_httpConn.getInputStream());

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	
		byte[] readBytes = getNextChunk();
		while (readBytes!=null)
		{
			baos.write(readBytes);
			readBytes = getNextChunk();
		}
			
		return baos.toByteArray();		
	}

	public byte[] receive() throws Exception
	{
		return receive(DEFAULT_CHUNK_SIZE);
	}
	
	/**
	 * A full read returns the shared _buffer itself, which the next read overwrites, so callers
	 * must copy it at once as receive() does. A short read returns a trimmed copy: for example,
	 * 1000 bytes into a 65536-byte buffer gives a new 1000-byte array. End of stream gives null.
	 */
	public byte[] getNextChunk() throws Exception
	{
		int readBytes = _is.read(_buffer);
		if (readBytes==_buffer.length)
			return _buffer;
		else if (readBytes==-1)
			return null;
		else
		{
			byte[] buffer = new byte[readBytes];
			System.arraycopy(_buffer,0,buffer,0,readBytes);
			return buffer;
		}
	}
}
