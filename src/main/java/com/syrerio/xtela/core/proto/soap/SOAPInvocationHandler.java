/*
 * Turns each call on a proxy made by SOAPContext into a SOAP RPC call addressed to objectName,
 * sends it through SOAPContext.sendMessage and returns the reply's value. Server faults become
 * exceptions through SOAPContext.getException, and the method's declared exception types decide
 * how each one reaches the caller.
 */
package com.syrerio.xtela.core.proto.soap;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Vector;

import org.apache.soap.Constants;
import org.apache.soap.Fault;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;

/**
 * <code>SOAPInvocationHandler</code> implements the interface <code>java.lang.reflect.InvocationHandler</code>
 */
public class  SOAPInvocationHandler
    implements InvocationHandler {

    /**
     * Used as the target of every call. SOAPContext.rename rewrites it, so a cached proxy follows
     * its binding to the new name.
     */
    protected String	  objectName;
    protected SOAPContext context;

    /**
     * Protected constructor.
     *
     */
    protected 
	SOAPInvocationHandler(SOAPContext contextIn,
			      String objectName) {
                                                                                                                             
	this.context	        = contextIn;
	this.objectName	        = objectName;
    }

    public Object invoke(Object proxy,
			 Method m,
			 Object[] oargs)
	throws Throwable {

	Class[] parameterArray   = m.getParameterTypes();

	Vector params = new Vector();

	if (null != oargs) {
	    for (int i=0; i<oargs.length; i++){
	    String paramType   = null;

	    // Each parameter is named after a type rather than the argument: "Array" for array values,
	    // otherwise the declared parameter type's name.
	    if (oargs[i] != null && oargs[i].getClass().isArray()) {
		paramType = "Array";
	    }
	    else {
		paramType   = parameterArray[i].getName();
	    }

	    Class paramClass = null;

	    // A null argument has no runtime class, so the declared parameter type is used instead.
	    if(oargs[i] != null)
	        paramClass = oargs[i].getClass();
	    else
		paramClass = parameterArray[i];

	    params.addElement(new Parameter(paramType, paramClass,
					    oargs[i], Constants.NS_URI_SOAP_ENC));
	    }
	}


	Call call = new Call(objectName, m.getName(), params, 
			     null, Constants.NS_URI_SOAP_ENC);

	Response response = null;

	try {
		// Any failure here, NamingException included, reaches the caller as a RemoteException.
		response = context.sendMessage(call);
	} catch (Throwable t) {
	    throw new RemoteException(t.getMessage(), t);
	}

	if (response.generatedFault()) {
	    Fault fault = response.getFault(); 

	    fault.getFaultCode();
	    fault.getFaultString();

	    Throwable exception = context.getException(fault);

	    // getException gives null when the fault code names no loadable Throwable with a String
	    // constructor.
	    if (null == exception) {
		throw new RemoteException(fault.getFaultString());
	    }
	    else {
		Class[] exceptionArray   = m.getExceptionTypes();

		// For example, if the method declares IOException and the fault yields
		// FileNotFoundException, it is rethrown as is; an IllegalStateException would be wrapped
		// instead.
		for (int i=0; i<exceptionArray.length; i++){
		    if (exceptionArray[i].
			isAssignableFrom(exception.getClass())) {
			throw exception;
		    }
		}
		
		throw new RemoteException(response.getFault().getFaultString(), exception);
	    }
	}
	else {
	    Parameter rparam = response.getReturnValue();

	    if(null != rparam){
		return rparam.getValue();
	    } else {
		return null;
	    }
	}
    }
}
