/*
 * Answers GET by resolving resourcePath plus the path info through the delegate resolver, and
 * returns 404 when it finds nothing. A found resource gets a content type from the servlet
 * context, a Cache-Control max-age and each matching additional header, and then its body is
 * streamed plain or gzipped. The setters must supply a delegate resolver before the first request.
 */
package org.evdevia.util.http;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves what the delegate resolver finds for resourcePath plus the request's path info, e.g.
 * "/lib/x.js" for GET /lib/x.js under the alias /lib. The body is gzip-encoded when the request
 * accepts it, unless its mime type is excluded.
 */
public class ResourceServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final int BUFFER_SIZE = 8192;

	private HttpResourceResolver delegateResolver;
	private String resourcePath = "";
	// Changed by updated() from the configuration thread while requests are served.
	private volatile int maxAgeSeconds;
	private Set<String> excludeMimeTypes = Collections.emptySet();
	private List<AdditionalHeader> additionalHeaders = Collections.emptyList();

	public void setDelegateResolver(HttpResourceResolver delegateResolver) {
		this.delegateResolver = delegateResolver;
	}

	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}

	public void setMaxAgeSeconds(int maxAgeSeconds) {
		this.maxAgeSeconds = maxAgeSeconds;
	}

	public void setExcludeMimeTypes(Set<String> excludeMimeTypes) {
		this.excludeMimeTypes = excludeMimeTypes;
	}

	public void setAdditionalHeaders(List<AdditionalHeader> additionalHeaders) {
		this.additionalHeaders = additionalHeaders;
	}

	@Override
	public String getServletInfo() {
		return "ResourceServlet [" + resourcePath + "]";
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// With no path info, as for a request to the alias itself, only the bare resourcePath is
		// resolved.
		String path = (req.getPathInfo() == null) ? resourcePath : (resourcePath + req.getPathInfo());
		HttpResource resource = delegateResolver.resolveResource(path, BUFFER_SIZE);
		if (resource == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// The container's mime mapping may give null; then no content type is set, and only
		// additional headers with a null mime pattern apply.
		String mimeType = getServletContext().getMimeType(path);
		if (mimeType != null) {
			resp.setContentType(mimeType);
		}
		resp.setHeader("Cache-Control", "max-age=" + maxAgeSeconds);
		for (AdditionalHeader header : additionalHeaders) {
			if (header.matches(path, mimeType)) {
				resp.setHeader(header.getName(), header.getValue());
			}
		}

		String acceptEncoding = req.getHeader("Accept-Encoding");
		// Any Accept-Encoding value that contains the substring gzip selects compression. All
		// headers are set before the output stream is written.
		if (acceptEncoding != null && acceptEncoding.contains("gzip") && !excludeMimeTypes.contains(mimeType)) {
			resp.setHeader("Content-Encoding", "gzip");
			GZIPOutputStream out = new GZIPOutputStream(resp.getOutputStream(), BUFFER_SIZE);
			resource.writeTo(out);
			// finish writes the gzip trailer without closing the response stream, which is left to
			// the container.
			out.finish();
		} else {
			resource.writeTo(resp.getOutputStream());
		}
	}
}
