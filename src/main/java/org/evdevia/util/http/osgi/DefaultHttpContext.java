package org.evdevia.util.http.osgi;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpContext;

/**
 * The one HttpContext shared by all servlets: no security check, no resources of its own, and mime
 * types left to the container.
 */
public class DefaultHttpContext implements HttpContext {
	/**
	 * Servlets registered with the same HttpContext object share one ServletContext, so only this
	 * instance is handed out.
	 */
	private static final DefaultHttpContext INSTANCE = new DefaultHttpContext();

	public static DefaultHttpContext getInstance() {
		return INSTANCE;
	}

	@Override
	public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) {
		return true;
	}

	@Override
	public URL getResource(String name) {
		return null;
	}

	@Override
	public String getMimeType(String name) {
		// A null result makes the HttpService use its own mime type mapping.
		return null;
	}
}
