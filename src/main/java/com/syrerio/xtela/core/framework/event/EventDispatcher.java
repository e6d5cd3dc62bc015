/*
 * A single notify call carries all fields of one event. BufferedEventDispatcher keeps them as
 * TWXMEvent objects; other implementations may fail with RemoteException or IOException.
 */
package com.syrerio.xtela.core.framework.event;

import com.syrerio.xtela.core.i18n.RBMsg;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Date;

/**
 * Receives the events the agent raises for the MS.
 */
public interface EventDispatcher {

    public void notify(String eventId, int severity, String source, String origin,
                       Date date, String detail, String token, RBMsg msg,
                       String taskId, String extra)
        throws RemoteException, IOException;
}
