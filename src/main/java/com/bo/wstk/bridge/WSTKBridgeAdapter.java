package com.bo.wstk.bridge;

import com.bo.wstk.WSTKInvocationStatus;
import com.bo.wstk.chunking.WSTKRequestWrapper;
import com.bo.wstk.chunking.WSTKResponseWrapper;
import com.bo.wstk.streams.WSTKDataOutputStream;
import com.bo.wstk.streams.compression.WSTKUncompressedData;
import com.businessobjects.log.Logger;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is both a global lookup table and a singleton object.
 * It manages creation and loading of Bridge objects and is therefore
 * the interface between the WSTK and the bridges.  Because it is
 * a singleton class, every global component of the WSTK may access
 * the class via the instance() method.
 *
 */
public class WSTKBridgeAdapter
{
    /**
     * Returns the unique (singleton) instance of the WSTKBridgeAdapter class.
     * @return WSTKBridgeAdapter the WSTKBridgeAdapter object.
     */
	public static WSTKBridgeAdapter instance() {
		// Returns the adapter whose constructor finished last. It stays null until a constructor
		// has got through loadConfig.
		return _instance;
	}
	
	/**
	 * Registers a dynamic WSTK object in the dynamic objects table.
	 * @param obj A WSTKObject reference.
	 */
	public void registerObject(WSTKObject obj) {
		// The bridge is built outside the lock; only the map write needs it. _dynObjects is
		// static, so every adapter instance shares it. A second object with the same id replaces
		// the first entry.
		Bridge bridge = new Bridge(obj);
		synchronized (_dynObjects) {
			_dynObjects.put(obj.getId(), bridge);
		}
	}
	
	/**
	 * Unregisters the WSTK object from the dynamic objects table.
	 * @param obj A WSTKObject reference.
	 */
	public void unregisterObject(WSTKObject obj) {
		// Removing an id that is not in the table does nothing. This does not call onRemoveObject;
		// WSTKObject.remove calls that before coming here.
		synchronized (_dynObjects) {
			_dynObjects.remove(obj.getId());
		}
	}
	
	/**
	 * The WSTKBridgeAdapter constructor.
	 * The bridge definitions are read from the configuration at
	 * construction time.
	 * @throws WSTKBridgeAdapterException user specific error (configuration
	 * loading has failed, for example).  
	 */
    public WSTKBridgeAdapter ()
    	throws WSTKBridgeAdapterException
    {
    	// The map must exist before loadConfig runs, because XMLConfigLoader fills it through
    	// addBridge on this object. getBridge reads _bridges without a lock.
    	_bridges = new HashMap();
        loadConfig();   

        // set the current instance
        _instance = this;
        // _instance is set only after the configuration has loaded. If loadConfig throws,
        // instance() keeps returning the previous adapter or null.
        _dynObjEvictor = new DynObjectEvictor(this);
        _dynObjEvictor.start();
    }
    
    /**
     * Checks for evictions to make in the dynamic objects table.
     */
    public void checkDynObjectsTimestamp() {
 		// Timed-out keys are collected first and removed in a second pass, because removing from
 		// the HashMap while iterating its entry set throws ConcurrentModificationException. Both
 		// passes hold one lock, so getBridge cannot hand out an object between the check and the
 		// removal. Evicted objects get no onRemoveObject call.
 		synchronized (_dynObjects) {	
			Vector timedoutObjs = new Vector();
			Iterator iter = _dynObjects.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry)iter.next();
				if (((Bridge)entry.getValue()).isTimeout())
					timedoutObjs.add(entry.getKey());
			}
			
			iter = timedoutObjs.iterator();
			while (iter.hasNext()) {
				_dynObjects.remove(iter.next());
			}
		}
    }
     
    /**
     * Retrieve a Bridge object by name.  (This name is passed in as
     * an argument in functions callBridgeWithInStream, 
     * callBridge() and callBridgeWithOutStream.) Names starting with
     * "wstk://" are first looked up in the dynamic objects table.
     * If the bridge does not exist (no bridge with this name has ever
     * been added to this class) or if it cannot be loaded, an
     * exception is thrown.  If the bridge is found it will also be loaded.
     * @param bridgeName The bridge name (example: R45).
     * @return Bridge the bridge object.
     * @throws WSTKBridgeAdapterException user specific error (bridge
     * unavailable or loading error, for example)
     */
    public Bridge getBridge (String bridgeName)
    	throws WSTKBridgeAdapterException {
		// check in both static and dynamic tables
		if (bridgeName.startsWith("wstk://")) {
			synchronized (_dynObjects) {
				Object obj = _dynObjects.get(bridgeName);
				if (obj != null) {
					Bridge bridge = (Bridge)obj;
					bridge.updateTimeStamp();
					return bridge;
				}
			}
		}
		
    	// not a dynamic Bridge, check static table
		Object obj = _bridges.get(bridgeName);
    	// Unknown names fail here, including dynamic ids that were unregistered or evicted.
    	if (obj == null)
    	    throw new WSTKBridgeAdapterException("bridge '" + bridgeName + 
    	    "' is unavailable");
    	   
    	// we have our bridge or an error has occured while
    	// trying to load the bridge
    	Bridge bridge = (Bridge)obj;
    	// load() runs on every lookup of a static bridge, so the "loaded" line is logged on every
    	// call.
    	if (bridge.load() == false)
    		throw new WSTKBridgeAdapterException("unable to load bridge '" +
    		bridgeName + "'");
    	_logger.info("bridge '" + bridge.getName() + "' loaded");
    	return bridge;
    }
    
    /**
     * This method passes the entire input buffer to the individual bridge
     * specified and then returns any results, writing them to a 
     * WSTKDataOutputStream.  This output stream is finally converted to a 
     * byte array and returned  (see method callBridgeWithInStream for an
     * alternate method that takes an input stream).  On failure, an empty
     * var followed by a failure status is returned.
     * @param bridgeName The name of the bridge whose method is being called. 
     * @param method The name of the method on the bridge being called.
     * @param bufferIn The input buffer.
     * @param ssoToken The SSO token passed to the bridge.
     * @return buffer The output byte array.
     * @throws WSTKBridgeAdapterException user specific error.
     */
    public byte[] callBridge (String bridgeName, String method, byte[] bufferIn,
    						  String ssoToken)
		throws WSTKBridgeAdapterException
    {
    	// The status is created before the lookup so the catch block can report failures from
    	// getBridge as well.
    	WSTKInvocationStatus status = new WSTKInvocationStatus(bridgeName, method);
    	try {
			Bridge bridge = getBridge(bridgeName);
			if (bridge == null)
				throw new WSTKBridgeAdapterException("bridge '" + bridgeName + 
				"' is unavailable");

			// The bridge receives the array from WSTKUncompressedData.getData(), not bufferIn
			// itself.
			WSTKUncompressedData ucData = new WSTKUncompressedData(bufferIn);
			return bridge.call(method, ucData.getData(), ssoToken, status);
		}
		catch (Throwable t) {
			t.printStackTrace();
			// Every failure, Errors included, becomes a reply of an empty WSTKVar (type 0)
			// followed by the status with code 1. The caller therefore always reads a var and then
			// a status, and no exception leaves this method.
			status.message = "invocation failed in WSTKAdapter : " + t.toString();
			status.code = WSTKInvocationStatus.STATUS_HTTP_ERROR;
			
			WSTKVar var = new WSTKVar();
			WSTKDataOutputStream dos = new WSTKDataOutputStream();
			dos.writeStruct(var);
			dos.writeStruct(status);
			return dos.toByteArray();
		}
	}
    
	/**
	 * Similar to callBridge, this method calls a bridge method and passes 
	 * the input buffer to the Bridge and then takes the return 
	 * value and output parameters and writes them directly to the HTTP client.
     * @param bridgeName The name of the bridge whose method is being called. 
     * @param method The name of the method on the bridge being called.
     * @param bufferIn The input buffer.
     * @param response The HTTP response.
     * @param output The output stream the results are written to.
     * @param ssoToken The SSO token passed to the bridge.
     * @return int 0 on success, 1 if the call failed.
	 * @throws WSTKBridgeAdapterException user specific error.
     */
	public int callBridgeWithOutStream (String bridgeName, String method, 
										byte[] bufferIn,
										HttpServletResponse response, 
										OutputStream output,
										String ssoToken)
		throws WSTKBridgeAdapterException
	{
    	WSTKInvocationStatus status = new WSTKInvocationStatus(bridgeName, method);
    	try {
			Bridge bridge = getBridge(bridgeName);
			if (bridge == null)
				throw new WSTKBridgeAdapterException("bridge '" + bridgeName + 
				"' is unavailable");

			WSTKUncompressedData ucData = new WSTKUncompressedData(bufferIn);
			bridge.callOutStream(method, ucData.getData(), ssoToken, 
								 new WSTKResponseWrapper(response, output), status);
			// The bridge writes its results straight to output through the response wrapper; the
			// status is not serialized here.
			return 0;
		}
		catch (Throwable t) {
			t.printStackTrace();
			// On failure the caller only gets 1. The status message is not filled in, and anything
			// already written to output stays written.
			return 1;
		}
	}
	
	/**
	 * This method call a bridge method and converts an input stream into a
     * buffer that is passed to the Bridge. It also converts the return value 
     * and the status returned by the Bridge into a byte array.  
     * @param bridgeName The name of the bridge whose method is being called. 
     * @param method The name of the method on the bridge being called.
     * @param request The HTTP request to read the arguments from.
     * @param argSize The size of the arguments.
     * @param extraBlobSize The size of the extra blob.
     * @param ssoToken The SSO token passed to the bridge.
     * @return The output buffer (a byte array).
	 * @throws WSTKBridgeAdapterException user specific error.
	 */
	public byte[] callBridgeWithInStream(String bridgeName, String method, 
									     HttpServletRequest request,
									     int argSize, int extraBlobSize,
									     String ssoToken)
		throws WSTKBridgeAdapterException 
	{
    	WSTKInvocationStatus status = new WSTKInvocationStatus(bridgeName, method);
    	try {
			Bridge bridge = getBridge(bridgeName);
			if (bridge == null)
				throw new WSTKBridgeAdapterException("bridge '" + bridgeName + 
				"' is unavailable");
		    // argSize and extraBlobSize are passed to the bridge as given; reading the request
		    // body is left to the bridge.
		    WSTKVar var = bridge.callInStream(method, ssoToken, 
		    								  new WSTKRequestWrapper(request), 
		    								  argSize, extraBlobSize, status);
		    // Reply layout is the var followed by the status, the same as the failure reply below.
		    WSTKDataOutputStream dos = new WSTKDataOutputStream();
			dos.writeStruct(var);
			dos.writeStruct(status);
		    return dos.toByteArray();
		}
		catch (Throwable t) {
			t.printStackTrace();
			status.message = "invocation failed in WSTKAdapter : " + t.toString();
			status.code = WSTKInvocationStatus.STATUS_HTTP_ERROR;
			
			WSTKVar var = new WSTKVar();
			WSTKDataOutputStream dos = new WSTKDataOutputStream();
			dos.writeStruct(var);
			dos.writeStruct(status);
			return dos.toByteArray();
		}
    }

	 /**
     * loads the configuration.
	 * @throws WSTKBridgeAdapterException user specific error (configuration file 
	 * parsing error or configuration file not available)
     */
	public void loadConfig()
		throws WSTKBridgeAdapterException
	{
		try {
		    _logger.info("loading the config...");
		    new XMLConfigLoader().load(this);
		    _logger.info("done.");
		}
		catch (Throwable t) {
			// Any Throwable, such as a missing resource or a parse error, is wrapped so the
			// constructor fails with WSTKBridgeAdapterException.
			throw new WSTKBridgeAdapterException(t);
		}
	}
	
	/**
	 * This method adds a bridge to the global lookup table in this class, by 
	 * inserting a Bridge object into a map. It is called from the
	 * configuration parser object.
	 * @param bridge The bridge to add.
	 */
	public void addBridge(Bridge bridge)
	{
		_logger.info("bridge '" + bridge.getName() + "' added");
		// A later bridge with the same name replaces the earlier one.
		_bridges.put(bridge.getName(), bridge);
	}
	
	/**
	 * Returns the read chunk size.
	 * @return int The chunk size.
	 */
	public int getReadChunkSize() {
		return _readChunkSize;
	}
	
	/**
	 * Sets the read chunk size.
	 * @param chunkSize The new chunk size.
	 */
	public void setReadChunkSize(int chunkSize) {
		_readChunkSize = chunkSize;
	}

	/**
	 * Returns the write chunk size.
	 * @return int The chunk size.
	 */
	public int getWriteChunkSize() {
		return _writeChunkSize;
	}
	
	/**
	 * Sets the write chunk size.
	 * @param chunkSize The new chunk size.
	 */
	public void setWriteChunkSize(int chunkSize) {
		_writeChunkSize = chunkSize;
	}
	
	/** logger of this class */
    private static Logger _logger = Logger.getInstance(WSTKBridgeAdapter.class.getName());   
    /** current global WSTKBridgeAdapter instance */
    private static WSTKBridgeAdapter _instance = null;
    private HashMap _bridges;
    private static HashMap _dynObjects = new HashMap();
    /**
     * Both sizes stay 0 unless the configuration sets them; the setters do no range check.
     */
    int _readChunkSize = 0;
    int _writeChunkSize = 0;
    private DynObjectEvictor _dynObjEvictor = null;
    
    /**
     * The DynObjectEvictor class manages evictions in the dynamic objects table.
     *
     */
    static class DynObjectEvictor extends Thread {
    	/**
    	 * Milliseconds between eviction scans.
    	 */
    	private static final int EVICTOR_DELAY = 5000;
	    private boolean _isRunning = false;
	    private WSTKBridgeAdapter _adapter = null;
	        
	    DynObjectEvictor(WSTKBridgeAdapter adapter) {
	        _adapter = adapter;
	    }
	        
	    public void run() {
	        // Throwables from sleep are swallowed so the loop keeps going. The flag is tested again
	        // after waking, so no scan runs once it has been cleared.
	        _isRunning = true;
	        while (_isRunning) {
	            try {
	                sleep(EVICTOR_DELAY);
	            }
	            catch (Throwable t) { }
	            if (_isRunning == false)
	            	break;
	            
	            // evict timed out dynamic objects
	            _adapter.checkDynObjectsTimestamp();
	        }
	    }
	}
}
