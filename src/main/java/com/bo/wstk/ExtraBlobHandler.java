package com.bo.wstk;

/**
 * Supplies the extra blob that a streamed request (WSTKArgs streaming mode 2) sends after its
 * arguments. Implemented by the caller of the client library.
 */
public interface ExtraBlobHandler
{
	/**
	 * Total size in bytes of the blob, sent as the WSTKExtraBlob-Size header.
	 */
	public int totalSize();

	/**
	 * The next chunk of the blob, or null at its end.
	 */
	public byte[] read() throws Exception;
}
