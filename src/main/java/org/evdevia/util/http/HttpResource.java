package org.evdevia.util.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A resolved resource that ResourceServlet writes into the response body.
 */
public interface HttpResource {
	/**
	 * Writes the whole resource and releases what it holds.
	 */
	void writeTo(OutputStream out) throws IOException;
}
