/*
 * Keeps a registry of JS packages by name and by URL prefix, and turns a request path into a
 * stream read from the owning bundle. JsPackageListener adds and removes packages as bundles start
 * and stop, and JsResourceResolver calls resolveUrl for each request. resolveUrl finds the package
 * by the longest registered URL prefix and opens the resource under OSGI-INF/webapp. The maps and
 * the configuration are guarded by this object's monitor, and resolveUrl holds it only during the
 * prefix lookup.
 */
package org.evdevia.jslibs.provider;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsModuleResolver {
	private static final Logger log = LoggerFactory.getLogger(JsModuleResolver.class);

	/**
	 * Keyed by package name; a later bundle registering the same name takes the entry over.
	 */
	private final Map<String, JsBundlePackage> jsPackages = new HashMap<String, JsBundlePackage>();
	/**
	 * Keyed by URL prefix such as "/js/lib"; packages without a URL are left out.
	 */
	private final Map<String, JsBundlePackage> jsPackagesByUrl = new HashMap<String, JsBundlePackage>();
	private ProviderConfiguration configuration;

	public synchronized boolean addJsPackage(JsBundlePackage bundlePackage) {
		log.info("Registering package [{}] from bundle [{}] with location [{}].", bundlePackage.getName(), bundlePackage.getBundle(), bundlePackage.getLocation());
		// When the same bundle registers the name again, the name entry is already replaced, but
		// false is returned and the URL map is left unchanged.
		JsBundlePackage old = jsPackages.put(bundlePackage.getName(), bundlePackage);
		if (old != null) {
			if (old.getBundle() == bundlePackage.getBundle()) {
				return false;
			}
			log.warn("Replaced package [{}] from bundle [{}] with package from bundle [{}].", bundlePackage.getName(), old.getBundle(), bundlePackage.getBundle());
		}
		if (bundlePackage.getUrl() != null) {
			jsPackagesByUrl.put(bundlePackage.getUrl(), bundlePackage);
		}
		return true;
	}

	public synchronized boolean removeJsPackage(JsBundlePackage bundlePackage) {
		log.info("Deregistering package [{}] from bundle [{}] with location [{}].", bundlePackage.getName(), bundlePackage.getBundle(), bundlePackage.getLocation());
		// Entries that another bundle has taken over since stay, and false tells that the url did.
		JsBundlePackage old = jsPackages.get(bundlePackage.getName());
		if (old == null) {
			log.warn("Cannot find package [{}] from bundle [{}] to be deregistered.", bundlePackage.getName(), bundlePackage.getBundle());
		} else if (old.getBundle() == bundlePackage.getBundle()) {
			jsPackages.remove(bundlePackage.getName());
		}
		if (bundlePackage.getUrl() != null) {
			old = jsPackagesByUrl.get(bundlePackage.getUrl());
			if (old == null || old.getBundle() != bundlePackage.getBundle()) {
				return false;
			}
			jsPackagesByUrl.remove(bundlePackage.getUrl());
		}
		return true;
	}

	public synchronized void clear() {
		jsPackages.clear();
		jsPackagesByUrl.clear();
	}

	public synchronized ProviderConfiguration getConfiguration() {
		return configuration;
	}

	public synchronized void setConfiguration(ProviderConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * Tries the whole path, then each shorter prefix ending before a slash: "/lib/a/b" looks up
	 * "/lib/a/b", "/lib/a", then "/lib". The slash at index 0 ends the loop, so the empty prefix
	 * is never tried.
	 */
	private synchronized JsBundlePackage findPackageByUrl(String path) {
		JsBundlePackage ret = jsPackagesByUrl.get(path);
		int spos = path.length() - 1;
		while (ret == null && (spos = path.lastIndexOf('/', spos)) > 0) {
			ret = jsPackagesByUrl.get(path.substring(0, spos));
			--spos;
		}
		return ret;
	}

	public InputStream resolveUrl(String path, String ext, boolean tryMinified) throws IOException {
		int spos = path.indexOf('/');
		// indexOf returns -1 when there is no slash at all, and that is rejected too.
		if (spos != 0) {
			throw new IllegalArgumentException("JS module path [" + path + "] does not contain a slash at the first position.");
		}

		JsBundlePackage bundlePackage = findPackageByUrl(path);
		if (bundlePackage == null) {
			log.warn("JS resource URL [" + path + "] does not match a registered package.");
			return null;
		}
		String res = "OSGI-INF/webapp" + path;
		URL url = null;
		if (tryMinified) {
			// With ext ".js", the path "/lib/a/b" is first tried as
			// "OSGI-INF/webapp/lib/a/b.min.js", then as "OSGI-INF/webapp/lib/a/b.js".
			String ures = (ext == null) ? (res + ".min") : (res + ".min" + ext);
			url = bundlePackage.getBundle().getResource(ures);
		}
		if (url == null) {
			String ures = (ext == null) ? res : (res + ext);
			url = bundlePackage.getBundle().getResource(ures);
		}
		if (url == null) {
			log.warn("Cannot find resource [" + res + "] in JS package [" + bundlePackage.getName() + "].");
			return null;
		}
		return url.openStream();
	}
}
