package com.syrerio.xtela.core.proto.security;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import com.syrerio.xtela.core.proto.security.basic.BasicHeader;

/**
 * A URL whose connections carry HTTP Basic authentication.
 *
 * @see AuthenticatedURLFactory
 */
public class AuthenticatedURL {

	private final URL url;
	private String userName = null;
	private String password = null;

	public AuthenticatedURL(URL url) {
		this.url = url;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Opens an HTTP connection with the given request method, caches off,
	 * and an Authorization header when a user name is set.
	 */
	public URLConnection openConnection(String method) throws IOException {
		URLConnection c = url.openConnection();
		if (!(c instanceof HttpURLConnection)) {
			throw new IOException("Not an HTTP URL: " + url);
		}
		HttpURLConnection http = (HttpURLConnection) c;
		http.setRequestMethod(method);
		http.setUseCaches(false);
		if (userName != null) {
			BasicHeader auth = new BasicHeader();
			auth.setUserName(userName);
			auth.setPassword(password == null ? "" : password);
			http.setRequestProperty("Authorization", auth.construct());
		}
		return http;
	}

	/**
	 * @return false if the server answered 401 Unauthorized, else true.
	 */
	public boolean checkAuth(URLConnection c) throws IOException {
		if (c instanceof HttpURLConnection) {
			return ((HttpURLConnection) c).getResponseCode() != HttpURLConnection.HTTP_UNAUTHORIZED;
		}
		return true;
	}
}
