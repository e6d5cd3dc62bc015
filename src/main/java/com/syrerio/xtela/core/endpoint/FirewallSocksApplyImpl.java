/*
 * Rewrites the JVM-wide proxy system properties from a FirewallSocksConfig. The socks, http and
 * https proxy properties and http.nonProxyHosts are all cleared first, and then only the set for
 * the chosen mode is written. Socks wins when both isSocks and isFirewall report true.
 */
package com.syrerio.xtela.core.endpoint;

/**
 * Applies a firewall/socks configuration to the JVM networking
 * system properties.
 */
public class FirewallSocksApplyImpl {

    public FirewallSocksApplyImpl() {
    }

    /**
     * Sets the proxy properties for the configured mode and clears
     * all the others; no proxy clears them all.
     */
    public void apply(FirewallSocksConfig cfg) {
        // Clearing first means that switching from firewall to socks, or to no proxy, leaves no
        // stale host or port from the earlier mode behind.
        System.clearProperty("socksProxyHost");
        System.clearProperty("socksProxyPort");
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        System.clearProperty("http.nonProxyHosts");

        if (cfg.isSocks()) {
            System.setProperty("socksProxyHost", cfg.getSocksHost());
            System.setProperty("socksProxyPort", String.valueOf(cfg.getSocksPort()));
        } else if (cfg.isFirewall()) {
            final String host = cfg.getFirewallHost();
            final String port = String.valueOf(cfg.getFirewallPort());
            System.setProperty("http.proxyHost", host);
            System.setProperty("http.proxyPort", port);
            System.setProperty("https.proxyHost", host);
            System.setProperty("https.proxyPort", port);
        } else {
            // With no proxy, everything stays cleared and the non-proxy host list is not set
            // either.
            return;
        }

        // The exception list applies in both proxy modes. A null, empty or whitespace-only value
        // leaves it cleared, and " a|b " is stored as "a|b".
        final String nonProxy = cfg.getNonProxyHosts();
        if (nonProxy != null && nonProxy.trim().length() > 0) {
            System.setProperty("http.nonProxyHosts", nonProxy.trim());
        }
    }
}
