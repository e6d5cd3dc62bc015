package com.syrerio.xtela.core.version;

import java.rmi.RemoteException;

/**
 * The MS version service, looked up as "version".
 */
public interface Version {

    /** The version number of the given component (0 for the MS itself). */
    public int getVersion(int component) throws RemoteException;

    /** The version of the given component as it is shown to a user. */
    public String getDisplayString(int component) throws RemoteException;
}
