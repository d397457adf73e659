package org.evdevia.util.http;

import java.io.IOException;

/**
 * Resolves a request path to a resource; null when there is none.
 */
public interface HttpResourceResolver {
	/**
	 * bufferSize is the copy buffer size the returned resource should use when it is written.
	 */
	HttpResource resolveResource(String finalPath, int bufferSize) throws IOException;
}
