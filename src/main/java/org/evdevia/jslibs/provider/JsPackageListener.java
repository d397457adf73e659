/*
 * Activator that watches bundles for an X-Jslibs-Package header, registers each declared package
 * with a shared JsModuleResolver and exposes each package URL through its own ResourceServlet on
 * the HttpService. Bundle events drive registration, service events track which HttpService is in
 * use, and ConfigurationAdmin updates arrive through updated(). Servlets stay in resourceServlets
 * whether or not an HttpService is held, and are exported or withdrawn as that service comes and
 * goes. State shared between these callbacks is guarded by this object's monitor.
 */
package org.evdevia.jslibs.provider;

import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.evdevia.util.http.AdditionalHeader;
import org.evdevia.util.http.ResourceServlet;
import org.evdevia.util.http.osgi.DefaultHttpContext;
import org.evdevia.util.lang.Pair;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.http.HttpService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsPackageListener implements BundleListener, BundleActivator, ManagedService, ServiceListener {
	private static final Logger log = LoggerFactory.getLogger(JsPackageListener.class);
	/**
	 * Persistent identity used both to read ConfigurationAdmin and to register this object as a
	 * ManagedService.
	 */
	private static final String CONFIG_PID = "org.evdevia.jslibs.provider";
	/**
	 * Image types handed to every servlet through setExcludeMimeTypes.
	 */
	private static final Set<String> EXCLUDE_MIME_TYPES = new HashSet<String>();
	private static final List<AdditionalHeader> ADDITIONAL_HEADERS;

	static {
		EXCLUDE_MIME_TYPES.add("image/png");
		EXCLUDE_MIME_TYPES.add("image/gif");
		EXCLUDE_MIME_TYPES.add("image/jpeg");
		EXCLUDE_MIME_TYPES.add("image/tiff");

		// One extra header, X-Frame-Options SAMEORIGIN, attached with a pattern matching
		// text/html.
		ADDITIONAL_HEADERS = Arrays.asList(new AdditionalHeader[] { new AdditionalHeader("X-Frame-Options", "SAMEORIGIN", null, Pattern.compile("text/html")) });
	}

	/**
	 * Single resolver shared by the bundle callbacks and every servlet's JsResourceResolver, so
	 * all servlets see the same registry and configuration.
	 */
	private final JsModuleResolver moduleResolver = new JsModuleResolver();

	private BundleContext bundleContext;
	private ServiceRegistration managedServiceRegistration;
	private final Map<String, Pair<ServiceRegistration, ResourceServlet>> httpServletServices = new HashMap<String, Pair<ServiceRegistration, ResourceServlet>>();

	/**
	 * The HttpService currently in use and the reference it was obtained through; both are null
	 * while none is held.
	 */
	private ServiceReference httpServiceReference;
	private HttpService httpService;
	/**
	 * Servlets by URL alias, kept even while no HttpService is held so they can be exported later.
	 */
	private final Map<String, ResourceServlet> resourceServlets = new HashMap<String, ResourceServlet>();

	public JsPackageListener() {
		// Defaults apply until ConfigurationAdmin delivers values through updated().
		moduleResolver.setConfiguration(new ProviderConfiguration());
	}

	private void registerResourceServlet(String url, ResourceServlet servlet) {
		// Failures are only logged, so one alias that cannot be registered does not stop the
		// others from being exported.
		try {
			log.info("Exporting resource servlet [{}] as [{}]", servlet.getServletInfo(), url);
			httpService.registerServlet(url, servlet, null, DefaultHttpContext.getInstance());
		} catch (Exception e1) {
			log.error("Error exporting resource servlet [" + servlet.getServletInfo() + "] as [" + url + "]", e1);
		}
	}

	private void deregisterResourceServlet(String url, ResourceServlet servlet) {
		try {
			log.info("Deactivating resource servlet [{}] as [{}]", servlet.getServletInfo(), url);
			httpService.unregister(url);
		} catch (Exception e1) {
			log.error("Error deactivating resource servlet [" + servlet.getServletInfo() + "] as [" + url + "]", e1);
		}
	}

	/**
	 * Servlets created before any HttpService appeared are kept in resourceServlets and exported
	 * here; an HttpService already in use gives them up and is released first.
	 */
	private synchronized void registerAllResourceServlets(ServiceReference ref) {
		deregisterAllResourceServlets();
		httpServiceReference = ref;
		// getService counts a use of the service, balanced by ungetService in
		// deregisterAllResourceServlets.
		httpService = (HttpService) bundleContext.getService(ref);
		for (Map.Entry<String, ResourceServlet> e : resourceServlets.entrySet()) {
			registerResourceServlet(e.getKey(), e.getValue());
		}
	}

	private synchronized void deregisterAllResourceServlets() {
		if (httpService == null) {
			return;
		}
		// The map entries stay, so a later HttpService can export the same servlets again.
		for (Map.Entry<String, ResourceServlet> e : resourceServlets.entrySet()) {
			deregisterResourceServlet(e.getKey(), e.getValue());
		}
		bundleContext.ungetService(httpServiceReference);
		httpServiceReference = null;
		httpService = null;
	}

	@Override
	public void serviceChanged(ServiceEvent event) {
		ServiceReference ref = event.getServiceReference();
		switch (event.getType()) {
		// Any newly registered HttpService takes over; the listener filter admits only HttpService
		// registrations.
		case ServiceEvent.REGISTERED:
			registerAllResourceServlets(ref);
			break;
		case ServiceEvent.UNREGISTERING:
			// Only the HttpService in use takes the servlets with it.
			synchronized (this) {
				if (ref.equals(httpServiceReference)) {
					deregisterAllResourceServlets();
				}
			}
			break;
		}
	}

	private void registerBundlePackage(JsBundlePackage bundlePackage) {
		// False means the same bundle already holds this name, so no second servlet is built.
		if (!moduleResolver.addJsPackage(bundlePackage)) {
			return;
		}
		if (bundlePackage.getUrl() != null) {
			ResourceServlet servlet = new ResourceServlet();
			servlet.setDelegateResolver(new JsResourceResolver(moduleResolver));
			servlet.setResourcePath(bundlePackage.getUrl());
			// Max-age is copied from the configuration at creation; updated() later pushes new
			// values into existing servlets.
			servlet.setMaxAgeSeconds(moduleResolver.getConfiguration().getMaxAgeSeconds());
			servlet.setExcludeMimeTypes(EXCLUDE_MIME_TYPES);
			servlet.setAdditionalHeaders(ADDITIONAL_HEADERS);
			synchronized (this) {
				// Recorded before exporting so registerAllResourceServlets can pick it up if no
				// HttpService is held yet.
				resourceServlets.put(bundlePackage.getUrl(), servlet);
				if (httpService != null) {
					registerResourceServlet(bundlePackage.getUrl(), servlet);
				}
			}
		}
	}

	private void deregisterBundlePackage(JsBundlePackage bundlePackage) {
		// A url that another bundle has taken over keeps its servlet.
		if (!moduleResolver.removeJsPackage(bundlePackage)) {
			return;
		}
		if (bundlePackage.getUrl() != null) {
			synchronized (this) {
				ResourceServlet servlet = resourceServlets.remove(bundlePackage.getUrl());
				// Without an HttpService nothing is currently exported, so removing the servlet
				// from the map is enough.
				if (servlet != null && httpService != null) {
					deregisterResourceServlet(bundlePackage.getUrl(), servlet);
				}
			}
		}
	}

	/**
	 * Parses the X-Jslibs-Package header as comma-separated entries of semicolon-separated
	 * stanzas, the first stanza being the package name. For
	 * "mylib;version=1;location=OSGI-INF/webapp/js/mylib" it builds package "mylib" with URL
	 * "/js/mylib", cutting off the 15-character "OSGI-INF/webapp" prefix. Registration and
	 * deregistration both reparse the header, so the same packages are derived on start and on
	 * stop.
	 */
	private void processPackageBundles(Bundle bundle, boolean register) {
		Dictionary<String, String> headers = bundle.getHeaders();
		String xJslibsPackage = headers.get("X-Jslibs-Package");
		if (xJslibsPackage == null) {
			return;
		}
		String[] packages = xJslibsPackage.split(",");
		for (String pkg : packages) {
			String[] stanzas = pkg.split(";");
			// Entries with fewer than three stanzas are skipped, so
			// "mylib;location=OSGI-INF/webapp/js" on its own is ignored.
			if (stanzas.length <= 2) {
				continue;
			}
			String pkgName = stanzas[0].trim();
			String location = null;
			for (int i = 0; i < stanzas.length; ++i) {
				String[] kv = stanzas[i].split("=", 2);
				// The key is compared untrimmed, so a space before "location" gives no match; when
				// the key repeats, the last value wins.
				if (kv.length == 2 && "location".equals(kv[0])) {
					location = kv[1].trim();
				}
			}

			// Locations outside OSGI-INF/webapp are ignored, matching the resource root that
			// resolveUrl reads from.
			if (location != null && location.startsWith("OSGI-INF/webapp")) {
				String url = location.substring(15);
				JsBundlePackage bundlePackage = new JsBundlePackage(bundle, pkgName, location, url);
				if (register) {
					registerBundlePackage(bundlePackage);
				} else {
					deregisterBundlePackage(bundlePackage);
				}
			}
		}
	}

	@Override
	public void bundleChanged(BundleEvent event) {
		// Only STARTED and STOPPED matter; other bundle events are ignored.
		switch (event.getType()) {
		case BundleEvent.STARTED:
			processPackageBundles(event.getBundle(), true);
			break;
		case BundleEvent.STOPPED:
			processPackageBundles(event.getBundle(), false);
			break;
		}
	}

	/**
	 * Any value whose text is not "true", ignoring case, yields false; only a missing key yields
	 * the default.
	 */
	private static final boolean getBoolProp(Dictionary properties, String key, boolean def) {
		Object v = properties.get(key);
		if (v == null) {
			return def;
		}
		return Boolean.parseBoolean(v.toString());
	}

	/**
	 * A value such as "abc" logs a warning and yields the default instead of failing the update.
	 */
	private static final int getIntProp(Dictionary properties, String key, int def) {
		Object v = properties.get(key);
		if (v == null) {
			return def;
		}
		try {
			return Integer.parseInt(v.toString());
		} catch (NumberFormatException e) {
			log.warn("Configuration option [{}] is not a valid integer, falling back to default [{}].", key, def);
			return def;
		}
	}

	@Override
	public void updated(Dictionary properties) throws ConfigurationException {
		// Null means no configuration exists yet, so the current settings stay.
		if (properties == null) {
			return;
		}
		// Missing keys fall back to true and 3600, the same defaults that start writes into
		// ConfigurationAdmin.
		ProviderConfiguration config = new ProviderConfiguration();
		config.setDeliverMinified(getBoolProp(properties, "deliverMinified", true));
		config.setMaxAgeSeconds(getIntProp(properties, "maxAgeSeconds", 3600));
		log.info("Configuration for PID [{}] changed to [{}], clearing cache.", CONFIG_PID, config);

		// JsResourceResolver reads the configuration on every request, so the new deliverMinified
		// applies from the next request without touching the servlets.
		moduleResolver.setConfiguration(config);

		// Max-age is copied into each servlet, so existing servlets need the new value pushed
		// explicitly.
		synchronized (this) {
			for (Map.Entry<String, Pair<ServiceRegistration, ResourceServlet>> e : httpServletServices.entrySet()) {
				e.getValue().getSecond().setMaxAgeSeconds(config.getMaxAgeSeconds());
			}
			for (Map.Entry<String, ResourceServlet> e : resourceServlets.entrySet()) {
				e.getValue().setMaxAgeSeconds(config.getMaxAgeSeconds());
			}
		}
	}

	@Override
	public void start(BundleContext context) throws Exception {
		bundleContext = context;
		// The listener is added before the scan so no bundle starting meanwhile is missed; a
		// bundle seen twice builds no second servlet because addJsPackage returns false for the
		// same bundle.
		context.addBundleListener(this);

		// Get current bundles
		Bundle[] bundles = context.getBundles();
		for (Bundle bundle : bundles) {
			if (bundle.getState() == Bundle.ACTIVE) {
				processPackageBundles(bundle, true);
			}
		}

		// Get current HTTP service
		String filter = "(objectClass=" + HttpService.class.getName() + ")";
		ServiceReference ref = context.getServiceReference(HttpService.class.getName());
		if (ref != null) {
			// Only the first HttpService found is used; a later REGISTERED event replaces it and
			// releases the earlier reference.
			registerAllResourceServlets(ref);
		}

		context.addServiceListener(this, filter);

		// Get current configuration
		ServiceReference cmRef = context.getServiceReference(ConfigurationAdmin.class.getName());
		if (cmRef != null) {
			ConfigurationAdmin cm = (ConfigurationAdmin) context.getService(cmRef);
			try {
				Configuration config = cm.getConfiguration(CONFIG_PID);
				if (config != null) {
					Dictionary<String, Object> params = config.getProperties();
					if (params == null) {
						params = new Hashtable<String, Object>();
					}
					boolean needUpdate = false;

					// Missing defaults are written back so they appear in the stored
					// configuration; update runs only when something was added.
					if (params.get("deliverMinified") == null) {
						needUpdate = true;
						params.put("deliverMinified", "true");
					}

					if (params.get("maxAgeSeconds") == null) {
						needUpdate = true;
						params.put("maxAgeSeconds", "3600");
					}

					if (needUpdate) {
						log.info("Updating configuration for PID [{}]", CONFIG_PID);
						config.update(params);
					}
				}
			} finally {
				context.ungetService(cmRef);
			}
		}

		Dictionary<String, String> params = new Hashtable<String, String>();
		params.put(Constants.SERVICE_PID, CONFIG_PID);
		// Registering as a ManagedService makes ConfigurationAdmin call updated() with the stored
		// properties, or with null if none exist.
		managedServiceRegistration = context.registerService(ManagedService.class.getName(), this, params);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Removing the ManagedService and both listeners first keeps callbacks from arriving while
		// state is torn down.
		if (managedServiceRegistration != null) {
			managedServiceRegistration.unregister();
			managedServiceRegistration = null;
		}
		context.removeBundleListener(this);
		context.removeServiceListener(this);
		deregisterAllResourceServlets();
		bundleContext = null;

		moduleResolver.clear();

		synchronized (this) {
			for (Map.Entry<String, Pair<ServiceRegistration, ResourceServlet>> e : httpServletServices.entrySet()) {
				log.info("Deregistering JS resource HttpServlet for package [{}].", e.getKey());
				e.getValue().getFirst().unregister();
			}
			httpServletServices.clear();
		}
	}
}
