/*
 * Sends a streamed-out bridge method's output to the stream handed in, which the servlet takes
 * from the real response, and appends the serialized invocation status after whatever the method
 * wrote.
 */
package com.bo.wstk.chunking;

import com.bo.wstk.WSTKInvocationStatus;
import com.bo.wstk.streams.WSTKDataOutputStream;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The response of a streamed-out call. The bridge method writes its result var to the output
 * stream, then writeStatus appends the status.
 */
public class WSTKResponseWrapper extends HttpServletResponseWrapper
{
	private OutputStream _output;

	public WSTKResponseWrapper(HttpServletResponse response, OutputStream output)
	{
		super(response);
		_output = output;
	}

	public ServletOutputStream getOutputStream()
	{
		// Each call returns a new thin stream over the same target, so writes made through several
		// calls land on it in order.
		return new ServletOutputStream()
		{
			public void write(int b) throws IOException
			{
				_output.write(b);
			}

			public void write(byte[] b, int off, int len) throws IOException
			{
				_output.write(b, off, len);
			}

			// Writes block, so the stream is always ready and a registered listener is never
			// called.
			public boolean isReady()
			{
				return true;
			}

			public void setWriteListener(WriteListener writeListener)
			{
			}
		};
	}

	public void writeStatus(WSTKInvocationStatus status) throws IOException
	{
		WSTKDataOutputStream dos = new WSTKDataOutputStream();
		dos.writeStruct(status);
		_output.write(dos.toByteArray());
	}
}
