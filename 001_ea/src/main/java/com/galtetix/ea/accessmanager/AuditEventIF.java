package com.galtetix.ea.accessmanager;

/**
 * This interface serves as the audit log events, which are either audit trail
 * events or security log events.
 */
public interface AuditEventIF
{
	/**
	 * The audit trail usually shows the events that caused the data to change.
	 * Those are the events of logging off and on and parameter changes.
	 */
	public static final int TYPE_AUDIT_TRAIL = 0;

	/**
	 * The security log typically deals with attempts to access a system such as
	 * invalid passwords and unauthorized escalation of privileges.
	 */
	public static final int TYPE_SECURITY_LOG = 1;



	/** IDs for user management group. */
	public static final int AUDIT_USER_GROUP = 100;
	/**
	 * Each event ID sits in its group's block of 100: group 100 holds 101 to 114. A new ID must
	 * also be added to the matching array in AuditHelper, or getEventIDsByGroup will not return
	 * it.
	 */
	public static final int AUDIT_USER_ACCOUNT_CREATE = 101;
	public static final int AUDIT_USER_ACCOUNT_DELETE = 102;
	public static final int AUDIT_USER_ACCOUNT_MODIFY = 103;
	public static final int AUDIT_USER_ACCOUNT_MODIFY_PASSWORD = 104;
	public static final int AUDIT_USER_ACCOUNT_ENABLE = 105;
	public static final int AUDIT_USER_ACCOUNT_DISABLE = 106;
	public static final int AUDIT_USER_ACCOUNT_LOCK = 107;
	public static final int AUDIT_USER_ACCOUNT_UNLOCK = 108;
	public static final int AUDIT_USER_ACCOUNT_ADD_AGENT_ACCESS = 109;
	public static final int AUDIT_USER_ACCOUNT_DELETE_AGENT_ACCESS = 110;
	public static final int AUDIT_USER_ACCOUNT_MODIFY_AGENT_ACCESS = 111;
	public static final int AUDIT_USER_LOGIN_SUCCEED = 112;
	public static final int AUDIT_USER_LOGIN_FAILED = 113;
	public static final int AUDIT_USER_LOGOUT = 114;
	

	/** IDs for Agent management group. */
	public static final int AUDIT_AGENT_GROUP = 200;
	/**
	 * Agent events 201 to 206 belong to AUDIT_AGENT_GROUP (200) and are listed in
	 * AuditHelper.s_AgentGroupIDs.
	 */
	public static final int AUDIT_AGENT_CREATE = 201;
	public static final int AUDIT_AGENT_DELETE = 202;
	public static final int AUDIT_AGENT_MODIFY = 203;
	public static final int AUDIT_AGENT_CONNECT = 204;
	public static final int AUDIT_AGENT_DISCONNECT = 205;
	public static final int AUDIT_AGENT_DB_CONNECTION_FAILED = 206;

	/** IDs for Policy management group. */
	public static final int AUDIT_POLICY_GROUP = 300;
	/**
	 * Policy events 301 to 304. A new policy event would take 305 and must also go into
	 * AuditHelper.s_PolicyGroupIDs.
	 */
	public static final int AUDIT_POLICY_LOGGING_ON = 301;
	public static final int AUDIT_POLICY_LOGGING_OFF = 302;
	public static final int AUDIT_POLICY_MODIFY_LOG_OPTION = 303;
	public static final int AUDIT_POLICY_SECURITY_CHANGED = 304;

	/** IDs for AccessManager component activities */
	public static final int AUDIT_COMPONENT_GROUP = 400;
	/**
	 * Component events 401 to 405, listed in AuditHelper.s_ComponentGroupIDs. Block 500 and above
	 * is not a group here, so isGroupID rejects it.
	 */
	public static final int AUDIT_ACCESS_MANAGER_START = 401;
	public static final int AUDIT_ACCESS_MANAGER_STOP = 402;
	public static final int AUDIT_ACCESS_SERVER_START = 403;
	public static final int AUDIT_ACCESS_SERVER_STOP = 404;
	public static final int AUDIT_REPORT_GENERATE = 405;
	
	/** Types of source */
	public static final String SOURCE_NR = "NR";
	/**
	 * The source codes are plain strings returned by getEventSource. Compare them with equals, not
	 * ==.
	 */
	public static final String SOURCE_AM = "AM";
	public static final String SOURCE_AS = "AS";

	/** IDs for strings */
	public static final String AUID_NEW_AGENT = "AU0001";
	/**
	 * Message IDs are "AU" followed by a four-digit sequence number. They are a separate numbering
	 * from the int event IDs above and must stay unique.
	 */
	public static final String AUID_NEW_AGENT_CREATED_AUTO_DISCOVERY = "AU0002";
	public static final String AUID_NEW_AGENT_FILE_CREATION_FAILURE = "AU0003";
	public static final String AUID_AGENT_MODIFIED = "AU0004";
	public static final String AUID_AGENT_MODIFY_FAILED = "AU0005";
	public static final String AUID_AGENT_DELETED = "AU0006";
	public static final String AUID_AGENT_DELETE_FAILED = "AU0007";
	public static final String AUID_NEW_USER = "AU0008";
	public static final String AUID_NEW_USER_FILE_CREATION_FAILURE = "AU0009";
	public static final String AUID_USER_MODIFIED = "AU0010";
	public static final String AUID_USER_MODIFY_FAILED = "AU0011";
	public static final String AUID_USER_DELETED = "AU0012";
	public static final String AUID_USER_DELETE_FAILED = "AU0013";
	public static final String AUID_USER_LOGIN_INSUFFICIENT_PERMISSION = "AU0014";
	public static final String AUID_USER_LOGIN_SUCCEEDED = "AU0015";
	public static final String AUID_USER_LOGIN_ERROR_READING_PROFILE = "AU0016";
	public static final String AUID_USER_PASSWORD_CHANGED = "AU0017";
	public static final String AUID_AGENT_ACCESS_PARAMETERS_MODIFIED = "AU0018";
	public static final String AUID_AGENT_ACCESS_REMOVED = "AU0019";
	public static final String AUID_AGENT_ACCESS_ADDED = "AU0020";
	public static final String AUID_AGENT_CONNECTED = "AU0021";
	public static final String AUID_AGENT_CONNECTION_CLOSED = "AU0022";
	public static final String AUID_POLICY_WRITE_FAILED = "AU0023";
	public static final String AUID_ACCOUNT_LOCKED_NEW_EXPIRY = "AU0024";
	public static final String AUID_LOGIN_FAILED_ACCOUNT_LOCKED = "AU0025";
	public static final String AUID_LOGIN_FAILED_ACCOUNT_DISABLED = "AU0026";
	public static final String AUID_LOGIN_FAILED_INVALID_NAME_PASSWORD = "AU0027";
	public static final String AUID_ACCOUNT_LOCKED_MAX = "AU0028";
	public static final String AUID_LOGIN_FAILED_PASSWORD_CHANGE_REQUIRED = "AU0029";
	public static final String AUID_LOGIN_FAILED_PASSWORD_EXPIRED = "AU0030";
	public static final String AUID_AGENT_CONNECTION_FAILED = "AU0031"; 
    /**
     * AU0032 is the highest message ID in use, so the next new one is AU0033.
     */
    public static final String AUID_POLICY_WRITE_SUCCESS = "AU0032";

	/**
	 * Get the ID of the event.
	 * 
	 * @return int - the unique ID of the audit event.
	 */
	public int getEventID();

	/**
	 * Get the event type : TYPE_AUDIT_TRAIL or TYPE_SECURITY_LOG.
	 * 
	 * @return int - event type.
	 */
	public int getEventType();

	/**
	 * Get event timestamp.
	 * 
	 * @return long - time stamp of the audit event.
	 */
	public long getTimeStamp();

	/**
	 * Get the source of the audit event.
	 * 
	 * @return String - event source.
	 */
	public String getEventSource();

	/**
	 * Get OS user of the audit event.
	 * 
	 * @return String - OS user ID.
	 */
	public String getOSUserID();

	/**
	 * Get EA user of the audit event.
	 * 
	 * @return String - EA user ID.
	 */
	public String getEAUserID();

	/**
	 * Get agent name of the audit event.
	 * 
	 * @return String - agent name.
	 */
	public String getAgentName();

	/**
	 * Get text message of the audit event.
	 * 
	 * @return String - text message to be shown on the report.
	 */
	public String getEventText();

	/**
	 * Get comment for the audit event.
	 * 
	 * @return String - comment string.
	 */
	public String getComment();

	/**
	 * Get the before image of the setting.
	 * 
	 * @return AuditImageIF - before image of the setting.
	 */
	public AuditImageIF getBeforeImage();

	/**
	 * Get the after image of the setting.
	 * 
	 * @return AuditImageIF - after image of the setting.
	 */
	public AuditImageIF getAfterImage();
}
