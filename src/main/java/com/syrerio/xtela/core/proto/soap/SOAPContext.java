package com.syrerio.xtela.core.proto.soap;

import com.syrerio.xtela.core.proto.naming.NameImpl;
import com.syrerio.xtela.core.proto.security.AuthenticatedURL;
import com.syrerio.xtela.core.proto.security.AuthenticatedURLFactory;
import com.syrerio.xtela.core.util.TraceService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.soap.Constants;
import org.apache.soap.Envelope;
import org.apache.soap.Fault;
import org.apache.soap.encoding.SOAPMappingRegistry;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;
import org.apache.soap.util.xml.Deserializer;
import org.apache.soap.util.xml.QName;
import org.apache.soap.util.xml.Serializer;
import org.xml.sax.SAXException;

/**
 *<code>SOAPContext</code> is the client-side implementation of the 
 * <code>javax.naming.Context</code> interface.
 **/
public final class SOAPContext implements javax.naming.Context {

    /**
     * The caller's table is kept by reference, not copied, so getEnvironment, addToEnvironment and
     * removeFromEnvironment all read and change that same table.
     */
    protected Hashtable          environment;
    protected org.apache.soap.rpc.SOAPContext    soapContext;
    /**
     * Maps a binding name to its proxy. bind and lookup fill it, rename moves entries, unbind
     * removes them and close clears it. A name found here is answered without a server call.
     */
    protected java.util.Hashtable cache            = new Hashtable();
    protected AuthenticatedURL    serverURL;
    protected DocumentBuilderFactory   dbfactory;
    private  static TraceService traceService          = null;
    /**
     * One registry shared by every context. It is built once in the static block and passed to
     * every marshall and unmarshall call.
     */
    protected static SOAPMappingRegistry      smr;


    static {
	traceService = SOAPTraceService.getTraceService("SOAPContext");

	// Each key in the "soaptypes" bundle is a Java type's class name, and its value is the name of
	// a class that both serializes and deserializes that type. Any failure is only logged.
	// Mappings added before the failure stay, and the remaining keys are skipped.
	try {
	    smr = new SOAPMappingRegistry();

	    ResourceBundle bundle = ResourceBundle.getBundle("soaptypes");

	    Enumeration keys = bundle.getKeys();

	    while (keys.hasMoreElements()) {
		String typeName = (String) keys.nextElement();
		String className = bundle.getString(typeName);

		Class typeClass = Class.forName(typeName);
		Class serClass = Class.forName(className);
		// The same instance is cast to both Serializer and Deserializer below, so the class must
		// implement both. If it does not, the ClassCastException lands in the Throwable catch.
		Object obj = serClass.newInstance();

		smr.mapTypes
		    (Constants.NS_URI_SOAP_ENC,
		     new QName("urn:xml-soap", typeName),
		     typeClass, (Serializer) obj, (Deserializer) obj);
	    }
	} catch (MissingResourceException mre) {
	    traceService.log(2, 2,
			     "Missing Resource: " + mre.getMessage());
	} catch (Throwable e) {
	    traceService.log(2, 2,
			     "Error initializing SOAP mapping registry: " +
			     e.getMessage());
	}
    }
	

    /**
     * Protected constructor for the SOAPContext class.  Only an instance of 
     * SOAPInitialContextFactory will construct a SOAPContext.
     *
     * @param hashtable Hashtable containing the configuration properties 
     * for the naming provider.
     */
    protected SOAPContext(Hashtable hashtable) throws NamingException {
	traceService.log(4, 4, "Entering Constructor: " +
			 "void SOAPContext()");


	environment = hashtable;

	// "SOAPServlet" is appended with no separator, so the provider URL must already end with "/".
	String providerURL = 
	    (String) environment.get(Context.PROVIDER_URL);

	try {
	    serverURL = 
		AuthenticatedURLFactory.getURL(providerURL +
					       "SOAPServlet");

	    serverURL.setUserName((String) environment.get(Context.
							   SECURITY_PRINCIPAL));
	    serverURL.setPassword((String) environment.get(Context.
							   SECURITY_CREDENTIALS));
	} catch (MalformedURLException me) {
	    // A bad URL is reported as a configuration problem and an I/O failure as a communication
	    // problem, so callers can tell wrong settings from an unreachable server.
	    throw new ConfigurationException(me.getMessage());
	} catch (IOException ie) {
	    throw new CommunicationException(ie.getMessage());
	}

	soapContext = new org.apache.soap.rpc.SOAPContext();
	// Replaces the table made at field initialisation, so each context starts with an empty cache.
	cache    = new Hashtable();
	dbfactory = DocumentBuilderFactory.newInstance();
	dbfactory.setNamespaceAware(true);
	dbfactory.setValidating(false);
	try {
	    // With this feature set, a reply that carries a DOCTYPE fails to parse. sendMessage then
	    // reports it as a ConfigurationException.
	    dbfactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	} catch (ParserConfigurationException pce) {
	    // The parser does not support this feature; keep its defaults.
	}

	traceService.log(4, 4, "Exiting Constructor: " +
			 "void SOAPContext()");

    }


    /* 
     * This method performs service marshalling. Once the service request is
     * established, it is posted to the SOAP server and the server response
     * is parsed and returned.
     */
    protected Response sendMessage(Call service) throws NamingException {
	// Posts the call, checks the HTTP status and parses the reply. A SOAP fault is not raised
	// here. It comes back inside the Response, and every caller must check generatedFault itself.
	traceService.log(3, 3, 
			 "Entering:  Response SOAPContext.sendMessage()");

	Response response = null;

	HttpURLConnection connection = null;
	try {

	    Envelope messageEnvelope = service.buildEnvelope();
	    
	    // Only at debug level 1 is the envelope marshalled a second time, into memory, so the
	    // request can be traced.
	    if (SOAPTraceService.getDebugLevel() == 1) {
		//
		// Write out the request
		//
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		OutputStreamWriter w = new OutputStreamWriter(bo);
		messageEnvelope.marshall(w, smr);
		w.flush();
		StringBuffer debugMsg = 
		    new StringBuffer("\n------- Start of SOAP XML Request ----------------\n");
		debugMsg.append(bo.toString());
		debugMsg.append("\n------- End of SOAP XML Request ------------------\n");
		traceService.log(1, 1, debugMsg.toString());
	    }

	    connection = 
		(HttpURLConnection) serverURL.openConnection("POST");

	    connection.setRequestProperty("Content-Type", "text/xml");

	    // Must be set before getOutputStream, or the connection cannot carry a request body.
	    connection.setDoOutput(true);

	    connection.getOutputStream();

	    OutputStreamWriter writer = new 
		OutputStreamWriter(connection.getOutputStream());

	    messageEnvelope.marshall(writer, smr);

	    // Pushes buffered characters into the connection before getResponseCode sends the request.
	    // Without it the posted envelope may be cut short.
	    writer.flush();

	    try {                                         
		int connectionResponseCode = connection.getResponseCode();

		// Only status 500 and above counts as unavailable. Every other status goes on to the
		// authentication check.
		if (connectionResponseCode >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
		    throw new CommunicationException(connectionResponseCode + ": Server not available");
		}
		else if (!serverURL.checkAuth(connection)) {
		    // Ok, something is wrong!
		    throw new AuthenticationException("Did not obtain " +
						      "authentication " +
						      "with server.");
		}
		else {
		    // Ignore the OK response.
		}
	    } catch (java.io.IOException ie) {
		throw new CommunicationException(ie.getMessage());
	    }

	    InputStream istream = connection.getInputStream();

	    DocumentBuilder db = null;

	    try {
		// A new builder is made for each reply, while the factory configured in the constructor is
		// shared.
		db = dbfactory.newDocumentBuilder();
	    } catch (ParserConfigurationException pce) {
		throw new ConfigurationException(pce.getMessage());
	    }

	    org.w3c.dom.Document replyDoc = 
		db.parse(istream);

	    // Replies are decoded with the same shared registry used to encode requests.
	    response = Response.extractFromEnvelope(Envelope.unmarshall(replyDoc.getDocumentElement()), 
						    smr, soapContext);
	} catch (java.io.IOException ie) {
	    throw new CommunicationException(ie.getMessage());
	} catch (IllegalArgumentException ille) {
	    throw new ConfigurationException(ille.getMessage());
	} catch (SAXException se) {
	    throw new ConfigurationException(se.getMessage());
	} finally {
	    // Closes the streams and the connection, on success or on error.
	    if (connection != null)
		connection.disconnect();
	}

	traceService.log(3, 3, 
			 "Exiting:  Response SOAPContext.sendMessage()");
	return response;
    }

    /**
     * The fault code is treated as the full class name of a Throwable with a one-String
     * constructor, and the fault string becomes its message. For example, code
     * "javax.naming.NameNotFoundException" yields new NameNotFoundException(faultString). An
     * unknown class, a missing constructor or a non-Throwable gives null instead, and the exit
     * trace is then skipped.
     */
    protected Throwable getException(Fault fault) {
	traceService.log(3, 3, 
			 "Entering:  Throwable SOAPContext.getException()");

	String faultCode   = fault.getFaultCode();
	String faultString = fault.getFaultString();

	Throwable throwable = null;

	try {
	    Class throwableClass = Class.forName(faultCode);

	    throwable = (Throwable)
		throwableClass.getConstructor(String.class).
		newInstance(new Object[] {faultString});
	} catch (Throwable t) {
	    return null;
	}

	traceService.log(3, 3, "Exiting:  Throwable SOAPContext.getException()");
	return throwable;
    }

    /**
     * Adds a new binding to the environment.
     *
     * @param name String name to be added to the environment.
     * @param obj Object to be added to the environment associated with name.
     * @return The object name was associated with before, or null if none.
     * @exception NamingException is thrown if an error occurs adding the name
     * to the environment.
     */
    public Object addToEnvironment(String name, Object obj)
	throws NamingException {
	// Hashtable overwrites an existing entry and throws NullPointerException for a null name or
	// value.
	return environment.put(name, obj);
    }


    /**
     * Adds a new binding to the context.
     *
     * @param name Name name to be added to the context.
     * @param obj Object to be added to the context associated with name.
     * @exception NamingException is thrown if an error occurs adding the name
     * to the context.
     */
    public void bind(Name name, Object obj)
	throws NamingException {

	// Any Name implementation is taken by its string form, as in every Name overload here.
	bind(name.toString(), obj);

    }

    /**
     * Adds a new binding to the context.
     *
     * @param name String name to be added to the context.
     * @param obj Object to be added to the context associated with name.
     * @exception NamingException is thrown if an error occurs adding the name
     * to the context.
     */
    public void bind(String name, Object obj)
	throws NamingException {
	traceService.log(3, 3, 
			 "Entering:  void SOAPContext.bind()");

	// Only names this context has bound or looked up are known locally. A name bound elsewhere is
	// left to the server to reject.
	if (cache.containsKey(name)) {
            throw 
		new NameAlreadyBoundException("Object " + name + " has already been bound.");
        }

	Vector params = new Vector();
	params.addElement(new Parameter("name",
					String.class,
					name, Constants.NS_URI_SOAP_ENC));
	// Typed by the object's runtime class, so the registry needs a mapping for that class or
	// marshalling fails.
	params.addElement(new Parameter("object",
					obj.getClass(), obj,
					Constants.NS_URI_SOAP_ENC));
	
	Call service = 
	    new Call("context", "bind", params, null, Constants.NS_URI_SOAP_ENC);
	
	try {
	    Response response = sendMessage(service);

	    if (response.generatedFault()) {
		Fault fault   = response.getFault();
		Throwable exception = getException(fault);

		// getException may return null. That fails instanceof, so the fault string is still
		// reported as a plain NamingException.
		if (exception instanceof NamingException){
		    throw (NamingException) exception;	
		}
		else {
		    throw new NamingException(fault.getFaultString());
		}
	    } else {

	      // The interfaces of the object's class and its superclasses are proxied. Calls on the
	      // proxy go to the server under the bound name, and the local object is not used again.
	      // The system class loader must be able to see these interfaces.
	      Class[] interfaces = getInterfaces(obj);
	      
              Proxy proxy	= (Proxy)
		Proxy.newProxyInstance(ClassLoader.getSystemClassLoader(),
				       interfaces,
				       new SOAPInvocationHandler(this,
								 name));

	      // From here on, a lookup of this name returns this proxy without contacting the server.
	      cache.put(name, proxy);
	    }
	} catch (NamingException ne) {
	    // Rethrown as is, so the general catch below does not wrap it a second time.
	    throw ne;
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new NamingException(e.getMessage());
	}
	traceService.log(3, 3, "Exiting:  void SOAPContext.bind()");
    }

    /**
     * The interfaces of the object's class and of all its superclasses, the ones a proxy
     * standing in for the object must speak.
     */
    public static Class[] getInterfaces(Object obj) {
	Vector interfaces = new Vector();
	for (Class c = obj.getClass(); c != null; c = c.getSuperclass()) {
	    Class[] own = c.getInterfaces();
	    for (int i = 0; i < own.length; i++) {
		if (!interfaces.contains(own[i]))
		    interfaces.addElement(own[i]);
	    }
	}
	return (Class[]) interfaces.toArray(new Class[interfaces.size()]);
    }

    /**
     * Closes the SOAPContext.
     * @exception NamingException is thrown if an error occurs closing the 
     * SOAPContext.
     */
    public void close() throws NamingException {
	// Only drops cached proxies. Proxies already handed out keep sending calls through this
	// context.
	cache.clear();
    }

    /**
     * Composes the name of the context with the prefix.
     *
     * @param name Name name prefix for composition.
     * @param prefix Name name prefix for composition.
     * @return Name composed Name.
     * @exception NamingException is thrown if an error occurs composing the 
     * Name.
     */
    public Name composeName(Name name, Name prefix) throws NamingException {
	// The result is the prefix followed by the name, e.g. prefix "a" and name "b" compose to "a"
	// then "b".
	return new NameImpl(prefix.toString()).
	    add(name.toString());
    }

    /**
     * Composes the name of the context with the prefix.
     *
     * @param name String name prefix for composition.
     * @param prefix String name prefix for composition.
     * @return String composed String.
     * @exception NamingException is thrown if an error occurs composing the 
     * String.
     */
    public String composeName(String name, String prefix)
	throws NamingException {
	return new NameImpl(prefix).add(name).toString();
    }

    /**
     * Creating subcontexts is not supported.
     * @param name Name name of the context to be added to the environment.
     * @exception NamingException is always thrown.
     */
    public Context createSubcontext(Name name)
	throws NamingException {
	throw new NamingException("createSubcontext not supported.");
    }

    /**
     * Creating subcontexts is not supported.
     * @param name String name of the context to be added to the environment.
     * @exception NamingException is always thrown.
     */
    public Context createSubcontext(String name)
	throws NamingException {
	throw new NamingException("createSubcontext not supported.");
    }

    /**
     * Destroying subcontexts is not supported.
     * @param name Name name of the context to be destroyed from the environment.
     * @exception NamingException is always thrown.
     */
    public void destroySubcontext(Name name)
	throws NamingException {
	throw new NamingException("destroySubcontext not supported.");
    }

    /**
     * Destroying subcontexts is not supported.
     * @param name String name of the context to be destroyed from the environment.
     * @exception NamingException is always thrown.
     */
    public void destroySubcontext(String name)
	throws NamingException {
	throw new NamingException("destroySubcontext not supported.");
    }

    /**
     * Returns the environment of this context.
     *
     * @return Hashtable the environment itself, not a copy.
     * @exception NamingException is thrown if an error occurs obtaining the 
     * environment.
     */
    public Hashtable getEnvironment()
	throws NamingException {
	return environment;
    }

    /**
     * Obtaining the name of the context in the namespace is not supported.
     * @return never returns normally.
     * @exception NamingException is always thrown.
     */
    public String getNameInNamespace()
	throws NamingException {
	throw new NamingException("getNameParser not supported.");
    }

    /**
     * Name parsers are not supported.
     * @param name Name to parse.
     * @return never returns normally.
     * @exception NamingException is always thrown.
     */
    public NameParser getNameParser(Name name)
	throws NamingException {
	throw new NamingException("getNameParser not supported.");
    }

    /**
     * Name parsers are not supported.
     * @param name String to parse.
     * @return never returns normally.
     * @exception NamingException is always thrown.
     */
    public NameParser getNameParser(String name)
	throws NamingException {
	throw new NamingException("getNameParser not supported.");
    }

    /**
     * Listing the context is not supported.
     * @param name Name beginning point of the context.
     * @return never returns normally.
     * @exception NamingException is always thrown.
     */
    public NamingEnumeration list(Name name)
	throws NamingException {
	throw new NamingException("list not supported.");
    }

    /**
     * Listing the context is not supported.
     * @param name String beginning point of the context.
     * @return never returns normally.
     * @exception NamingException is always thrown.
     */
    public NamingEnumeration list(String name)
	throws NamingException {
	throw new NamingException("list not supported.");
    }

    /**
     * Listing the bindings of the context is not supported.
     * @param name Name beginning point of the context.
     * @return never returns normally.
     * @exception NamingException is always thrown.
     */
    public NamingEnumeration listBindings(Name name)
	throws NamingException {
	throw new NamingException("listBindings not supported.");
    }

    /**
     * Listing the bindings of the context is not supported.
     * @param name String beginning point of the context.
     * @return never returns normally.
     * @exception NamingException is always thrown.
     */
    public NamingEnumeration listBindings(String name)
	throws NamingException {
	throw new NamingException("listBindings not supported.");
    }

    /**
     * Looks up the value associated with name.
     * @param name Name of the value to lookup.
     * @return Object associated with name.
     * @exception NamingException is thrown if an error occurs looking up the Object.
     */
    public Object lookup(Name name)
	throws NamingException {
	return lookup(name.toString());
    }

    /**
     * Looks up the value associated with name.
     * @param name String name of the value to lookup.
     * @return Object associated with name.
     * @exception NamingException is thrown if an error occurs looking up the Object.
     */
    public Object lookup(String name)
	throws NamingException {
	traceService.log(3, 3, 
			 "Entering:  Object SOAPContext.lookup()");

	// A cached name never reaches the server, so a change made there by another client is not seen
	// until this name is unbound or the context is closed.
	if (cache.containsKey(name)) {
	    return cache.get(name);
	}
	
	Vector params = new Vector(1);
	params.addElement(new Parameter("name",
					String.class,
					name, Constants.NS_URI_SOAP_ENC));
	Call service = 
	    new Call("context", "lookup", params, null, 
		     Constants.NS_URI_SOAP_ENC);

	Proxy proxy = null;

	Response response = sendMessage(service);

	if (response.generatedFault()) {

	    Fault fault   = response.getFault();
	    Throwable exception = getException(fault);

	    if (exception instanceof NamingException){
		throw (NamingException) exception;	
	    }
	    else {
		throw new NamingException(fault.getFaultString());
	    }
	} else {
	    // On success the server returns the names of the interfaces the bound object implements.
	    // Each one is loaded here and wrapped in a proxy.
	    String[] interfaces = (String[]) response.getReturnValue().getValue();

	    try {
		Class[] ifs = new Class[interfaces.length];

		for (int i = 0; i < interfaces.length; i++) {
		    ifs[i] = Class.forName(interfaces[i]);
		}

		proxy =	(Proxy)
		    Proxy.newProxyInstance(ClassLoader.getSystemClassLoader(),
					   ifs,
					   new SOAPInvocationHandler(this,
								     name));

		cache.put(name, proxy);
	    } catch (Throwable t) {
		// A missing class, a non-interface or a proxy failure is reported as a
		// ConfigurationException.
		throw new ConfigurationException(t.getMessage());
	    }
	}

	traceService.log(3, 3, "Exiting:  Object SOAPContext.lookup()");
	return proxy;
    }

    /**
     * Looks up the value associated with name.
     * @param name Name to lookup.
     * @return Object associated with name.
     * @exception NamingException is thrown if an error occurs lookingup name.
     */
    public Object lookupLink(Name name)
	throws NamingException {
	// Links are not treated specially; this is an ordinary lookup.
	return lookup(name.toString());
    }

    /**
     * Looks up the value associated with name.
     * @param name String to lookup.
     * @return Object associated with name.
     * @exception NamingException is thrown if an error occurs lookingup name.
     */
    public Object lookupLink(String name)
	throws NamingException {
	return lookup(name);
    }

    /**
     * Binds the object to the name and overwrites any prior object bound to
     * name.
     * @param name Name to bind to.
     * @param obj Object to bind to name.
     * @exception NamingException is thrown if an error binding the name to the 
     * object.
     */
    public void rebind(Name name, Object obj)
	throws NamingException {
	rebind(name.toString(), obj);
    }

    /**
     * Binds the object to the name and overwrites any prior object bound to
     * name.
     * @param name String to bind to.
     * @param obj Object to bind to name.
     * @exception NamingException is thrown if an error binding the name to the 
     * object.
     */
    public void rebind(String name, Object obj)
	throws NamingException {
	traceService.log(3, 3, 
			 "Entering:  void SOAPContext.rebind()");

	Vector params = new Vector();
	// Here the parameter is named after the binding name itself, unlike bind's "name" and "object"
	// pair. The cache is not touched, so a proxy cached for this name stays in place.
	params.addElement(new Parameter(name, obj.getClass(), obj,
					Constants.NS_URI_SOAP_ENC));

	Call service = 
	    new Call("context", "rebind", params, null, Constants.NS_URI_SOAP_ENC);

	Response response = sendMessage(service);

	if (response.generatedFault()) {
	    Fault fault   = response.getFault();
	    Throwable exception = getException(fault);

	    if (exception instanceof NamingException){
		throw (NamingException) exception;	
	    }
	    else {
		throw new NamingException(fault.getFaultString());
	    }
	} 

	traceService.log(3, 3, 
			 "Exiting:  void SOAPContext.rebind()");
    }

    /**
     * Removes the object associated with the name and returns the object.
     * @param name String name to remove from the environment.
     * @return Object bound to the name.
     * @exception NamingException is thrown if an error occurs removing the 
     * object for the name.
     */
    public Object removeFromEnvironment(String name)
	throws NamingException {
	traceService.log(3, 3, 
			 "Entering:  Object SOAPContext.removeFromEnvironment()");

	Object obj = null;

	// A missing entry is an error here rather than a null return.
	if (!environment.containsKey(name))
	    throw new NamingException("Environment does not contain an entry " +
				      "for " + name);

	// The lock covers only the removal itself.
	synchronized (environment) {
	    obj = environment.remove(name);
	}
    
	traceService.log(3, 3, 
			 "Exiting:  Object SOAPContext.removeFromEnvironment()");

	return obj;
    }

    /**
     * Renames the object associated with oldName from the context to newName.
     * @param oldName Name of the oldName.
     * @param newName Name to rename oldName to.
     * @exception NamingException is thrown if an error occurs renaming oldName
     * to newName.
     */
    public void rename(Name oldName, Name newName)
	throws NamingException {
	rename(oldName.toString(), newName.toString());
    }

    /**
     * Renames the object associated with oldName from the context to newName.
     * @param oldName String name of the oldName.
     * @param newName String to rename oldName to.
     * @exception NamingException is thrown if an error occurs renaming oldName
     * to newName.
     */
    public void rename(String oldName, String newName)
	throws NamingException {
	traceService.log(3, 3, 
			 "Entering:  void SOAPContext.rename()");

	Vector params = new Vector();
	params.addElement(new Parameter("oldName",
					String.class,
					oldName,
					Constants.NS_URI_SOAP_ENC));
	params.addElement(new Parameter("newName",
					String.class,
					newName,
					Constants.NS_URI_SOAP_ENC));

	Call service = 
	    new Call("context", "rename", params, null, Constants.NS_URI_SOAP_ENC);

	Response response = sendMessage(service);

	if (response.generatedFault()) {
	    Fault fault   = response.getFault();
	    Throwable exception = getException(fault);

	    if (exception instanceof NamingException){
		throw (NamingException) exception;	
	    }
	    else {
		throw new NamingException(fault.getFaultString());
	    }
	} 

	// The cache entry is moved only after the server accepts the rename, and the moved proxy's
	// calls are addressed to the new name from then on.
	if (cache.containsKey(oldName)) {
	    Object o = cache.remove(oldName);
	    ((SOAPInvocationHandler) Proxy.getInvocationHandler(o)).objectName = newName;
	    cache.put(newName, o);
	}

	traceService.log(3, 3, 
			 "Exiting:  void SOAPContext.rename()");
    }

    /**
     * Unbinds the object associated with name from the context.
     * @param name Name of the object in the context to unbind.
     * @exception NamingException is thrown if on error occurs unbinding name.
     */
    public void unbind(Name name) throws NamingException {
	unbind(name.toString());
    }

    /**
     * Unbinds the object associated with name from the context.
     * @param name String name of the object in the context to unbind.
     * @exception NamingException is thrown if on error occurs unbinding name.
     */
    public void unbind(String name) throws NamingException {
	traceService.log(3, 3, 
			 "Entering:  void SOAPContext.unbind()");

	Vector params = new Vector();
	params.addElement(new Parameter("name",
					String.class,
					name,
					Constants.NS_URI_SOAP_ENC));

	Call service = 
	    new Call("context", "unbind", params, null, Constants.NS_URI_SOAP_ENC);

	Response response = sendMessage(service);

	    
	if (response.generatedFault()) {
	    Fault fault   = response.getFault();
	    Throwable exception = getException(fault);

	    if (exception instanceof NamingException){
		throw (NamingException) exception;	
	    }
	    else {
		throw new NamingException(fault.getFaultString());
	    }
	} 

	// Reached only when the server reported no fault, so a failed unbind leaves the cache as it
	// was.
	cache.remove(name);

	traceService.log(3, 3, 
			 "Exiting:  void SOAPContext.unbind()");
    }

}
