package com.syrerio.xtela.core.framework.event;

import com.syrerio.xtela.core.i18n.RBMsg;

import java.util.Date;
import java.util.Vector;

/**
 * Keeps each notified event in a buffer until EventUploadTask takes
 * them with getEvents() and delivers them to the MS.
 */
public class BufferedEventDispatcher implements EventDispatcher {

    private Vector buffer = new Vector();

    public BufferedEventDispatcher() {
    }

    public synchronized void notify(String eventId, int severity, String source, String origin,
                                    Date date, String detail, String token, RBMsg msg,
                                    String taskId, String extra) {
        buffer.addElement(new TWXMEvent(eventId, severity, source, origin, date,
                                        detail, token, msg, taskId, extra));
    }

    /**
     * Hands over the buffered events and empties the buffer.
     */
    public synchronized TWXMEvent[] getEvents() {
        TWXMEvent[] events = new TWXMEvent[buffer.size()];
        buffer.copyInto(events);
        buffer.removeAllElements();
        return events;
    }
}
