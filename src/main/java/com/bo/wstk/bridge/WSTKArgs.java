/*
 * Holds an ordered list of WSTKVar values exchanged between the Java proxy and the server side,
 * written and read as one array of structs. On the server, Bridge decodes this struct and turns it
 * into a reflection call. getClasses and getObjects build matching arrays of each var's class and
 * value, then an optional request or response wrapper, then the invocation status last. Typed
 * getters fetch one argument after checking its index and type code. A streaming mode and an extra
 * blob handler are only stored and returned here.
 */
package com.bo.wstk.bridge;

import com.bo.wstk.ExtraBlobHandler;
import com.bo.wstk.WSTKInvocationStatus;
import com.bo.wstk.chunking.WSTKRequestWrapper;
import com.bo.wstk.chunking.WSTKResponseWrapper;
import com.bo.wstk.streams.WSTKDataInputStream;
import com.bo.wstk.streams.WSTKDataOutputStream;
import com.bo.wstk.streams.WSTKDataTypedStream;
import com.bo.wstk.streams.WSTKInputStream;
import com.bo.wstk.streams.WSTKOutputStream;
import com.bo.wstk.streams.WSTKSerializable;
import com.bo.wstk.streams.WSTKSerializableBase;

import java.util.Collection;
import java.util.Vector;

/**
 * This class implements a transfer argument wrapper between the Java proxy
 * and the WSTK server side service.
 *
 *
 * @ingroup serial
 */
public class WSTKArgs extends WSTKSerializableBase
{
	/**
	 * Arguments in call order; every addArg appends at the end, and readObject appends decoded
	 * vars after any already present.
	 */
	private Vector _args;
	private String _ssoToken;
	private ExtraBlobHandler _extraBlobHandler;
	/**
	 * Set to 1 by the constructor; within this class it is only read back by getStreamingMode.
	 */
	private int _streamingMode;
	     
	public void setStreamingMode(int mode){
		_streamingMode=mode;
	}
	
	public int getStreamingMode(){
		return _streamingMode;
	}

  //---------------------------------------------------------------------------
  public WSTKArgs()
  {
	_extraBlobHandler = null;
	_streamingMode     = 1;
    _args = new Vector();
    _ssoToken = "";
  }

  //---------------------------------------------------------------------------
  public void addArg( String arg )
  {
    _args.add( new WSTKVar( arg ) );
  }

  //---------------------------------------------------------------------------
  public void addArg( int arg )
  {
	  		
    _args.add( new WSTKVar( arg ) );  
  }

  //---------------------------------------------------------------------------
  public void addArg( byte[] arg )
  {
    _args.add( new WSTKVar( arg ) );
  }

  //---------------------------------------------------------------------------
  public void addArg( boolean arg )
  {
    _args.add( new WSTKVar( arg ) );
  }

  //---------------------------------------------------------------------------
  public void addArg( double arg )
  {
    _args.add( new WSTKVar( arg ) );
  }

  //---------------------------------------------------------------------------
  public void addArg( float arg )
  {
    _args.add( new WSTKVar( arg ) );
  }

  //---------------------------------------------------------------------------
  public void addArg( byte arg )
  {
    _args.add( new WSTKVar( arg ) );
  }

  //---------------------------------------------------------------------------
  public void addArg( WSTKSerializable arg )
  {
    // Serializable arguments added without a flag are stored with isTyped false.
    addArg( arg, false );
  }

  //---------------------------------------------------------------------------
  public void addArg( WSTKSerializable arg, boolean isTyped )
  {
    _args.add( new WSTKVar( arg, isTyped ) );
  }

  //---------------------------------------------------------------------------
  public String getString( int argIndex ) throws Exception
  {
    // Only the upper bound is checked; a negative index fails inside Vector.elementAt with
    // ArrayIndexOutOfBoundsException instead of this message, and the other typed getters behave
    // the same way.
    if( argIndex >= _args.size() )
      throw new Exception( "arg index out of bound" );

    WSTKVar var = (WSTKVar)_args.elementAt( argIndex );

    // Two type codes are accepted here, both read back as a String; any other code throws a
    // mismatch.
    if( var.type != 2 && var.type != 4 )
      throw new Exception( "arg type mismatch" );

    return (String)var.value;
  }

  //---------------------------------------------------------------------------
  public int getInt( int argIndex ) throws Exception
  {

	  if( argIndex >= _args.size() )
      throw new Exception( "arg index out of bound" );

    WSTKVar var = (WSTKVar)_args.elementAt( argIndex );

    // Six type codes share the Integer representation, so any of them can be read as an int.
    switch( var.type )
    {
      case 1:
      case 6:
      case 7:
      case 12:
      case 13:
      case 14:

        return ((Integer)var.value).intValue();
    }

    throw new Exception( "arg type mismatch" );
  }

  //---------------------------------------------------------------------------
  public byte[] getBinaryArray( int argIndex ) throws Exception
  {
    if( argIndex >= _args.size() )
      throw new Exception( "arg index out of bound" );

    WSTKVar var = (WSTKVar)_args.elementAt( argIndex );

    // From here on each getter accepts exactly one type code and throws rather than converting a
    // var of another type.
    if( var.type != 3 )
      throw new Exception( "arg type mismatch" );

    return (byte[])var.value;
  }

  //---------------------------------------------------------------------------
  public boolean getBoolean( int argIndex ) throws Exception
  {
    if( argIndex >= _args.size() )
      throw new Exception( "arg index out of bound" );

    WSTKVar var = (WSTKVar)_args.elementAt( argIndex );

    if( var.type != 5 )
      throw new Exception( "arg type mismatch" );

    return ((Boolean)var.value).booleanValue();
  }

  //---------------------------------------------------------------------------
  public double getDouble( int argIndex ) throws Exception
  {
    if( argIndex >= _args.size() )
      throw new Exception( "arg index out of bound" );

    WSTKVar var = (WSTKVar)_args.elementAt( argIndex );

    if( var.type != 8 )
      throw new Exception( "arg type mismatch" );

    return ((Double)var.value).doubleValue();
  }

  //---------------------------------------------------------------------------
  public float getFloat( int argIndex ) throws Exception
  {
    if( argIndex >= _args.size() )
      throw new Exception( "arg index out of bound" );

    WSTKVar var = (WSTKVar)_args.elementAt( argIndex );

    if( var.type != 9 )
      throw new Exception( "arg type mismatch" );

    return ((Float)var.value).floatValue();
  }

  //---------------------------------------------------------------------------
  public byte getByte( int argIndex ) throws Exception
  {
    if( argIndex >= _args.size() )
      throw new Exception( "arg index out of bound" );

    WSTKVar var = (WSTKVar)_args.elementAt( argIndex );

    if( var.type != 10 )
      throw new Exception( "arg type mismatch" );

    return ((Byte)var.value).byteValue();
  }

  //---------------------------------------------------------------------------
  public WSTKSerializable getSerializable( int argIndex )
  {
	  return null;
  }

  //---------------------------------------------------------------------------
  public Collection getArgs()
  {
    return _args;
  }

  //---------------------------------------------------------------------------
  public Class[] getClasses()
  {
    // A fresh WSTKInvocationStatus serves only to supply its class for the last slot.
    return getClasses( new WSTKInvocationStatus() );
  }

  //---------------------------------------------------------------------------
  public Class[] getClasses( WSTKInvocationStatus status )
  {
    // One slot per argument plus one for the status; with two args the result is [arg0 class, arg1
    // class, WSTKInvocationStatus class].
    Class[] classes = new Class[ _args.size() + 1 ];

    for( int i=0; i<_args.size(); ++i )
      classes[i] = ((WSTKVar)_args.elementAt(i)).valClass;

    classes[_args.size()] = status.getClass();

    return classes;
  }

  //---------------------------------------------------------------------------
  public Class[] getClasses( WSTKInvocationStatus status, WSTKResponseWrapper response )
  {
    // Example: two args and a non-null response give length 4, [arg0, arg1, response class, status
    // class]; a null response drops that slot and gives length 3.
    Class[] classes = new Class[ _args.size() + 1 + ( response == null ? 0 : 1 ) ];

    for( int i=0; i<_args.size(); ++i )
      classes[i] = ((WSTKVar)_args.elementAt(i)).valClass;

    int index = _args.size();

    if( response != null )
      classes[index++] = response.getClass();

    // The status always fills the last slot, after the wrapper if one was given.
    classes[index] = status.getClass();

    return classes;
  }

  //---------------------------------------------------------------------------
  public Class[] getClasses( WSTKInvocationStatus status, WSTKRequestWrapper request )
  {
    // Same layout as the response variant, using the request wrapper's runtime class.
    Class[] classes = new Class[ _args.size() + 1 + ( request == null ? 0 : 1 ) ];

    for( int i=0; i<_args.size(); ++i )
      classes[i] = ((WSTKVar)_args.elementAt(i)).valClass;

    int index = _args.size();

    if( request != null )
      classes[index++] = request.getClass();

    classes[index] = status.getClass();

    return classes;
  }

  //---------------------------------------------------------------------------
  public Object[] getObjects( WSTKInvocationStatus status )
  {
    // Values line up index for index with getClasses(status), which Method.invoke needs to match
    // the looked-up signature.
    Object[] objects = new Object[ _args.size() + 1 ];

    for( int i=0; i<_args.size(); ++i )
      objects[i] = ((WSTKVar)_args.elementAt(i)).value;

    objects[_args.size()] = status;

    return objects;
  }

  //---------------------------------------------------------------------------
  public Object[] getObjects( WSTKInvocationStatus status, WSTKResponseWrapper response )
  {
    // Passing the same response here as to getClasses keeps both arrays the same length and order.
    Object[] objects = new Object[ _args.size() + 1 + ( response == null ? 0 : 1 ) ];

    for( int i=0; i<_args.size(); ++i )
      objects[i] = ((WSTKVar)_args.elementAt(i)).value;

    int index = _args.size();

    if( response != null )
      objects[index++] = response;

    objects[index] = status;

    return objects;
  }

  //---------------------------------------------------------------------------
  public Object[] getObjects( WSTKInvocationStatus status, WSTKRequestWrapper request )
  {
    // Same layout as the request variant of getClasses, with the request object itself in the
    // wrapper slot.
    Object[] objects = new Object[ _args.size() + 1 + ( request == null ? 0 : 1 ) ];

    for( int i=0; i<_args.size(); ++i )
      objects[i] = ((WSTKVar)_args.elementAt(i)).value;

    int index = _args.size();

    if( request != null )
      objects[index++] = request;

    objects[index] = status;

    return objects;
  }

  //---------------------------------------------------------------------------
  // WSTKSerializableBase implementation
  //---------------------------------------------------------------------------
  public void writeObject( WSTKOutputStream os )
  {
    // The stream must be a WSTKDataOutputStream; any other stream makes this cast throw
    // ClassCastException.
    WSTKDataOutputStream dos = (WSTKDataOutputStream)os;
    // The vars go out as one struct array in list order.
    WSTKVar[] arr = (WSTKVar[])_args.toArray( new WSTKVar[0] );
    dos.writeStructs( arr );
  }

  //---------------------------------------------------------------------------
  public void readObject( WSTKInputStream is )
  {
    WSTKDataInputStream dis = (WSTKDataInputStream)is;
    // Decoded vars are appended rather than replacing the list, so a reused instance accumulates
    // arguments across reads.
    Collection vars = dis.readStructs( WSTKVar.class );
    _args.addAll( vars );

  }

  //---------------------------------------------------------------------------
  public int objectSize( WSTKDataTypedStream s )
  {
    // Sizes the same var list that writeObject writes as a struct array.
    WSTKSerializable[] arr = (WSTKSerializable[])_args.toArray( new WSTKSerializable[0] );

    return s.size_structs( arr );
  }

  //---------------------------------------------------------------------------
  public void setExtraBlobHandler( ExtraBlobHandler blobHandler )
  {
	  _extraBlobHandler = blobHandler;
  }

  //---------------------------------------------------------------------------
  public ExtraBlobHandler getExtraBlobHandler()
  {
	  return _extraBlobHandler;
  }
}
