package com.syrerio.xtela.core.util.jsse;

import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Sets up the TLS client side used for https provider URLs.
 */
public class TWxMNetworkClientAccess {

	/**
	 * Installs a TLS socket factory, using the default trust managers,
	 * as the default for HttpsURLConnection.
	 */
	public static void initNetworkClientAccess() throws Exception {
		TrustManagerFactory tmf =
			TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
	}
}
