/*
 * Supplies the bridge methods the server tests call through the adapter, each taking a
 * WSTKInvocationStatus last. They include a sleeping method for async polling, a pair chosen by
 * SSO token, a blob upload that reads from the request, a download that writes its own result var,
 * and two methods that decode structs sent as byte arrays.
 */
package com.bo.wstk;

import com.bo.wstk.chunking.WSTKRequestWrapper;
import com.bo.wstk.chunking.WSTKResponseWrapper;
import com.bo.wstk.bridge.WSTKVar;
import com.bo.wstk.sample.Document;
import com.bo.wstk.sample.Folder;
import com.bo.wstk.streams.WSTKDataInputStream;
import com.bo.wstk.streams.WSTKDataOutputStream;
import com.bo.wstk.streams.WSTKDefaultSerializableInitializer;
import com.bo.wstk.streams.WSTKTypedSerializable;
import com.bo.wstk.streams.WSTKTypedSerializableFactory;

import java.io.DataInputStream;

/**
 * The tests' bridge (see src/test/resources/wstk_bridge.xml).
 */
public class FeatureBridge
{
	public static class TypedDocument extends Document implements WSTKTypedSerializable
	{
		public int getType() { return 7; }
	}

	/**
	 * The factory ignores the type it is given and always builds a TypedDocument, which reports
	 * type 7 when written.
	 */
	public static final WSTKTypedSerializableFactory FACTORY = type -> new TypedDocument();

	public String slow(String msg, WSTKInvocationStatus status) throws Exception
	{
		Thread.sleep(1000);
		return "slow " + msg;
	}

	public String quick(WSTKInvocationStatus status)
	{
		return "quick";
	}

	public String whoAmI(WSTKInvocationStatus status)
	{
		return "no token";
	}

	/**
	 * ssoTokenSelectsTheSsoMethod shows that this method runs for a non-empty token; null and
	 * empty tokens run whoAmI.
	 */
	public String whoAmISSO(String token, WSTKInvocationStatus status)
	{
		return "token " + token;
	}

	public String upload(String name, int extraBlobSize, WSTKRequestWrapper request, WSTKInvocationStatus status) throws Exception
	{
		byte[] blob = new byte[extraBlobSize];
		// readFully blocks until extraBlobSize bytes arrive and throws EOFException if the body
		// ends sooner.
		new DataInputStream(request.getInputStream()).readFully(blob);
		return name + "=" + new String(blob, "UTF-8");
	}

	public void download(String text, WSTKResponseWrapper response, WSTKInvocationStatus status) throws Exception
	{
		WSTKDataOutputStream dos = new WSTKDataOutputStream();
		dos.writeStruct(new WSTKVar(text.toUpperCase()));
		response.getOutputStream().write(dos.toByteArray());
	}

	public Folder renameFolder(byte[] folder, String name, WSTKInvocationStatus status)
	{
		Folder f = (Folder)new WSTKDataInputStream(folder).readStruct(Folder.class);
		f.name = name;
		return f;
	}

	public WSTKTypedSerializable echoTyped(byte[] doc, WSTKInvocationStatus status)
	{
		return new WSTKDataInputStream(doc).readTypedStruct(FACTORY, new WSTKDefaultSerializableInitializer());
	}
}
