package org.evdevia.util.http;

import java.util.regex.Pattern;

/**
 * A header that ResourceServlet adds to a response whose path and mime type match the patterns; a
 * null pattern matches everything.
 */
public class AdditionalHeader {
	private final String name;
	private final String value;
	private final Pattern pathPattern;
	private final Pattern mimeTypePattern;

	public AdditionalHeader(String name, String value, Pattern pathPattern, Pattern mimeTypePattern) {
		super();
		this.name = name;
		this.value = value;
		this.pathPattern = pathPattern;
		this.mimeTypePattern = mimeTypePattern;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public boolean matches(String path, String mimeType) {
		return matches(pathPattern, path) && matches(mimeTypePattern, mimeType);
	}

	private static boolean matches(Pattern pattern, String s) {
		// The whole string must match, not just a part of it. A null path or mime type passes only
		// a null pattern.
		return pattern == null || (s != null && pattern.matcher(s).matches());
	}
}
