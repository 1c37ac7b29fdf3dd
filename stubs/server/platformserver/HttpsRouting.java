/*
 * Part of the platform server replacement (tests and the start only): sends every https request
 * of this JVM to the PlatformServer on 127.0.0.1, path and query kept.
 */
package platformserver;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class HttpsRouting {

	/** The port https requests go to; without it they take the JDK's own way. */
	static final String PORT_PROPERTY = "platformserver.port";
	private static final String INSTALLED_PROPERTY = "platformserver.routing";

	private HttpsRouting() {
	}

	/**
	 * Installs the routing once per JVM: the URL stream handler factory can be set only once, and
	 * each Robolectric sandbox loads this class anew, so the guard is a System property.
	 */
	static void install() {
		synchronized (System.class) {
			if (System.getProperty(INSTALLED_PROPERTY) != null) {
				return;
			}
			final URL fallback;
			try {
				fallback = new URL("https://127.0.0.1/");
			} catch (MalformedURLException e) {
				throw new IllegalStateException(e);
			}
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null
					: new URLStreamHandler() {
						@Override
						protected URLConnection openConnection(URL u) throws IOException {
							String port = System.getProperty(PORT_PROPERTY);
							if (port == null) {
								return new URL(fallback, u.toString()).openConnection();
							}
							return new URL("http://127.0.0.1:" + port + u.getFile())
									.openConnection(Proxy.NO_PROXY);
						}
					});
			System.setProperty(INSTALLED_PROPERTY, "true");
		}
	}
}
