package org.evdevia.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an open stream with a buffer of the given size; the stream is closed once written.
 */
public class InputStreamHttpResource implements HttpResource {
	private final InputStream inputStream;
	private final int bufferSize;

	public InputStreamHttpResource(InputStream inputStream, int bufferSize) {
		super();
		this.inputStream = inputStream;
		this.bufferSize = bufferSize;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[bufferSize];
			int n;
			// Stops only when read returns -1, so bufferSize must be at least 1.
			while ((n = inputStream.read(buffer)) >= 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			// Closed even when a read or write fails.
			inputStream.close();
		}
	}
}
