/*
 * Declares the remote calls that register an endpoint principal of a given kind (AP, WCM, AP
 * collector or utility), link an endpoint to a virtual host, and delete a principal by UUID. Every
 * call can throw RemoteException, and only addEndpointToVirtualHost also declares
 * XtelaDBException.
 */
package com.syrerio.xtela.core.security;

import com.syrerio.xtela.core.objectmodel.kernel.XtelaDBException;

import java.rmi.RemoteException;

/**
 * The MS authorization service, looked up as "auth": creates the
 * endpoint principals and their virtual host associations.
 */
public interface Auth {

    public void createAPEndpoint(String uuid, String name, String description,
                                 String ipAddress, String installUser,
                                 String password, int flags)
        throws RemoteException;

    /**
     * Same as the seven-argument form plus stmrUrl. The WCM creator exists only in this longer
     * form.
     */
    public void createAPEndpoint(String uuid, String name, String description,
                                 String ipAddress, String installUser,
                                 String password, int flags, String stmrUrl)
        throws RemoteException;

    public void createWCMEndpoint(String uuid, String name, String description,
                                  String ipAddress, String installUser,
                                  String password, int flags, String stmrUrl)
        throws RemoteException;

    /**
     * The AP collector and utility creators take no stmrUrl.
     */
    public void createAPCollectorEndpoint(String uuid, String name, String description,
                                          String ipAddress, String installUser,
                                          String password, int flags)
        throws RemoteException;

    public void createUtilityEndpoint(String uuid, String name, String description,
                                      String ipAddress, String installUser,
                                      String password, int flags)
        throws RemoteException;

    /** XtelaDBException when the MS knows no endpoint with that UUID. */
    public void addEndpointToVirtualHost(String uuid, String dn,
                                         String filterType, String filter)
        throws RemoteException, XtelaDBException;

    /**
     * Takes only the UUID, the same key the create calls are given.
     */
    public void deletePrincipal(String uuid) throws RemoteException;
}
