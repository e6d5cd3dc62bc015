package com.syrerio.xtela.core.endpoint;

import com.ibm.sslight.SSLException;
import com.syrerio.xtela.core.framework.event.BufferedEventDispatcher;
import com.syrerio.xtela.core.framework.event.EventDispatcher;
import com.syrerio.xtela.core.framework.tec.TECForward;
import com.syrerio.xtela.core.license.License;
import com.syrerio.xtela.core.objectmodel.common.EventCollectionIF;
import com.syrerio.xtela.core.objectmodel.kernel.XtelaDBException;
import com.syrerio.xtela.core.objectmodel.resources.ProxyParametersIF;
import com.syrerio.xtela.core.security.Auth;
import com.syrerio.xtela.core.security.AuthException;
import com.syrerio.xtela.core.task.TaskMgr;
import com.syrerio.xtela.core.uploader.Upload;
import com.syrerio.xtela.core.util.BASE64Encoder;
import com.syrerio.xtela.core.util.CharacterEncoder;
import com.syrerio.xtela.core.util.CommonUUID;
import com.syrerio.xtela.core.util.jsse.TWxMNetworkClientAccess;
import com.syrerio.xtela.core.version.Version;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

// Provides a generic interface to the services provided by the server:
// Context, version, license, auth, task management, event dispatcher,
// upload manager, tec forward, proxy parameters and event collection.
public class ServerAccessMgr {

	// JNDI properties to access various service points
	protected Context context;

	// Just saving for convenience.
	protected Hashtable jndi_ht;

	// "Home" classes that we're maintaining references to...
	protected Version version;
	protected License license;
	protected Auth auth;

	protected TaskMgr taskMgr;

	protected EventDispatcher eventDispatcher;
	protected Upload upload;
	protected TECForward tecForward;
	protected ProxyParametersIF proxyParameters;
	protected EventCollectionIF eventCollector;

	protected static final int MAX_AGENTRESNAME = 255;
	protected static final int MAX_AGENTDESCR = 50;

	public static final String PINGSERVLET = "/servlet/PingServlet";

	protected AgentPropertyManagerMutable m_propmgr;
	protected ResourceBundle m_rbundle;

	protected Crypto crypt;
	protected String serverURL;
	protected String UUID;
	protected String password;

	protected String m_ourcurrentIP = "0.0.0.0";

	
	private static ServerAccessMgr m_instance;
	
	/**
	 * Created lazily once per JVM; synchronized so concurrent first calls share one instance.
	 */
	public static synchronized ServerAccessMgr getInstance() {
		if (null == m_instance) {
			m_instance = new ServerAccessMgr();
		}
		return m_instance;
	}

	protected ServerAccessMgr() {
		try {
			
			// Made locally; lookupServices() never replaces it.
			eventDispatcher = new BufferedEventDispatcher();
			m_propmgr = AgentPropertyManagerFactory.getInstanceMutable();
			
			// Use MSurl passed as system property, if required
			if (null != System.getProperty("xs.msurl") 
					&& !System.getProperty("xs.msurl").equals(""))
				   m_propmgr.setProperty(Context.PROVIDER_URL, System.getProperty("xs.msurl"));
			
			if (null != m_propmgr.getProperty("endpoint.keepalive") 
					&& !m_propmgr.getProperty("endpoint.keepalive").equals(""))
				keepAlive = Boolean.valueOf(m_propmgr.getProperty("endpoint.keepalive")).toString();
			m_rbundle = AgentStaticBundle.getInstance();
			
			crypt = new Crypto();
		} catch (Exception e) {
			EndpointTS.logError("Installation problem: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 *  Creates a JNDI InitialContext with the given properties
	 */
	public void initContext(String url, String principal, String credentials)
		throws NamingException, IOException {

		// Each call replaces both the environment table and the context.
		jndi_ht = new Hashtable();
		jndi_ht.put(Context.PROVIDER_URL, url);
		jndi_ht.put(Context.SECURITY_PRINCIPAL, principal);
		jndi_ht.put(Context.SECURITY_CREDENTIALS, credentials);

		context = new InitialContext(jndi_ht);
	}

	/**
	 *  Creates a JNDI InitialContext with connection information in the 
	 *  properties file
	 */
	public void initContext()
		throws NamingException, IOException {

		UUID = m_propmgr.getProperty(Context.SECURITY_PRINCIPAL);

		password = m_propmgr.getProperty(Context.SECURITY_CREDENTIALS);
		// Decrypts with the principal as key, matching the encryption done when the endpoint was
		// registered.
		password = crypt.decrypt(password, UUID);

		jndi_ht = new Hashtable();
		jndi_ht.put(
			Context.PROVIDER_URL,
			m_propmgr.getProperty(Context.PROVIDER_URL));
		jndi_ht.put(Context.SECURITY_PRINCIPAL, UUID);
		jndi_ht.put(Context.SECURITY_CREDENTIALS, password);

		context = new InitialContext(jndi_ht);
	}

	/*
	 * Looks up the various server services used by the endpoint.
	 */
	public void lookupServices() throws NamingException, IOException {
		// Lookups run in order; if one fails, earlier fields keep their new values and later ones
		// their old. license and auth are not looked up here.
		version = (Version) context.lookup("version");
		taskMgr = (TaskMgr) context.lookup("taskmgr");
		upload = (Upload) context.lookup("upload");
		tecForward = (TECForward) context.lookup("tecforward");
		proxyParameters = (ProxyParametersIF) context.lookup("proxy_parameters");

		eventCollector = (EventCollectionIF) context.lookup("eventcollection");

	}

	/**
	 * Initializes the client by creating an InitialContext and finding
	 * the necessary handlers.
	 */
	public void initClient() throws NamingException, IOException {

		initContext();
		lookupServices();

	}
	
	/**
	 * Field initializers run before the constructor body wherever they appear, so the
	 * "endpoint.keepalive" value set in the constructor is not overwritten by this default.
	 */
	private String keepAlive = "false";
	
	/**
	 * Initializes networking (SSL client access) and applies the socks/proxy settings.
	 */
	public void initNetworking() throws Exception {
		EndpointTS.logDetail("Enabling SSL");
		// this must be done with a ref to the static system.properties.  
		// getProperties returns a handle to the static Properties
		Properties sp = System.getProperties();
		sp.put("http.keepAlive", keepAlive);
		System.setProperties(sp);

		TWxMNetworkClientAccess.initNetworkClientAccess();

		EndpointTS.logDetail("Applying socks/proxy settings as needed.");
		FirewallSocksConfigImplAgent iConfig = new FirewallSocksConfigImplAgent();
		new FirewallSocksApplyImpl().apply(iConfig);
		EndpointTS.logDetail("initNetworking complete.");

	}

	/**
	 *  Registers this machine as a new endpoint of the given type with the server
	 *  and persists the new credentials.  Returns null on success, or a failure message.
	 */
	public String registerNewEndpoint(
		String endpointType,
		boolean extended,
		boolean secured)
		throws NamingException, IOException {
		// Uses the install credentials to talk with the MSURL and creates a
		// corresponding endpoint (with a unique name and password).

		// Setup install properties based on system properties

		// MSURL is passed as "xs.msurl" system property
		serverURL = System.getProperty("xs.msurl");
		if (null == serverURL)
			throw new IllegalStateException("java.naming.provider.url needs to point to the server's URL.");
		serverURL = serverURL.trim();

		// Setup the "initial" endpoint credentials
		String username = System.getProperty("xs.install.username");
		if (null == username)
			throw new IllegalStateException("No such property: xs.install.username");

		password = System.getProperty("xs.install.password");
		if (null == password)
			throw new IllegalStateException("No such property: xs.install.password");


		// Establish initial context
		initContext(serverURL, username, password);

		// Lookup services
		version = (Version) context.lookup("version");
		license = (License) context.lookup("license");
		auth = (Auth) context.lookup("auth");

		// Determine ipaddress for endpoint creation
		determineIPAddress();

		// integer to hold the latest version registered in TIMs
		// Check TIMS version to see if it matches the endpoint version
		int intRegisteredTimsVersion = version.getVersion(0);
		// Servers reporting a version below 5888 are refused with a message, before any endpoint
		// or credential is created.
		if (intRegisteredTimsVersion < 5888) {
			// we don't allow endpoints to connect to TIMS's with older versions
			return "Failure: Endpoint requires compatibility with a newer TIMS, your TIMS version: "
				+ version.getDisplayString(0);
		}

		// Check for a valid license
		if (!license.hasValidKey()) {
			return "TIMS is not licensed.  Enter the license key into the TIMS before installing endpoints.";
		}
		// Get a new UUID and endpoint password.
		UUID = CommonUUID.newUUID().substring(0, 16);
		String endpointPassword = CommonUUID.newUUID(endpointType).substring(0, 16);

		// Use the computer name; fall back to the UUID
		String endpointName = findEndpointName();
		// If xs.compname is unset and the host lookup fails, the UUID serves as the name.
		if (null == endpointName)
			endpointName = UUID;
	 
		// Provide a unique description (that describes the endpoint)
		String endDescription = "";
		// When unset, the description is the endpoint name.
		String descName = System.getProperty("xs.descname");

		if (null == descName)
		{
			endDescription = endpointName;
		}
		else 
		{
			endDescription = descName;
		}

		try {

			// Create endpoint and add to proper Repository
			String osName = System.getProperty("os.name").toLowerCase();
			// The OS code sits in bits 16-23 of the flags word and the language code in bits
			// 24-31; an unmatched OS keeps 0xff in its byte.
			int os_type = 0x00ff0000;
			if (osName != null && osName.indexOf("windows") >= 0)
				os_type = 0x00010000;
			else if (osName != null && osName.indexOf("solaris") >= 0)
				os_type = 0x00020000;
			else if (osName != null && osName.indexOf("sunos") >= 0)
				os_type = 0x00020000;
			else if (osName != null && osName.indexOf("aix") >= 0)
				os_type = 0x00030000;
			else if (osName != null && osName.indexOf("linux") >= 0)
				os_type = 0x00040000;
			else if (osName != null && osName.indexOf("hp-ux") >= 0)
				os_type = 0x00050000;

			// get the language and reset language flag
			String language = System.getProperty("user.language").toLowerCase();
			int lang_type = 0xff000000; // other language
			if (language != null && language.equals("en"))
				lang_type = 0x01000000; // English
			
			// These type checks are separate ifs; a type matching none of them creates no
			// endpoint, yet the credentials below are still persisted and null is returned. APE
			// and wsi match ignoring case, the others exactly.
			if (endpointType.equalsIgnoreCase("APE")||endpointType.equalsIgnoreCase("wsi")) {
				// optionally get the stmr url
	            String stmrUrl = null;
	            try {
	                stmrUrl = m_propmgr.getProperty("stmrurl");
	            } catch (Exception ignore) {}                

				// os_type already initialized
				// lang_type already initialized
				int locale_flags = 0x00000001 
					| os_type | lang_type | 0x00000800;
				if (secured)
					locale_flags |= 0x00000020;													
                if (stmrUrl != null) {
                    // On Windows both branches set bit 0x4; with a stmr URL, bit 0x1000 is set as
                    // well.
                    if (os_type == 0x00010000)	// Windows
                        locale_flags |= 0x00001004;
                    auth.createAPEndpoint(
						UUID,
						endpointName,
						endDescription,
						m_ourcurrentIP,
						username,
						endpointPassword,
						locale_flags,
						stmrUrl);								
                }
                else {
					if (os_type == 0x00010000)	// Windows
						locale_flags |= 0x00000004;
					auth.createAPEndpoint(
						UUID,
						endpointName,
						endDescription,
						m_ourcurrentIP,
						username,
						endpointPassword,
						locale_flags);								
                }
			}
			// WCM always carries 0x20 whatever "secured" says, and is created with an empty final
			// argument.
			if (endpointType.equals("WCM")) {
				// os_type already initialized 
				// lang_type already initialized
				int locale_flags =
					 0x00000020 | os_type | lang_type | 0x00000800;
				
				auth.createWCMEndpoint(
					UUID,
					endpointName,
					endDescription,
					m_ourcurrentIP,
					username,
					endpointPassword,
					locale_flags,
					"");
			
			}

			if (endpointType.equals("APC")||endpointType.equals("qos")) {
				// os_type already initialized
				// lang_type already initialized
				int locale_flags =
					0x00000002
						| os_type
						| lang_type
						| 0x00000800;
				if (secured)
					locale_flags |= 0x00000020;
				auth.createAPCollectorEndpoint(
					UUID,
					endpointName,
					endDescription,
					m_ourcurrentIP,
					username,
					endpointPassword,
					locale_flags);
			}

			if (endpointType.equals("UT")||endpointType.equals("wsc")) {
				// os_type already initialized
				// lang_type already initialized
				int locale_flags= 0;
				// Extended utility endpoints add bit 0x10 to the same base flags.
				if (extended)
					locale_flags =
						0x00000008
							| 0x00000010
							| os_type
							| lang_type
							| 0x00000800;
				else
					locale_flags =
						0x00000008 | os_type | lang_type | 0x00000800;
				if (secured)
					locale_flags |= 0x00000020;
				auth.createUtilityEndpoint(
					UUID, 
					endpointName,
					endDescription,
					m_ourcurrentIP,
					username,
					endpointPassword,
					locale_flags);
			}

		} catch (IOException ie) {
			// Only the original exception's text survives in the new message; its type and stack
			// trace are not kept.
			throw new IOException(
				"IO Exception creating "
					+ endpointType
					+ " endpoint credentials: "
					+ ie.toString());
		}

		// Persist the new credentials
		EndpointTS.logDetail("Setting credentials for a new install...");
		// Reached only after the server call succeeded; any exception or early return above leaves
		// the stored credentials untouched.
		try {
			m_propmgr.setProperty(Context.PROVIDER_URL, serverURL);
			m_propmgr.setProperty(Context.SECURITY_PRINCIPAL, UUID);

			// The password is stored encrypted with the UUID as key; initContext() decrypts with
			// the stored principal, so both must be persisted together.
			String encrypted = crypt.encrypt(endpointPassword, UUID);

			m_propmgr.setProperty(Context.SECURITY_CREDENTIALS, encrypted);
			m_propmgr.persist();
		} catch (IOException ioe) {
			throw new IOException(
				"IO Exception writing "
					+ endpointType
					+ " endpoint credentials to agent.ini: "
					+ ioe.toString());
		}

		return null; // no expected problems...
	}

	/**
	 *  If there were any virtual hosts, you'll want to have this machine part of it.
	 */
	public void addEndpointToVirtualHosts(String vhosts[]) throws NamingException, XtelaDBException, IOException {
		Auth auth = (Auth) context.lookup("auth");
		// Uses the UUID field, so this must run after registerNewEndpoint() or initContext() in
		// this instance.
		for (int i = 0; i < vhosts.length; i++) {
			StringTokenizer st = new StringTokenizer(vhosts[i], ";");
			if (st.countTokens() == 2) {
				// Entries are "dn;filterType" or "dn;filterType;filter"; any other token count is
				// skipped silently. Empty tokens are dropped, so "a;;b" counts as two.
				String dn = st.nextToken();
				String filterType = st.nextToken();
				auth.addEndpointToVirtualHost(UUID, dn, filterType, "");
			} else if (st.countTokens() == 3) {
				String dn = st.nextToken();
				String filterType = st.nextToken();
				String filter = st.nextToken();
				auth.addEndpointToVirtualHost(UUID, dn, filterType, filter);
			}
		}
	}


	public String getEndpointID() throws IOException {
		return UUID;
	}

	// For a hostname, we use the xs.compname property if set,
	//	or otherwise getLocalHost().getHostName().  Returns null if neither is available.
	private String findEndpointName() {
		String compName = null;
		String propVal = System.getProperty("xs.compname");
		if (null != propVal) 
		{
			compName = propVal;
		}
		else
		{
			// On error, leave the name unset
			try {
                compName = InetAddress.getLocalHost().getHostName();
                // Perform implicit trim to first '.' if present.
                int firstdot = compName.indexOf(".");
                // Only the looked-up host name is cut, e.g. "build7.lab.local" becomes "build7";
                // xs.compname is used as given.
                if (-1 != firstdot)
                    compName = compName.substring(0, firstdot);
            }
            catch (Exception e)
            {}
		}

		return compName;
	}

	// Initializes the client from the props file and deletes this endpoint's principal.
	public int notifyEndpointDeinstall() throws NamingException, IOException {
		initClient();
		auth = (Auth) context.lookup("auth");
		// UUID here is the principal read by initClient(); failure is reported only by exception,
		// the return is always 0.
		auth.deletePrincipal(this.UUID);
		return 0;
	}

	/**
	 * Pings the server until it answers, a hard error occurs or the total timeout passes.
	 */
	public int blockUntilMSAvailable() {
		// Both settings are in minutes; defaults are one minute between pings and 4320 minutes
		// overall.
		int pingWaitTime = 1;
		try {
			pingWaitTime = Integer.parseInt(m_rbundle.getString("pingWaitTime"));
		} catch (Exception e) {
			//Taking the default, since that is all we care about
			e.printStackTrace();
		}

		int pingTotalTimeout = 4320; // 3 days in minutes
		try {
			pingTotalTimeout = Integer.parseInt(m_rbundle.getString("pingTotalTimeout"));
		} catch (Exception e) {
			//Taking the default, since that is all we care about
			e.printStackTrace();
		}

		// Minutes are converted in int arithmetic: the default 4320 gives 259,200,000 ms, and the
		// product stays within int range only up to 35791 minutes.
		long pingTimeoutMilliSecs = (System.currentTimeMillis()) + (pingTotalTimeout * 1000 * 60);
		PingResult pr = null;
		int stat = 0;
		while (true) {

			pr = testPing();
			stat = pr.getResultCode();
			if (stat == 0) {
				break;
				// no error
			}  // end if(stat==0)

			EndpointTS.logError("Ping result: " + pr.getHumanMessage());
			// Negative codes are hard errors and stop at once; positive codes are retried until
			// the total timeout.
			if (stat < 0) {
				// hard error
				EndpointTS.logError("No use trying again.");
				break;
			}  // end if(stat<0)
			// Checked after each ping, so at least one ping is always made; on timeout the result
			// becomes -1.
			if (System.currentTimeMillis() > pingTimeoutMilliSecs) {
				EndpointTS.logError("No successful ping after " + pingTotalTimeout + " min.");
				stat = -1;
				break;
			}  // end if(System.currentTimeMillis()>pingTimeout)

			EndpointTS.logDetail("Sleeping for " + pingWaitTime + " min.");
			try {
				// An interrupt only cuts this sleep short; the loop keeps pinging.
				Thread.sleep(pingWaitTime * 1000 * 60);
			} catch (InterruptedException ie) {
			}
		}  // end while(true)

		return stat;

	}

	public PingResult testPing() {
		boolean disablePing = false;
		if (null != m_rbundle) {
			try {
				String endpingstr = m_rbundle.getString("disablePing");
				// Any value other than "0" disables the ping; a missing key or bundle leaves it
				// enabled.
				if (null != endpingstr && !endpingstr.equals("0"))
					disablePing = true;
			} catch (Exception e1) {
			}
		}

		try {
			if (!disablePing) {
				// We'll just parse the URL...
				String purl = m_propmgr.getProperty(Context.PROVIDER_URL);
				EndpointTS.logDetail("Attempting to ping: " + purl);
				String result = PingServer(purl);
				EndpointTS.logDetail("result of ping: ");
				EndpointTS.logDetail(result);
			}
			// With the ping disabled, success is reported without any network access.
			return new PingResult(null);
		} catch (Exception e) {
			if (EndpointTS.isTracingAt(EndpointTS.MICRO))
				e.printStackTrace();
			return new PingResult(e);
		}
	}

	/**
	 * Determines the local IP address into m_ourcurrentIP, falling back to "0.0.0.0".
	 */
	void determineIPAddress() {
		boolean ipFound = false;
		EndpointTS.logDetail("Determining local IP address...");
		if (!ipFound) {
			try {
				InetAddress ownip = InetAddress.getLocalHost();

				if (null != ownip) {
					m_ourcurrentIP = ownip.toString();
					EndpointTS.logDetail("Got forward IP address:" + m_ourcurrentIP);
					// InetAddress.toString() gives "hostname/address"
					String delim = "/";
					int indexnow = m_ourcurrentIP.indexOf(delim);
					if (-1 != indexnow)
						m_ourcurrentIP = m_ourcurrentIP.substring(indexnow + 1);
					EndpointTS.logDetail("Got numeric ip:" + m_ourcurrentIP);
					// fetch name from IP string
					m_ourcurrentIP = InetAddress.getByName(m_ourcurrentIP).toString();
					// trim any name from the IP: "name/address" or "/address" keeps the address
					indexnow = m_ourcurrentIP.indexOf(delim);
					if (-1 != indexnow)
						m_ourcurrentIP = m_ourcurrentIP.substring(indexnow + 1);
				}

			} catch (UnknownHostException uhe) {
				//ignore. Deal w/ it in finally block.
			} finally {
				if (null == m_ourcurrentIP || m_ourcurrentIP.length() == 0) {
					m_ourcurrentIP = "0.0.0.0";
				}
				EndpointTS.logDetail("Determined via fallback getLocalHost() method: " + m_ourcurrentIP);
			}
		}

	}
	/**
	 * Sends a request to "<protocol>://<host>:<port>/servlet/PingServlet" and returns the
	 * response as a String.
	 */
	public String PingServer(String servername) throws Exception {
		URL purl = new URL(servername);
		URL url =
			new URL(
				purl.getProtocol(),
				purl.getHost(),
				purl.getPort(),
				PINGSERVLET);
		return testAccess(url.toString(), false, null, null);
	}

	/**
	 * Given the string representation of a URL, return a string representing 
	 * the result of that network operation.  This may take a while, 
	 * as it sends the request over the network and waits for the reply.
	 */
	public String testAccess(
		String surl,
		boolean auth,
		String username,
		String password)
		throws Exception {

		StringBuffer sb = new StringBuffer();
		int c = -1;
		sb.append("URL: ");
		sb.append(surl);
		sb.append("\n");
		URL url = new URL(surl);
		URLConnection conn = url.openConnection();

		conn.setUseCaches(false);
		if (auth)
			conn.setRequestProperty(
				"Authorization",
				getBasicAuthStr(username, password));

		conn.connect();
		// Each successful connect also refreshes the local IP address.
		determineIPAddress();
		int responseCode = -1;

		// Non-HTTP connections return just the URL line without reading any content.
		if (conn instanceof HttpURLConnection) {
			HttpURLConnection http = (HttpURLConnection) conn;
			EndpointTS.logDetail("content of: " + url.toString());
			EndpointTS.logDetail(http.toString());
			// check the response code before reading the input stream
			responseCode = http.getResponseCode();
			sb.append("response code: ");
			sb.append(responseCode);
			sb.append("\n");
			if (responseCode == HttpURLConnection.HTTP_OK) {
				c = 1;
			} else {
				// Any status other than 200 becomes a plain IOException, which PingResult reports
				// with the generic code 1.
				throw new IOException(
					"Abnormal response received: " + responseCode);
			}

			sb.append("contentType:  ");
			sb.append(conn.getContentType());
			sb.append("\n");

			sb.append("Content: [");
			InputStream is = http.getInputStream();
			try {
			c = is.read();
			while (c != -1) {
				// Each byte becomes one char, so the content is read as if single-byte encoded.
				sb.append((char) c);
				c = is.read();
			}  // end while(c!=-1)
			} finally {
			is.close();
			}
			sb.append("\n] End of content");
		}
		return sb.toString();
	}

	/**
	 * Returns a BASIC authorization string of the form
	 * <br>"Basic " followed by the base64 encoding of "username:password"
	 */
	private String getBasicAuthStr(String username, String passwd) {
		String enc = username + ":" + passwd;

		CharacterEncoder encoder = new BASE64Encoder();

		String authstr = "Basic ";
		// Example: "ab:cd" encodes to "YWI6Y2Q=", giving "Basic YWI6Y2Q="; the bytes use the
		// platform default charset.
		authstr += encoder.encodeBuffer(enc.getBytes());
		// remove a trailing \n
		int lsidx = authstr.length() - 1; // lsidx == last significant character index
		// Only a single trailing '\n' is stripped, since a header value must not end in a line
		// break.
		if (authstr.charAt(lsidx) == '\n') {
			authstr = authstr.substring(0, lsidx);
		}
		return authstr;
	}

	/**
	 * Just a nice convenience method for getting the BASIC authorization token.  The other
	 *  one is kept for compatibility and to enable custom usernames/passwords.
	 */
	public String getBasicAuthStr() {
		// password holds the decrypted endpoint password after initContext(), but the install
		// password after registerNewEndpoint().
		return getBasicAuthStr(UUID, password);
	}

	public class PingResult {
		private Throwable m_exc = null;
		private int m_resultCode = 0;
		private String m_humanMessage = "";

		public PingResult() {
		}

		/**  
		 *  If your result code is 0, you can use the single arg form.
		 */
		public PingResult(Throwable thisexc) {
			// A null exception means success: code 0 and an empty message.
			m_exc = thisexc;
			m_resultCode = 0;
			m_humanMessage = "";
			if (m_exc != null)
				interpretException();
		}

		/**
		 * more general version allows you to instantiate a result with an exception, a result code
		 * and a message key
		 */
		public PingResult(Throwable thisexc, int resultcode, String humanmessagekey) {
			m_exc = thisexc;
			setRes(resultcode, humanmessagekey, null);
		}


		public Throwable getException() {
			return m_exc;
		}
		public int getResultCode() {
			return m_resultCode;
		}
		public String getHumanMessage() {
			return m_humanMessage;
		}

		private void interpretException() {
			// using a series of instanceof checks, interpret the error and apply human friendly messages
			m_resultCode = 1; // error with no more information
			// Connection Refused ->  target TIMS is not listening on selected port
			if (m_exc instanceof ConnectException) {
				String detail = m_exc.getMessage();
				if (detail.indexOf("Connection refused") != -1)
					setRes(2, "ConnectException.refused", detail);
				else
					setRes(2, "ConnectException", detail);

				// No route to Destination Host -> found IP address, but cannot route to it.
			} else if (m_exc instanceof NoRouteToHostException) {
				setRes(2, "NoRouteToHostException", m_exc.getMessage());

				// Address already in use (bad port config)
			} else if (m_exc instanceof BindException) {
				setRes(3, "BindException", m_exc.getMessage());
			} else if (m_exc instanceof FileNotFoundException) {
				// servlet could not be loaded
				setRes(5, "ServletNotFound", m_exc.getMessage());
			} else if (m_exc instanceof SSLException) {
				setRes(6, "SSLException", m_exc.getMessage());

				// Malformed URL specified
			} else if (m_exc instanceof MalformedURLException) {
				setRes(-2, "MalformedURLException", m_exc.getMessage());


				// Unknown Host -- cannot translate to appropriate IP address
			} else if (m_exc instanceof UnknownHostException) {
				setRes(-3, "UnknownHostException", m_exc.getMessage());
			} else if (m_exc instanceof AuthException) {
				setRes(-4, "AuthException", null);
			}else {
				m_humanMessage = m_exc.toString();
				m_resultCode = 1;
			}
		}

		private void setRes(int resultCode, String msgkey, String detail) {
			m_resultCode = resultCode;

			// The formatter always receives exactly one argument, empty when no detail is given.
			if (detail == null) {
				detail = "";
			}
			String[] detailObj = { detail };
			// Keys are prefixed, e.g. "BindException" looks up
			// "endpoint.msgs.error.BindException".
			m_humanMessage = EndpointMessage.getMessageFmt("endpoint.msgs.error." + msgkey, detailObj);
		}
	}

	public String getOurIPAddress() {
		// Retries the lookup whenever the address is still the fallback.
		if (m_ourcurrentIP.equals("0.0.0.0"))
			determineIPAddress();
		return m_ourcurrentIP;
	}

	/**
	 *	 Return the JNDI Context to be used for lookups
	 */
	public Context getContext() {
		return context;
	} // end getContext()
	  
	/**
	 *	 Return the JNDI environment properties.
	 */
	public Hashtable getJNDIEnv() {
		return jndi_ht;
	} // end getJNDIEnv

	/**
	 *	 Return the "home" class of the version Service
	 */
	public Version getVersion() {
		return version;
	} // end getVersion()

	/**
	 *	 Return the "home" class of the license Service
	 */
	public License getLicense() {
		return license;
	} // end getLicense()

	/**
	 *	 Return the "home" class of the auth Service
	 */
	public Auth getAuth() {
		return auth;
	} // end getAuth()

	/**
	 *	 Return the "home" class of the task Service
	 */
	public TaskMgr getTaskMgr() {
		return taskMgr;
	} // end getTaskMgr()

	/**
	 *	 Return the "home" class of the EventDispatcher Service
	 */
	public EventDispatcher getEventDispatcher() {
		return eventDispatcher;
	} // end getEventDispatcher()

	/**
	 *	 Return the "home" class of the Upload Service
	 */
	public Upload getUpload() {
		return upload;
	} // end getUpload()

	/**
	 *	 Return the "home" class of the TEC Service
	 */
	public TECForward getTECForward() {
		return tecForward;
	} // end getTECForward()

	/**
	 *   Return a reference to the ProxyParameter interface
	 */
	public ProxyParametersIF getProxyParametersIF() {
		return proxyParameters;
	} // end getProxyParametersIF()

	/**
	 *   Return a reference to the event collection service
	 */
	public EventCollectionIF getEventCollector() {
		return eventCollector;
	} // end getEventCollector()

} // end class ServerAccessMgr
