/*
 * Plain holder for a ByteBuffer, a byte array and their shared size.
 */
package com.telsavo.media;

import java.nio.ByteBuffer;

public class BufObj {

	public ByteBuffer dbuffer;
	
	public byte byteArray[];
	
	public int size;
}
