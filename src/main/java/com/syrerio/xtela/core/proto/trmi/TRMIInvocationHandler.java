/*
 * Sends every call made on a TRMIContext proxy to the server through the context's sendMessage.
 * The method name and the proxy's bound name go in the headers, and the reply is returned, or
 * rethrown if it is a Throwable. objectName is not final so that TRMIContext.rename can retarget
 * live proxies.
 */
package com.syrerio.xtela.core.proto.trmi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Properties;

public class TRMIInvocationHandler implements InvocationHandler
{
	protected String objectName;
	protected TRMIContext context;

	protected TRMIInvocationHandler(TRMIContext context, String objectName)
	{
		this.context = context;
		this.objectName = objectName;
	}

	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable
	{
		Object response;
		Properties messageData = new Properties();
		messageData.setProperty("objectID", objectName);
		messageData.setProperty("method", method.getName());
		Class parameterTypes[] = method.getParameterTypes();
		String parameterTypeNames[] = new String[parameterTypes.length];
		for (int i = 0; i < parameterTypes.length; i++)
			parameterTypeNames[i] = parameterTypes[i].getName();
		// Slot 0 holds the parameter type names and the arguments follow. For foo(int, String)
		// called with (3, "x"), msg is {{"int", "java.lang.String"}, 3, "x"}, with 3 boxed as
		// Integer. args is null for methods with no parameters, leaving only slot 0.
		int argsLength = 1;
		if (args != null)
			argsLength += args.length;
		Object msg[] = new Object[argsLength];
		msg[0] = parameterTypeNames;
		for (int i = 1; i < argsLength; i++)
			msg[i] = args[i - 1];
        try
        {
            response = context.sendMessage(messageData, msg);
        }
        catch(Exception e)
        {
            // Any transport, configuration or authentication failure is reported to the caller as
            // RemoteException, with the original kept as the cause.
            throw new RemoteException("Got NamingException in invoke", e);                
        }       
		if (response instanceof Throwable)
		{
			Throwable throwable = (Throwable) response;
			// A server-side exception is rethrown as it is only if the interface method declares a
			// compatible type; otherwise it is wrapped in RemoteException. If the method does not
			// declare that checked exception either, the proxy turns it into
			// UndeclaredThrowableException.
			Class[] declaredExceptions = method.getExceptionTypes();
			for (int i = 0; i < declaredExceptions.length; i++)
			{
				if (declaredExceptions[i].isAssignableFrom(
                    throwable.getClass()))
					throw throwable;
			}           
			throw new RemoteException(throwable.getMessage(), throwable);
		}
		else
			return response;
	}
}
