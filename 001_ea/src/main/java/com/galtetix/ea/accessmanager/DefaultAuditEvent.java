package com.galtetix.ea.accessmanager;

import java.io.Serializable;
import java.util.Arrays;

public class DefaultAuditEvent implements AuditEventIF, Serializable {

    // represents event time since 01.01.1970 in milliseconds
    private long timeStamp;

    // represents the source of event
    private String eventSource;

    private AuditLogRecord record;

    public DefaultAuditEvent(int eventID, long time, String eventSrc, String osID, String eaID, String agent,
            String comment, AuditImageIF before, AuditImageIF after) {
        timeStamp = time;
        eventSource = eventSrc;
        record = new AuditLogRecord(eventID, osID, eaID, agent, comment, before, after);
    }

    public DefaultAuditEvent(long time, String eventSrc, AuditLogRecord record) {
        timeStamp = time;
        eventSource = eventSrc;
        this.record = record;
    }

    /**
     * return the event ID
     */
    public int getEventID() {
        return (record.getEventId());
    }

    /**
     * return the event type
     */
    public int getEventType() {
        int eventType = -1;
        int group = -1;

        // Determine the group of the event for computing event type
        for (int i = 0; i < s_EventTypeGroup.length; i++)
            if (Arrays.binarySearch(s_EventTypeGroup[i], record.getEventId()) >= 0) {
                group = i;
                break;
            }
        if (group == 0)
            eventType = 0;
        else if (group == 1)
            eventType = 1;

        return eventType;
    }

    /**
     * return event time stamp
     */
    public long getTimeStamp() {
        return (timeStamp);
    }

    /**
     * return source of this event generated
     */
    public String getEventSource() {
        return (eventSource);
    }

    /**
     * return operation system user ID involved in this event
     */
    public String getOSUserID() {
        return (record.getOsUserId());
    }

    /**
     * return EA user involved in this event
     */
    public String getEAUserID() {
        return (record.getEaUserId());
    }

    /**
     * return agent involved in this event
     */
    public String getAgentName() {
        return (record.getAgentName());
    }

    /**
     * return event text
     */
    public String getEventText() {
        String text = null;
        int eventID = getEventID();
        try {
            if (eventID < 200)
                text = s_UserEventText[eventID - 100 - 1];
            else if (eventID < 300)
                text = s_AgentEventText[eventID - 200 - 1];
            else if (eventID < 400)
                text = s_PolicyEventText[eventID - 300 - 1];
            else
                text = s_ComponentEventText[eventID - 400 - 1];
        } catch (ArrayIndexOutOfBoundsException ex) {
            text = Integer.toString(eventID);
        }
        return (text);
    }

    /**
     * return comment of the event
     */
    public String getComment() {
        return (record.getComment());
    }

    /**
     * return image of the object before the event
     */
    public AuditImageIF getBeforeImage() {
        return (record.getBeforeImage());
    }

    /**
     * return image of the object after the event
     */
    public AuditImageIF getAfterImage() {
        return (record.getAfterImage());
    }

    private static String[] s_UserEventText = { "AUDIT_USER_ACCOUNT_CREATED", "AUDIT_USER_ACCOUNT_DELETED",
            "AUDIT_USER_ACCOUNT_MODIFIED", "AUDIT_USER_PASSWORD_MODIFIED", "AUDIT_USER_ACCOUNT_ENABLED",
            "AUDIT_USER_ACCOUNT_DISABLED", "AUDIT_USER_ACCOUNT_LOCKED", "AUDIT_USER_ACCOUNT_UNLOCKED",
            "AUDIT_USER_GAINED_AGENT_ACCESS", "AUDIT_USER_LOST_AGENT_ACCESS", "AUDIT_USER_AGENT_ACCESS_MODIFIED",
            "AUDIT_USER_LOGIN_SUCCEEDED", "AUDIT_USER_LOGIN_FAILED", "AUDIT_USER_LOGOUT" };
    private static String[] s_AgentEventText = { "AUDIT_AGENT_CREATED", "AUDIT_AGENT_DELETED", "AUDIT_AGENT_MODIFIED",
            "AUDIT_AGENT_CONNECTED", "AUDIT_AGENT_DISCONNECTED" };
    private static String[] s_PolicyEventText = { "AUDIT_POLICY_LOGGING_TURNED_ON",
            "AUDIT_POLICY_LOGGING_TURNED_OFF", "AUDIT_POLICY_LOGGING_OPTION_MODIFIED",
            "AUDIT_POLICY_SECURITY_CHANGED" };
    private static String[] s_ComponentEventText = { "AUDIT_ACCESS_MANAGER_STARTED", "AUDIT_ACCESS_MANAGER_STOPPED",
            "AUDIT_ACCESS_SERVER_STARTED", "AUDIT_ACCESS_SERVER_STOPPED", "AUDIT_REPORT_GENERATED" };

    // The following arrays must be in sequential order. They will be searched in the binary format.
    private static int[][] s_EventTypeGroup = { { 101, 102, 103, 109, 110, 111, 201, 202, 203, // User Account and Agent Management
           301, 302, 303, 304 }, // Policies
           { 104, 105, 106, 107, 108, // User Account Management
           112, 113, 114, 204, 205, 206, // User Account and Agent Management
           401, 402, 403, 404, 405 }, // Component management
    };
}
