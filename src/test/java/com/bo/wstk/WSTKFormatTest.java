/*
 * Checks the wire format without a server. Each WSTKArgs is serialized, compressed, inflated and
 * read back, then its type codes, values and parameter classes are compared. A hand-built byte
 * sequence checks decoding and byte-exact re-encoding, and getter errors are checked by their
 * messages.
 */
package com.bo.wstk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.bo.wstk.bridge.WSTKArgs;
import com.bo.wstk.bridge.WSTKVar;
import com.bo.wstk.sample.Document;
import com.bo.wstk.sample.Folder;
import com.bo.wstk.streams.WSTKDataInputStream;
import com.bo.wstk.streams.WSTKDataOutputStream;
import com.bo.wstk.streams.compression.WSTKCompressedData;
import com.bo.wstk.streams.compression.WSTKUncompressedData;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * WSTKArgs and WSTKVar through the wire format, as WSTKSmartProxy writes them and Bridge reads them.
 */
public class WSTKFormatTest
{
	private static WSTKArgs sendAndReceive(WSTKArgs args) throws Exception
	{
		WSTKDataOutputStream dos = new WSTKDataOutputStream();
		dos.writeStruct(args);
		// Passing the bytes through compression and inflation, as an HTTP call does, shows they
		// survive both steps and not just serialization.
		byte[] data = new WSTKUncompressedData(new WSTKCompressedData(dos).getData()).getData();
		return (WSTKArgs)new WSTKDataInputStream(data).readStruct(WSTKArgs.class);
	}

	@Test
	public void everyConstructedTypeCodeSurvivesTheWire() throws Exception
	{
		Folder folder = new Folder();
		folder.name = "F";
		folder.id = 3;
		folder.subFolders.add(new Folder());
		FeatureBridge.TypedDocument doc = new FeatureBridge.TypedDocument();
		doc.content = "typed";

		WSTKArgs args = new WSTKArgs();
		args.addArg(-7);
		args.addArg(new byte[] { 1, 2, 3 });
		args.addArg("h\u00e9llo \u20ac");
		args.addArg(true);
		args.addArg(2.5d);
		args.addArg(1.5f);
		args.addArg((byte)-3);
		args.addArg(folder);
		args.addArg(doc, true);

		WSTKArgs read = sendAndReceive(args);
		List vars = (List)read.getArgs();
		// There is one code per addArg overload, in call order; the typed struct added with true
		// gets a code of its own, different from the plain struct's.
		int[] codes = { 1, 3, 4, 5, 8, 9, 10, 15, 16 };
		for (int i = 0; i < codes.length; i++)
			assertEquals(codes[i], ((WSTKVar)vars.get(i)).type);
		assertEquals(-7, read.getInt(0));
		assertArrayEquals(new byte[] { 1, 2, 3 }, read.getBinaryArray(1));
		assertEquals("h\u00e9llo \u20ac", read.getString(2));
		assertEquals(true, read.getBoolean(3));
		assertEquals(2.5d, read.getDouble(4), 0);
		assertEquals(1.5f, read.getFloat(5), 0);
		assertEquals(-3, read.getByte(6));

		WSTKInvocationStatus status = new WSTKInvocationStatus();
		// Struct args, plain or typed, map to byte[] parameters, which is why FeatureBridge
		// methods take their structs as byte arrays; the status class is appended last.
		assertArrayEquals(new Class[] { int.class, byte[].class, String.class, boolean.class, double.class,
			float.class, byte.class, byte[].class, byte[].class, WSTKInvocationStatus.class }, read.getClasses(status));
		// Without a status argument, getClasses gives the same list, status class included.
		assertArrayEquals(read.getClasses(status), read.getClasses());
		Folder f = (Folder)((WSTKVar)vars.get(7)).getStruct(Folder.class);
		assertEquals("F", f.name);
		assertEquals(3, f.id);
		assertEquals(1, f.subFolders.size());
		Document d = (Document)((WSTKVar)vars.get(8)).getTypedStruct(FeatureBridge.FACTORY);
		assertEquals(FeatureBridge.TypedDocument.class, d.getClass());
		assertEquals("typed", d.content);
	}

	@Test
	public void codesThatOnlyOtherWritersMakeAreRead() throws Exception
	{
		WSTKDataOutputStream dos = new WSTKDataOutputStream();
		// The leading 4 is followed by four vars, each a short code and its payload: an ISO-8859-1
		// string, a short read back as an int, an int, and a code with no payload that reads as a
		// null value.
		dos.writeInt(4);
		dos.writeShort(2);
		dos.writeString("latin \u00e9");
		dos.writeShort(6);
		dos.writeShort(-5);
		dos.writeShort(13);
		dos.writeInt(42);
		dos.writeShort(0);

		WSTKArgs args = (WSTKArgs)new WSTKDataInputStream(dos.toByteArray()).readStruct(WSTKArgs.class);
		assertEquals("latin \u00e9", args.getString(0));
		assertEquals(-5, args.getInt(1));
		assertEquals(42, args.getInt(2));
		assertEquals(null, ((WSTKVar)((List)args.getArgs()).get(3)).value);

		WSTKDataOutputStream back = new WSTKDataOutputStream();
		back.writeStruct(args);
		// Writing the parsed args again must reproduce the input bytes exactly, codes included.
		assertArrayEquals(dos.toByteArray(), back.toByteArray());
	}

	private static void assertFails(String message, Callable<?> getter)
	{
		try {
			getter.call();
			// fail throws AssertionError, which the catch of Exception does not take, so a getter
			// that returns normally still fails the test.
			fail("no error for " + message);
		}
		catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void gettersRejectWrongTypesAndIndexes() throws Exception
	{
		WSTKArgs args = new WSTKArgs();
		args.addArg("text");
		args.addArg(1);
		assertFails("arg type mismatch", () -> args.getString(1));
		assertFails("arg type mismatch", () -> args.getInt(0));
		assertFails("arg type mismatch", () -> args.getBinaryArray(0));
		assertFails("arg type mismatch", () -> args.getBoolean(0));
		assertFails("arg type mismatch", () -> args.getDouble(0));
		assertFails("arg type mismatch", () -> args.getFloat(0));
		assertFails("arg type mismatch", () -> args.getByte(0));
		// Index 2 is one past the last of the two args.
		assertFails("arg index out of bound", () -> args.getString(2));
		assertFails("arg index out of bound", () -> args.getInt(2));
	}
}
