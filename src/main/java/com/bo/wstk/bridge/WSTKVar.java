package com.bo.wstk.bridge;

import com.bo.wstk.streams.WSTKDataInputStream;
import com.bo.wstk.streams.WSTKDataOutputStream;
import com.bo.wstk.streams.WSTKDataTypedStream;
import com.bo.wstk.streams.WSTKDefaultSerializableInitializer;
import com.bo.wstk.streams.WSTKInputStream;
import com.bo.wstk.streams.WSTKOutputStream;
import com.bo.wstk.streams.WSTKSerializable;
import com.bo.wstk.streams.WSTKSerializableBase;
import com.bo.wstk.streams.WSTKSerializableInitializer;
import com.bo.wstk.streams.WSTKTypedSerializable;
import com.bo.wstk.streams.WSTKTypedSerializableFactory;

/**
 * Contains a WSTKVar object. This is the most basic type serializable in the
 * WSTK. A WSTKVar is a serializable object that contains another
 * serializable object.  The contained object may be any other serializable,
 * including another var.
 *
 */
public class WSTKVar 
    extends WSTKSerializableBase {
    	
    /**
     * Type 0 with a null value. The adapter writes this var as the empty result on failure.
     */
    public WSTKVar() {
    }
    
    /**
     * Construct a WSTK var containing an int.
     * @param val int The object to put in the WSTK var object.
     */
    public WSTKVar(int val) {
    	value = new Integer(val);
    	valClass = int.class;
    	// The type codes set the wire format and must agree with readObject and writeObject.
    	// Strings built here use code 4, the UTF-8 form; code 2 arises only from reading.
    	type = 1;
    }
    
    /**
     * Construct a WSTK var containing a string.
     * @param val String The new object to set in the WSTK var.
     */
    public WSTKVar(String val) {
    	value = val;
    	valClass = String.class;
    	type = 4;
    }
    
    /**
     * Construct a WSTK var containing a byte array.
     * @param val byte[] The new object to set in the WSTK var.
     */
    public WSTKVar(byte[] val) {
    	value = val;
    	valClass = byte[].class;
    	type = 3;
    }

    /**
     * Construct a WSTK var containing a bool.
     * @param val boolean The new object to set in the WSTK var.
     */
    public WSTKVar(boolean val) {
    	value = new Boolean(val);
    	valClass = boolean.class;
    	type = 5;
    }

    /**
     * Construct a WSTK var containing a double.
     * @param val double The new object to set in the WSTK var.
     */
    public WSTKVar(double val) {
    	value = new Double(val);
    	valClass = double.class;
    	type = 8;
    }

    /**
     * Construct a WSTK var containing a float.
     * @param val float The new object to set in the WSTK var.
     */
    public WSTKVar(float val) {
    	value = new Float(val);
    	valClass = float.class;
    	type = 9;
    }
    
    /**
     * Construct a WSTK var containing a byte.
     * @param val byte The new object to set in the WSTK var.
     */
    public WSTKVar(byte val) {
    	value = new Byte(val);
    	valClass = byte.class;
    	type = 10;
    }

    /**
     * Construct a WSTK var containing a WSTKSerializable object.
     * @param val WSTKSerializable The new object to set in the WSTK var.
     * @param isTyped If true, the object is typed (a WSTKTypedSerializable).
     */
    public WSTKVar(WSTKSerializable val, boolean isTyped) {
    	// The struct is serialized now, so later changes to val are not seen. value holds the
    	// bytes, and 15 or 16 tells the receiver whether to read a plain or a typed struct. With
    	// isTyped true, val must be a WSTKTypedSerializable or the cast throws ClassCastException.
    	WSTKDataOutputStream dos = new WSTKDataOutputStream();
    	if (isTyped) {
    		type = 16;
    		dos.writeTypedStruct((WSTKTypedSerializable)val);
    	}
    	else {
    		type = 15;
    		dos.writeStruct(val);
    	}
    	value = dos.toByteArray();
    	valClass = byte[].class; // receiver will read this as a byte array
    }

    /**
     * Construct a WSTK var containing a WSTKSerializable object.
     * @param val WSTKSerializable The new object to set in the WSTK var.
     */
    public WSTKVar(WSTKSerializable val) {
    	this(val, false);
    }
    
    /**
     * Read from a data input stream a WSTKVar object and store in this object.
     * @param is The stream to read this object from.
     */
    public void readObject(WSTKInputStream is) {
    	// The stream must be a WSTKDataInputStream. Codes 1, 7, 13 and 14 read an int; 6 and 12
    	// read a short widened into an Integer, so getInt works for all six. An unknown code sets
    	// type but leaves value and valClass as they were.
    	WSTKDataInputStream dis = (WSTKDataInputStream)is;
    	type = dis.readShort();
    	switch (type) {
			case 0:
				value = null;
				valClass = null;
				break;
				
			case 1:
			case 7:
			case 13:
			case 14:
				value = new Integer(dis.readInt());
				valClass = int.class;
				break;
				
			case 6:
			case 12:
				value = new Integer(dis.readShort());
				valClass = int.class;
				break;
				
			case 2:
				value = dis.readString();
				valClass = String.class;
				break;
				
			case 3:
				value = dis.readBytes();
				valClass = byte[].class;
				break;
				
			case 5:
				value = new Boolean(dis.readBool());
				valClass = boolean.class;
				break;
				
			case 4:
				value = dis.readUTF8String();
				valClass = String.class;
				break;
				
			case 9:
				value = new Float(dis.readFloat());
				valClass = float.class;
				break;

			case 8:
				value = new Double(dis.readDouble());
				valClass = double.class;
				break;
				
			case 10:
				value = new Byte(dis.readByte());
				valClass = byte.class;
				break;
				
			case 15:
			case 16:
				value = dis.readBytes();
				valClass = byte[].class;
				break;
    	}
    }

    /**
     * Get the size, in bytes, of this object.
     * @param s The stream this object will be written to.
     * @return int The number of bytes for this object.
     */
    public int objectSize(WSTKDataTypedStream s) {
    	// The size starts with the header. Codes not listed, including 0, add nothing for the
    	// payload; for example, type 1 counts size_int twice.
    	int size = s.size_int();
    	switch (type) {
			case 1:
			case 7:
			case 13:
			case 14:
				size += s.size_int();
				break;
				
			case 6:
			case 12:
				size += s.size_short();
				break;
				
			case 2:
				size += s.size_string((String)value);
				break;
				
			case 3:
				size += s.size_bytes((byte[])value);
				break;
				
			case 5:
				size += s.size_bool();
				break;
				
			case 4:
				size += s.size_utf8string((String)value);
				break;
				
			case 9:
				size += s.size_float();
				break;
				
			case 8:
				size += s.size_double();
				break;
				
			case 10:
				size += s.size_byte();
				break;				
				
			case 15:
			case 16:
				size += s.size_bytes((byte[])value);
				break;
    	}
    	return size;
    }

    /**
     * Writes this object to a stream.
     * @param os The stream to write this object to.
     */
    public void writeObject(WSTKOutputStream os) {
    	// The type goes first as a short, then the payload. Code 0 writes only the type, so a null
    	// var reads back as null.
    	WSTKDataOutputStream dos = (WSTKDataOutputStream)os;
    	dos.writeShort((short)type);
    	switch (type) {
			case 1:
			case 7:
			case 13:
			case 14:
				dos.writeInt(((Integer)value).intValue());
				break;
				
			case 6:
			case 12:
				dos.writeShort(((Integer)value).intValue());
				break;
				
			case 2:
				dos.writeString((String)value);
				break;
				
			case 3:
				dos.writeBytes((byte[])value);
				break;
				
			case 5:
				dos.writeBool(((Boolean)value).booleanValue());
				break;
				
			case 4:
				dos.writeUTF8String((String)value);
				break;
				
			case 9:
				dos.writeFloat(((Float)value).floatValue());
				break;
				
			case 8:
				dos.writeDouble(((Double)value).doubleValue());
				break;
				
			case 10:
				dos.writeByte(((Byte)value).byteValue());
				break;
				
			case 15:
			case 16:
				dos.writeBytes((byte[])value);
				break;
    	}
    }
    
    /**
     * WSTKTypedSerializable is tested before WSTKSerializable so that a typed struct gets 16, not
     * 15. For an unrecognized class, value is replaced but type and valClass keep their previous
     * values.
     */
    public void fromObject(Object obj) {
    	value = obj;
    	if (obj == null) {
    		valClass = null;
    		type = 0;
    	}
    	else if (obj instanceof Integer) {
    		valClass = int.class;
    		type = 1;
    	}
    	else if (obj instanceof String) {
    		valClass = String.class;
    		type = 4;
    	}
    	else if (obj instanceof byte[]) {
    		valClass = byte[].class;
    		type = 3;
    	}
    	else if (obj instanceof Boolean) {
    		valClass = boolean.class;
    		type = 5;
    	}
    	else if (obj instanceof Double) {
    		valClass = double.class;
    		type = 8;
    	}
    	else if (obj instanceof Float) {
    		valClass = float.class;
    		type = 9;
    	}
    	else if (obj instanceof Byte) {
    		valClass = byte.class;
    		type = 10;
    	}
    	else if (obj instanceof WSTKTypedSerializable) {
    		valClass = byte[].class;
    		type = 16;
    		value = new WSTKVar((WSTKSerializable)obj, true).value;
    	}
    	else if (obj instanceof WSTKSerializable) {
    		valClass = byte[].class;
    		type = 15;
    		value = new WSTKVar((WSTKSerializable)obj, false).value;
    	}
    }
    
    /**
     * These getters cast without checking type. The wrong getter throws ClassCastException, and
     * the primitive ones throw NullPointerException on a null value.
     */
    public boolean getBool() { return ((Boolean)value).booleanValue(); }
    public int getInt() { return ((Integer)value).intValue(); }
    public String getString() { return (String)value; } 
    public byte[] getBytes() { return (byte[])value; }
    public double getDouble() { return ((Double)value).doubleValue(); } 
    public float getFloat() { return ((Float)value).floatValue(); } 
    public byte getByte() { return ((Byte)value).byteValue(); } 
 
    /**
     * Gets a typed WSTK structure.
     * @param factory handler of a user function that converts the WSTK typed structure type to an instance
     * of the class previously used when this object was written to the stream.
     * @return structure
     */
    public WSTKTypedSerializable getTypedStruct(WSTKTypedSerializableFactory factory) {
    	return getTypedStruct(factory, new WSTKDefaultSerializableInitializer());
    }
 
    /**
     * Gets a typed WSTK structure.
     * @param factory handler of a user function that converts the WSTK typed structure type to an instance
     * of the class previously used when this object was written to the stream.
     * @param initializer the initializer to pass to the structure
     * @return structure
     */
    public WSTKTypedSerializable getTypedStruct(WSTKTypedSerializableFactory factory,
    								            WSTKSerializableInitializer initializer) {
    	// value must hold the bytes of a type 15 or 16 var, as made by the WSTKSerializable
    	// constructor or by readObject.
    	WSTKDataInputStream dis = new WSTKDataInputStream((byte[])value);
    	return dis.readTypedStruct(factory, initializer);
    }

    /**
     * Gets a WSTK structure.
     * @return structure
     */
    public WSTKSerializable getStruct(Class objClass) {
    	return getStruct(objClass, new WSTKDefaultSerializableInitializer());
    }
    
    /**
     * Gets a WSTK structure.
     * @return structure
     */
    public WSTKSerializable getStruct(Class objClass,
    								  WSTKSerializableInitializer initializer) {
    	// As with getTypedStruct, value must be the serialized bytes of a type 15 var.
    	WSTKDataInputStream dis = new WSTKDataInputStream((byte[])value);
    	return dis.readStruct(objClass, initializer);
    }
 
    /**
     * Type of this var.
     */
    public int type = 0;
    /**
     * Value of this var.
     */
    public Object value = null;
    /**
     * The class the receiver reads value as. Boxed numbers map to their primitive class, and
     * structs map to byte[].
     */
    public Class valClass = null;
}
