package com.syrerio.xtela.core.framework.tec;

import java.rmi.RemoteException;

/**
 * The MS TEC forwarding service, looked up as "tecforward".
 */
public interface TECForward {

    /**
     * The queued events of the given kind, one a line; an answer
     * starting with "null" means there are none.
     */
    public String getEvents(String kind) throws RemoteException;
}
