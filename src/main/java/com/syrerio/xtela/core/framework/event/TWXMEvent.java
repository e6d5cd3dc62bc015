/*
 * Holds the ten fields of one event as plain properties so it can be handled as a bean.
 * BufferedEventDispatcher builds it through the full constructor, while bean deserialization uses
 * the no-argument constructor and the setters.
 */
package com.syrerio.xtela.core.framework.event;

import com.syrerio.xtela.core.i18n.RBMsg;

import java.util.Date;

/**
 * One event as EventDispatcher.notify received it.  It travels over SOAP
 * as a bean in TaskMgr.deliverEvents.
 */
public class TWXMEvent {

    private String eventId;
    private int severity;
    private String source;
    private String origin;
    private Date date;
    private String detail;
    private String token;
    private RBMsg msg;
    private String taskId;
    private String extra;

    /**
     * Needed for bean deserialization: every reference field starts null and severity starts at 0
     * until the setters run.
     */
    public TWXMEvent() {
    }

    /**
     * Stores each argument as given, with no checks, so any field but severity may be null.
     */
    public TWXMEvent(String eventId, int severity, String source, String origin,
                     Date date, String detail, String token, RBMsg msg,
                     String taskId, String extra) {
        this.eventId = eventId;
        this.severity = severity;
        this.source = source;
        this.origin = origin;
        // The Date is kept by reference, so a caller that later changes that Date object also
        // changes this event's date.
        this.date = date;
        this.detail = detail;
        this.token = token;
        this.msg = msg;
        this.taskId = taskId;
        this.extra = extra;
    }

    public String getEventId() { return eventId; }
    public void setEventId(String eventId) { this.eventId = eventId; }
    public int getSeverity() { return severity; }
    public void setSeverity(int severity) { this.severity = severity; }
    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }
    public String getOrigin() { return origin; }
    public void setOrigin(String origin) { this.origin = origin; }
    public Date getDate() { return date; }
    public void setDate(Date date) { this.date = date; }
    public String getDetail() { return detail; }
    public void setDetail(String detail) { this.detail = detail; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public RBMsg getMsg() { return msg; }
    public void setMsg(RBMsg msg) { this.msg = msg; }
    public String getTaskId() { return taskId; }
    public void setTaskId(String taskId) { this.taskId = taskId; }
    public String getExtra() { return extra; }
    public void setExtra(String extra) { this.extra = extra; }

    /**
     * Leaves out date, detail, token and extra, so two events that differ only there print alike.
     * msg prints through RBMsg.toString as bundle#key, followed by the params when there are any.
     */
    public String toString() {
        return "TWXMEvent[" + eventId + ", severity=" + severity + ", source=" + source +
            ", origin=" + origin + ", task=" + taskId + ", msg=" + msg + "]";
    }
}
