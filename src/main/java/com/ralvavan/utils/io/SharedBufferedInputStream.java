package com.ralvavan.utils.io;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * A buffered stream that reads into a buffer the caller owns, so decodes share one buffer.
 */
public class SharedBufferedInputStream extends BufferedInputStream {

	public SharedBufferedInputStream(InputStream in, byte[] sharedBuffer) {
		super(in, 1);
		buf = sharedBuffer;
	}
}
