package com.syrerio.xtela.core.license;

import java.rmi.RemoteException;

/**
 * The MS license service, looked up as "license".
 */
public interface License {

    /** True when the MS holds a valid license key. */
    public boolean hasValidKey() throws RemoteException;
}
