/*
 * Routes each POST by its WSTKStreamingMode header. IN passes the live request so the adapter can
 * read the arguments and then the extra blob. OUT lets the adapter write the result and status
 * straight to the response. INOUT is refused with 501, and any other value, or no header, buffers
 * the whole body and writes back the adapter's reply bytes. The adapter is built once in init and
 * shared by every request.
 */
package com.bo.wstk.bridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Starts the server side: creates the WSTKBridgeAdapter, which loads wstk_bridge.xml, and hands
 * it each POST, as the headers that WSTKHttpRequest sets describe it.
 */
@WebServlet("/wstk")
public class WSTKBridgeServlet extends HttpServlet
{
	private WSTKBridgeAdapter _adapter = null;

	public void init() throws ServletException
	{
		try {
			_adapter = new WSTKBridgeAdapter();
		}
		catch (WSTKBridgeAdapterException e) {
			// Wrapping the failure makes the container fail the servlet's start rather than serve
			// requests with a null adapter.
			throw new ServletException(e);
		}
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		String bridgeName = request.getHeader("WSTKBridgeName");
		String method = request.getHeader("WSTKMethodName");
		String mode = request.getHeader("WSTKStreamingMode");
		// A token is passed only when the client asks for one; it is the container's authenticated
		// user name, null when the request was not authenticated.
		String ssoToken = "yes".equals(request.getHeader("WSTKMethodNeedSsoToken")) ?
			request.getRemoteUser() : null;
		try {
			// Both size headers must be present and numeric here; a missing one makes
			// Integer.parseInt throw NumberFormatException.
			if ("IN".equals(mode))
				writeReply(response, _adapter.callBridgeWithInStream(bridgeName, method, request,
					Integer.parseInt(request.getHeader("WSTKArgs-Size")),
					Integer.parseInt(request.getHeader("WSTKExtraBlob-Size")), ssoToken));
			else if ("OUT".equals(mode))
				_adapter.callBridgeWithOutStream(bridgeName, method, readBody(request), response,
					response.getOutputStream(), ssoToken);
			else if ("INOUT".equals(mode))
				response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED,
					"streaming mode INOUT is not supported");
			else
				writeReply(response, _adapter.callBridge(bridgeName, method, readBody(request), ssoToken));
		}
		catch (WSTKBridgeAdapterException e) {
			throw new ServletException(e);
		}
	}

	private byte[] readBody(HttpServletRequest request) throws IOException
	{
		InputStream is = request.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] chunk = new byte[_adapter.getReadChunkSize()];
		for (int n; (n = is.read(chunk)) != -1; )
			body.write(chunk, 0, n);
		return body.toByteArray();
	}

	private void writeReply(HttpServletResponse response, byte[] reply) throws IOException
	{
		OutputStream os = response.getOutputStream();
		int chunkSize = _adapter.getWriteChunkSize();
		// Writes the reply in slices of at most chunkSize bytes: a 10-byte reply with chunk size 4
		// goes out as 4, 4 and 2 bytes from offsets 0, 4 and 8; an empty reply writes nothing.
		for (int offset = 0; offset < reply.length; offset += chunkSize)
			os.write(reply, offset, Math.min(chunkSize, reply.length - offset));
	}
}
