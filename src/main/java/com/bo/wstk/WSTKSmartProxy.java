/*
 * Client-side proxy for one named bridge. invoke() serializes and compresses the arguments, posts
 * them through a fresh WSTKHttpRequest, and decodes the reply into a result and a status. When the
 * transport or the reply body fails, an error status is built locally instead.
 * getDataInputStream() builds on invoke() to expose the result bytes as a decompressed data
 * stream.
 */
package com.bo.wstk;

import com.bo.wstk.bridge.WSTKArgs;
import com.bo.wstk.bridge.WSTKVar;
import com.bo.wstk.streams.WSTKDataInputStream;
import com.bo.wstk.streams.WSTKDataOutputStream;
import com.bo.wstk.streams.compression.WSTKCompressedData;
import com.bo.wstk.streams.compression.WSTKUncompressedData;

import java.net.HttpURLConnection;

public class WSTKSmartProxy
{
	private WSTKLookupPolicy _lookupPolicy=null;
	private String _bridgeName=null;
		
	public WSTKSmartProxy(String bridgeName,WSTKLookupPolicy lookupPolicy)
	{
		_bridgeName = bridgeName;
		_lookupPolicy = lookupPolicy;
	}
	
	public String bridgeName()
	{
		return _bridgeName;
	}
	
	public WSTKLookupPolicy lookupPolicy()
	{
		return _lookupPolicy;
	}
	
	private WSTKHttpRequest createRequest() throws Exception
	{
		return new WSTKHttpRequest(this);
	}
				
	/**
	 * Any HTTP status other than 200 becomes STATUS_HTTP_ERROR and the body is never read. An
	 * empty 200 body becomes STATUS_MARSHALLING_ERROR. Otherwise the server's own status is used.
	 */
	public WSTKResponse invoke(String methodName, WSTKArgs args) throws Exception
	{
		WSTKDataOutputStream dos = new WSTKDataOutputStream();
		dos.writeStruct(args);		
		
		WSTKCompressedData cData = new WSTKCompressedData(dos);
		
		// A new request is made per invocation because each one holds its own connection.
		WSTKHttpRequest request = createRequest();
				
		// Args
		CallStatus callStatus = request.call(
			methodName,
			cData.getData(),
			64000,
			false, //needSSOTOken
			args.getStreamingMode(),
			args.getExtraBlobHandler());

		WSTKResponse response = new WSTKResponse();
		if(callStatus.code()!=HttpURLConnection.HTTP_OK)
		{
			response.status = new WSTKInvocationStatus(_bridgeName,methodName);
			response.status.code = WSTKInvocationStatus.STATUS_HTTP_ERROR;
			response.status.message = "invocation failed due to an HTTP error "
				+ callStatus.code() + " : " + callStatus.message();
		}
		else
		{	
			byte[] buffer = request.receive();
			if(buffer==null || buffer.length==0)
			{
				response.status = new WSTKInvocationStatus(_bridgeName,methodName);
				response.status.code = WSTKInvocationStatus.STATUS_MARSHALLING_ERROR;
				response.status.message="invocation failed due to a response marshalling problem (empty buffer). " +
					"Warning : the problem can be located in the server-side";
			}
			else
			{
				WSTKDataInputStream dis = new WSTKDataInputStream(buffer);
				
				// The reply is a WSTKVar followed by a status, so the two reads must stay in this
				// order.
				response.result = (WSTKVar)dis.readStruct(WSTKVar.class);
				response.status = (WSTKInvocationStatus)dis.readStruct(WSTKInvocationStatus.class);		
			}
		}
		
		return response;
	}

	public WSTKResponseStream getDataInputStream(String methodName, WSTKArgs args) throws Exception
	{
		WSTKResponse response = invoke(methodName,args);
		WSTKResponseStream stream = new WSTKResponseStream();
		// When there is no result, the status is replaced by a marshalling error and no data
		// stream is set.
		if(response.result==null)
		{
			stream.status = new WSTKInvocationStatus(_bridgeName,methodName);
			stream.status.code = WSTKInvocationStatus.STATUS_MARSHALLING_ERROR;
			stream.status.message="invocation failed due to a response marshalling problem (empty buffer). " +
					"Warning : the problem can be located in the server-side";
		}
		else
		{
			stream.status = response.status;
			// The bridge method compressed its byte array; an error reply has none.
			if(response.status.code==WSTKInvocationStatus.STATUS_NO_ERROR)
				stream.dataStream=new WSTKDataInputStream(new WSTKUncompressedData(response.result.getBytes()).getData());
		}
		return stream;
	}
		
	/**
	 * The object reference becomes the bridge name, so it is sent as the WSTKBridgeName header
	 * while the lookup policy is shared.
	 */
	public WSTKSmartProxy createObjectProxy(String objRef)
	{
		return new WSTKSmartProxy(objRef,_lookupPolicy);
	}
}
