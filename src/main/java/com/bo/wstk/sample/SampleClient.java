/*
 * Command-line client that calls the four SampleBridge methods in turn through a smart proxy at
 * the URL in args[0]. It needs at least two arguments. An https URL adds SSL system properties,
 * and args[1] equal to BASIC adds authentication. Each call prints its status code and uses the
 * result only when the status is STATUS_NO_ERROR. Any Throwable is printed and the final log line
 * still runs.
 */
package com.bo.wstk.sample;

import com.bo.wstk.WSTKAuthenticationInfo;
import com.bo.wstk.WSTKInvocationStatus;
import com.bo.wstk.WSTKLookupPolicy;
import com.bo.wstk.WSTKResponse;
import com.bo.wstk.WSTKResponseStream;
import com.bo.wstk.WSTKSmartProxy;
import com.bo.wstk.bridge.WSTKArgs;

public class SampleClient
{
	public static void log(String msg)
	{
		System.out.println(msg);
	}

	public static void main (String[] args)
	{
		log("WSTK Sample Client");

		try
		{
			
			WSTKAuthenticationInfo authInfo = null;
			//setting values for ssl connection
			if(args[0].startsWith("https"))
			{
				// These properties are set before the proxy is built, so they are in place when
				// the first connection is made.
				System.setProperty("java.protocol.handler.pkgs","javax.net.ssl");
				System.setProperty("java.security.debug","all");
				System.setProperty("javax.net.ssl.keyStore","C:\\Apache\\Apache2\\conf\\ssl\\keystore");
				System.setProperty("javax.net.ssl.keyStorePassword","<keystore-password>");
				System.setProperty("javax.net.ssl.trustStore","C:\\Apache\\Apache2\\conf\\ssl\\truststore");
				System.setProperty("javax.net.ssl.trustStorePassword","<truststore-password>");
			}
			//check if BASIC mode and set authentication info
			if (args[1].compareTo("BASIC")==0)
			{
				System.out.println("Basic authentication mode for client");
				authInfo = new WSTKAuthenticationInfo();
				authInfo.setHttpAuthenticationMode(1);
				authInfo.setHttpUserName("user");
				authInfo.setHttpUserPasword("pass");
			}
			WSTKLookupPolicy policy=new WSTKLookupPolicy();
			policy.url(args[0]);
			//if BASIC mode is set add authInfo
			if (authInfo != null && authInfo.getHttpAuthenticationMode() == 1)
			{
				policy.setAuthenticationInfo(authInfo);
				System.out.println("Authentication info set for BASIC mode");
			}
			// "SampleBridge" names the server-side class whose methods are invoked by name below.
			WSTKSmartProxy proxy=new WSTKSmartProxy("SampleBridge", policy);
			WSTKArgs wstkArgs;

			log("Test1");
			wstkArgs=new WSTKArgs();
			WSTKResponse response=proxy.invoke("test1",wstkArgs);
			System.out.println(response.status.code+" : "+response.status.message);
			if(response.status.code==WSTKInvocationStatus.STATUS_NO_ERROR)
			{
				log(response.result.getString());
			}
			log("Test1 done.");

			log("Test2");
			wstkArgs=new WSTKArgs();
			wstkArgs.addArg("incoming message from client");
			WSTKResponse response1=proxy.invoke("test2",wstkArgs);
			System.out.println(response1.status.code+" : "+response1.status.message);
			if(response1.status.code==WSTKInvocationStatus.STATUS_NO_ERROR)
			{
				log(response1.result.getString());
			}
			log("Test2 done.");

			log("GetFolderTree");
			wstkArgs=new WSTKArgs();
			// getFolderTree returns bytes, so its reply is read as a data stream rather than as a
			// single result value.
			WSTKResponseStream response2=proxy.getDataInputStream("getFolderTree",wstkArgs);
			System.out.println(response2.status.code+" : "+response2.status.message);
			if(response2.status.code==WSTKInvocationStatus.STATUS_NO_ERROR)
			{
				// Reads the struct that the server wrote with writeStruct(root) and prints the
				// tree recursively.
				Folder folder=(Folder)response2.dataStream.readStruct(Folder.class);
				folder.print();
			}
			log("GetFolderTree done.");

			log("testObjectRef");
			wstkArgs=new WSTKArgs();
			wstkArgs.addArg("My tremendous message");
			WSTKResponseStream response3=proxy.getDataInputStream("testObjectRef",wstkArgs);
			System.out.println(response3.status.code+" : "+response3.status.message);
			if(response3.status.code==WSTKInvocationStatus.STATUS_NO_ERROR)
			{
				// Prints the first string the server wrote; the next read gets the handler id.
				System.out.println(response3.dataStream.readUTF8String());
				String objRef=response3.dataStream.readUTF8String();
				// The object proxy sends later calls to the registered handler named by objRef
				// rather than to SampleBridge.
				WSTKSmartProxy objProxy=proxy.createObjectProxy(objRef);
				WSTKArgs objArgs=new WSTKArgs();
				// Expected to return the message sent above, "My tremendous message".
				WSTKResponse resp=objProxy.invoke("getMessage",objArgs);
				if(resp.status.code==WSTKInvocationStatus.STATUS_NO_ERROR)
				{
					System.out.println(resp.result.getString());
				}
				// Reuses the same empty argument list. The object is invoked by the method name
				// "remove".
				resp=objProxy.invoke("remove",objArgs);
				if(resp.status.code==WSTKInvocationStatus.STATUS_NO_ERROR)
				{
					System.out.println("object removed (ref="+objRef+")");
				}
			}
			log("testObjectRef done.");

			
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		log("WSTK Sample Client done.");
	}
}
