/*
 * Starts one Felix framework for all tests on a free local port. It installs the prebuilt bundles,
 * starts those that are not fragments except the provider, then adds a generated package bundle
 * and starts the provider last. Each test asks over HTTP through await, which polls until the
 * expected answer arrives or ten seconds pass. Tests share this framework. Each test that stops a
 * bundle or changes the configuration restores it in a finally block, so that later tests in any
 * order see the defaults.
 */
package org.evdevia.jslibs.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;

import org.apache.felix.framework.Felix;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.http.HttpService;

/**
 * Runs the provider bundle that the build made in a real Felix, beside the HttpService and
 * ConfigAdmin bundles of target/felix/bundle, and asks it over HTTP.
 */
public class JsPackageListenerIT {
	/**
	 * Serves both as the provider bundle's symbolic name and as the configuration PID.
	 */
	private static final String PID = "org.evdevia.jslibs.provider";
	private static Felix felix;
	private static BundleContext context;
	private static int port;
	private static Bundle provider;
	/**
	 * Kept so tests can stop and start the bundle whose symbolic name is
	 * org.apache.felix.http.jetty, and load its HttpService class.
	 */
	private static Bundle jetty;
	private static Bundle packageBundle;

	@BeforeClass
	public static void startFelix() throws Exception {
		// Binding port 0 lets the OS pick a free port. The socket is closed right away, so that
		// the HTTP bundle can bind the same port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, "target/felix-it");
		// Wipes target/felix-it on the first init, so that bundles left by an earlier run are not
		// reused.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// The test and the bundles share one ConfigurationAdmin class.
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.cm;version=1.6.0");
		config.put("org.osgi.service.http.port", String.valueOf(port));
		config.put("org.apache.felix.http.host", "127.0.0.1");
		felix = new Felix(config);
		felix.start();
		context = felix.getBundleContext();
		for (File file : new File("target/felix/bundle").listFiles()) {
			if (!file.getName().contains("fileinstall")) {
				context.installBundle(file.toURI().toString());
			}
		}
		for (Bundle bundle : context.getBundles()) {
			// The provider is only remembered here, not started, so that it starts after the
			// package bundle exists.
			if (PID.equals(bundle.getSymbolicName())) {
				provider = bundle;
			} else if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
				bundle.start();
			}
			if ("org.apache.felix.http.jetty".equals(bundle.getSymbolicName())) {
				jetty = bundle;
			}
		}
		// This is installed after the loop, so the loop above never starts it.
		packageBundle = context.installBundle(writePackageBundle().toURI().toString());
		packageBundle.start();
		// Started last, so the package bundle is already ACTIVE.
		provider.start();
	}

	@AfterClass
	public static void stopFelix() throws Exception {
		felix.stop();
		felix.waitForStop(10000);
	}

	private static File writePackageBundle() throws IOException {
		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attributes.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
		attributes.putValue(Constants.BUNDLE_SYMBOLICNAME, "testlib");
		// "short" has two parts only and "outside" lies outside OSGI-INF/webapp: both are skipped, though
		// their files are there.
		attributes.putValue("X-Jslibs-Package", "testlib;version=1.0;location=OSGI-INF/webapp/testlib,short;location=OSGI-INF/webapp/short,outside;version=1.0;location=OSGI-INF/static/outside");
		// The array alternates entry name and content, read two at a time. a.js holds "plain" and
		// a.min.js holds "min", so a test can tell which file was delivered.
		String[] files = { "testlib/a.js", "plain", "testlib/a.min.js", "min", "testlib/b.js", "b", "testlib/page.html", "<p>page</p>", "testlib/img.png", "PNG", "short/s.js", "s", "outside/o.js", "o" };
		File jar = new File("target/it-package.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
			for (int i = 0; i < files.length; i += 2) {
				out.putNextEntry(new ZipEntry("OSGI-INF/webapp/" + files[i]));
				out.write(files[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return jar;
	}

	private static HttpURLConnection open(String path, String acceptEncoding) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		if (acceptEncoding != null) {
			connection.setRequestProperty("Accept-Encoding", acceptEncoding);
		}
		return connection;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer)) >= 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Asks until the header, or with a null header "status body", is as expected: bundle and
	 * configuration events reach the provider asynchronously.
	 */
	private static HttpURLConnection await(String path, String header, String expected) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			HttpURLConnection connection = open(path, null);
			String got;
			try {
				int status = connection.getResponseCode();
				// A 200 gives "200 " plus the body, for example "200 b", and any other status
				// gives only its number, for example "404". With a header name, got is that
				// header's value, or null if it is absent.
				got = (header != null) ? connection.getHeaderField(header) : (status == 200) ? ("200 " + read(connection.getInputStream())) : String.valueOf(status);
			} catch (IOException e) {
				// A refused connection, for example while Jetty restarts, becomes the exception
				// text. That text never equals expected, so polling continues.
				got = e.toString();
			}
			// Once the deadline has passed, the assertion fails and reports the path and the last
			// answer.
			if (expected.equals(got) || System.currentTimeMillis() > end) {
				assertEquals(path, expected, got);
				return connection;
			}
			Thread.sleep(100);
		}
	}

	private static Configuration configure(String key, String value) throws Exception {
		ConfigurationAdmin configurationAdmin = context.getService(context.getServiceReference(ConfigurationAdmin.class));
		Configuration configuration = configurationAdmin.getConfiguration(PID, null);
		if (key != null) {
			// The whole dictionary is sent back with one key changed, so the other keys keep their
			// values.
			Dictionary<String, Object> properties = configuration.getProperties();
			properties.put(key, value);
			configuration.update(properties);
		}
		return configuration;
	}

	@Test
	public void startServesActivePackageBundles() throws Exception {
		// "min" shows that a request for a.js is answered from a.min.js by default.
		await("/testlib/a.js", null, "200 min");
	}

	@Test
	public void servesFileWithTypeAndMaxAge() throws Exception {
		HttpURLConnection connection = await("/testlib/b.js", null, "200 b");
		assertEquals("text/javascript", connection.getContentType());
		assertEquals("max-age=3600", connection.getHeaderField("Cache-Control"));
	}

	@Test
	public void minifiedDeliveryFollowsConfiguration() throws Exception {
		await("/testlib/a.js", null, "200 min");
		try {
			configure("deliverMinified", "false");
			await("/testlib/a.js", null, "200 plain");
		} finally {
			// Restores the default, which configurationDefaultsAndChanges expects to be "true".
			configure("deliverMinified", "true");
		}
	}

	@Test
	public void tracksPackageBundles() throws Exception {
		packageBundle.stop();
		// The 404 shows that the package's files are withdrawn when its bundle stops, and the next
		// await shows that they return when it starts.
		await("/testlib/b.js", null, "404");
		packageBundle.start();
		await("/testlib/b.js", null, "200 b");
	}

	@Test
	public void tracksHttpService() throws Exception {
		jetty.stop();
		try {
			// The provider's servlets are made while no HttpService is there.
			provider.stop();
			provider.start();
		} finally {
			jetty.start();
		}
		await("/testlib/b.js", null, "200 b");
		// Another HttpService, which the restarted provider does not use, comes and goes.
		Class<?> type = jetty.loadClass(HttpService.class.getName());
		// A proxy whose every method returns null, registered under jetty's own HttpService class
		// so that the provider could see it.
		ServiceRegistration<?> other = jetty.getBundleContext().registerService(type.getName(), Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> null), null);
		provider.stop();
		provider.start();
		// Removing the unused service must leave the provider's servlets in place, which the await
		// below checks.
		other.unregister();
		await("/testlib/b.js", null, "200 b");
	}

	@Test
	public void configurationDefaultsAndChanges() throws Exception {
		// A null key only reads the current configuration, which must already hold the defaults.
		Dictionary<String, Object> properties = configure(null, null).getProperties();
		assertEquals("true", properties.get("deliverMinified"));
		assertEquals("3600", properties.get("maxAgeSeconds"));
		try {
			configure("maxAgeSeconds", "60");
			await("/testlib/b.js", "Cache-Control", "max-age=60");
			configure("maxAgeSeconds", "sixty");
			// An unparsable value falls back to the 3600 default rather than keeping 60.
			await("/testlib/b.js", "Cache-Control", "max-age=3600");
		} finally {
			configure("maxAgeSeconds", "3600");
		}
	}

	@Test
	public void frameOptionsOnHtmlAndGzipButForImages() throws Exception {
		assertEquals("SAMEORIGIN", await("/testlib/page.html", null, "200 <p>page</p>").getHeaderField("X-Frame-Options"));
		// X-Frame-Options appears only on the HTML page, not on the script.
		assertNull(await("/testlib/b.js", null, "200 b").getHeaderField("X-Frame-Options"));
		// A plain open is enough here, because the await above already proved the file is served.
		HttpURLConnection js = open("/testlib/b.js", "gzip");
		assertEquals("gzip", js.getContentEncoding());
		assertEquals("b", read(new GZIPInputStream(js.getInputStream())));
		HttpURLConnection png = open("/testlib/img.png", "gzip");
		assertEquals("image/png", png.getContentType());
		// image/png is sent uncompressed even though gzip is accepted.
		assertNull(png.getContentEncoding());
		assertEquals("PNG", read(png.getInputStream()));
	}

	@Test
	public void stopUnregistersEverything() throws Exception {
		provider.stop();
		try {
			await("/testlib/b.js", null, "404");
			// getServiceReferences returns null when no service matches the filter, so this checks
			// that the provider's ManagedService is gone.
			assertNull(context.getServiceReferences(ManagedService.class.getName(), "(" + Constants.SERVICE_PID + "=" + PID + ")"));
		} finally {
			// The restart keeps the provider available for the tests that follow.
			provider.start();
		}
	}

	@Test
	public void missingFilesAndSkippedEntriesGive404() throws Exception {
		// Covers a missing file in a served package, an unknown package, the two-part "short"
		// entry and the "outside" entry, all answered with 404.
		await("/testlib/missing.js", null, "404");
		await("/nopackage/a.js", null, "404");
		await("/short/s.js", null, "404");
		await("/outside/o.js", null, "404");
	}
}
