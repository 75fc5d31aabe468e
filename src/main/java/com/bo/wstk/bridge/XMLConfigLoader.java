package com.bo.wstk.bridge;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The XMLConfigLoader class parse the XML configuration file for the WSTK 
 * and initialize the WSTK bridges with the configuration data.
 *
 */
public class XMLConfigLoader {
	
	public void load(WSTKBridgeAdapter bridgeAdapter) 
		throws Exception {
        // retrieve the input stream on the resource file
        ClassLoader classLoader = getClass().getClassLoader();
        // The file is found by name through this class's class loader. If it is absent, is is null
        // and parse throws IllegalArgumentException, which loadConfig wraps.
        InputStream is = classLoader.getResourceAsStream(
          "wstk_bridge.xml");	
	
        // create a org.w3c.dom.Document object from the input stream
        DocumentBuilderFactory factory =
            DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.parse(is);
		
        // retrieve the root document element
        Element rootElt = document.getDocumentElement();
		
        // retrieve and process the main configuration parameters
        Element cfgElt = (Element)rootElt.getElementsByTagName(
        	CONFIG_TAG).item(0);
        // Only the first config and the first bridges element are used. A missing config is
        // swallowed inside processConfigNode, but a missing bridges element makes
        // processBridgeNodes throw NullPointerException.
        processConfigNode(cfgElt, bridgeAdapter);
		
        // retrieve and process the bridged configuration parameters
        Element bridgesElt = (Element)rootElt.getElementsByTagName(
        	BRIDGES_TAG).item(0);
        processBridgeNodes(bridgesElt, bridgeAdapter);	
    }
	
	/**
	 * Process the part of the configuration file dedicated to the definition 
	 * of the main configuration parameters of the WSTK, ie read/write 
	 * chunk size.
	 * @param cfgElt The configuration parameter node. 
	 */
	private void processConfigNode(Element cfgElt, WSTKBridgeAdapter bridgeAdapter) {
		// getAttribute returns "" for a missing attribute, so a missing, empty or non-numeric
		// value is ignored and the size keeps its previous value, 0 by default.
		try {
		    bridgeAdapter.setReadChunkSize(Integer.parseInt
		    	(cfgElt.getAttribute(READ_CHUNK_SIZE_TAG)));	
		}
		catch (Throwable t) {}
	
		try {
		    bridgeAdapter.setWriteChunkSize(Integer.parseInt
		    	(cfgElt.getAttribute(WRITE_CHUNK_SIZE_TAG)));
		}
		catch (Throwable t) {}
	}
	
	/**
	 * Process the part of the configuration file dedicated to the definition of 
     * the all the WSTK bridges.
	 * @param bridgesElt The ROOT bridges configuration node.
	 */
	private void processBridgeNodes(Element bridgesElt, WSTKBridgeAdapter bridgeAdapter) {
		// retrieve the list of bridge definition nodes
		NodeList list = bridgesElt.getElementsByTagName(
		  BRIDGE_TAG);
		// getElementsByTagName searches all descendants, so bridge elements nested at any depth
		// are picked up.
		for (int i=0; i<list.getLength(); i++) {
		    Bridge bridge = new Bridge();
		    Element bridgeElt = (Element)list.item(i);
		    
		    // process the bridge name
		    bridge.setName(bridgeElt.getAttribute(BRIDGE_NAME_TAG));		    
		    
		    // get bridge java class name
		    NodeList implList = bridgeElt.getElementsByTagName(IMPL_TAG);
		    for (int j=0; j<implList.getLength(); j++) {
		        Element implElt = (Element)implList.item(j);
		        // getAttribute returns "" rather than null for a missing attribute, so a missing
		        // type is skipped by equals. The comparison is case-sensitive.
		        String implType = implElt.getAttribute(IMPL_TYPE_TAG);
		        
		        // skip any implementation that is not a Java one
		        if (implType == null || 
		        	implType.equals(IMPL_TYPE_JAVA) == false) 
		            continue;
		            
		        // if we're here, then we can load or try to load the bridge
		        bridge.setClassName(implElt.getAttribute(IMPL_CLASS_TAG));
		        // Only the first impl with type "java" counts; a bridge without one is never added
		        // to the adapter. The bridge is registered before its async methods are added, and
		        // because it is the same object they still reach the adapter's table.
		        bridgeAdapter.addBridge(bridge);
		        
		        // break over all the other implementations
		        break;
		    }

		    // get the list of asynchronous methods
		    NodeList asyncList = bridgeElt.getElementsByTagName(
		      BRIDGE_ASYNC_METHODS_TAG);
		    // The async_methods parent only gates the search. Method elements are then collected
		    // from anywhere under the bridge element, not only from inside that parent.
		    if (asyncList.getLength() == 0)
		    	continue;  // no asynchronous methods
		    
		    NodeList asyncMethodList = bridgeElt.getElementsByTagName(
		      BRIDGE_ASYNC_METHOD_TAG);
		    for (int j=0; j<asyncMethodList.getLength(); j++) {
		        Element methodElt = (Element)asyncMethodList.item(j);
		        String enable = methodElt.getAttribute(BRIDGE_ASYNC_METHOD_ENABLE_TAG);
		        // Only enable="yes", in exactly that case, turns a method on.
		        if (enable == null || 
		        	enable.equals("yes") == false) 
		            continue;
		        bridge.addAsyncMethodName(methodElt.getAttribute(BRIDGE_ASYNC_METHOD_NAME_TAG));
		    }
		}
	}
	
    /** read/write chunk size parameter name */
    private static final String  READ_CHUNK_SIZE_TAG =
      "read_chunk_size";
    private static final String  WRITE_CHUNK_SIZE_TAG =
      "write_chunk_size";
    private static final String  BRIDGE_TAG =
	  "bridge";
    /** bridges configuration parent node name */
    private static final String  BRIDGES_TAG =
      "bridges";
    /** bridge name and type parameter name */
    private static final String  BRIDGE_NAME_TAG =
      "name";
    private static final String  IMPL_TYPE_TAG =
      "type";
    /** bridge class name */
    private static final String  IMPL_CLASS_TAG =
      "class";
    /** Java implementation type */
    private static final String  IMPL_TYPE_JAVA =
      "java";
    /** COM implementation type */
    private static final String  IMPL_TYPE_COM =
      "COM";
    /** asynchronous method definition node name */
    private static final String  BRIDGE_ASYNC_METHOD_TAG =
      "async_method";
    /** asynchronous methods parent node name*/
    private static final String   BRIDGE_ASYNC_METHODS_TAG =
      "async_methods";
    /** implementations parent node name */
    private static final String   IMPL_TAG =
      "impl";
   /** configuration parameters parent node name */
   private static final String  CONFIG_TAG =
      "config";
    /** asynchronous method name parameter name */
    private static final String   BRIDGE_ASYNC_METHOD_NAME_TAG =
      "name";
    /** asynchronous method enable parameter name */  
    private static final String   BRIDGE_ASYNC_METHOD_ENABLE_TAG =
      "enable";
}
