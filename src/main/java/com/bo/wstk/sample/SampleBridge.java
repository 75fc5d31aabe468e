/*
 * Methods called remotely by name from the client. test1 and test2 return strings. getFolderTree
 * builds a fixed sample tree and returns it compressed. testObjectRef registers a handler object
 * and returns its id for later calls.
 */
package com.bo.wstk.sample;

import com.bo.wstk.WSTKInvocationStatus;
import com.bo.wstk.bridge.WSTKBridgeAdapter;
import com.bo.wstk.streams.WSTKDataOutputStream;
import com.bo.wstk.streams.compression.WSTKCompressedData;

import java.util.Iterator;

public class SampleBridge
{
	private void log(String msg)
	{
		System.out.println(msg);
	}

	public String test1(WSTKInvocationStatus status) throws Exception
	{
		log("SampleBridge.test1 invoked");
		return "SampleBridge.test1 invoked";
	}

	public String test2(String msg, WSTKInvocationStatus status) throws Exception
	{
		log("SampleBridge.test2 invoked");
		log("incoming message : " + msg);
		return "SampleBridge.test2 invoked. Message received : '" + msg + "'";
	}

	public byte[] getFolderTree(WSTKInvocationStatus status) throws Exception
	{
		Folder root=new Folder();
		root.name="RootFolder";
		root.id=1;

		// Adds Document0 through Document4, with ids 0 to 4, to the root.
		for(int i=0;i<5;i++)
		{
				Document doc=new Document();
				doc.name="Document"+Integer.toString(i);
				doc.id=i;
				doc.content="Content of document "+doc.name;
				root.documents.add(doc);
		}

		// Adds three subfolders with ids 0 to 2, all named "SubFolder of RootFolder".
		for(int i=0;i<3;i++)
		{
				Folder f=new Folder();
				f.name="SubFolder of "+root.name;
				f.id=i;
				root.subFolders.add(f);
		}

		Folder subFolder1=null;
		// Takes only the first subfolder. A Vector iterates in insertion order, so this is the one
		// with id 0.
		for(Iterator iter=root.subFolders.iterator();iter.hasNext();)
		{
			subFolder1=(Folder)iter.next();
			break;
		}

		// Grandchild folder with id 9, named "SubFolder of SubFolder of RootFolder". It is the
		// only third-level node.
		Folder f=new Folder();
		f.name="SubFolder of "+subFolder1.name;
		f.id=9;

		subFolder1.subFolders.add(f);


		WSTKDataOutputStream dos=new WSTKDataOutputStream();
		// The whole tree goes out as one struct, which the client reads back with
		// readStruct(Folder.class).
		dos.writeStruct(root);
		WSTKCompressedData cData=new WSTKCompressedData(dos);
		return cData.getData();
	}

	public byte[] testObjectRef(String msg, WSTKInvocationStatus status) throws Exception
	{
		System.out.println("incoming message : "+msg);
		MyMessageHandler handler=new MyMessageHandler(msg);
		System.out.println("handler id : "+handler.getId());
		// The handler is registered with the adapter singleton before its id is written into the
		// reply.
		WSTKBridgeAdapter.instance().registerObject(handler);

		WSTKDataOutputStream dos=new WSTKDataOutputStream();
		// Writes an explanatory string first and then the handler id; the client reads the two
		// strings in this order.
		dos.writeUTF8String("the result message will be retrieved through the handler");
		dos.writeUTF8String(handler.getId());
		WSTKCompressedData cData=new WSTKCompressedData(dos);
		return cData.getData();
	}

}
