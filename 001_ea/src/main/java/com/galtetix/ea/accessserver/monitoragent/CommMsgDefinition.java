/*
 * Defines the monitor agent message protocol entirely as static constants: message IDs, negative
 * control keys, positive field IDs and string result codes. A static initializer fills
 * descriptions with a readable name for each message ID. Most layout arrays describe one message
 * as its ID at index MSG_ID_FIELD, then SINGLE_MSG_KEY at MULTI_SINGLE_FIELD, then field IDs from
 * FIRST_REAL_FIELD onward, with FIELD_REPEAT_START_KEY and FIELD_REPEAT_END_KEY bracketing
 * repeated groups. fieldLists gathers the layouts and is reached through the lazily created
 * singleton's getFieldLists; the instance holds no state of its own.
 */
package com.galtetix.ea.accessserver.monitoragent;

import java.util.HashMap;

/**
 * Final with a private constructor, so everything here is reached either statically or through
 * getInstance, never through a subclass.
 */
public final class CommMsgDefinition {
	/**
	 * Stays null until the first getInstance call; nothing sets it back to null afterwards.
	 */
	private static CommMsgDefinition instance = null;
	
	/**
	 * PUBLISHER_AGENT and SUBSCRIBER_AGENT hold the same letters as PUBLISHER and SUBSCRIBER
	 * further down, so a comparison against either pair gives the same result.
	 */
	public static final String PUBLISHER_AGENT = "P";
	public static final String SUBSCRIBER_AGENT = "S";
	
	/* MONITOR MESSAGES START */

	public static final int SUBSCRIPTION_STATUS_CHANGED_UU_ID = 56901;
	/**
	 * The update IDs are not contiguous: 56901, then 56909, 56911, 56912 and 56913, and none of
	 * them has a paired response ID.
	 */
	public static final int THRESHOLD_STATE_CHANGED_UU_ID = 56909;
	public static final int ERROR_STATUS_CHANGED_UU_ID = 56911;
	public static final int SUBSCRIPTION_LOCK_CHANGED_UU_ID = 56912;
	public static final int STATISTICS_UU_ID = 56913;
	/* MONITOR TO MONITOR START */
	public static final int CONNECT_TS_AGENT_REQ_ID = 57001;
	/**
	 * Every request ID is odd and its response is the request ID plus one, for example 57001
	 * answered by 57002; nothing is defined between 57012 and 57017.
	 */
	public static final int CONNECT_TS_AGENT_RSP_ID = 57002;
	public static final int DISCONNECT_TS_AGENT_REQ_ID = 57003;
	public static final int DISCONNECT_TS_AGENT_RSP_ID = 57004;
	public static final int AUTHENTICATE_USER_TO_TS_REQ_ID = 57005;
	public static final int AUTHENTICATE_USER_TO_TS_RSP_ID = 57006;
	public static final int UNAUTHENTICATE_USER_TO_TS_REQ_ID = 57007;
	public static final int UNAUTHENTICATE_USER_TO_TS_RSP_ID = 57008;
	public static final int SUBSCRIPTION_STATUS_REQ_ID = 57009;
	public static final int SUBSCRIPTION_STATUS_RSP_ID = 57010;
	public static final int PERFORMANCE_DATA_REQ_ID = 57011;
	public static final int PERFORMANCE_DATA_RSP_ID = 57012;
	public static final int DEBUG_SNAPSHOT_REQ_ID = 57017;
	public static final int DEBUG_SNAPSHOT_RSP_ID = 57018;
	public static final int STATISTICS_SNAPSHOT_REQ_ID = 57019;
	public static final int STATISTICS_SNAPSHOT_RSP_ID = 57020;
	public static final int RESET_MONITOR_REQ_ID = 57021;
	public static final int RESET_MONITOR_RSP_ID = 57022;
	/* MONITOR TO MONITOR END */

	/* MESSAGING MONITOR MESSAGES START */

	public static final int MSG_MON_STATS_VALUES_REQ_ID = 58003;
	/**
	 * The messaging monitor IDs keep the same odd request, even response pairing within 58003 to
	 * 58012; only their request layouts appear in fieldLists.
	 */
	public static final int MSG_MON_STATS_VALUES_RSP_ID = 58004;
	public static final int MSG_SUBSCRIPTION_STATUS_REQ_ID = 58005;
	public static final int MSG_SUBSCRIPTION_STATUS_RSP_ID = 58006;
	public static final int MSG_TOGGLE_TABLE_STATS_REQ_ID = 58007;
	public static final int MSG_TOGGLE_TABLE_STATS_RSP_ID = 58008;
	public static final int MSG_RESET_STAT_MAX_VALUES_REQ_ID = 58009;
	public static final int MSG_RESET_STAT_MAX_VALUES_RSP_ID = 58010;
	/**
	 * The TOOGLE spelling is part of both the constant names and their description text, so
	 * searches and string matches must use it as written.
	 */
	public static final int MSG_TOOGLE_HISTORICAL_STATS_REQ_ID = 58011;
	public static final int MSG_TOOGLE_HISTORICAL_STATS_RSP_ID = 58012;

	/* MESSAGING MONITOR MESSAGES END */

	/* MONITOR MESSAGES END */

	public static final int HEARTBEAT_REQ_ID = 64001;
	/**
	 * The heartbeat IDs sit apart from the monitor ranges, and their two layouts are the only
	 * public layout arrays in this class.
	 */
	public static final int HEARTBEAT_RSP_ID = 64002;

	/* DESCRIPTION FOR MESSAGE BEGINS */

	public static final HashMap<Integer, String> descriptions = new HashMap<Integer, String>();

	static {

		// The map is filled once during class initialization, and get on an ID with no entry
		// returns null. Names are not unique: 57009 and 58005 both map to SUBSCRIPTION_STATUS_REQ,
		// and 57010 and 58006 both map to SUBSCRIPTION_STATUS_RSP, so the map cannot be inverted
		// reliably.
		descriptions.put(CommMsgDefinition.SUBSCRIPTION_STATUS_CHANGED_UU_ID, "SUBSCRIPTION_STATUS_CHANGED_UU");
		descriptions.put(CommMsgDefinition.THRESHOLD_STATE_CHANGED_UU_ID, "THRESHOLD_STATE_CHANGED_UU");
		descriptions.put(CommMsgDefinition.ERROR_STATUS_CHANGED_UU_ID, "ERROR_STATUS_CHANGED_UU");
		descriptions.put(CommMsgDefinition.SUBSCRIPTION_LOCK_CHANGED_UU_ID, "SUBSCRIPTION_LOCK_CHANGED_UU");
		descriptions.put(CommMsgDefinition.STATISTICS_UU_ID, "STATISTICS_UU");
		descriptions.put(CONNECT_TS_AGENT_REQ_ID, "CONNECT_TS_AGENT_REQ");
		descriptions.put(CONNECT_TS_AGENT_RSP_ID, "CONNECT_TS_AGENT_RSP");
		descriptions.put(DISCONNECT_TS_AGENT_REQ_ID, "DISCONNECT_TS_AGENT_REQ");
		descriptions.put(DISCONNECT_TS_AGENT_RSP_ID, "DISCONNECT_TS_AGENT_RSP");
		descriptions.put(AUTHENTICATE_USER_TO_TS_REQ_ID, "AUTHENTICATE_USER_TO_TS_REQ");
		descriptions.put(AUTHENTICATE_USER_TO_TS_RSP_ID, "AUTHENTICATE_USER_TO_TS_RSP");
		descriptions.put(UNAUTHENTICATE_USER_TO_TS_REQ_ID, "UNAUTHENTICATE_USER_TO_TS_REQ");
		descriptions.put(UNAUTHENTICATE_USER_TO_TS_RSP_ID, "UNAUTHENTICATE_USER_TO_TS_RSP");
		descriptions.put(SUBSCRIPTION_STATUS_REQ_ID, "SUBSCRIPTION_STATUS_REQ");
		descriptions.put(SUBSCRIPTION_STATUS_RSP_ID, "SUBSCRIPTION_STATUS_RSP");
		descriptions.put(PERFORMANCE_DATA_REQ_ID, "PERFORMANCE_DATA_REQ");
		descriptions.put(PERFORMANCE_DATA_RSP_ID, "PERFORMANCE_DATA_RSP");
		descriptions.put(DEBUG_SNAPSHOT_REQ_ID, "DEBUG_SNAPSHOT_REQ");
		descriptions.put(DEBUG_SNAPSHOT_RSP_ID, "DEBUG_SNAPSHOT_RSP");
		descriptions.put(STATISTICS_SNAPSHOT_REQ_ID, "STATISTICS_SNAPSHOT_REQ");
		descriptions.put(STATISTICS_SNAPSHOT_RSP_ID, "STATISTICS_SNAPSHOT_RSP");
		descriptions.put(RESET_MONITOR_REQ_ID, "RESET_MONITOR_REQ");
		descriptions.put(RESET_MONITOR_RSP_ID, "RESET_MONITOR_RSP");
		
		// The messaging monitor entries drop the MSG_ prefix that their constant names carry.
		descriptions.put(MSG_MON_STATS_VALUES_REQ_ID, "MON_STATS_VALUES_REQ");
		descriptions.put(MSG_MON_STATS_VALUES_RSP_ID, "MON_STATS_VALUES_RSP");
		descriptions.put(MSG_SUBSCRIPTION_STATUS_REQ_ID, "SUBSCRIPTION_STATUS_REQ");
		descriptions.put(MSG_SUBSCRIPTION_STATUS_RSP_ID, "SUBSCRIPTION_STATUS_RSP");
		descriptions.put(MSG_TOGGLE_TABLE_STATS_REQ_ID, "TOGGLE_TABLE_STATS_REQ");
		descriptions.put(MSG_TOGGLE_TABLE_STATS_RSP_ID, "TOGGLE_TABLE_STATS_RSP");
		descriptions.put(MSG_RESET_STAT_MAX_VALUES_REQ_ID, "RESET_STAT_MAX_VALUES_REQ");
		descriptions.put(MSG_RESET_STAT_MAX_VALUES_RSP_ID, "RESET_STAT_MAX_VALUES_RSP");
		descriptions.put(MSG_TOOGLE_HISTORICAL_STATS_REQ_ID, "TOOGLE_HISTORICAL_STATS_REQ");
		descriptions.put(MSG_TOOGLE_HISTORICAL_STATS_RSP_ID, "TOOGLE_HISTORICAL_STATS_RSP");
		descriptions.put(HEARTBEAT_REQ_ID, "HEARTBEAT_REQ");
		descriptions.put(HEARTBEAT_RSP_ID, "HEARTBEAT_RSP");
	}
	/* DESCRIPTION FOR MESSAGE ENDS */

	public static final int MESSAGE_ID_KEY = -1;

	/**
	 * MESSAGE_ID_KEY, MESSAGE_VERSION_KEY and PROXY_ID_KEY are negative, so they can never equal a
	 * field ID, all of which are positive here.
	 */
	public static final int MESSAGE_VERSION_KEY = -2;

	public static final int PROXY_ID_KEY = -3;
	
	/**
	 * These are the two values meant for index MULTI_SINGLE_FIELD; every layout in this class that
	 * has a second element puts SINGLE_MSG_KEY there.
	 */
	public static final int MULTI_MSG_KEY   = -25; 
	public static final int SINGLE_MSG_KEY  = -26; 
	/**
	 * UNDEFINED_CORRELATOR shares the value -1 with MESSAGE_ID_KEY and UNDEFINED_DESTINATION, so a
	 * -1 on its own does not tell which of these roles it plays.
	 */
	public static final int UNDEFINED_CORRELATOR = -1;
	/**
	 * Zero marks an unset message ID; no defined message uses it.
	 */
	public static final int UNDEFINED_MSG_ID = 0;

	public static final int CORRELATOR_OFFSET = 2;
	public static final int UNDEFINED_DESTINATION = -1;

	/**
	 * Each FIELD_REPEAT_START_KEY in the layouts is preceded by a count field, NUM_RECORDS or
	 * LATENCY_COUNT, and the field IDs up to the matching FIELD_REPEAT_END_KEY form the repeated
	 * group.
	 */
	public static final int FIELD_REPEAT_START_KEY = -21;
	public static final int FIELD_REPEAT_END_KEY   = -22; 
	public static final int MSG_REPEAT_START_KEY   = -23; 
	public static final int MSG_REPEAT_END_KEY     = -24; 

	/* Monitor Agent messages definition */
	public static final int MSG_ID_FIELD = 0;
	/**
	 * These are positions inside a layout array: 0 holds the message ID, 1 holds the single or
	 * multi key, and real fields begin at 2.
	 */
	public static final int MULTI_SINGLE_FIELD = 1; /* -25 Or -26*/
	
	/**
	 * For example, in HEARTBEAT_REQ_FIELDS index 2 is WINDOW_ID and index 3 is HANDLE.
	 */
	public static final int FIRST_REAL_FIELD = 2;
	
	
	/**
	 * Field IDs fall in two bands, 2002 to 2015 and 6002 to 6172, and are declared roughly by name
	 * rather than by value.
	 */
	public static final int AGENT_CAPABILITY = 6002;

	public static final int AGENT_CONN_ID = 6003;

	public static final int AGENT_NAME = 6007;
	
	public static final int AGENT_TYPE = 6010;
	
	public static final int AUTH_PWD = 6021;

	public static final int AUTH_USER = 6020;

	public static final int COMM_RAW_BYTE_COUNT = 6023;

	public static final int DB_PLATFORM_NAME = 6034;
	
	public static final int DB_SESSION_ID = 6035;

	public static final int DELETE_COUNT = 6037;

	public static final int DIAGRAM_CREATION_DATE = 6040;
	
	public static final int DIAGRAM_CREATOR_NAME = 6041;
	
	public static final int DIAGRAM_LAST_MODIFIED_DATE = 6043;
	
	public static final int DIAGRAM_LAST_MODIFIER = 6044;
	
	public static final int DIAGRAM_NAME = 6045;
	
	public static final int DIAGRAM_NAME_OLD = 6046;
	
	public static final int DIAGRAM_OWNER = 6047;
	
	public static final int DIAGRAM_TYPE = 6048;
	
	public static final int DIAGRAM_UPDATE_OPERATION = 6049;
	
	public static final int EXPOSURE_THRESHOLD_VALUE = 6052;
	
	public static final int FIELD_NAME = 6146;

	public static final int FIELD_VALUE = 6147;
	
	public static final int HANDLE = 2002;
	
	public static final int HINT = 2003;
	
	public static final int HOST_NAME = 2004;
	
	public static final int INSERT_COUNT = 6053;
	
	public static final int LAST_LOGIN_TIMESTAMP = 6058;
	
	public static final int LATENCY_COUNT = 6141;

	public static final int LATENCY_LOGFILE_NAME = 6140;
	
	public static final int LATENCY_VALUE = 6142;
	
	public static final int LOGFILE_NAME = 6061;
	
	public static final int LOG_TIMESTAMP = 6062;
	
	public static final int MD_LOCATOR = 6063;
	
	public static final int METADATA_CAPTURE_STATUS = 6066;
	
	public static final int NUM_FAILED_LOGINS = 6068;
	
	public static final int OS_PLATFORM_NAME = 6070;
	
	public static final int NUM_RECORDS = 2005;
	
	public static final int PASSWORD = 6071;
	
	public static final int PORT = 6074;
	
	public static final int REASON = 2006;
	
	public static final int REFRESH_RATE = 6129;
	
	public static final int RESULT = 2007;
	
	public static final int SAVE_PARMS = 6089;
	
	public static final int SCRAPE_APPLY_STATE = 6135;
	
	public static final int SCRAPE_APPLY_STATUS = 6091;
	
	public static final int SCRAPE_APPLY_TIMESTAMP = 6083;
	
	public static final int SUBSCRIPTION_NAME = 6111;
	
	public static final int SUBSCRIPTION_STATE = 6134;
	
    public static final int SUBSCRIPTION_STATUS = 6112;
	
	public static final int THRESHOLD_DIRECTION = 6145;
	
	public static final int THRESHOLD_ENABLED = 6139;
	
	public static final int THRESHOLD_STATE = 6143;
	
	public static final int THRESHOLD_VALUE = 6144;
	
	public static final int TIME = 6113;
	
	public static final int UPDATE_COUNT = 6117;
	
	public static final int USER_ID = 2013;
	
	public static final int USER_NAME = 6120;
	
	public static final int USER_ROLE = 6138;
	
	public static final int USER_SESSION_ID = 6121;
	
	public static final int WINDOW_ID = 2014;
	
	public static final int WINDOW_TYPE = 2015;

	/**
	 * From ERROR_COUNT through TOGGLE_HISTORICAL_STATS_ACTION the IDs run consecutively from 6148
	 * to 6172, so the next unused value after this run is 6173.
	 */
	public static final int ERROR_COUNT = 6148;

	public static final int WARNING_COUNT = 6149;

	public static final int ERROR_WARNING_RESET = 6150;

	public static final int STATISTICS_RESET = 6151;

	public static final int DEBUG_SNAPSHOT_RESET = 6152;

	public static final int LOCK_USER_NAME = 6153;
	
	public static final int LOCK_STATE = 6154;
	
	public static final int CONTEXT_OBJECT_TYPE = 6155;
	
	public static final int TABLE_OWNER = 6156;

	public static final int TABLE_NAME = 6157;

	public static final int STAT_ID = 6158;
	
	public static final int BEGIN_TIME = 6159;
	
	public static final int END_TIME = 6160;

	public static final int SAMPLE_COUNT = 6161;

	public static final int TOGGLE_TABLE_STATS_ACTION = 6162;

	public static final int SCHEDULED_END_TIMESTAMP = 6163;

	public static final int SCHEDULED_END_LOG_POSITION = 6164;

	public static final int ERROR_COUNT_SOURCE = 6165;

	public static final int ERROR_COUNT_TARGET = 6166;

	public static final int LATENCY_THRESHOLD_WARNING = 6167;
	
	public static final int LATENCY_THRESHOLD_PROBLEM = 6168;

	public static final int IS_TABLE_STATISTICS_RUNNING = 6169;

	public static final int IS_HISTORICAL_STATISTICS_RUNNING = 6170;
	
	public static final int LOCALE = 6171;
	
	public static final int TOGGLE_HISTORICAL_STATS_ACTION = 6172;
	

	/* MONITOR MESSAGES FIELDS END */

	public static final int MESSAGE_VERSION = 0x0001;

	/**
	 * None of the layouts below contains MESSAGE_VERSION_KEY or PROXY_ID_KEY, which matches the
	 * note above the first layout about removing internal fields.
	 */
	public static final int UNDEFINED_PROXY_ID = 0x00000000;

	/* DEFINE USED CONSTANTS */
	public static final String DM_WIN_TYPE_MONITOR = "MONITOR";
	public static final String DM_SUCCESS = "DM_SUCCESS";
	/**
	 * The text of this code is DM_FATAL, not DM_FAILURE, so string comparisons must go through the
	 * constant rather than its name.
	 */
	public static final String DM_FAILURE = "DM_FATAL";
	public static final String DM_NO_ACTION = "DM_NO_ACTION";
	public static final String PUBLISHER = "P";
	public static final String SUBSCRIBER = "S";

	/**
	 * THRESHOLD_ENABLED_VALUE is a String, unlike the int SUCCESS, so it must be compared with
	 * equals.
	 */
	public static final String THRESHOLD_ENABLED_VALUE = "1";
	public static final String ERROR_CAPABILITY = "ERROR";
	/**
	 * SUCCESS is an int code and is separate from the string DM_SUCCESS.
	 */
	public static final int SUCCESS = 1;
	
	/* Key for Agent com related messages */
	
	public static final byte[] K = new byte[64];
	
	/* Remove the fields used internally like, correal id, message version, proxy id */
	private static final int[] CONNECT_TS_AGENT_RSP_FIELDS = {
		CONNECT_TS_AGENT_RSP_ID, SINGLE_MSG_KEY,
		RESULT, REASON, DB_SESSION_ID, AGENT_CAPABILITY
	};

	/**
	 * After its fixed fields, NUM_RECORDS precedes a single repeated group made of LOGFILE_NAME,
	 * SCRAPE_APPLY_STATE and SCRAPE_APPLY_STATUS.
	 */
	private static final int[] SUBSCRIPTION_STATUS_CHANGED_UU_FIELDS = {
		SUBSCRIPTION_STATUS_CHANGED_UU_ID, SINGLE_MSG_KEY,
		AGENT_TYPE, SUBSCRIPTION_NAME, SUBSCRIPTION_STATE, SUBSCRIPTION_STATUS, 
		NUM_RECORDS,
		FIELD_REPEAT_START_KEY, 
		LOGFILE_NAME, SCRAPE_APPLY_STATE, SCRAPE_APPLY_STATUS,
		FIELD_REPEAT_END_KEY
	};
	
	private static final int[] ERROR_STATUS_CHANGED_UU_FIELDS = {
		ERROR_STATUS_CHANGED_UU_ID, SINGLE_MSG_KEY,
		AGENT_TYPE, SUBSCRIPTION_NAME,
		ERROR_COUNT, WARNING_COUNT
	};	
	
	/**
	 * The repeated group holds five fields per log file entry, from LOGFILE_NAME through
	 * THRESHOLD_DIRECTION.
	 */
	private static final int[] THRESHOLD_STATE_CHANGED_UU_FIELDS = {
		THRESHOLD_STATE_CHANGED_UU_ID, SINGLE_MSG_KEY,
		SUBSCRIPTION_NAME, NUM_RECORDS,
		FIELD_REPEAT_START_KEY,
		LOGFILE_NAME, LATENCY_VALUE, THRESHOLD_VALUE, THRESHOLD_STATE, THRESHOLD_DIRECTION,
		FIELD_REPEAT_END_KEY
	};
	
	private static final int[] PERFORMANCE_DATA_REQ_FIELDS = {
        	PERFORMANCE_DATA_REQ_ID, SINGLE_MSG_KEY,
        	DB_SESSION_ID, USER_SESSION_ID, AGENT_TYPE,
        	SUBSCRIPTION_NAME, LOGFILE_NAME, USER_NAME, AGENT_NAME
	};
	
	/**
	 * This layout has two repeated groups: the first is counted by NUM_RECORDS, the second by
	 * LATENCY_COUNT, and THRESHOLD_ENABLED sits between them as a single field.
	 */
	private static final int[] PERFORMANCE_DATA_RSP_FIELDS = {
        	PERFORMANCE_DATA_RSP_ID, SINGLE_MSG_KEY,        	
        	AGENT_TYPE, SUBSCRIPTION_NAME, SUBSCRIPTION_STATE, SUBSCRIPTION_STATUS,
        	COMM_RAW_BYTE_COUNT, EXPOSURE_THRESHOLD_VALUE, USER_NAME,  
        	AGENT_NAME,
        	NUM_RECORDS,
        	FIELD_REPEAT_START_KEY,
        	LOGFILE_NAME, SCRAPE_APPLY_STATE, SCRAPE_APPLY_STATUS, SCRAPE_APPLY_TIMESTAMP, 
        	LOG_TIMESTAMP,
        	ERROR_COUNT, WARNING_COUNT, DELETE_COUNT,
        	FIELD_REPEAT_END_KEY,
        	THRESHOLD_ENABLED,
        	LATENCY_COUNT,
        	FIELD_REPEAT_START_KEY,
        	LATENCY_LOGFILE_NAME, LATENCY_VALUE, THRESHOLD_VALUE, THRESHOLD_STATE,
        	FIELD_REPEAT_END_KEY
    };	
	
	private static final int[] DEBUG_SNAPSHOT_REQ_FIELDS = {
        	DEBUG_SNAPSHOT_REQ_ID, SINGLE_MSG_KEY,
        	DB_SESSION_ID, USER_SESSION_ID, AGENT_TYPE, 
        	SUBSCRIPTION_NAME
    };	

	private static final int[] DEBUG_SNAPSHOT_RSP_FIELDS = {
        	DEBUG_SNAPSHOT_RSP_ID, SINGLE_MSG_KEY,
        	NUM_RECORDS,
        	FIELD_REPEAT_START_KEY,
        	FIELD_NAME, FIELD_VALUE, 
        	FIELD_REPEAT_END_KEY
    };	
	
	private static final int[] RESET_MONITOR_REQ_FIELDS = {
        	RESET_MONITOR_REQ_ID, SINGLE_MSG_KEY,
        	DB_SESSION_ID, USER_SESSION_ID, AGENT_TYPE, 
        	SUBSCRIPTION_NAME,
        	ERROR_WARNING_RESET, STATISTICS_RESET, DEBUG_SNAPSHOT_RESET
    };	
	
	/**
	 * This array holds only the message ID and has no SINGLE_MSG_KEY, so code that reads index
	 * MULTI_SINGLE_FIELD or FIRST_REAL_FIELD must check the array length first.
	 */
	private static final int[] RESET_MONITOR_RSP_FIELDS = {
        	RESET_MONITOR_RSP_ID
    };
	
	private static final int[] STATISTICS_SNAPSHOT_REQ_FIELDS = {
		STATISTICS_SNAPSHOT_REQ_ID, SINGLE_MSG_KEY,
		DB_SESSION_ID, USER_SESSION_ID, AGENT_TYPE,
		SUBSCRIPTION_NAME, LOGFILE_NAME
	};
	
	private static final int[] STATISTICS_SNAPSHOT_RSP_FIELDS = {
		STATISTICS_SNAPSHOT_RSP_ID, SINGLE_MSG_KEY,
		NUM_RECORDS,
		FIELD_REPEAT_START_KEY, 
		FIELD_NAME, FIELD_VALUE, 
		FIELD_REPEAT_END_KEY		
	};
	
	/* Below mentioned are the Correlation messages supported by
	 * Monitor agents.
	 */
	
	private static final int[] CONNECT_TS_AGENT_REQ_FIELDS = {
		CONNECT_TS_AGENT_REQ_ID, SINGLE_MSG_KEY,		        
        	MD_LOCATOR, DB_PLATFORM_NAME, OS_PLATFORM_NAME, 
        	USER_NAME, AGENT_NAME, HOST_NAME, PORT
    };

	private static final int[] AUTHENTICATE_USER_TO_TS_REQ_FIELDS = {
		AUTHENTICATE_USER_TO_TS_REQ_ID, SINGLE_MSG_KEY,
		DB_SESSION_ID, AUTH_USER, AUTH_PWD, 
		USER_NAME, AGENT_NAME, HOST_NAME, PORT
    };
       
	private static final int[] AUTHENTICATE_USER_TO_TS_RSP_FIELDS = {
		AUTHENTICATE_USER_TO_TS_RSP_ID, SINGLE_MSG_KEY,
        	RESULT, REASON, USER_SESSION_ID
    };
       
	private static final int[] SUBSCRIPTION_STATUS_REQ_FIELDS = {
		SUBSCRIPTION_STATUS_REQ_ID, SINGLE_MSG_KEY,
		DB_SESSION_ID, USER_SESSION_ID,AGENT_TYPE,
		SUBSCRIPTION_NAME, USER_NAME, AGENT_NAME
    };
	/**
	 * SUBSCRIPTION_NAME sits inside the repeat markers here, whereas
	 * SUBSCRIPTION_STATUS_REQ_FIELDS carries it as a single field.
	 */
	private static final int[] SUBSCRIPTION_STATUS_RSP_FIELDS = {
	    	SUBSCRIPTION_STATUS_RSP_ID, SINGLE_MSG_KEY,
	    	DB_SESSION_ID, USER_SESSION_ID, AGENT_TYPE, 
	    	NUM_RECORDS,
		    FIELD_REPEAT_START_KEY,
	    	SUBSCRIPTION_NAME, SUBSCRIPTION_STATE, SUBSCRIPTION_STATUS,
		    FIELD_REPEAT_END_KEY
	};
	
	private static final int[] UNAUTHENTICATE_USER_TO_TS_REQ_FIELDS = {
		UNAUTHENTICATE_USER_TO_TS_REQ_ID, SINGLE_MSG_KEY,
		DB_SESSION_ID, USER_SESSION_ID, USER_NAME, 
		AGENT_NAME, HOST_NAME, PORT
    };
	
	private static final int[] UNAUTHENTICATE_USER_TO_TS_RSP_FIELDS = {
		UNAUTHENTICATE_USER_TO_TS_RSP_ID, SINGLE_MSG_KEY,
        	RESULT, REASON
    };
	
	private static final int[] DISCONNECT_TS_AGENT_REQ_FIELDS = {
		DISCONNECT_TS_AGENT_REQ_ID, SINGLE_MSG_KEY,
		DB_SESSION_ID, USER_NAME, AGENT_NAME,
    	HOST_NAME, PORT
	};
	
	private static final int[] DISCONNECT_TS_AGENT_RSP_FIELDS = {
		DISCONNECT_TS_AGENT_RSP_ID, SINGLE_MSG_KEY,
        	RESULT, REASON
    };
	
	/* Heartbeat */
	public static final int[] HEARTBEAT_REQ_FIELDS = {
		HEARTBEAT_REQ_ID,
		SINGLE_MSG_KEY,
		WINDOW_ID, HANDLE
	};

	public static final int[] HEARTBEAT_RSP_FIELDS = {
		HEARTBEAT_RSP_ID,
		SINGLE_MSG_KEY,
		WINDOW_ID, HANDLE
	};
	
	/**
	 * The trailing comma after LOCK_STATE is legal Java and adds no element.
	 */
	private static final int[] SUBSCRIPTION_LOCK_CHANGED_UU_FIELDS = {
		SUBSCRIPTION_LOCK_CHANGED_UU_ID, SINGLE_MSG_KEY,
		AGENT_TYPE, SUBSCRIPTION_NAME,
		LOCK_USER_NAME, LOCK_STATE,
	};	
	
	/**
	 * Single fields continue after FIELD_REPEAT_END_KEY: the repeated STAT_ID group is followed by
	 * BEGIN_TIME and SAMPLE_COUNT.
	 */
	private static final int[] STATISTICS_UU_FIELDS = {
		STATISTICS_UU_ID, SINGLE_MSG_KEY, 
		AGENT_TYPE,  CONTEXT_OBJECT_TYPE, SUBSCRIPTION_NAME, TABLE_OWNER,TABLE_NAME,
		NUM_RECORDS, FIELD_REPEAT_START_KEY, STAT_ID, FIELD_REPEAT_END_KEY, BEGIN_TIME, SAMPLE_COUNT
	};
	
	/* Messaging monitor request */	
	private static final int[] GET_MONITOR_STATISTICS_REQ_FIELDS = {
		MSG_MON_STATS_VALUES_REQ_ID, SINGLE_MSG_KEY, 
		DB_SESSION_ID,USER_SESSION_ID ,LOCALE, AGENT_TYPE, CONTEXT_OBJECT_TYPE, SUBSCRIPTION_NAME, TABLE_OWNER,TABLE_NAME,
		NUM_RECORDS, FIELD_REPEAT_START_KEY, STAT_ID, FIELD_REPEAT_END_KEY, BEGIN_TIME, END_TIME, SAMPLE_COUNT
	};

	/**
	 * The repeated group pairs TABLE_OWNER with TABLE_NAME, whereas the statistics request holds
	 * those two as single fields and repeats only STAT_ID.
	 */
	private static final int[] MSG_TOGGLE_TABLE_STATS_REQ_ID_FIELDS = {
		MSG_TOGGLE_TABLE_STATS_REQ_ID, SINGLE_MSG_KEY,DB_SESSION_ID,USER_SESSION_ID,
		LOCALE, AGENT_TYPE, SUBSCRIPTION_NAME, TOGGLE_TABLE_STATS_ACTION, NUM_RECORDS, FIELD_REPEAT_START_KEY, 
		TABLE_OWNER,TABLE_NAME,FIELD_REPEAT_END_KEY
	};
	
	private static final int[] GET_SUBSCRIPTION_STATUS_REQ_ID_FIELDS = {
		MSG_SUBSCRIPTION_STATUS_REQ_ID, SINGLE_MSG_KEY,DB_SESSION_ID,USER_SESSION_ID,
		LOCALE, AGENT_TYPE, SUBSCRIPTION_NAME
	};
	
	private static final int[] MSG_RESET_STAT_MAX_VALUES_REQ_ID_FIELDS = {
		MSG_RESET_STAT_MAX_VALUES_REQ_ID, SINGLE_MSG_KEY,DB_SESSION_ID,USER_SESSION_ID,
		LOCALE, AGENT_TYPE, CONTEXT_OBJECT_TYPE, SUBSCRIPTION_NAME, TABLE_OWNER,TABLE_NAME,
		NUM_RECORDS, FIELD_REPEAT_START_KEY, STAT_ID, FIELD_REPEAT_END_KEY
	};
	
	/**
	 * Unlike the other messaging monitor requests, this one carries no AGENT_TYPE or
	 * SUBSCRIPTION_NAME.
	 */
	private static final int[] MSG_TOOGLE_HISTORICAL_STAT_REQ_ID_FIELDS = {
		MSG_TOOGLE_HISTORICAL_STATS_REQ_ID, SINGLE_MSG_KEY,DB_SESSION_ID,USER_SESSION_ID,
		LOCALE, TOGGLE_HISTORICAL_STATS_ACTION
	};
	
	/**
	 * The order follows neither message ID nor descriptions; each layout names its own message in
	 * element 0. A layout left out of this array is not returned by getFieldLists, and IDs that
	 * have a description but no layout, such as the messaging monitor responses, have no entry.
	 */
	private static int[][] fieldLists = {
		DEBUG_SNAPSHOT_REQ_FIELDS,
		SUBSCRIPTION_STATUS_CHANGED_UU_FIELDS,
		CONNECT_TS_AGENT_RSP_FIELDS,
		THRESHOLD_STATE_CHANGED_UU_FIELDS,
		DEBUG_SNAPSHOT_RSP_FIELDS,
		STATISTICS_SNAPSHOT_REQ_FIELDS,
		STATISTICS_SNAPSHOT_RSP_FIELDS,
		PERFORMANCE_DATA_REQ_FIELDS,
		PERFORMANCE_DATA_RSP_FIELDS,
		CONNECT_TS_AGENT_REQ_FIELDS,
		AUTHENTICATE_USER_TO_TS_REQ_FIELDS,
		AUTHENTICATE_USER_TO_TS_RSP_FIELDS,
		SUBSCRIPTION_STATUS_REQ_FIELDS,
		SUBSCRIPTION_STATUS_RSP_FIELDS,
		UNAUTHENTICATE_USER_TO_TS_REQ_FIELDS,
		UNAUTHENTICATE_USER_TO_TS_RSP_FIELDS,
		DISCONNECT_TS_AGENT_REQ_FIELDS,
		DISCONNECT_TS_AGENT_RSP_FIELDS,
		HEARTBEAT_REQ_FIELDS,
		HEARTBEAT_RSP_FIELDS,
		ERROR_STATUS_CHANGED_UU_FIELDS,
		RESET_MONITOR_REQ_FIELDS,
		RESET_MONITOR_RSP_FIELDS,
		SUBSCRIPTION_LOCK_CHANGED_UU_FIELDS,		
		GET_MONITOR_STATISTICS_REQ_FIELDS,     			
		MSG_TOGGLE_TABLE_STATS_REQ_ID_FIELDS,  			
		GET_SUBSCRIPTION_STATUS_REQ_ID_FIELDS,			
		MSG_RESET_STAT_MAX_VALUES_REQ_ID_FIELDS,
		MSG_TOOGLE_HISTORICAL_STAT_REQ_ID_FIELDS,
		STATISTICS_UU_FIELDS
	};
	

	
	/**
	 * Private, so the only instance comes from getInstance.
	 */
	private CommMsgDefinition() {
		
	}
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static CommMsgDefinition getInstance() {
		if (instance == null) {
			instance = new CommMsgDefinition();
		}
		return instance;
	}
		
	/**
	 * Returns the shared static array itself, so a change to it or to any of its rows is seen by
	 * every caller.
	 */
	public  int[][] getFieldLists() {
		return fieldLists;
	}
	
	/**
	 * Returns defaultRspID unchanged and never reads requestID, so every request keeps its default
	 * response ID.
	 */
	public int overwriteRspMsgId(int requestID, int defaultRspID) {
		return defaultRspID;
	}
}
