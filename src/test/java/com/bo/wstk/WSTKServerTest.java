/*
 * Runs WSTKBridgeServlet in an embedded Jetty server shared by most tests and drives it through
 * WSTKSmartProxy, SampleClient or the adapter directly. The tests cover error statuses, BASIC
 * authentication and HTTPS on their own short-lived servers, asynchronous polling, SSO method
 * choice, streamed requests and replies, struct arguments, and eviction of an idle dynamic object.
 * The shared server starts once before all tests and stops after them, so no test may leave it
 * changed.
 */
package com.bo.wstk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bo.wstk.bridge.WSTKArgs;
import com.bo.wstk.bridge.WSTKBridgeAdapter;
import com.bo.wstk.bridge.WSTKBridgeServlet;
import com.bo.wstk.bridge.WSTKVar;
import com.bo.wstk.sample.Folder;
import com.bo.wstk.sample.SampleClient;
import com.bo.wstk.streams.WSTKDataInputStream;
import com.bo.wstk.streams.WSTKDataOutputStream;
import com.bo.wstk.streams.compression.WSTKCompressedData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Credential;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The servlet in an embedded Jetty, called through WSTKSmartProxy and SampleClient.
 */
public class WSTKServerTest
{
	/**
	 * Shared by every test in the class; startServer starts it and stopServer stops it.
	 */
	private static Server server;
	private static String url;

	/**
	 * Gives the HTTPS test a fresh directory for its keystore, deleted after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The connector must already belong to the Server it was built on. That Server gets the
	 * connector and a context holding the servlet at /wstk, and is then started and returned.
	 */
	private static Server start(ServletContextHandler context, ServerConnector connector) throws Exception
	{
		context.addServlet(WSTKBridgeServlet.class, "/wstk");
		Server s = connector.getServer();
		s.addConnector(connector);
		s.setHandler(context);
		s.start();
		return s;
	}

	private static String url(String scheme, Server s)
	{
		// The connector is given no fixed port and binds one at start, so the URL can only be
		// built after start, from the first connector's actual port.
		return scheme + "://localhost:" + ((ServerConnector)s.getConnectors()[0]).getLocalPort() + "/wstk";
	}

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = start(new ServletContextHandler(), new ServerConnector(new Server()));
		url = url("http", server);
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		server.stop();
	}

	private static WSTKSmartProxy proxy(String bridgeName, String bridgeUrl)
	{
		return new WSTKSmartProxy(bridgeName, new WSTKLookupPolicy().url(bridgeUrl));
	}

	private static String runSampleClient(String... args)
	{
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// The PrintStream autoflushes, so every line SampleClient prints reaches the buffer; the
		// finally restores the real System.out even when main throws.
		System.setOut(new PrintStream(captured, true));
		try {
			SampleClient.main(args);
		}
		finally {
			System.setOut(out);
		}
		// Line separators become \n so that the expected strings match on every platform.
		return captured.toString().replace(System.lineSeparator(), "\n");
	}

	private static WSTKArgs args(String arg)
	{
		WSTKArgs args = new WSTKArgs();
		args.addArg(arg);
		return args;
	}

	@Test
	public void sampleClientRunsEveryPart() throws Exception
	{
		// "NONE" is the authentication argument; basicCredentialsPassTheContainer passes "BASIC"
		// instead.
		String out = runSampleClient(url, "NONE");
		assertTrue(out, out.contains("0 : no error detected\nSampleBridge.test1 invoked\nTest1 done."));
		assertTrue(out, out.contains("0 : no error detected\nSampleBridge.test2 invoked. "
			+ "Message received : 'incoming message from client'\nTest2 done."));
		assertTrue(out, out.contains("0 : no error detected\n"
			+ "Folder [RootFolder id=1]\n"
			+ "    Folder [SubFolder of RootFolder id=0]\n"
			+ "        Folder [SubFolder of SubFolder of RootFolder id=9]\n"
			+ "    Folder [SubFolder of RootFolder id=1]\n"
			+ "    Folder [SubFolder of RootFolder id=2]\n"
			+ "    Document [Document0 id=0] content='Content of document Document0'\n"
			+ "    Document [Document1 id=1] content='Content of document Document1'\n"
			+ "    Document [Document2 id=2] content='Content of document Document2'\n"
			+ "    Document [Document3 id=3] content='Content of document Document3'\n"
			+ "    Document [Document4 id=4] content='Content of document Document4'\n"
			+ "GetFolderTree done."));
		// The last group captures the reference of the object SampleClient removed, stopping at
		// the closing parenthesis.
		Matcher removed = Pattern.compile("the result message will be retrieved through the handler\n"
			+ "My tremendous message\nobject removed\nobject removed \\(ref=(wstk://[^)]+)\\)\ntestObjectRef done.").matcher(out);
		assertTrue(out, removed.find());

		// A proxy named by that reference must now get status code 1 with an unavailable message,
		// because the object was removed.
		WSTKResponse gone = proxy(removed.group(1), url).invoke("getMessage", new WSTKArgs());
		assertEquals(1, gone.status.code);
		assertTrue(gone.status.message, gone.status.message.contains("unavailable"));
	}

	@Test
	public void errorsComeBackAsStatus() throws Exception
	{
		WSTKResponse noBridge = proxy("NoSuchBridge", url).invoke("test1", new WSTKArgs());
		assertEquals(1, noBridge.status.code);
		assertTrue(noBridge.status.message, noBridge.status.message.contains("'NoSuchBridge' is unavailable"));

		// Through the stream call, an unknown method also comes back as status 1 with no data
		// stream.
		WSTKResponseStream noMethod = proxy("SampleBridge", url).getDataInputStream("noSuchMethod", new WSTKArgs());
		assertEquals(1, noMethod.status.code);
		assertTrue(noMethod.status.message, noMethod.status.message.contains("NoSuchMethodException"));
		assertNull(noMethod.dataStream);

		WSTKResponse wrongPath = proxy("SampleBridge", url + "/wrong").invoke("test1", new WSTKArgs());
		assertEquals(1, wrongPath.status.code);
		// Only the "40" prefix is checked, so any code from 400 to 409 passes.
		assertTrue(wrongPath.status.message, wrongPath.status.message.startsWith("invocation failed due to an HTTP error 40"));

		WSTKArgs inOut = new WSTKArgs();
		// Mode 8 reaches the servlet's INOUT branch, which answers 501; the proxy turns that into
		// status 1.
		inOut.setStreamingMode(8);
		WSTKResponse noInOut = proxy("SampleBridge", url).invoke("test1", inOut);
		assertEquals(1, noInOut.status.code);
		assertTrue(noInOut.status.message, noInOut.status.message.contains("HTTP error 501"));
	}

	@Test
	public void basicCredentialsPassTheContainer() throws Exception
	{
		// Builds a context that demands BASIC authentication for role client on every path, with
		// one user in an in-memory store.
		ConstraintSecurityHandler security = new ConstraintSecurityHandler();
		UserStore users = new UserStore();
		users.addUser("user", Credential.getCredential("pass"), new String[] { "client" });
		HashLoginService login = new HashLoginService("wstk");
		login.setUserStore(users);
		security.setLoginService(login);
		security.setAuthenticator(new BasicAuthenticator());
		Constraint constraint = new Constraint(Constraint.__BASIC_AUTH, "client");
		constraint.setAuthenticate(true);
		ConstraintMapping mapping = new ConstraintMapping();
		mapping.setConstraint(constraint);
		mapping.setPathSpec("/*");
		security.addConstraintMapping(mapping);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SECURITY);
		context.setSecurityHandler(security);
		Server secured = start(context, new ServerConnector(new Server()));
		try {
			String out = runSampleClient(url("http", secured), "BASIC");
			assertTrue(out, out.contains("Headers set for BASIC mode"));
			assertTrue(out, out.contains("0 : no error detected\nSampleBridge.test2 invoked. "
				+ "Message received : 'incoming message from client'"));

			// A proxy with no authentication info is refused with 401, which shows that the
			// container, not the servlet, checks the credentials.
			WSTKResponse refused = proxy("SampleBridge", url("http", secured)).invoke("test1", new WSTKArgs());
			assertEquals(1, refused.status.code);
			assertTrue(refused.status.message, refused.status.message.contains("HTTP error 401"));
		}
		finally {
			// Stopping in finally frees the extra server even when an assertion fails.
			secured.stop();
		}
	}

	@Test
	public void httpsCallsGoThroughTheJdkTls() throws Exception
	{
		File keystore = new File(tmp.getRoot(), "keystore.p12");
		// keytool makes a self-signed RSA key for localhost, with a subject alternative name so
		// the JDK's host name check accepts the localhost URL; the key is valid for two days.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
			"-alias", "wstk", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
			"-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
			"-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		SslContextFactory.Server ssl = new SslContextFactory.Server();
		ssl.setKeyStorePath(keystore.getPath());
		ssl.setKeyStoreType("PKCS12");
		ssl.setKeyStorePassword("changeit");
		Server https = new Server();
		// The SSL connector is built on the fresh Server, which start then configures and returns.
		https = start(new ServletContextHandler(), new ServerConnector(https, ssl));
		try {
			KeyStore trusted = KeyStore.getInstance("PKCS12");
			trusted.load(new FileInputStream(keystore), "changeit".toCharArray());
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(trusted);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(null, trust.getTrustManagers(), null);
			// Trusting only the generated certificate, this sets the JVM-wide default for every
			// HttpsURLConnection opened later, so it stays in force for later HTTPS calls in the
			// same JVM.
			HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

			WSTKResponse response = proxy("SampleBridge", url("https", https)).invoke("test1", new WSTKArgs());
			assertEquals(0, response.status.code);
			assertEquals("SampleBridge.test1 invoked", response.result.getString());
		}
		finally {
			https.stop();
		}
	}

	@Test
	public void asyncMethodIsPolledByItsId() throws Exception
	{
		WSTKSmartProxy proxy = proxy("FeatureBridge", url);
		WSTKResponse started = proxy.invoke("slow", args("job"));
		// slow sleeps a second, so the first call returns at once with code 3, a slow.<number> job
		// id as its message and an empty result.
		assertEquals(3, started.status.code);
		assertTrue(started.status.message, started.status.message.matches("slow\\.\\d+"));
		assertEquals(0, started.result.getBytes().length);
		String id = started.status.message;

		// Invoking the job id as the method name polls the job; it keeps answering 3 with the same
		// id until slow returns.
		WSTKResponse poll = proxy.invoke(id, new WSTKArgs());
		assertEquals(3, poll.status.code);
		assertEquals(id, poll.status.message);
		while (poll.status.code == 3) {
			Thread.sleep(100);
			poll = proxy.invoke(id, new WSTKArgs());
		}
		assertEquals(0, poll.status.code);
		assertEquals("slow job", poll.result.getString());
		// Once the result has been taken, polling the same id answers 4.
		assertEquals(4, proxy.invoke(id, new WSTKArgs()).status.code);

		// quick has no job id step: it answers 0 with its result on the first call.
		WSTKResponse notAsync = proxy.invoke("quick", new WSTKArgs());
		assertEquals(0, notAsync.status.code);
		assertEquals("quick", notAsync.result.getString());
	}

	@Test
	public void ssoTokenSelectsTheSsoMethod() throws Exception
	{
		WSTKDataOutputStream dos = new WSTKDataOutputStream();
		dos.writeStruct(new WSTKArgs());
		// The adapter is called directly, with compressed args as the servlet would pass the body;
		// the reply is read uncompressed, result var first and then status.
		byte[] data = new WSTKCompressedData(dos).getData();
		WSTKBridgeAdapter adapter = new WSTKBridgeAdapter();
		// A non-empty token runs whoAmISSO and puts the token in the text; null and the empty
		// string both run whoAmI.
		String[] tokens = { "tok", null, "" };
		String[] results = { "token tok", "no token", "no token" };
		for (int i = 0; i < tokens.length; i++) {
			WSTKDataInputStream reply = new WSTKDataInputStream(adapter.callBridge("FeatureBridge", "whoAmI", data, tokens[i]));
			assertEquals(results[i], ((WSTKVar)reply.readStruct(WSTKVar.class)).getString());
			assertEquals(0, ((WSTKInvocationStatus)reply.readStruct(WSTKInvocationStatus.class)).code);
		}
	}

	@Test
	public void streamedRequestCarriesTheBlob() throws Exception
	{
		WSTKArgs args = args("blob");
		args.setStreamingMode(2);
		args.setExtraBlobHandler(new ExtraBlobHandler()
		{
			private byte[][] _chunks = { "first ".getBytes(), "second".getBytes() };
			private int _next = 0;

			// This must equal the bytes the chunks give: "first " and "second" are 6 bytes each,
			// 12 in all, and upload reads exactly that many.
			public int totalSize() { return 12; }

			// Returns the two chunks in turn, then null to end the blob.
			public byte[] read() { return _next < _chunks.length ? _chunks[_next++] : null; }
		});
		WSTKResponse response = proxy("FeatureBridge", url).invoke("upload", args);
		assertEquals(response.status.message, 0, response.status.code);
		assertEquals("blob=first second", response.result.getString());
	}

	@Test
	public void streamedReplyCarriesResultAndStatus() throws Exception
	{
		WSTKArgs args = args("streamed");
		args.setStreamingMode(4);
		// Mode 4 is the streamed-out path: download writes the result var itself, and the status
		// that follows carries the method name.
		WSTKResponse response = proxy("FeatureBridge", url).invoke("download", args);
		assertEquals(0, response.status.code);
		assertEquals("download", response.status.methodName);
		assertEquals("STREAMED", response.result.getString());
	}

	@Test
	public void structsTravelAsArgumentsAndResults() throws Exception
	{
		Folder folder = new Folder();
		// The nested sub-folder shows that renameFolder decodes the whole struct from its byte[]
		// argument and that the result brings it back.
		folder.subFolders.add(new Folder());
		WSTKArgs args = new WSTKArgs();
		args.addArg(folder);
		args.addArg("renamed");
		WSTKSmartProxy proxy = proxy("FeatureBridge", url);
		WSTKResponse response = proxy.invoke("renameFolder", args);
		assertEquals(response.status.message, 0, response.status.code);
		Folder renamed = (Folder)response.result.getStruct(Folder.class);
		assertEquals("renamed", renamed.name);
		assertEquals(1, renamed.subFolders.size());

		FeatureBridge.TypedDocument doc = new FeatureBridge.TypedDocument();
		doc.name = "typed";
		WSTKArgs typedArgs = new WSTKArgs();
		// true sends the document as a typed struct, so echoTyped can rebuild it through
		// FeatureBridge.FACTORY.
		typedArgs.addArg(doc, true);
		response = proxy.invoke("echoTyped", typedArgs);
		assertEquals(response.status.message, 0, response.status.code);
		assertEquals("typed", ((FeatureBridge.TypedDocument)response.result.getTypedStruct(FeatureBridge.FACTORY)).name);
	}

	private static String objectRef(WSTKSmartProxy sample) throws Exception
	{
		WSTKResponseStream stream = sample.getDataInputStream("testObjectRef", args("kept or not"));
		// The first UTF-8 string of the reply is skipped; the second is the object reference.
		stream.dataStream.readUTF8String();
		return stream.dataStream.readUTF8String();
	}

	@Test
	public void idleDynamicObjectIsEvicted() throws Exception
	{
		WSTKSmartProxy sample = proxy("SampleBridge", url);
		WSTKSmartProxy idle = sample.createObjectProxy(objectRef(sample));
		WSTKSmartProxy kept = sample.createObjectProxy(objectRef(sample));
		// Calls the kept object every two seconds, for about 16 seconds in all, while the idle one
		// gets no calls; the idle one is then expected to be gone, with status 1.
		for (int i = 0; i < 8; i++) {
			Thread.sleep(2000);
			assertEquals(0, kept.invoke("getMessage", new WSTKArgs()).status.code);
		}
		WSTKResponse evicted = idle.invoke("getMessage", new WSTKArgs());
		assertEquals(1, evicted.status.code);
		assertTrue(evicted.status.message, evicted.status.message.contains("unavailable"));
	}
}
