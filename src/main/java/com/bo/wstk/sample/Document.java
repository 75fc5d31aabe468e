/*
 * Leaf node of the sample tree holding a name, numeric id and text content. writeObject writes the
 * three fields in order, readObject must read them back in that same order, and objectSize sums
 * their sizes in that order, so all three change together.
 */
package com.bo.wstk.sample;

import com.bo.wstk.streams.WSTKDataInputStream;
import com.bo.wstk.streams.WSTKDataOutputStream;
import com.bo.wstk.streams.WSTKDataTypedStream;
import com.bo.wstk.streams.WSTKInputStream;
import com.bo.wstk.streams.WSTKOutputStream;

public class Document extends TreeItem
{
	public String name="";
	public int id=0;
	public String content="";

	public Document() {}

	public void writeObject(WSTKOutputStream os) 
	{
		// The cast requires a data output stream; any other stream type throws ClassCastException.
		WSTKDataOutputStream dos=(WSTKDataOutputStream)os;
		dos.writeUTF8String(name);
		dos.writeInt(id);
		dos.writeUTF8String(content);
	}

	public void readObject(WSTKInputStream is) 
	{
		WSTKDataInputStream dis=(WSTKDataInputStream)is;
		name = dis.readUTF8String();
		id = dis.readInt();
		content = dis.readUTF8String();
	}

	public int objectSize(WSTKDataTypedStream s) 
	{
		int size=0;
		size+=s.size_utf8string(name);
		size+=s.size_int();
		size+=s.size_utf8string(content);
		return size;
	}

	public void print(int depth)
	{
		System.out.println(indent(depth)+"Document [" +name+" id="+id+"] content='"+content+"'");
	}
}
