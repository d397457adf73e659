/*
 * Adapts a servlet request path to JsModuleResolver: splits off the extension at the last dot and
 * asks for the minified variant first when the current configuration says so.
 */
package org.evdevia.jslibs.provider;

import java.io.IOException;
import java.io.InputStream;

import org.evdevia.util.http.HttpResource;
import org.evdevia.util.http.HttpResourceResolver;
import org.evdevia.util.http.InputStreamHttpResource;

public class JsResourceResolver implements HttpResourceResolver {
	private final JsModuleResolver jsModuleResolver;

	public JsResourceResolver(JsModuleResolver jsModuleResolver) {
		super();
		this.jsModuleResolver = jsModuleResolver;
	}

	@Override
	public HttpResource resolveResource(String finalPath, int bufferSize) throws IOException {
		// For "/js/lib/a.js", path is "/js/lib/a" and ext is ".js"; without a dot, ext is null and
		// the bare name is tried.
		int dpos = finalPath.lastIndexOf('.');
		String path;
		String ext;
		if (dpos < 0) {
			path = finalPath;
			ext = null;
		} else {
			path = finalPath.substring(0, dpos);
			ext = finalPath.substring(dpos);
		}

		InputStream is = jsModuleResolver.resolveUrl(path, ext, jsModuleResolver.getConfiguration().isDeliverMinified());
		if (is == null) {
			return null;
		}
		return new InputStreamHttpResource(is, bufferSize);
	}
}
