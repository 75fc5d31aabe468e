/*
 * Tree node holding a name, an id, child folders and documents. It serializes name, then id, then
 * the subfolders as a struct array, then the documents as a struct array. readObject and
 * objectSize follow that same order, so any field added must go into all three. print recurses
 * depth-first, listing child folders before documents, each one level deeper.
 */
package com.bo.wstk.sample;

import com.bo.wstk.streams.WSTKDataInputStream;
import com.bo.wstk.streams.WSTKDataOutputStream;
import com.bo.wstk.streams.WSTKDataTypedStream;
import com.bo.wstk.streams.WSTKInputStream;
import com.bo.wstk.streams.WSTKOutputStream;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class Folder extends TreeItem
{
	public String name="";
	/**
	 * Defaults to -1, unlike Document's 0, so an unset folder id stands apart from document ids.
	 */
	public int id=-1;
	public Collection subFolders=new Vector();
	public Collection documents=new Vector();

	public Folder() {}

	public void writeObject(WSTKOutputStream os) 
	{
		WSTKDataOutputStream dos=(WSTKDataOutputStream)os;
		dos.writeUTF8String(name);
		dos.writeInt(id);
		// The typed empty array makes toArray return a Folder[]; an element that is not a Folder
		// makes toArray throw ArrayStoreException.
		dos.writeStructs((Folder[])subFolders.toArray(new Folder[0]));
		dos.writeStructs((Document[])documents.toArray(new Document[0]));
	}

	public void readObject(WSTKInputStream is) 
	{
		WSTKDataInputStream dis=(WSTKDataInputStream)is;
		name = dis.readUTF8String();
		id = dis.readInt();
		// readStructs replaces both collections outright.
		subFolders = dis.readStructs(Folder.class);
		documents = dis.readStructs(Document.class);
	}

	public int objectSize(WSTKDataTypedStream s) 
	{
		int size=0;
		size+=s.size_utf8string(name);
		size+=s.size_int();
		size+=s.size_structs((Folder[])subFolders.toArray(new Folder[0]));
		size+=s.size_structs((Document[])documents.toArray(new Document[0]));
		return size;
	}

	public void print(int depth)
	{
		System.out.println(indent(depth)+"Folder [" +name+" id="+id+"]");

		for(Iterator iter=subFolders.iterator();iter.hasNext();)
		{
			Folder subFolder=(Folder)iter.next();
			// Each nested folder prints its whole subtree before the next sibling is printed.
			subFolder.print(depth + 1);
		}

		for(Iterator iter=documents.iterator();iter.hasNext();)
		{
			Document doc=(Document)iter.next();
			doc.print(depth+1);
		}
	}

	/**
	 * Starts the recursive print at depth 0, so the root line has no indentation.
	 */
	public void print()
	{
		print(0);
	}
}
