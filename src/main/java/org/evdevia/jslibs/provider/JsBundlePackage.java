/*
 * Immutable record tying a JS package name to the bundle that declares it, its location inside
 * that bundle, and the URL prefix it is served under, which may be null.
 */
package org.evdevia.jslibs.provider;

import org.osgi.framework.Bundle;

public class JsBundlePackage {
	private final Bundle bundle;
	private final String name;
	private final String location;
	private final String url;

	public JsBundlePackage(Bundle bundle, String name, String location, String url) {
		super();
		this.bundle = bundle;
		this.name = name;
		this.location = location;
		this.url = url;
	}

	public Bundle getBundle() {
		return bundle;
	}

	public String getName() {
		return name;
	}

	public String getLocation() {
		return location;
	}

	public String getUrl() {
		return url;
	}
}
