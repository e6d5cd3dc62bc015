/*
 * Holds one proxy choice (none, SOCKS or HTTP firewall) with its host, port and exception list,
 * loaded from and written back to the mutable agent properties. The constructor calls reload(),
 * which rebuilds the fields from the ProxyProto, ProxyHost, ProxyPort and ProxyExceptions keys.
 * The setters change only the in-memory state, which persist() validates and writes back before
 * asking the property manager to save.
 */
package com.syrerio.xtela.core.endpoint;

import java.io.IOException;
import java.net.URL;

/**
 * This class manages firewall and socks configuration information
 * stored in the agent properties file.  It loads and persists the
 * proxy settings.
 *
 * @see FirewallSocksConfig
 */

public class FirewallSocksConfigImplAgent implements FirewallSocksConfig
{
    private AgentPropertyManagerMutable m_props=null;

    private static final int NOPROXY = 0;
    private static final int SOCKS = 1;
    private static final int FIREWALL = 2;

    private static final String NOPROXY_MARKER = "none";

    /**
     * This mode decides which of the SOCKS and firewall host/port pairs is in effect. persist()
     * writes only the active pair; the other pair keeps its values but is ignored.
     */
    private int    proxyMode         = NOPROXY;

    private String socksHost         = "";
    private String firewallHost      = "";

    private int    socksPort         = 1080;
    private int    firewallPort      = 8080;

    private String nonProxyHostsString   = "";

    /**
     * Constructor
     * @throws IOException - if could not find agent files
     */
    public FirewallSocksConfigImplAgent()
        throws IOException {
        m_props = AgentPropertyManagerFactory.getInstanceMutable();
        reload();
    }

    /**
     * Reloads configuration information.
     * Settable properties in agent props file:
     * ProxyProto: socks | http | https | none (strict lowercase)
     * ProxyHost: hostname
     * ProxyPort: port number
     * ProxyExceptions: See java property http.nonProxyHosts
     */
    public void reload() {
        // Resetting first means a reload discards changes made through the setters, as well as any
        // pair that the current ProxyProto does not name.
        proxyMode  = NOPROXY;
        socksPort  = 1080;
        firewallPort  = 8080;
        socksHost     = "";
        firewallHost  = "";

        // Missing keys read as "none", so a property file without these keys gives no proxy.
        String proto = m_props.getProperty("ProxyProto", NOPROXY_MARKER);
        String host = m_props.getProperty("ProxyHost", NOPROXY_MARKER);
        String portValue = m_props.getProperty("ProxyPort", NOPROXY_MARKER);

        nonProxyHostsString = m_props.getProperty("ProxyExceptions", "");

        int port = 0;
        try
        {
            // A port of "none" or non-numeric text becomes the mode's default: 1080 for socks,
            // 8080 for http/https.
            port = Integer.parseInt(portValue);
        }
        catch (NumberFormatException e)
        {
            port = proto.equals("socks") ? 1080 : 8080;
        }

        // A ProxyProto other than none, socks, http or https matches no branch and leaves the mode
        // at NOPROXY. The comparison is case-sensitive, so "SOCKS" also falls through.
        if (proto.equals(NOPROXY_MARKER))
        {
            proxyMode = NOPROXY;
        }
        else if (proto.equals("socks"))
        {
            proxyMode = SOCKS;
            socksHost = host;
            socksPort = port;

        }
        else if (proto.equals("http") || proto.equals("https"))
        {
            proxyMode = FIREWALL;
            firewallHost = host;
            firewallPort = port;
        }
    }

    public boolean isProxyUsed() {
        return (proxyMode != NOPROXY);
    }

    public boolean isSocks() {
        return (proxyMode == SOCKS);
    }

    public boolean isFirewall() {
        return (proxyMode == FIREWALL);
    }


    /**
     * Write out the configuration settings to the configuration file<br>
     * @throws java.lang.Exception
     */
    public void persist() throws Exception
    {
        // Validation runs before any property is set, so a rejected configuration leaves the
        // stored properties unchanged. The host check covers a mode chosen by setUseSocks() or
        // setUseFirewall() while the host is still empty.
        if (isSocks())
        {
            int socksPort = this.getSocksPort();
            if ((socksPort < 1) || (socksPort > 65535))
                throw new NumberFormatException("Invalid socks port number: " + socksPort);
            if (this.getSocksHost().trim().length() == 0)
                throw new IllegalStateException("Socks hostname required");
        }

        if (isFirewall())
        {
            int firewallPort = this.getFirewallPort();
            if ((firewallPort < 1) || (firewallPort > 65535))
                throw new NumberFormatException("Invalid firewall port number: " + firewallPort);
            if (this.getFirewallHost().trim().length() == 0)
                throw new IllegalStateException("firewall hostname required");
        }

        switch (proxyMode)
        {
        case FIREWALL:
            // The protocol written is taken from java.naming.provider.url, not from the ProxyProto
            // read at load time; with that key absent, the fallback URL gives "http". A provider
            // URL with an unknown protocol makes the URL constructor throw MalformedURLException.
            URL url = new URL(m_props.getProperty("java.naming.provider.url", "http://bogus"));
            m_props.setProperty("ProxyProto",url.getProtocol());
            m_props.setProperty("ProxyHost",firewallHost);
            m_props.setProperty("ProxyPort",String.valueOf(firewallPort));
            break;

        case SOCKS:
            m_props.setProperty("ProxyProto","socks");
            m_props.setProperty("ProxyHost", socksHost);
            m_props.setProperty("ProxyPort", String.valueOf(socksPort));
            break;
            
        default:    
            // With no proxy, all three keys are written as "none", which reload() reads back as
            // NOPROXY with the default ports.
            m_props.setProperty("ProxyProto",NOPROXY_MARKER);
            m_props.setProperty("ProxyHost",NOPROXY_MARKER);
            m_props.setProperty("ProxyPort",NOPROXY_MARKER);
            break;
        }

        // The exception list is written in every mode, including no proxy.
        m_props.setProperty("ProxyExceptions",this.nonProxyHostsString);
        m_props.persist();
    }

    public void setNoProxy() {
        proxyMode = NOPROXY;
    }

    public void setUseSocks() {
        proxyMode = SOCKS;
    }

    public void setUseFirewall() {
        proxyMode = FIREWALL;
    }

    public String getSocksHost() {
        return this.socksHost;
    }

    public String getFirewallHost() {
        return this.firewallHost;
    }

    /**
     * Only the port is range-checked here. An empty host is accepted and is rejected later by
     * persist() if SOCKS mode is active.
     */
    public void setSocksInfo(String socksHost, int socksPort) {
        if ((socksPort < 1) || (socksPort > 65535))
          throw new NumberFormatException(
            "Invalid port number: " + socksPort);
        this.socksHost = socksHost;
        this.socksPort = socksPort;
    }

    /**
     * Uses the same range check as setSocksInfo(): port 0 or 70000 throws NumberFormatException
     * without changing either field.
     */
    public void setFirewallInfo(String firewallHost, int firewallPort) {
        if ((firewallPort < 1) || (firewallPort > 65535))
          throw new NumberFormatException(
            "Invalid port number: " + firewallPort);
        this.firewallHost = firewallHost;
        this.firewallPort = firewallPort;
    }

    public void setNonProxyHosts(String nonProxyHostsString)
    {
        this.nonProxyHostsString = nonProxyHostsString;
    }

    public int getSocksPort() {
        return this.socksPort;
    }

    public String getNonProxyHosts()
    {
        return nonProxyHostsString;
    }

    public int getFirewallPort() {
        return this.firewallPort;
    }

}
