/*
 * Checks that BufferedEventDispatcher keeps notified events in order, and that getEvents hands
 * them over and empties its buffer.
 */
package com.syrerio.xtela.core.framework.event;

import static org.junit.Assert.assertEquals;

import com.syrerio.xtela.core.i18n.RBMsg;

import java.util.Date;

import org.junit.Test;

public class BufferedEventDispatcherTest {

    @Test
    public void getEventsHandsOverTheBufferAndEmptiesIt() throws Exception {
        BufferedEventDispatcher dispatcher = new BufferedEventDispatcher();
        // The two notifications end in null and in an empty string respectively, and both must
        // still be buffered.
        dispatcher.notify("0x141003", 0, "ep1", " ", new Date(), null, "",
                          new RBMsg("0x141003", "bundle"), "task-1", null);
        dispatcher.notify("0x141004", 10, "ep1", "restart", new Date(), null, "",
                          new RBMsg("msg_105", "bundle"), "task-2", "");

        TWXMEvent[] events = dispatcher.getEvents();
        assertEquals(2, events.length);
        assertEquals("0x141003", events[0].getEventId());
        assertEquals("task-2", events[1].getTaskId());
        // A second call with nothing notified in between returns an empty array, not null.
        assertEquals(0, dispatcher.getEvents().length);
    }
}
