// Stand-in for the visual-testing SDK's class of this name, written from this program's callers.
package com.applitools.eyes;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * An HTTP proxy that the calls to the server go through, with basic credentials when given.
 */
public class ProxySettings {
	private final URI url;
	private final String credentials;

	public ProxySettings(String url) {
		this(url, null, null);
	}

	public ProxySettings(String url, String userName, String password) {
		this.url = URI.create(url);
		this.credentials = userName == null ? null : Base64.getEncoder().encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	public HttpURLConnection openConnection(URL target) throws IOException {
		Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(url.getHost(), url.getPort() < 0 ? 80 : url.getPort()));
		HttpURLConnection connection = (HttpURLConnection) target.openConnection(proxy);
		if (credentials != null) {
			connection.setRequestProperty("Proxy-Authorization", "Basic " + credentials);
		}
		return connection;
	}
}
