/*
 * Dispatches named calls to a target object by Java reflection. The target is either passed to the
 * constructor or created by load() from a class name. call() decodes an argument struct and finds
 * a public method whose parameters are the argument classes followed by WSTKInvocationStatus. It
 * invokes that method and serializes the result followed by the status. Names registered with
 * addAsyncMethodName instead run on an AsyncThread stored under a "name.ID" key, and later calls
 * with that key poll for its result. The async method list, thread table and ID counter are shared
 * between threads and, once constructed, are used only inside synchronized methods.
 */
package com.bo.wstk.bridge;

import com.bo.wstk.WSTKInvocationStatus;
import com.bo.wstk.chunking.WSTKRequestWrapper;
import com.bo.wstk.chunking.WSTKResponseWrapper;
import com.bo.wstk.streams.WSTKDataInputStream;
import com.bo.wstk.streams.WSTKDataOutputStream;
import com.bo.wstk.streams.compression.WSTKUncompressedData;
import com.businessobjects.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class dispatches method calls to a WSTK service object by reflection.
 * Calls to methods registered as asynchronous are run in a separate thread and
 * answered with a <methodname>.<ID> identifier the client uses to poll for the
 * result later on. Other calls are invoked directly, optionally with a streamed
 * response (callOutStream) or a streamed request (callInStream).
 *
 * @see WSTKResponseWrapper
 * @see WSTKRequestWrapper
 * @see AsyncThread
 *
 * @ingroup envelope
 */
public class Bridge {
  //---------------------------------------------------------------------------
  private static Logger		    _logger = Logger.getInstance( Bridge.class.getName() );

  //---------------------------------------------------------------------------
  private long 				_timeStamp = 0;
  /**
   * Identifier taken from the target's getId() or from setName(); it is logged and placed into
   * every status built on the async path.
   */
  private String 			_name = "";
  private String 			_className = "";
  private Object 			_bridge = null;
  /**
   * Method names registered as asynchronous, compared whole against the part of a called name
   * before its first dot; duplicates are allowed.
   */
  private Vector            _asyncMethodsList;
  /**
   * Maps each "name.ID" key to its running or finished AsyncThread; an entry is removed only when
   * a poll finds the thread finished and hands out its result.
   */
  private Hashtable         _asyncThreadsList;
  /**
   * Last ID handed out by getNextMethodID; starting at 0 makes the first key end in ".1".
   */
  private long              _nMethodID;

  /**
   * Age limit for isTimeout in milliseconds, since it is compared with System.currentTimeMillis()
   * differences, so 10000 is ten seconds.
   */
  public static final long	DYNAMIC_OBJECT_TIMEOUT = 10000;

  //---------------------------------------------------------------------------
  public Bridge()
  {
    _asyncMethodsList = new Vector();
    _asyncThreadsList = new Hashtable();

    _nMethodID = 0;
  }

  //---------------------------------------------------------------------------
  public Bridge( WSTKObject obj )
  {
    this();

    _bridge = obj;
    _className = obj.getClass().getName();
    _name = obj.getId();
    // Stamping here keeps a freshly wrapped object from counting as timed out; a Bridge built with
    // the default constructor keeps 0 until updateTimeStamp is called.
    _timeStamp = System.currentTimeMillis();
  }

  //---------------------------------------------------------------------------
  public Bridge setName( String name )
  {
    _name = name;

    return this;
  }

  //---------------------------------------------------------------------------
  public Bridge setClassName( String className )
  {
    _className = className;

    return this;
  }

  //---------------------------------------------------------------------------
  public String getName()
  {
    return _name;
  }

  //---------------------------------------------------------------------------
  public String getClassName()
  {
    return _className;
  }

  //---------------------------------------------------------------------------
  public boolean load() throws WSTKBridgeAdapterException
  {
    boolean retVal;

    synchronized( this )
    {
      // An existing target, whether passed in or loaded before, is kept, and every path that does
      // not throw returns true.
      if( _bridge == null )
      {
        try
        {
          // Needs a public no-argument constructor; any failure, from a missing class to an error
          // in that constructor, is caught as Throwable and rethrown wrapped in
          // WSTKBridgeAdapterException.
          _bridge = Class.forName( _className ).newInstance();

          retVal = true;
        }
        catch( Throwable t )
        {
          throw new WSTKBridgeAdapterException( t );
        }
      }
      else
      {
        retVal = true;
      }
    }

    return retVal;
  }

  //---------------------------------------------------------------------------
  public boolean isLoaded()
  {
    boolean retVal;

    synchronized( this )
    {
      retVal = _bridge != null;
    }

    return retVal;
  }

  //---------------------------------------------------------------------------
  public void unload()
  {

    synchronized( this )
    {
      if( _bridge != null )
      {
        // Only the target reference is dropped; the async method list and thread table keep their
        // entries, and a later load() builds a fresh instance from _className.
        _bridge = null;
      }
    }
  }

  //---------------------------------------------------------------------------
  public byte[] call( String methodName, byte[] data, String ssoToken, WSTKInvocationStatus status ) throws Exception
  {
    _logger.info("");
    _logger.info("Bridge call "+_name+" : calling '"+methodName+"'");

    WSTKVar var = new WSTKVar();
    // The async check uses the raw name before any SSO suffix is added and ignores a dot suffix,
    // so "report" and "report.7" both match a registered "report".
    if( isAsyncMode(methodName) == true )
    {
      // if method is not called <methodname>.<ID> => new thread will be created
      // else return result for the calling thread
      AsyncThread asyncThread = null;
      if( isMethodDotID(methodName) == false )
      {
        _logger.info( "it'll be a new thread" );

        StringBuffer methodDotID = new StringBuffer(methodName);
        // Example: with the counter at 4 and method "report", the key becomes "report.5", and the
        // thread is put in the table under it before start().
        methodDotID.append(".").append(getNextMethodID());

        asyncThread = new AsyncThread(this, methodName, data, ssoToken, status, methodDotID.toString());

        addInMap(methodDotID.toString(), asyncThread);

        asyncThread.start();

        // prepare status for the client
        status = new WSTKInvocationStatus(_name, methodName, methodDotID.toString(), WSTKInvocationStatus.STATUS_HTTPASYNC_WAITING);
        // Only the local status variable was replaced, so the caller's status object is untouched;
        // the reply carries the new status with the key as its third argument and an empty byte
        // array as the result.
        var.fromObject(new byte[0]);
      }
      else                // it's the calling thread ...
      {
        // The whole "name.ID" string is the table key; an unknown or already collected key yields
        // the error status below.
        asyncThread = getAsyncThread(methodName);
        if( asyncThread == null )
        {
          _logger.info(methodName + " NOT found in thread table.");

          status = new WSTKInvocationStatus(_name, methodName, "Error happens in asynchronous mode.", WSTKInvocationStatus.STATUS_HTTPASYNC_ERROR);
          var.fromObject(new byte[0]);
        }
        else
        {
          if( asyncThread.isFinished() == true )
          {
            _logger.info(methodName + " is finished.");

            var    = asyncThread.getResult();
            status = asyncThread.getStatus();

            // Once the entry is removed, a second poll with the same key gets the error status.
            removeFromMap(methodName);
          }
          else
          {
            _logger.info(methodName + " is running.");

            // prepare status for the client
            status = new WSTKInvocationStatus(_name, methodName, methodName, WSTKInvocationStatus.STATUS_HTTPASYNC_WAITING);
            // A running thread is answered with a waiting status that repeats the same key, so the
            // client can poll again.
            var.fromObject(new byte[0]);
          }
        }
      }
    }
    else
      var = call_invoke(methodName, data, ssoToken, status);

    _logger.info("Return Bridge call "+_name+" : calling "+methodName+" status code= "+status.code);
     _logger.info("");

    WSTKDataOutputStream dos = new WSTKDataOutputStream();

    // The reply holds the result var first and the status second.
    dos.writeStruct(var);
    dos.writeStruct(status);

    return dos.toByteArray();
	}

  //---------------------------------------------------------------------------
  public WSTKVar call_invoke( String methodName, byte[] data, String ssoToken, WSTKInvocationStatus status ) throws Exception
  {
    _logger.info("Bridge call_invoke "+_name+" : calling '"+methodName+"'");

    WSTKDataInputStream dis = new WSTKDataInputStream(data);
    WSTKArgs args = (WSTKArgs)dis.readStruct( WSTKArgs.class );

    // A non-empty SSO token becomes an extra trailing String argument and the name gains an "SSO"
    // suffix, so "getReport" is looked up as "getReportSSO" with one more String parameter.
    if( ssoToken != null && !ssoToken.equals("") )
    {
      args.addArg( ssoToken );
      methodName += "SSO";
    }

    // The target gets the status as its last parameter and is expected to record errors in
    // status.code; the result is converted only while the code stays STATUS_NO_ERROR, otherwise an
    // empty var is returned.
    Method method = getMethod( methodName, args.getClasses( status ) );

    Object obj = method.invoke( _bridge, args.getObjects( status ) );

    WSTKVar var = new WSTKVar();

    if (status.code == WSTKInvocationStatus.STATUS_NO_ERROR)
      var.fromObject( obj );

    return var;
  }

  //---------------------------------------------------------------------------
  public WSTKVar callOutStream( String methodName, byte[] data, String ssoToken, WSTKResponseWrapper response, WSTKInvocationStatus status ) throws Exception
  {
    _logger.info("Bridge callOutStream "+_name+" : calling '"+methodName+"'");

    WSTKDataInputStream dis = new WSTKDataInputStream(data);
    WSTKArgs args = (WSTKArgs)dis.readStruct( WSTKArgs.class );

    if( ssoToken != null && !ssoToken.equals("") )
    {
      args.addArg( ssoToken );
      methodName += "SSO";
    }

    // The response wrapper sits between the data arguments and the status, giving the signature
    // (args..., response class, status class).
    Method method = getMethod( methodName, args.getClasses( status, response ) );

    Object obj = method.invoke( _bridge, args.getObjects( status, response ) );

    // The status is written after the method returns, so it reflects what the target set during
    // the call.
    response.writeStatus( status );

    WSTKVar var = new WSTKVar();

    if (status.code == WSTKInvocationStatus.STATUS_NO_ERROR)
      var.fromObject( obj );

    return var;
  }

  //---------------------------------------------------------------------------
  public WSTKVar callInStream( String methodName, String ssoToken, WSTKRequestWrapper request, int argSize, int extraBlobSize, WSTKInvocationStatus status ) throws Exception
  {
    _logger.info("Bridge callInStream "+_name+" : calling '"+methodName+"'");

    InputStream is = request.getInputStream();

    // A negative size is rejected before anything is read; zero skips the read loop entirely.
    if( argSize < 0 )
      throw new IOException( "invalid argument size: " + argSize );

    // the buffer grows with the data actually received, not with the announced size
    ByteArrayOutputStream argStream = new ByteArrayOutputStream( Math.min( argSize, 8192 ) );
    byte[] chunk = new byte[8192];

    for( int remaining = argSize; remaining > 0; )
    {
      // Each pass reads at most 8192 bytes and never past argSize, so no byte beyond the announced
      // arguments is consumed here; for argSize 20000 with full reads the passes take 8192, 8192
      // and 3616 bytes.
      int bytesRead = is.read( chunk, 0, Math.min( chunk.length, remaining ) );

      if( bytesRead < 0 )
        throw new EOFException( "end of stream before all arguments were read" );

      argStream.write( chunk, 0, bytesRead );
      remaining -= bytesRead;
    }

    byte[] argBuffer = argStream.toByteArray();

    // The raw bytes pass through WSTKUncompressedData, and its getData() output is what gets
    // decoded as the WSTKArgs struct.
    WSTKUncompressedData ucData = new WSTKUncompressedData( argBuffer );

    WSTKDataInputStream dis = new WSTKDataInputStream(ucData.getData());
    WSTKArgs args = (WSTKArgs)dis.readStruct( WSTKArgs.class );

    if( ssoToken != null && !ssoToken.equals("") )
    {
      args.addArg( ssoToken );
      methodName += "SSO";
    }

	// exportDocument called with three arguments gets an extra boolean argument
	if (methodName.equals("exportDocument") && args.getArgs().size() == 3) {
		// The SSO step above has already renamed the method, so this match only happens for calls
		// made without an SSO token.
		args.addArg(true);
	}

   // The extra blob size becomes the last data argument, an int, just before the request wrapper
   // and the status.
   args.addArg(extraBlobSize);
   
    args.getClasses( status, request );

    Method method = getMethod( methodName, args.getClasses( status, request ) );

    args.getObjects( status, request );

    Object obj = method.invoke(_bridge, args.getObjects( status, request ) );

    WSTKVar var = new WSTKVar();

    // Unlike call_invoke and callOutStream, the result is converted whatever status.code the
    // target left.
    var.fromObject( obj );

    return var;
  }

  //---------------------------------------------------------------------------
  // looks the method up with a lower case first letter, then with an upper case one
  private Method getMethod( String methodName, Class[] cArgs ) throws Exception
  {
    // The target must be loaded first; a null _bridge throws NullPointerException here, outside
    // the try.
    _bridge.getClass().getMethods();
    Method retVal = null;

    try
    {      
    	  // Example: "GetReport" is first tried as "getReport", and if that lookup throws, the
    	  // catch retries "GetReport"; Class.getMethod matches parameter classes exactly, so a
    	  // method declared with a supertype parameter is not found.
    	  methodName = "" + Character.toLowerCase( methodName.charAt( 0 ) )+ methodName.substring(1);
        retVal = _bridge.getClass().getMethod( methodName, cArgs );
    }
    catch( Throwable t )
    {
       // An empty name makes charAt throw in both blocks, and any exception from this second
       // attempt is what the caller sees.
       methodName = "" + Character.toUpperCase( methodName.charAt(0) )+ methodName.substring(1);
       retVal = _bridge.getClass().getMethod( methodName, cArgs );
    }

    return retVal;
  }    
  
  

  //---------------------------------------------------------------------------
  public void updateTimeStamp()
  {
    _timeStamp = System.currentTimeMillis();
  }

  //---------------------------------------------------------------------------
  public boolean isTimeout()
  {
    // Example: stamped at 1000 ms, the bridge counts as timed out at 11001 but not at 11000.
    return _timeStamp == 0 || System.currentTimeMillis() - _timeStamp > DYNAMIC_OBJECT_TIMEOUT;
  }
  //-----------------------------------------------------------------------------------------------------
  // asynchronous mode
  // - add an asynchronous method name (then current bridge processes in asynchronous mode)
  public synchronized void addAsyncMethodName( String name )
  {
    _asyncMethodsList.add(name);

    _logger.info("Bridge "+_name+" : add AsyncMethodName: "+name);
  }
  //-----------------------------------------------------------------------------------------------------
  private boolean isMethodDotID(String methodName)
  {
    StringBuffer method_name = new StringBuffer(methodName);

    int index = method_name.indexOf(".");
    // Only a dot after the first character counts, so "report.3" is a key while ".3" and "report"
    // are not.
    return (index > 0);
  }
  //-----------------------------------------------------------------------------------------------------
  // asynchronous mode
  // - find out the calling method from the list
  // - return true if the calling method is in asynchronous mode
  private synchronized boolean isAsyncMode( String name )
  {
    boolean isAsyncMode = false;
    int index;

    if( _asyncMethodsList.isEmpty() )
      return isAsyncMode;

    StringBuffer method_name = new StringBuffer(name);
    
    index = method_name.indexOf(".");
    // Cuts the name at its first dot, so "report.3" is compared as "report".
    if( index > 0 )
      method_name.setLength(index);

    Iterator iter = _asyncMethodsList.iterator();
    String method = null;

    while( iter.hasNext() )
    {
      method = (String)iter.next();
      if( 0 == method_name.toString().compareTo(method) )
        return true;
    }

    return false;
  }
   //-----------------------------------------------------------------------------------------------------
  private synchronized AsyncThread getAsyncThread(String methodName)
  {
    return (AsyncThread)_asyncThreadsList.get(methodName);
  }
  //-----------------------------------------------------------------------------------------------------
  private synchronized long getNextMethodID()
  {
    // Resets to 0 before reaching Long.MAX_VALUE, so the following ID is 1 again and IDs stay
    // positive.
    if( _nMethodID >= (Long.MAX_VALUE-1) )
      _nMethodID = 0;

    return ++_nMethodID;
  }
  //-----------------------------------------------------------------------------------------------------
  private synchronized void addInMap(String sID, AsyncThread asyncThread)
  {
    // Hashtable.put replaces any thread already stored under the same key.
    _asyncThreadsList.put(sID, asyncThread);

    _logger.info("ADD "+sID+" , map size: "+_asyncThreadsList.size());
  }
  //-----------------------------------------------------------------------------------------------------
  private synchronized void removeFromMap(String methodName)
  {
    _asyncThreadsList.remove(methodName);

    _logger.info("REMOVE "+methodName+" , map size: "+_asyncThreadsList.size());
  }
}
