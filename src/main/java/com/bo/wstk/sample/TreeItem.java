/*
 * Base for tree nodes: it adds the printing contract and indentation of four spaces per depth
 * level.
 */
package com.bo.wstk.sample;

import com.bo.wstk.streams.WSTKSerializableBase;

public abstract class TreeItem extends WSTKSerializableBase
{
	protected String indent(int depth)
	{
		String ind="";
		// For example, depth 2 gives eight spaces, and depth 0 gives an empty string.
		for(int i=0;i<depth;i++)
			ind+="    ";
		return ind;
	}

	public abstract void print(int depth);
}
