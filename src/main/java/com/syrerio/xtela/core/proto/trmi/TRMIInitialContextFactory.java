/*
 * A JNDI factory that builds a new TRMIContext from the given environment on each call;
 * constructor errors propagate to the caller.
 */
package com.syrerio.xtela.core.proto.trmi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public final class TRMIInitialContextFactory implements InitialContextFactory
{
	public TRMIInitialContextFactory()
	{
	}

	public Context getInitialContext(Hashtable environment)
			throws NamingException
	{
		return new TRMIContext(environment);
	}
}
