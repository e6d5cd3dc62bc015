package com.syrerio.xtela.core.proto.security;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Creates AuthenticatedURL instances.
 */
public class AuthenticatedURLFactory {

	/**
	 * @throws MalformedURLException if url is not a valid URL.
	 */
	public static AuthenticatedURL getURL(String url) throws MalformedURLException, IOException {
		return new AuthenticatedURL(new URL(url));
	}
}
