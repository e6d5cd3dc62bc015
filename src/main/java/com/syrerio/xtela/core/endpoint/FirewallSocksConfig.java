/*
 * Describes the proxy choice (none, socks or firewall), the host and port for each mode, and a
 * non-proxy host list. FirewallSocksApplyImpl asks isSocks first, then isFirewall, and reads only
 * the matching getters.
 */
package com.syrerio.xtela.core.endpoint;

/**
 * Firewall (http proxy) and socks configuration.
 *
 * @see FirewallSocksConfigImplAgent
 * @see FirewallSocksApplyImpl
 */
public interface FirewallSocksConfig {

    void reload();

    boolean isProxyUsed();

    boolean isSocks();

    boolean isFirewall();

    void persist() throws Exception;

    void setNoProxy();

    void setUseSocks();

    void setUseFirewall();

    String getSocksHost();

    String getFirewallHost();

    void setSocksInfo(String socksHost, int socksPort);

    void setFirewallInfo(String firewallHost, int firewallPort);

    void setNonProxyHosts(String nonProxyHostsString);

    int getSocksPort();

    String getNonProxyHosts();

    int getFirewallPort();
}
