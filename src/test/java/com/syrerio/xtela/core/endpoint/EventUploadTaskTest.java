/*
 * Starts an EventUploadTask thread against a ManagementServer and stops the server so a second
 * event cannot be delivered. It then restarts the server on the same port and expects that event
 * to arrive. Keeping the port keeps the base URL given to initContext valid. The finally block
 * stops the uploader and the restarted server.
 */
package com.syrerio.xtela.core.endpoint;

import com.syrerio.xtela.core.TestInstall;
import com.syrerio.xtela.core.framework.event.EventDispatcher;
import com.syrerio.xtela.core.i18n.RBMsg;
import com.syrerio.xtela.msstub.ManagementServer;

import java.util.Date;

import org.junit.Test;

public class EventUploadTaskTest {

    @Test
    public void eventsKeptWhenDeliveryFailsAreSentAgainAfterFailureInterval() throws Exception {
        TestInstall.shared();
        ManagementServer ms = TestInstall.ms(5888, "up-ep=up-pw;0x8;upload endpoint");
        int port = ms.getPort();
        ServerAccessMgr svr = ServerAccessMgr.getInstance();
        svr.initContext(ms.getBaseURL(), "up-ep", "up-pw");
        EventUploadTask uploader = new EventUploadTask(null, 1, 1);
        Thread thread = new Thread(uploader);
        thread.start();
        ManagementServer again = null;
        try {
            EventDispatcher events = svr.getEventDispatcher();
            // The first event is awaited before the server stops, so the kept event is the only
            // one that can need a second delivery.
            events.notify("0x141003", 0, "up-ep", " ", new Date(), null, "",
                          new RBMsg("0x141003", "bundle"), "first", null);
            TestInstall.awaitLog(ms, "deliverEvents", "first");

            ms.stop();
            events.notify("0x141004", 10, "up-ep", " ", new Date(), null, "",
                          new RBMsg("msg_105", "bundle"), "kept", "");
            Thread.sleep(2500); // delivery fails while the MS is down
            again = TestInstall.restart(ms, port);
            TestInstall.awaitLog(again, "deliverEvents", "0x141004", "kept");
        } finally {
            uploader.stop(2);
            thread.interrupt();
            if (again != null) {
                again.stop();
            }
        }
    }
}
