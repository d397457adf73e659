/*
 * Settings read by JsResourceResolver and JsPackageListener: whether minified variants are tried
 * first, and the cache max-age given to servlets.
 */
package org.evdevia.jslibs.provider;

public class ProviderConfiguration {
	/**
	 * Defaults to false here, while updated() uses true when the key is missing.
	 */
	private boolean deliverMinified;
	private int maxAgeSeconds = 3600;

	public boolean isDeliverMinified() {
		return deliverMinified;
	}

	public void setDeliverMinified(boolean deliverMinified) {
		this.deliverMinified = deliverMinified;
	}

	public int getMaxAgeSeconds() {
		return maxAgeSeconds;
	}

	public void setMaxAgeSeconds(int maxAgeSeconds) {
		this.maxAgeSeconds = maxAgeSeconds;
	}

	@Override
	public String toString() {
		return "ProviderConfiguration [deliverMinified=" + deliverMinified + ", maxAgeSeconds=" + maxAgeSeconds + "]";
	}

}
