package com.syrerio.xtela.core.proto.soap;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * SOAPInitialContextFactory is an implementation of 
 * javax.naming.spi.InitialContextFactory.
 */
public final class SOAPInitialContextFactory
    implements InitialContextFactory {

    /**
     * Returns a new instance of a SOAPContext.
     * @param environment Hashtable representing a environment for the<br>
     * InitialContext creation.
     */
    public 
	Context
	getInitialContext(Hashtable environment)
	throws NamingException{

	// Each call builds a separate context with its own empty cache, sharing the caller's
	// environment table.
	return new SOAPContext(environment);
    }
}
