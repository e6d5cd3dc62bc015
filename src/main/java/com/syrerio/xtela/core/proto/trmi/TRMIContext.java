/*
 * Implements a JNDI naming context that forwards each naming operation to a remote servlet over
 * HTTP POST. Operation metadata travels in request headers, the arguments travel as one
 * Java-serialized Object[] body, and one deserialized object comes back. Bound and looked-up names
 * are returned as dynamic proxies whose TRMIInvocationHandler sends every method call back through
 * sendMessage. The constructor must set up serverURL before any call, and the cache of proxies is
 * updated only after the server has accepted bind, rebind, rename or unbind. Operations with no
 * remote counterpart throw NamingException.
 */
package com.syrerio.xtela.core.proto.trmi;

import com.syrerio.xtela.core.proto.naming.NameImpl;
import com.syrerio.xtela.core.proto.security.AuthenticatedURL;
import com.syrerio.xtela.core.proto.security.AuthenticatedURLFactory;
import com.syrerio.xtela.core.proto.soap.SOAPContext;
import com.syrerio.xtela.core.proto.soap.SOAPTraceService;
import com.syrerio.xtela.core.util.TraceService;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public final class TRMIContext implements Context 
{
	/**
	 * Held by reference, so addToEnvironment and removeFromEnvironment change the caller's table
	 * and getEnvironment hands that same table back.
	 */
	protected Hashtable environment;
	/**
	 * Maps name strings to the proxy objects given out for them. lookup answers from it with no
	 * round trip, and bind refuses any name already in it.
	 */
	protected Hashtable cache = new Hashtable();
	/**
	 * Endpoint and credentials used by every sendMessage call.
	 */
	protected AuthenticatedURL serverURL;
    private static TraceService traceService = null;
    
    static {
    	traceService = SOAPTraceService.getTraceService("TRMIContext");
    }
    
	public TRMIContext(Hashtable environment) throws NamingException
	{
		traceService.log(4, 4, "Entering Constructor: void TRMIContext()");
		this.environment = environment;
		String providerURL = (String)environment.get(Context.PROVIDER_URL);
		try
		{
			// The servlet name is appended with no separator, so a provider URL ending in "/ctx/"
			// gives ".../ctx/TRMIServlet". A missing PROVIDER_URL is concatenated as the text
			// "null".
			serverURL = AuthenticatedURLFactory.getURL(providerURL + "TRMIServlet");
            String userName = (String)environment.get(Context.SECURITY_PRINCIPAL);
            String password = (String)environment.get(Context.SECURITY_CREDENTIALS);
            serverURL.setUserName(userName);
            serverURL.setPassword(password);	   
			
		}
		catch(MalformedURLException e)
		{
			// URL errors become ConfigurationException and other I/O errors become
			// CommunicationException, so callers see only NamingException subtypes.
			throw new ConfigurationException(e.getMessage());
		}
		catch(IOException e)
		{
			throw new CommunicationException(e.getMessage());
		}
		cache = new Hashtable();
		traceService.log(4, 4, "Exiting Constructor: void TRMIContext()");
	}
	/**
	 * Performs one request per call, opening a fresh connection and disconnecting it in finally.
	 * The result may be null or a Throwable that the server returned instead of a value, so every
	 * caller checks it with instanceof.
	 */
	protected Object sendMessage(Properties messageData, Object msg[])
			throws NamingException
	{
		traceService.log(3, 3, "Entering: Response TRMIContext.sendMessage()");
		Object response = null;
		HttpURLConnection urlConnection = null;
		try
		{
			// Open a HTTP connection. 
			urlConnection = (HttpURLConnection) serverURL.openConnection("POST");
			urlConnection.setRequestProperty("Content-Type", "java/object");
			// Allow data to be sent from us to the server.
			urlConnection.setDoOutput(true);

			// Add the messageData to HTTP headers.
			Enumeration keys = messageData.propertyNames();
			while(keys.hasMoreElements())
			{
				String key = (String)keys.nextElement();
				// Each entry becomes its own header, for example objectID=context and
				// method=lookup.
				urlConnection.setRequestProperty(key, 
									messageData.getProperty(key));
			}
			
			// Send the message as a serialized object.
			OutputStream output = urlConnection.getOutputStream();
			// The whole array is written as a single object, so the server side reads one Object[]
			// whose slot meanings depend on the method header.
			ObjectOutputStream objectOS = new ObjectOutputStream(output);
			objectOS.writeObject(msg);
			// Closing the object stream also closes the connection's output stream, which ends the
			// request body before the authentication check and the response are read.
			objectOS.close();
			
            try
            {
                // Authentication is checked only after the body is sent and before the response is
                // read. A false result and an IOException both surface as AuthenticationException.
                if(!serverURL.checkAuth(urlConnection))
                {
                    throw new AuthenticationException("Did not obtain authentication with server.");
                }
            }
            catch(IOException e)
            {
                throw new AuthenticationException("Did not obtain authentication with server.");
            }
            // All OK; proceed with I/O
            InputStream input = urlConnection.getInputStream();
            
            ObjectInputStream objectInputStream = new ObjectInputStream(input);
            response = objectInputStream.readObject();
		}
		catch(ClassNotFoundException e)
		{
			// Raised when the reply's class is not available on the client.
			throw new ConfigurationException(e.getMessage());
		}
		catch(IOException e)
		{
			throw new CommunicationException(e.getMessage());
		}
		finally
		{
			// Closes the streams and the connection, on success or on error.
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		traceService.log(3, 3, "Exiting:  Response TRMIContext.sendMessage()");
		return response;
	}
	public Object addToEnvironment(String key, Object value)
			throws NamingException
	{
		// Returns the previous value for the key, or null if there was none.
		return environment.put(key, value);
	}

	public void bind(Name name, Object obj) throws NamingException
	{
		bind(name.toString(), obj);
	}

	public void bind(String name, Object obj) throws NamingException
	{
		traceService.log(3, 3, "Entering:  void TRMIContext.bind()");
		// This local check only catches names this context has already cached; the server may
		// still reject a duplicate name.
		if (cache.containsKey(name))
		{
			throw new NameAlreadyBoundException("Object " + name + " has already been bound.");
		}
		Properties messageData = new Properties();
		messageData.setProperty("objectID", "context");
		messageData.setProperty("method", "bind");
		Object msg[] = new Object[2];
		msg[0] = name;
		msg[1] = obj;
		try
		{
			Object response = sendMessage(messageData, msg);
			// A NamingException from the server is rethrown as it is; any other Throwable is
			// rewrapped, keeping only its message.
			if (response instanceof Throwable)
			{
				Throwable remoteException = (Throwable) response;
				if (remoteException instanceof NamingException)
					throw (NamingException) remoteException;
				else
					throw new NamingException(remoteException.getMessage());
			} 
			Class[] interfaces = SOAPContext.getInterfaces(obj);
			// The interfaces must be visible to the system class loader. The proxy sends its calls
			// under this name rather than to obj itself.
			Proxy proxyObject = (Proxy) Proxy.newProxyInstance(ClassLoader.getSystemClassLoader(), interfaces,
					new TRMIInvocationHandler(this, name));
			cache.put(name, proxyObject);
		}
		catch (NamingException e)
		{
			// Caught first so that NamingException passes through unchanged instead of being
			// rewrapped by the general catch below.
			throw e;
		}    		
		catch (Exception e)
		{
            e.printStackTrace();
			throw new NamingException(e.getMessage());
		}
		traceService.log(3, 3, "Exiting:  void TRMIContext.bind()");
	}

	public void close() throws NamingException
	{
		// Only drops cached proxies; no connection stays open between calls.
		cache.clear();
	}

	public Name composeName(Name name, Name prefix) throws NamingException
	{
		// The prefix comes first and the name is added after it.
		return new NameImpl(prefix.toString())
				.add(name.toString());
	}

	public String composeName(String name, String prefix)
			throws NamingException
	{
		return new NameImpl(prefix).add(name).toString();
	}

	public Context createSubcontext(Name name) throws NamingException
	{
		throw new NamingException("createSubcontext not supported.");
	}

	public Context createSubcontext(String name) throws NamingException
	{
		throw new NamingException("createSubcontext not supported.");
	}

	public void destroySubcontext(Name name) throws NamingException
	{
		throw new NamingException("destroySubcontext not supported.");
	}

	public void destroySubcontext(String name) throws NamingException
	{
		throw new NamingException("destroySubcontext not supported.");
	}

	public Hashtable getEnvironment() throws NamingException
	{
		return this.environment;
	}

	public String getNameInNamespace() throws NamingException
	{
		throw new NamingException("getNameParser not supported.");
	}

	public NameParser getNameParser(Name name) throws NamingException
	{
		throw new NamingException("getNameParser not supported.");
	}

	public NameParser getNameParser(String name) throws NamingException
	{
		throw new NamingException("getNameParser not supported.");
	}

	public NamingEnumeration list(Name name) throws NamingException
	{
		throw new NamingException("list not supported.");
	}

	public NamingEnumeration list(String name) throws NamingException
	{
		throw new NamingException("list not supported.");
	}

	public NamingEnumeration listBindings(Name name) throws NamingException
	{
		throw new NamingException("listBindings not supported.");
	}

	public NamingEnumeration listBindings(String name) throws NamingException
	{
		throw new NamingException("listBindings not supported.");
	}

	public Object lookup(Name name) throws NamingException
	{
		return lookup(name.toString());
	}

	public Object lookup(String name) throws NamingException
	{
		traceService.log(3, 3, "Entering:  Object TRMIContext.lookup()");
		// A cache hit returns the same proxy instance for repeated lookups of one name.
		if (cache.containsKey(name))
		{
			return cache.get(name);
		}
		Object localObj = null;
		Properties messageData = new Properties();
		messageData.setProperty("objectID", "context");
		messageData.setProperty("method", "lookup");
		Object msg[] = new Object[1];
		msg[0] = name;
		Object response = sendMessage(messageData, msg);
		if (response instanceof Throwable)
		{
			Throwable remoteException = (Throwable) response;
			if (remoteException instanceof NamingException)
				throw (NamingException) remoteException;
			else
				throw new NamingException(remoteException.getMessage());
		}
		// For lookup the server answers with the fully qualified names of the interfaces the bound
		// object implements; each is loaded below to build the proxy.
		String[] interfaces = (String[])response;
		try
		{
			Class[] classes = new Class[interfaces.length];
			for(int i = 0; i < interfaces.length; i++)
			{
				classes[i] = Class.forName(interfaces[i]);
			}
			localObj = Proxy.newProxyInstance(ClassLoader.getSystemClassLoader(), classes,
					new TRMIInvocationHandler(this, name));
			cache.put(name, localObj);
		}
		catch (Throwable e)
		{
			// A failure to load any interface class, or to build the proxy, becomes
			// ConfigurationException.
			throw new ConfigurationException(e.getMessage());
		}
		traceService.log(3, 3, "Exiting:  Object TRMIContext.lookup()");
		return localObj;
	}

	public Object lookupLink(Name name) throws NamingException
	{
		// Behaves exactly like lookup; links are not followed separately.
		return lookup(name.toString());
	}

	public Object lookupLink(String name) throws NamingException
	{
		return lookup(name);
	}

	public void rebind(Name name, Object obj) throws NamingException
	{
		rebind(name.toString(), obj);
	}

	/**
	 * Has no local duplicate check: the server call comes first, and then the cached proxy for the
	 * name is replaced. Proxies handed out earlier keep working because they route by the same
	 * name.
	 */
	public void rebind(String name, Object obj) throws NamingException
	{
		traceService.log(3, 3, "Entering:  void TRMIContext.rebind()");
		Properties messageData = new Properties();
		messageData.setProperty("objectID", "context");
		messageData.setProperty("method", "rebind");
		Object msg[] = new Object[2];
		msg[0] = name;
		msg[1] = obj;
		Object response = sendMessage(messageData, msg);
		if (response instanceof Throwable)
		{
			Throwable remoteException = (Throwable) response;
			if (remoteException instanceof NamingException)
				throw (NamingException) remoteException;
			else
				throw new NamingException(remoteException.getMessage());
		}
		try
		{
			Class[] interfaces = SOAPContext.getInterfaces(obj);
			Proxy proxyObject = (Proxy) Proxy.newProxyInstance(ClassLoader.getSystemClassLoader(), interfaces,
					new TRMIInvocationHandler(this, name));
			cache.remove(name);
			cache.put(name, proxyObject);
		}
		catch (Throwable e)
		{
			throw new ConfigurationException(e.getMessage());
		}
		traceService.log(3, 3, "Exiting:  void TRMIContext.rebind()");
	}

	public Object removeFromEnvironment(String key) throws NamingException
	{
		// A missing key throws instead of returning null.
		if (!environment.containsKey(key))
		{
			throw new NamingException(
					"Environment does not contain an entry for " + key);
		}
		else
		{
			synchronized (environment)
			{
				return environment.remove(key);
			}
		}
	}

	public void rename(Name oldName, Name newName) throws NamingException
	{
		rename(oldName.toString(), newName
				.toString());
	}

	public void rename(String oldName, String newName) throws NamingException
	{
		traceService.log(3, 3, "Entering:  void TRMIContext.rename()");
		Properties messageData = new Properties();
		messageData.setProperty("objectID", "context");
		messageData.setProperty("method", "rename");
		Object msg[] = new Object[2];
		msg[0] = oldName;
		msg[1] = newName;
		Object response = sendMessage(messageData, msg);

		if (response instanceof Throwable)
		{
			Throwable remoteException = (Throwable) response;
			if (remoteException instanceof NamingException)
				throw (NamingException) remoteException;
			else
				throw new NamingException(remoteException.getMessage());
		}
		// Names that were never cached need no local change. For a cached one, the existing proxy
		// is moved to the new key and its handler is retargeted, so references callers already
		// hold now send their calls under newName.
		if (cache.containsKey(oldName))
		{
			Object entry = cache.remove(oldName);
			((TRMIInvocationHandler) Proxy.getInvocationHandler(entry)).objectName = newName;
			cache.put(newName, entry);
		}
		traceService.log(3, 3, "Exiting:  void TRMIContext.rename()");
	}

	public void unbind(Name name) throws NamingException
	{
		unbind(name.toString());
	}

	public void unbind(String name) throws NamingException
	{
		traceService.log(3, 3, "Entering:  void TRMIContext.unbind()");
		Properties messageData = new Properties();
		messageData.setProperty("objectID", "context");
		messageData.setProperty("method", "unbind");
		Object msg[] = new Object[1];
		msg[0] = name;
		Object response = sendMessage(messageData, msg);
		if (response instanceof Throwable)
		{
			Throwable remoteException = (Throwable) response;
			if (remoteException instanceof NamingException)
				throw (NamingException) remoteException;
			else
				throw new NamingException(remoteException.getMessage());
		}
		// Runs only after the server succeeds. Proxies handed out earlier still exist and keep
		// sending calls under the removed name.
		cache.remove(name);
		traceService.log(3, 3, "Exiting:  void TRMIContext.unbind()");
	}
}
