/*
 * Holds one audit event's details before it gets a time and source. AuditLog.write builds it,
 * DefaultAuditEvent wraps it with a timestamp and event source, and LogFormat1Reader rebuilds it
 * from each stored record.
 */
package com.galtetix.ea.accessmanager;

import java.io.Serializable;

public class AuditLogRecord implements Serializable {

    private int eventId;
    private String osId;
    private String eaId;
    private String agentName;
    private String comment;
    private AuditImageIF beforeImage;
    private AuditImageIF afterImage;

    /**
     * Leaves the EA user, agent and comment empty and both images null.
     */
    public AuditLogRecord(int eventId, String osId) {
        this(eventId, osId, "", "", "", null, null);
    }

    /**
     * Null strings become "" so LogFormat1Writer's writeUTF calls always get a value for these
     * four fields. The images stay nullable and are written as a 0 flag byte when absent.
     */
    public AuditLogRecord(int eventId, String osId, String eaId, String agent, String comment, AuditImageIF beforeImage,
            AuditImageIF afterImage) {
        this.eventId = eventId;
        this.osId = (osId == null) ? "" : osId;
        this.eaId = (eaId == null) ? "" : eaId;
        agentName = (agent == null) ? "" : agent;
        this.comment = (comment == null) ? "" : comment;
        this.beforeImage = beforeImage;
        this.afterImage = afterImage;
    }

    public int getEventId() {
        return (eventId);
    }

    public String getOsUserId() {
        return (osId);
    }

    public String getEaUserId() {
        return (eaId);
    }

    public String getAgentName() {
        return (agentName);
    }

    public String getComment() {
        return (comment);
    }

    public AuditImageIF getBeforeImage() {
        return (beforeImage);
    }

    public AuditImageIF getAfterImage() {
        return (afterImage);
    }
}
