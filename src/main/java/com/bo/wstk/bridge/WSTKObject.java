package com.bo.wstk.bridge;

import com.bo.wstk.WSTKInvocationStatus;

import java.security.SecureRandom;

/**
 * Abstract class representing a dynamic WSTK object
 */
public abstract class WSTKObject {
	
	/**
	 * Constructor.
	 */
	public WSTKObject() {
		// getClass() gives the runtime subclass even here, so the id already carries the subclass
		// name before subclass constructors run. The id never changes afterwards.
		generateId();
	}
	
	/**
	 * Remove this object. This will produce a call to onRemoveObject()
	 */
	public void remove(WSTKInvocationStatus status) {
		// onRemoveObject runs before unregistering, so the object can still be found by its id
		// during the callback. status is not used.
		onRemoveObject();
		WSTKBridgeAdapter.instance().unregisterObject(this);
	}
	
	/**
	 * Retrieves the object id.
	 * @return String Object id.
	 */
	public String getId() {
		return _id;
	}
	
	/**
	 * onRemoveObject() is called when the object get removed from the
	 * dynamic object table.
	 */
	public abstract void onRemoveObject();
	
	/**
	 * Object id.
	 */
	private String _id = "";

	/**
	 * Random source for the object ids.
	 */
	private static final SecureRandom ID_RANDOM = new SecureRandom();
		
	/**
	 * Generates unique object ID.
	 */
	private void generateId() {		
		// create WSTK unique object id
		_id = "wstk://"; 
			
		// unique id part 1: time in milliseconds
		_id += Long.toString(System.currentTimeMillis());
			
		// unique id part 2: object class name
		_id += "_";
		_id += getClass().getName();
			
		// unique id part 3: random number
		_id += Double.toString(ID_RANDOM.nextDouble());
	}
}
