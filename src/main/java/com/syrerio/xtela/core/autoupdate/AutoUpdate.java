package com.syrerio.xtela.core.autoupdate;

import java.rmi.RemoteException;

/**
 * The MS auto update service, looked up as "autoupdate" over TRMI.
 */
public interface AutoUpdate {

    public boolean isUpdateAvailable() throws RemoteException;

    public boolean isNewAutoUpdaterAvailable() throws RemoteException;

    public AutoUpdateData getUpdate() throws RemoteException;

    public AutoUpdateData getAutoUpdater() throws RemoteException;

    /** Reports the outcome of the last update of the calling endpoint. */
    public void udpateSuccessful(boolean successful) throws RemoteException;
}
