/*
 * Defines the numeric message ids, status codes, timeouts, format versions and property keys of
 * the messaging protocol, and turns a message id into a reply class, a readable name or a
 * description. getMsgClass flips the sign of the id it gets, then scans RetMsgMapArray up to its
 * zero-id sentinel and falls back to RetStatus; ids above MAXIMUM_MESSAGE_ID give null instead.
 * getQueryName and getQueryDescription read two static HashMaps that stay null until their first
 * lookup, when initializeQueryNames or initializeQueryDescriptions fills each one. The int
 * overloads take the absolute value before the lookup. A missing entry is logged through Log when
 * logging is on, and the id itself or the word "undefined" is returned in its place.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.util.HashMap;

/**
 * Every member is static, so callers use the class as a namespace and lookup service without
 * making an instance; the only mutable state is the pair of lookup maps, each assigned once by its
 * initializer and never cleared by the code below.
 */
public class MsgConst
{
    /**
     * Byte-typed yes and no values, 1 and 0, for fields carried as a single byte rather than as a
     * Java boolean, so callers compare a byte against them instead of testing it directly.
     */
    public static final byte TRUE = 1;
    public static final byte FALSE = 0;

    /**
     * Id-to-name map, null until the first getQueryName call runs initializeQueryNames; keys are
     * Integer ids and values are Strings, which getQueryName casts back because the HashMap is
     * declared without type parameters.
     */
    private static HashMap queryNameMap = null;
    /**
     * Id-to-description map, filled by initializeQueryDescriptions the first time
     * getQueryDescription finds it null. It holds far fewer entries than queryNameMap, so an id
     * can have a name yet only the fallback description; LOGIN_WITH_LOCALE (18), for example,
     * gives "LOGIN_WITH_LOCALE" from getQueryName but "undefined (18)" from getQueryDescription.
     */
    private static HashMap queryDescriptionMap = null;


    // Max message length
    public static final int MAX_MSG_LENGTH         = 5000;

    /**
     * Connection-level request ids start here at 0. AGENT_LIST shares its value 0 with the
     * sentinel id that ends RetMsgMapArray, so getMsgClass can only ever return RetStatus for it:
     * the sentinel test runs before the match test, and a table entry keyed by 0 would stop the
     * scan instead of matching.
     */
    public static final int AGENT_LIST             = 0;
    /**
     * DISCONNECT has the same value, 1, as RET_STATUS and AGENT_ERROR further down; these sit in
     * separate number spaces, so a bare value of 1 does not tell which constant produced it, and
     * only the id spaces go through the lookup maps.
     */
    public static final int DISCONNECT             = 1;
    /**
     * MSG_GET_USER_INFO and MSG_CHANGE_PW have their own reply classes, RetUserInfo and
     * RetChangePW, in RetMsgMapArray. Because getMsgClass flips the sign first, getMsgClass(-3)
     * yields RetUserInfo, while getMsgClass(3) becomes -3, matches nothing and yields RetStatus.
     */
    public static final int MSG_GET_USER_INFO      = 3;
    public static final int MSG_CHANGE_PW          = 4;
    public static final int USER_STRUCT            = 5;
    public static final int VERSION                = 6;
    public static final int MESSAGING_PROTOCOL     = 7;
    /**
     * GET_ACCESS_PARAMETERS and GET_ACCESS_PARAMETERS_FORCED are the only two ids in
     * RetMsgMapArray that share one reply class, RetAccessParameters, so a lookup with -8 or with
     * -14 returns the same class.
     */
    public static final int GET_ACCESS_PARAMETERS  = 8;
    public static final int AGENT_LIST_NEW         = 9;
    /**
     * The four login ids 10 to 13 form a contiguous run; each has a name and a description entry,
     * and the descriptions tell apart the kind of client each one logs in.
     */
    public static final int LOGIN_EA31_EA          = 10;
    public static final int LOGIN_EA31_LV          = 11;
    public static final int LOGIN_EA31_CP          = 12;
    public static final int LOGIN_EA31_API         = 13;
    public static final int GET_ACCESS_PARAMETERS_FORCED = 14;
    /**
     * Value 16 has no constant between CONNECT_HANDSHAKE and AGENT_HANDSHAKE, yet both lookup maps
     * carry an entry under the literal key 16, so getQueryName(16) returns
     * "ESTABLISH_UNSOLICITED_MESSAGE_CONNECTION" even though no field here holds that id.
     */
    public static final int CONNECT_HANDSHAKE      = 15;
    public static final int AGENT_HANDSHAKE        = 17;
    /**
     * LOGIN_WITH_LOCALE has a name entry but no description entry, so its description comes back
     * as "undefined (18)" and a log line about the missing description is written when logging is
     * on.
     */
    public static final int LOGIN_WITH_LOCALE      = 18;
    /**
     * CONNECT_HANDSHAKE_API is in neither lookup map: getQueryName(19) returns "19",
     * getQueryDescription(19) returns "undefined (19)", and each call logs the miss when logging
     * is enabled.
     */
    public static final int CONNECT_HANDSHAKE_API  = 19;
    /**
     * Ids 21 and 22 have name entries only; value 20 is not assigned to any constant in this
     * block.
     */
    public static final int ESTABLISH_UNSOLICITED_MESSAGE_CONNECTION_SESSION = 21;
    public static final int ESTABLISH_CONNECTION_SESSION = 22;
    /**
     * NEGOTIATE_ENCRYPTION (23) and MSG_NEGOTIATE_ENCRYPTION (1063) are separate ids. Only 1063
     * has a reply class, Ret1063, in RetMsgMapArray, and 23 appears in neither lookup map, so
     * getMsgClass(-23) yields RetStatus and getQueryName(23) yields "23".
     */
    public static final int NEGOTIATE_ENCRYPTION = 23;    


   /**
    * Agent and debug option ids 47 to 49 have both a name and a description; the gap from 24 to 46
    * holds no constants in this class.
    */
   public static final int SET_AGENT_OPTION       = 47;
   public static final int SET_DEBUG_OPTIONS      = 48;
   public static final int GET_DEBUG_OPTIONS      = 49;
   /**
    * CONNECTION_TEST is in neither lookup map, so its name falls back to "52" and its description
    * to "undefined (52)".
    */
   public static final int CONNECTION_TEST        = 52;


   /**
    * These reply ids sit in the same number space as request ids and have name and description
    * entries, so logging a reply id through getQueryName gives "RET_AGENT_LIST" or
    * "RET_CONNECTION_OK".
    */
   public static final int RET_AGENT_LIST                 = 139;   
   public static final int RET_CONNECTION_OK              = 150;  
   /**
    * RET_CONNECTION_OK_WITH_VERSION is the only id here above MAXIMUM_MESSAGE_ID (99999):
    * getMsgClass(110300) logs "Received unknown message" and returns null, while
    * getMsgClass(-110300) passes that bound check, becomes 110300, matches nothing and yields
    * RetStatus. It has no lookup-map entry either.
    */
   public static final int RET_CONNECTION_OK_WITH_VERSION = 110300;


   /**
    * User, agent and policy administration ids occupy 901 to 926. All but 926 have name entries,
    * none has a description entry, so getQueryDescription(904) returns "undefined (904)".
    */
   public static final int MSG_CREATE_USER = 901;
   public static final int MSG_MODIFY_USER = 902;
   public static final int MSG_COPY_USER   = 903;
   public static final int MSG_DELETE_USER = 904;

   public static final int MSG_CREATE_AGENT = 905;
   public static final int MSG_MODIFY_AGENT = 906;
   public static final int MSG_COPY_AGENT   = 907;
   public static final int MSG_DELETE_AGENT = 908;

   public static final int MSG_RENAME_AGENT = 909;

   public static final int MSG_ADD_USER_AGENT    = 910;
   public static final int MSG_MODIFY_USER_AGENT = 911;
   public static final int MSG_DELETE_USER_AGENT = 912;

   public static final int MSG_GET_AGENT_LIST = 913;
   public static final int MSG_GET_USER_LIST = 914;
   public static final int MSG_GET_USER_PROPERTIES = 915;
   public static final int MSG_GET_AGENT_PROPERTIES = 916;
   public static final int MSG_GET_USER_AGENT_PROPERTIES = 917;

   public static final int MSG_GET_ACCESS_SERVER_POLICIES      = 918;
   public static final int MSG_SET_ACCESS_SERVER_POLICIES      = 919;

   public static final int MSG_PING_AGENT                      = 920;

   public static final int MSG_GET_ACCESS_SERVER_LOG_EVENTS    = 921;
   public static final int MSG_CLEAR_ACCESS_SERVER_LOG_EVENTS  = 922;
   
   /**
    * The name map also holds literal keys 950, 951 and 952 that have no constant in this class;
    * they follow MSG_TERMINATE_USER_CONNECTION in the name initializer.
    */
   public static final int MSG_VERIFY_LOCALHOST                = 923;
   public static final int MSG_DEBUG_SERVER                    = 924;
   public static final int MSG_TERMINATE_USER_CONNECTION       = 925;
   /**
    * MSG_SHUTDOWN_SERVER is the one 9xx id left out of both lookup maps, so its name falls back to
    * "926".
    */
   public static final int MSG_SHUTDOWN_SERVER                 = 926;
   
   /**
    * The 10xx block covers agent-wide operations. MSG_STARTUP is mapped in RetMsgMapArray to
    * MsgInt, so a reply looked up with -1001 yields MsgInt instead of the RetStatus default.
    */
   public static final int MSG_STARTUP             = 1001;
   public static final int MSG_SHUTDOWN            = 1002;
   public static final int MSG_SET_LOCALE          = 1003;
   public static final int MSG_CONNECT_DB          = 1004;
   public static final int MSG_DISCONNECT_DB       = 1005;
   public static final int MSG_GET_SYSTEM_PARAMETERS = 1006;
   public static final int MSG_MODIFY_SYSTEM_PARAMETERS = 1007;
   public static final int MSG_DELETE_SYSTEM_PARAMETERS = 1008;
   public static final int MSG_ADD_SYSTEM_PARAMETERS = 1009;
   public static final int MSG_GET_FEATURES         = 1010;
   public static final int MSG_GET_FEATURE_BY_VALUE = 1011;
   public static final int MSG_GET_FEATURE_SID      = 1012;
   /**
    * MSG_GET_VERSION_TAG is mapped to RetString in RetMsgMapArray; getMsgClass(-1013) returns
    * RetString.
    */
   public static final int MSG_GET_VERSION_TAG      = 1013;
   public static final int MSG_GET_EVENT_MESSAGES   = 1014;
   public static final int MSG_CLEAR_EVENT_LOG      = 1015;
   /**
    * MSG_GROUPMSG_TYPE (1016) and GROUPMSG_TYPE (6000) are distinct ids with separate map entries;
    * only 1016 has a reply class, RetGroupMsg, in RetMsgMapArray, so getMsgClass(-6000) falls back
    * to RetStatus.
    */
   public static final int MSG_GROUPMSG_TYPE        = 1016;
   public static final int MSG_GET_DATABASES        = 1017;
   public static final int MSG_GET_DB_USERS         = 1018;
   public static final int MSG_GET_DB_TABLES        = 1019;
   public static final int MSG_TOGGLE_TRACE         = 1020;
   public static final int MSG_GET_DB_COLUMNS       = 1021;
   public static final int MSG_GET_NATIVE_DATATYPES = 1022;
   public static final int MSG_GET_TS_DATATYPE_MAPPINGS = 1023;
   public static final int MSG_GET_UNIQUE_INDEXES   = 1024;
   /**
    * AS400_GET_EVENT_MESSAGES has the same description text, "get event log", as
    * MSG_GET_EVENT_MESSAGES; getQueryDescription appends the id, giving "get event log (1025)" and
    * "get event log (1014)", which keeps the two apart in output.
    */
   public static final int AS400_GET_EVENT_MESSAGES  = 1025;
   public static final int MSG_GET_ALARM_ZONES      = 1026;
   public static final int MSG_GET_ALARM_CATALOG    = 1027;
   public static final int MSG_GET_ALERTS = 1028;
   public static final int MSG_UPDATE_ALERTS = 1029;
   public static final int MSG_DELETE_ALERTS = 1030;
   public static final int MSG_GET_FILTER_ALARMS = 1031;
   public static final int MSG_SET_FILTER_ALARMS = 1032;
   public static final int MSG_REMOVE_FILTER_ALARMS = 1033;
   public static final int MSG_GENERATE_STATIC_SQL = 1034;
   public static final int MSG_VERIFY_STATIC_SQL = 1035;
   public static final int MSG_VERIFY_STATIC_SQL_STATUS_INFO = 1036;
   public static final int MSG_ABORT_VERIFY_STATIC_SQL = 1037;
   public static final int MSG_DB_TABLE_INDEX_COLUMNS = 1038;
   /**
    * Ids 1039 to 1042 have names but no descriptions, while MSG_COLLECT_DIAGNOSTICS (1043) and
    * MSG_TRANSFER_FILE (1044) have both.
    */
   public static final int MSG_SET_UI_FEATURES = 1039;
   public static final int MSG_GET_EVENTS = 1040;
   public static final int MSG_GET_EVENT_DETAILS = 1041;
   public static final int MSG_CLEAR_EVENTS = 1042;
   public static final int MSG_COLLECT_DIAGNOSTICS = 1043;   
   public static final int MSG_TRANSFER_FILE = 1044;
   /**
    * From 1045 to 1056 only MSG_GET_DATASTORE_ENCODING_LIST (1051) has a description; the rest
    * return "undefined (id)" from getQueryDescription but real names from getQueryName.
    */
   public static final int MSG_TRANSFER_FILE_COMPLETE = 1045;
   public static final int MSG_GET_SUBSCRIPTION_LOCKS = 1046;
   public static final int MSG_SET_SUBSCRIPTION_LOCK = 1047;
   public static final int MSG_GET_SUBSCRIPTION_LOCK_HISTORY = 1048;
   public static final int MSG_COLLECT_DIAGNOSTICS_FULL = 1049;
   public static final int MSG_VERIFY_PARTITION_REFRESH_SQL = 1050;
   public static final int MSG_GET_DATASTORE_ENCODING_LIST = 1051;
   public static final int MSG_GET_STAT_DEFINITIONS = 1052;
   public static final int MSG_SOLID_SQL_WRITE = 1053;
   public static final int MSG_SOLID_SQL_READ = 1054;
   public static final int MSG_GET_IMPORTED_KEYS = 1055;
   public static final int MSG_GET_EXPORTED_KEYS = 1056;
   /**
    * MSG_SEND_LOG_EVENT is absent from both lookup maps, and values 1058 to 1062 are not assigned
    * to any constant here.
    */
   public static final int MSG_SEND_LOG_EVENT = 1057;
   /**
    * MSG_NEGOTIATE_ENCRYPTION maps to Ret1063 in RetMsgMapArray but has no lookup-map entry, so
    * getMsgClass(-1063) returns Ret1063 while getQueryName(1063) returns "1063" and logs the miss.
    */
   public static final int MSG_NEGOTIATE_ENCRYPTION = 1063;

   /**
    * The 20xx block describes subscription and table setup; most of its ids from 2001 to 2044
    * carry both a name and a description.
    */
   public static final int MSG_TABLE_INFO          = 2001;
   public static final int MSG_ADD_TARGET          = 2002;
   /**
    * MSG_ADD_TARGET_CLASSIC is declared among the 20xx ids but its value, 2902, is 900 above
    * MSG_ADD_TARGET (2002) and outside the consecutive run; MSG_DESCRIBE_CLASSIC_TARGET (2924)
    * follows the same pattern relative to MSG_DESCRIBE_TARGET (2024).
    */
   public static final int MSG_ADD_TARGET_CLASSIC  = 2902;
   public static final int MSG_DELETE_TARGET       = 2003;
   public static final int MSG_UPDATE_TARGET       = 2004;
   public static final int MSG_ADD_TABLES          = 2005;
   public static final int MSG_DELETE_TABLES       = 2006;
   public static final int MSG_ADD_TARGET_TABLES   = 2007;
   public static final int MSG_DELETE_TARGET_TABLES = 2008;
   public static final int MSG_SELECT_COLUMNS      = 2009;
   public static final int MSG_VERIFY_TABLE_FILTER = 2010;
   public static final int MSG_UPDATE_TABLE_FILTER = 2011;
   public static final int MSG_DELETE_TABLE_FILTER = 2012;
   public static final int MSG_VERIFY_DERIVED_COLUMN = 2013;
   public static final int MSG_UPDATE_DERIVED_COLUMN = 2014;
   public static final int MSG_DELETE_DERIVED_COLUMN = 2015;
   public static final int MSG_GET_TARGETS         = 2016;
   public static final int MSG_GET_PUB_USERS       = 2017;
   public static final int MSG_GET_PUB_TABLES      = 2018;
   public static final int MSG_GET_TARGET_TABLES   = 2019;
   public static final int MSG_GET_SELECTED_FIELDS = 2020;
   public static final int MSG_GET_TARGET_INFO     = 2021;
   public static final int MSG_SET_REPLICATION_TYPE = 2022;
   public static final int MSG_SET_REPLICATION_STATUS = 2023;
   public static final int MSG_DESCRIBE_TARGET      = 2024;
   public static final int MSG_DESCRIBE_CLASSIC_TARGET = 2924;
   public static final int MSG_START_REPLICATION = 2025;
   public static final int MSG_END_REPLICATION = 2026;
   public static final int MSG_GET_JOURNAL = 2027;
   public static final int MSG_GET_FIELD_ALIAS = 2028;
   public static final int MSG_SET_TABLE_ALIAS = 2029;
   public static final int MSG_SET_FIELD_ALIAS = 2030;
   public static final int MSG_GET_TARGET_STATUS = 2031;
   public static final int MSG_SHUTDOWN_EXECUTIVE = 2032;
   public static final int MSG_READD_TABLES = 2033;
   public static final int MSG_GET_SUB_USERS = 2034;
   public static final int MSG_GET_SUB_TABLENAMES = 2035;
   public static final int MSG_ADD_DERIVED_COLUMNS = 2036;
   public static final int MSG_GET_TABLE_CHARGE = 2037;
   public static final int MSG_SET_TABLE_CHARGE = 2038;
   public static final int MSG_GET_DERIVED_COLUMNS = 2039;
   public static final int MSG_IS_CRITICAL_COLUMN_DISABLED = 2040;
   public static final int MSG_RENAME_TARGET = 2041;
   public static final int MSG_GET_RELATED_SOURCE_SYSTEM_NAMES = 2042;
   public static final int MSG_GET_TARGET_TABLE_REFRESH_ORDER = 2043;
   public static final int MSG_SET_TARGET_TABLE_REFRESH_ORDER = 2044;

   /**
    * Values 2045 to 2048 have no constants, yet both lookup maps hold literal entries for them. In
    * the run 2049 to 2057 the two replication ids 2054 and 2055 have names but no descriptions.
    */
   public static final int MSG_GET_COLUMN_UNICODE            = 2049;
   public static final int MSG_SET_COLUMN_UNICODE            = 2050;
   public static final int MSG_GET_COLUMN_MBCS_TRANSLATION   = 2051;
   public static final int MSG_SET_COLUMN_MBCS_TRANSLATION   = 2052;
   public static final int MSG_SET_BOOKMARK                  = 2053;
   public static final int MSG_START_REPLICATION_SPECIFIABLE = 2054;
   public static final int MSG_END_REPLICATION_SPECIFIABLE   = 2055;
   public static final int MSG_GET_SOURCE_COLUMN_ENCODINGS   = 2056;
   public static final int MSG_SET_SOURCE_COLUMN_ENCODINGS   = 2057;
   /**
    * Dynamic rule ids 2060 to 2062 have both a name and a description entry; 2058 and 2059 are not
    * assigned.
    */
   public static final int MSG_GET_DYNAMIC_RULES 			 = 2060;
   public static final int MSG_ADD_DYNAMIC_RULES 			 = 2061;
   public static final int MSG_DELETE_DYNAMIC_RULES  		 = 2062;
   /**
    * Both lookup maps label MSG_MODIFY_DYNAMIC_RULES (2063) as fetching dynamic tables: its stored
    * name is "MSG_GET_DYNAMIC_TABLES", not the constant's identifier, so logs show that text for
    * 2063.
    */
   public static final int MSG_MODIFY_DYNAMIC_RULES	 		 = 2063;
   /**
    * MSG_GET_DDL_SCHEMAS and MSG_GET_DDL_TABLES have names but no descriptions.
    */
   public static final int MSG_GET_DDL_SCHEMAS	 		 	 = 2064;
   public static final int MSG_GET_DDL_TABLES     		     = 2065;

   /**
    * The _X ids sit 100 above MSG_GET_TARGET_TABLES (2019) and MSG_GET_TARGET_INFO (2021) and
    * reuse those ids' description texts, so only the appended id separates them in
    * getQueryDescription output.
    */
   public static final int MSG_GET_TARGET_TABLES_X         = 2119;
   public static final int MSG_GET_TARGET_INFO_X           = 2121;
  

   /**
    * Ids 2201 to 2207 have both names and descriptions; AS400_REASSIGN_TABLE shares the text
    * "re-assign table" with MSG_REASSIGN_TABLE (3012).
    */
   public static final int AS400_GET_TARGET_TABLES        = 2201;
   public static final int AS400_GET_MEMBER_SELECTION_REPSTATUS = 2202;
   public static final int AS400_SET_MEMBER_SELECTION          = 2203;
   public static final int AS400_SET_MEMBER_REPLICATION_STATUS = 2204;
   public static final int AS400_REASSIGN_TABLE                = 2205;
   public static final int MSG_GET_AUTO_RECOVERY_PARAMS = 2206;
   public static final int MSG_SET_AUTO_RECOVERY_PARAMS = 2207;
   /**
    * The partition refresh SQL ids 2208 and 2209 have names only.
    */
   public static final int MSG_SET_PARTITION_REFRESH_SQL = 2208;
   public static final int MSG_GET_PARTITION_REFRESH_SQL = 2209;
   /**
    * The temporal type ids 2211 and 2212 are in neither lookup map, and 2210 is not assigned.
    */
   public static final int MSG_SET_SUBSCRIPTION_TEMPORAL_TYPE = 2211;
   public static final int MSG_GET_SUBSCRIPTION_TEMPORAL_TYPE = 2212;
   /**
    * The 30xx block covers table assignment and column mapping; values 3002, 3014 and 3060 are not
    * assigned to any constant.
    */
   public static final int MSG_GET_SYSTEM_IDS           = 3001;
   public static final int MSG_GET_SRC_USERS            = 3003;
   public static final int MSG_GET_SRC_TABLES           = 3004;
   public static final int MSG_GET_TARGET_TABLE_PROPERTIES = 3005;
   public static final int MSG_ASSIGN_TABLE             = 3006;
   public static final int MSG_GET_SRC_COL_ATTRS        = 3007;
   public static final int MSG_GET_DATATYPE_MAPPINGS    = 3008;
   public static final int MSG_CREATE_TABLE_SQL         = 3009;
   public static final int MSG_GET_CREATE_TABLE_SQL     = 3010;
   public static final int MSG_DEASSIGN_TABLE           = 3011;
   public static final int MSG_REASSIGN_TABLE           = 3012;
   public static final int MSG_GET_ROW_IDS              = 3013;
   public static final int MSG_VERIFY_ROWID             = 3015;
   public static final int MSG_SET_ROWID                = 3016;
   public static final int MSG_GET_MEMBER_IDS           = 3017;
   public static final int MSG_VERIFY_MEMBER_ID         = 3018;
   public static final int MSG_ADD_MEMBER_ID            = 3019;
   public static final int MSG_DELETE_MEMBER_ID         = 3020;
   public static final int MSG_MOD_MEMBER_ID            = 3021;
   public static final int MSG_SET_COL_MAPPING          = 3022;
   public static final int MSG_DEFINE_CONSTANTS         = 3023;
   public static final int MSG_VERIFY_EXPRESSION        = 3024;
   public static final int MSG_DEFINED_DERIVED_EXPRESSION = 3025;
   public static final int MSG_GET_VALUE_TRANSLATION    = 3026;
   public static final int MSG_ADD_VALUE_TRANSLATION    = 3027;
   public static final int MSG_DEL_VALUE_TRANSLATION    = 3028;
   public static final int MSG_MOD_VALUE_TRANSLATION    = 3029;
   public static final int MSG_GET_USER_EXIT            = 3030;
   public static final int MSG_SET_USER_EXIT            = 3031;
   public static final int MSG_CREATE_TARGET_TABLE      = 3032;
   public static final int MSG_GET_DESTINATION_TABLE    = 3033;
   public static final int MSG_CREATE_STORED_PROCEDURE_TABLE_IMAGE = 3034;
   /**
    * The _V520 and _V530 ids each have their own map entries; several reuse the description text
    * of an earlier id, such as "assign table" for both 3006 and 3037.
    */
   public static final int MSG_GET_SUGGESTED_SC_KEY_COLUMNS_V520 = 3035;
   public static final int MSG_GET_SRC_TABLES_V520      = 3036;
   public static final int MSG_ASSIGN_TABLE_V520        = 3037;
   public static final int MSG_GET_TARGET_TABLE_PROPERTIES_V520 = 3038;
   public static final int MSG_SET_COL_MAPPING_V520     = 3039;
   public static final int MSG_GET_SQL_V520             = 3040;
   public static final int MSG_SET_SQL_V520             = 3041;
   public static final int MSG_DELETE_SYSTEM_ID_V530    = 3042;
   public static final int MSG_GET_LATENCY_ALERTS_V530  = 3043;
   public static final int MSG_SET_LATENCY_ALERTS_V530  = 3044;
   public static final int MSG_GET_CONFLICT_RESOLUTION_INFO_V530 = 3045;
   public static final int MSG_SET_CONFLICT_RESOLUTION_INFO_V530 = 3046;
   public static final int MSG_GET_CREATE_TEMP_TABLE_SQL = 3047;
   public static final int MSG_GET_ASSIGNED_TABLE_INDEX = 3048;
   public static final int MSG_SET_ASSIGNED_TABLE_INDEX = 3049;
   public static final int MSG_GET_BOOKMARK             = 3050;

   /**
    * For the two subscription parameter ids the stored names end in "_PROPERTIES" rather than
    * "_PARAMETERS", so getQueryName(3052) returns "MSG_GET_DATASTAGE_SUBSCRIPTION_PROPERTIES".
    */
   public static final int MSG_GET_DATASTAGE_ASSIGNMENT_TABLES = 3051;
   public static final int MSG_GET_DATASTAGE_SUBSCRIPTION_PARAMETERS = 3052;
   public static final int MSG_SET_DATASTAGE_SUBSCRIPTION_PARAMETERS = 3053;

   /**
    * Ids 3054 to 3057 have names but no descriptions, although 3058 and 3059 next to them have
    * both.
    */
   public static final int MSG_GET_SUBSCRIPTION_USER_EXIT_PROPERTIES = 3054;
   public static final int MSG_SET_SUBSCRIPTION_USER_EXIT_PROPERTIES = 3055;

   public static final int MSG_GET_DATASTAGE_SUBSCRIPTION_PROPERTIES_EXTENDABLE = 3056;
   public static final int MSG_SET_DATASTAGE_SUBSCRIPTION_PROPERTIES_EXTENDABLE = 3057;
   public static final int MSG_GET_TARGET_COLUMN_ENCODINGS = 3058;
   public static final int MSG_SET_TARGET_COLUMN_ENCODINGS = 3059;
   /**
    * Ids 3061 to 3068 have names only, so getQueryDescription returns "undefined (id)" for each.
    */
   public static final int MSG_GET_AVAILABILITY_PROPERTIES = 3061;
   public static final int MSG_SET_AVAILABILITY_PROPERTIES = 3062;
   public static final int MSG_GET_SUBSCRIPTION_FAST_APPLY = 3063;
   public static final int MSG_SET_SUBSCRIPTION_FAST_APPLY = 3064;

   public static final int MSG_GET_TARGET_REST_SERVICE = 3065;
   public static final int MSG_SET_TARGET_REST_SERVICE = 3066;
   public static final int MSG_GET_SRC_KEY_COLUMN = 3067;
   public static final int MSG_SET_SRC_KEY_COLUMN = 3068;

   /**
    * The 31xx ids each have a name; descriptions stop short of 3128, 3134 and 3135, which come
    * back as "undefined (id)".
    */
   public static final int MSG_XML_GET_MAP_FILE         = 3101;
   public static final int MSG_XML_SET_MAP_FILE         = 3102;
   public static final int MSG_XML_DELETE_MAP_FILE      = 3103;
   public static final int MSG_XML_GET_MAP_PARAM        = 3104;
   public static final int MSG_XML_SET_MAP_PARAM        = 3105;
   public static final int MSG_XML_DELETE_MAP_PARAM     = 3106;
   public static final int MSG_XML_GET_QUEUE_CONN       = 3107;
   public static final int MSG_XML_SET_QUEUE_CONN       = 3108;
   public static final int MSG_XML_DELETE_QUEUE_CONN    = 3109;
   public static final int MSG_XML_GET_MSG_QUEUE        = 3110;
   public static final int MSG_XML_SET_MSG_QUEUE        = 3111;
   public static final int MSG_XML_DELETE_MSG_QUEUE     = 3112;
   public static final int MSG_XML_GET_ASSIGN           = 3113;
   public static final int MSG_XML_SET_ASSIGN           = 3114;
   public static final int MSG_XML_DEASSIGN             = 3115;
   public static final int MSG_XML_GET_JDBC             = 3116;
   public static final int MSG_XML_SET_JDBC             = 3117;
   public static final int MSG_XML_VERIFY_JDBC_CONN     = 3118;
   public static final int MSG_XML_VERIFY_QUEUE_CONN    = 3119;
   public static final int MSG_XML_VERIFY_MSG_QUEUE     = 3120;
   public static final int MSG_XML_GET_MAPPED_SRC_TABLE = 3121;
   public static final int MSG_XML_GET_ASSIGN_TSES      = 3122;
   public static final int MSG_XML_SET_ASSIGN_TSES      = 3123;
   public static final int MSG_XML_GET_USER_EXITS       = 3124;
   public static final int MSG_XML_SET_USER_EXITS       = 3125;
   public static final int MSG_XML_GET_STAGEDB_URL      = 3126;
   public static final int MSG_XML_GET_ASSIGNMENTS_TSES = 3127;
   public static final int MSG_XML_VALIDATE_MESSAGE     = 3128;
   public static final int MSG_XML_GET_JDBC_CONNECTIONS = 3129;
   public static final int MSG_XML_GET_DB_USERS         = 3130;
   public static final int MSG_XML_GET_DB_TABLES        = 3131;
   public static final int MSG_XML_GET_DB_COLUMNS       = 3132;
   public static final int MSG_XML_TEST_MESSAGE_DESTINATION = 3133;
   public static final int MSG_XML_GET_SELECT_COLUMNS = 3134;
   public static final int MSG_XML_RENAME_MESSAGE_DESTINATION = 3135;
   
   /**
    * The 32xx ids reuse the description "get subscriber subscription table" of MSG_GET_SRC_TABLES.
    */
   public static final int AS400_GET_SRC_TABLES         = 3201;
   public static final int AS400_GET_SRC_TABLES_V520     = 3202;

   /**
    * Monitoring ids 4001 to 4003 have names and descriptions; 4004 to 4009 have names only.
    */
   public static final int MSG_GET_PERFORMANCE_DATA     = 4001;
   public static final int MSG_GET_STATISTICS_DATA      = 4002;
   public static final int MSG_GET_DEBUG_DATA           = 4003;
   public static final int MSG_RESET_EVENT_STATISTICS   = 4004;
   public static final int MSG_GET_MONITOR_STAT_VALUES  = 4005;
   public static final int MSG_GET_SUBSCRIPTION_STATUS  = 4006;
   public static final int MSG_TOGGLE_TABLE_STATS       = 4007;
   public static final int MSG_RESET_STAT_MAX_VALUES    = 4008;
   public static final int MSG_TOGGLE_HISTORICAL_STATS  = 4009;

   /**
    * The 50xx ids are the unsolicited and update kinds; 5001 to 5005 have both entries, 5006 to
    * 5009 names only, and 5010 and 5011 neither.
    */
   public static final int MSG_UNSOLICITED_SUBSCRIPTION_STATUS_UPDATE  = 5001;
   public static final int MSG_UNSOLICITED_SUBSCRIPTION_LATENCY_UPDATE = 5002;
   public static final int MSG_STATISTICS_DATA_UPDATE = 5003;
   public static final int MSG_DEBUG_DATA_UPDATE = 5004;
   /**
    * The stored name for MSG_UNSOLICITED_ERROR_STATUS_UPDATE is "MSG_ERROR_STATUS_UPDATE", so
    * getQueryName(5005) returns the shorter text, not the constant's identifier.
    */
   public static final int MSG_UNSOLICITED_ERROR_STATUS_UPDATE = 5005;
   public static final int MSG_UNSOLICITED_ACCESS_SERVER_ERROR = 5006;  
   public static final int MSG_UNSOLICITED_SUBSCRIPTION_LOCK_CHANGE = 5007;
   public static final int MSG_RECEIVED_PACKED_MONITOR_AGENT_MESSAGE = 5008;
   public static final int MSG_UNSOLICITED_PING_MC = 5009;
   /**
    * MSG_UNSOLICITED_MONITOR_LOG and MSG_UNSOLICITED_MODEL_CHANGED_NOTIFICATION appear in neither
    * lookup map; their names fall back to "5010" and "5011".
    */
   public static final int MSG_UNSOLICITED_MONITOR_LOG = 5010;  
   public static final int MSG_UNSOLICITED_MODEL_CHANGED_NOTIFICATION = 5011;
   
   /* group message type */
   public static final int GROUPMSG_TYPE   = 6000;

   /**
    * The three timeout kinds 7000 to 7002 have both a name and a description entry, so they can be
    * printed through the same lookups as message ids.
    */
   public static final int TIMEOUT_WAIT    = 7000;
   public static final int TIMEOUT_QUIT    = 7001;
   public static final int TIMEOUT_DISCONNECT = 7002;


   /**
    * RET_STATUS is int-typed and shares its value 1 with DISCONNECT and AGENT_ERROR; it is not a
    * key in either lookup map.
    */
   public static final int RET_STATUS = 1;

   /**
    * Agent result codes are bytes: 0 for success, small positives 1, 2 and 4 for generic error,
    * unrecognized message and confirmation, and negatives from -2 downward for specific failures.
    * Values 3, -1 and -9 are not assigned among these constants.
    */
   public static final byte AGENT_SUCCESS = 0;
   public static final byte AGENT_ERROR   = 1;   // generic
   public static final byte AGENT_NO_RIGHT = -2;
   public static final byte AGENT_UNRECOGNIZED_MESSAGE = 2;
   public static final byte AGENT_CONFIRMATION   = 4;

   /**
    * The negative byte codes from -3 to -14 run consecutively except for -9, with send and receive
    * failures at -13 and -14.
    */
   public static final byte AGENT_DB_DOWN      = -3;
   public static final byte AGENT_INVALID_PASSWD  = -4;
   public static final byte AGENT_INVALID_INPUT= -5;
   public static final byte AGENT_DUPLICATION  = -6;
   public static final byte AGENT_BUSY         = -7;
   public static final byte PASSWD_EXPIRED     = -8;
   public static final byte AGENT_DB_ERROR     = -10;
   public static final byte OPTION_UPD_FAIL    = -11;
   public static final byte OPTION_UPD_DONE    = -12;
   public static final byte SENDMSG_FAILURE    = -13;
   public static final byte RECVMSG_FAILURE    = -14;

   /**
    * The codes from -15 to -20 continue the same negative sequence but are declared int. They fit
    * in a byte, so comparing them with a byte value works through numeric promotion, while storing
    * one in a byte variable needs an explicit cast.
    */
   public static final int  AGENT_TIMEOUT       = -15;
   public static final int  AGENT_SOCKET_BROKE  = -16;
   public static final int  SERVER_SOCKET_BROKE = -17;
   public static final int  CLIENT_TIMEOUT      = -18;
   public static final int  SOCKET_EOF          = -19;

   public static final int  STOP_REQUESTED      = -20;

   /**
    * The codes from -21 to -24 are bytes again, picking up where the int-typed run ends.
    */
   public static final byte PERMISSION_DENIED = -21;

   public static final byte PASSWORD_COMPLEXITY_ERROR       = -22;
   public static final byte AGENT_MONITOR_CONNECTION_ERROR  = -23;
   public static final byte AGENT_TCP_CONNECTION_LOST       = -24;
   
   
   /**
    * SERVER has the value 0, the same value as AGENT_LIST and AGENT_SUCCESS, in a separate number
    * space from both.
    */
   public static final int SERVER = 0;

   /**
    * The values are milliseconds: 180000 ms is 180 s.
    */
   public static final int AGENT_TIMEOUT_VALUE  = 180000; // 3 minutes

   /**
    * 120000 ms is 120 s, one minute shorter than AGENT_TIMEOUT_VALUE.
    */
   public static final int SERVER_TIMEOUT_VALUE = 120000; // 2 minutes

   
   /**
    * Single-user and multi-user configuration are byte flags 0 and 1; the property key
    * PROPERTIES_KEY_MULTI_USER_CONFIG below is a String, and its "on" value PROPERTIES_VALUE_ON is
    * the String "1", not this byte.
    */
   public static final byte SINGLE_USER_CONFIGURATION = 0;
   public static final byte MULTI_USER_CONFIGURATION = 1;
   
   /**
    * Message format versions count up from 1; version 3 is the first with encryption negotiation,
    * and MSG_FORMAT_VERSION below is also 3.
    */
   public static final int MSG_FORMAT_VERSION_1 = 1;

   public static final int MSG_FORMAT_VERSION_2 = 2;
   
   public static final int MSG_FORMAT_VERSION_ENCRYPTION_NEGOTIATION_SUPPORTED = 3;

   /** this should ordinarily be the highest message format version */
   public static final int MSG_FORMAT_VERSION = 3;
   
   /**
    * The ping format version equals the current highest format version, 3.
    */
   public static final int MSG_FORMAT_VERSION_PING = 3;
   
   /**
    * PROPERTIES_VALUE_ON is a String, so a property value has to be compared with equals("1"), not
    * with the byte TRUE.
    */
   public static final String PROPERTIES_VALUE_ON = "1";
   public static final String PROPERTIES_KEY_MULTI_USER_CONFIG = "MultiUserConfig";
   public static final String PROPERTIES_KEY_ACCEPTS_UNSOLICITED_SOCKET_CONNECTION = "UnsolicitedConnectionSocket";
   public static final String PROPERTIES_KEY_ACCESS_SERVER_CLIENT_SESSION_ID = "ClientSessionId";
   public static final String ACCESS_SERVER_ENHANCED_MONITORING = "EnhancedMonitoring";
   
   /**
    * These keys name compatibility, version and build entries; the matching compatibility number,
    * ACCESS_SERVER_COMPATIBLITY_VALUE, is an int, 6.
    */
   public static final String ACCESS_SERVER_COMPATIBLITY_ID    = "AccessServerCompatibilityID";
   public static final String PROPERTIES_KEY_ACCESS_SERVER_VERSION = "Version";
   public static final String PROPERTIES_KEY_ACCESS_SERVER_BUILD = "Build";
   

   
   /**
    * Key string for the ldapMode property.
    */
   public static final String ACCESS_SERVER_PROPERTIES_LDAP_MODE = "ldapMode";

   /** Access Server compatibility value. */
   
   public static final int ACCESS_SERVER_COMPATIBLITY_VALUE = 6;
  
   /**
    * Table of (id, reply class) pairs that getMsgClass scans in order. Ids are stored positive,
    * because the caller's id is negated before the scan. The final (0, null) entry is the sentinel
    * that stops the loop; it has to stay last, since entries after it are never reached and
    * removing it lets the index run past the array end. Each listed id appears once.
    */
   static final RetMsgMap[] RetMsgMapArray = 
			  { new RetMsgMap(MSG_GET_USER_INFO, RetUserInfo.class),
			    new RetMsgMap(MSG_CHANGE_PW, RetChangePW.class),
			    new RetMsgMap(MSG_STARTUP, MsgInt.class),
			    new RetMsgMap(MSG_NEGOTIATE_ENCRYPTION, Ret1063.class),
			    new RetMsgMap(MSG_GROUPMSG_TYPE, RetGroupMsg.class),
			    new RetMsgMap(GET_ACCESS_PARAMETERS, RetAccessParameters.class),
			    new RetMsgMap(GET_ACCESS_PARAMETERS_FORCED, RetAccessParameters.class),
			    new RetMsgMap(MSG_GET_VERSION_TAG, RetString.class),
			    //placeholder, not part of messageMap
			    new RetMsgMap (0,      null) };
 
   /**
    * Returns the reply class for a message id: null when the id is above 99999, otherwise the
    * class paired in RetMsgMapArray with the negated id, or RetStatus when nothing matches.
    * Example: getMsgClass(-1001) negates to 1001, matches the MSG_STARTUP entry and returns
    * MsgInt; getMsgClass(-2001) finds no entry and returns RetStatus.
    */
   public static Class getMsgClass(int MsgID)
   {
	   // The bound is tested before the sign flip, so it limits only positive ids; a large
	   // negative id such as -110300 passes and is scanned like any other.
	   if(MsgID > MAXIMUM_MESSAGE_ID)
	   {
		  // The message is built only when logging is enabled, so nothing is concatenated for
		  // unknown ids while logging is off.
		  if(Log.isLoggingEnabled())
		  {
			   Log.write("Received unknown message with id as "+MsgID);
		  }
		  // Null, not RetStatus, marks an id out of range; callers have to handle the null return
		  // separately from the default class.
		  return null;
	   }
	   
	   // the reply class is looked up by the negated id
	   MsgID     *= -1;
	   // i indexes RetMsgMapArray from its first entry; the scan is linear, which is cheap here
	   // with nine entries including the sentinel.
	   int i     = 0;
	   // RetStatus is the default, so every id inside the bound gets a class even if it is not
	   // listed.
	   Class retClass = RetStatus.class;
	   
	   // The loop ends only through one of the two breaks, so it depends on the sentinel being
	   // present: a scan that reaches an entry with msgID 0 stops there without a match.
	   while (true) 
	   {
	      // The sentinel test comes before the match test, so a negated id of 0 can never be
	      // matched and id 0 always yields RetStatus.
	      if (RetMsgMapArray[i].msgID == 0) 
	         break;
	      else if (RetMsgMapArray[i].msgID == MsgID) 
	      {
	         // Taking msgClass only on a real match keeps the sentinel's null class from ever
	         // being returned.
	         retClass = RetMsgMapArray[i].msgClass;
	         break;
	      }
	      else
	         i++;
	      
	   }
	   // Either the matched class or RetStatus; never null on this path.
	   return retClass;
   }
   
	/**
	 * Accepts a signed id and strips the sign with Math.abs, so a reply id and its request id
	 * print the same name: getQueryName(-1001) and getQueryName(1001) both return "MSG_STARTUP".
	 */
	public static String getQueryName(int id)
	{
		// Boxing is needed because queryNameMap keys are Integer objects, and Integer.equals
		// matches by value, so a new Integer finds the entry stored under another instance.
		Integer integerId = new Integer(Math.abs(id));
		return getQueryName(integerId);
	}
	
	/**
	 * Looks the id up as given, without taking the absolute value, so a negative Integer finds no
	 * entry and comes back as its own digits, e.g. "-1001". A null id finds no entry and
	 * String.valueOf turns it into "null".
	 */
	public static String getQueryName(Integer id)
	{
		// The map is built on first use; every later call skips straight to the lookup.
		if (queryNameMap == null)
		{
			initializeQueryNames();
		}

		// The cast is needed because the raw HashMap returns Object; every value put by
		// initializeQueryNames is a String.
		String msgName = (String)queryNameMap.get(id);
		// A missing entry is not an error: the caller always gets a printable string.
		if (msgName == null)
		{
			// The fallback is the id's decimal text, e.g. "926" for MSG_SHUTDOWN_SERVER, which has
			// no name entry.
			msgName = String.valueOf(id);
			if (Log.isLoggingEnabled())
			{
				Log.write("Missing query name for " + id);
			}
		}
		// Never null: either the stored name or the id as text.
		return msgName;
	}
	
	/**
	 * Same absolute-value step as the int getQueryName, so getQueryDescription(-1001) returns
	 * "start up agent (1001)": the id shown in parentheses is the unsigned value.
	 */
	public static String getQueryDescription(int id)
	{
		Integer integerId = new Integer(Math.abs(id));
		return getQueryDescription(integerId);
	}
	
	/**
	 * Returns the stored description, or "undefined" when there is none, always followed by a
	 * space and the id in parentheses. Example: 1044 gives "transfer file (1044)" and 1045 gives
	 * "undefined (1045)". A null id gives "undefined (null)", since HashMap.get(null) finds
	 * nothing and string concatenation prints null as "null".
	 */
	public static String getQueryDescription(Integer id)
	{
		if (queryDescriptionMap == null)
		{
			// Built on first use, independently of queryNameMap; a description lookup does not
			// fill the name map.
			initializeQueryDescriptions();
		}

		// The result is kept in a variable named msgName although it holds description text.
		String msgName = (String)queryDescriptionMap.get(id);
		if (msgName == null)
		{
			// "undefined" is the marker for a missing description, unlike getQueryName, which
			// falls back to the id itself.
			msgName = "undefined";
			if (Log.isLoggingEnabled())
			{
				Log.write("Missing query description for " + id);
			}
		}
		// The id is appended on both paths, so the many ids that share a description text, such as
		// "get event log" for 1014 and 1025, still produce distinct strings.
		msgName += " (" + id + ")";
		return msgName;
	}
	
	/**
	 * Fills queryNameMap with one entry per id, mostly using the constants above with their
	 * identifiers as values, plus literal keys for 16, 950 to 952 and 2045 to 2048. A few stored
	 * names differ from the constant's identifier, as noted at their entries. Keys are boxed
	 * Integers; a second put with the same key would replace the earlier name.
	 */
	private static void initializeQueryNames()
	{
		// A fresh map is assigned each time the method runs, so calling it again discards the
		// earlier map and rebuilds it from scratch.
		queryNameMap = new HashMap();
		// Entries follow the id order of the constants, which makes it easier to spot which ids
		// have no name; no code depends on that order.
		queryNameMap.put(new Integer(AGENT_LIST),
				"AGENT_LIST");
		queryNameMap.put(new Integer(DISCONNECT),
				"DISCONNECT");
		queryNameMap.put(new Integer(MSG_GET_USER_INFO),
				"MSG_GET_USER_INFO");
		queryNameMap.put(new Integer(MSG_CHANGE_PW),
				"MSG_CHANGE_PW");
		queryNameMap.put(new Integer(USER_STRUCT),
				"USER_STRUCT");
		queryNameMap.put(new Integer(VERSION),
				"VERSION");
		queryNameMap.put(new Integer(MESSAGING_PROTOCOL),
				"MESSAGING_PROTOCOL");
		queryNameMap.put(new Integer(GET_ACCESS_PARAMETERS),
				"GET_ACCESS_PARAMETERS");
		queryNameMap.put(new Integer(AGENT_LIST_NEW),
				"AGENT_LIST_NEW");
		queryNameMap.put(new Integer(LOGIN_EA31_EA),
				"LOGIN_EA31_EA");
		queryNameMap.put(new Integer(LOGIN_EA31_LV),
				"LOGIN_EA31_LV");
		queryNameMap.put(new Integer(LOGIN_EA31_CP),
				"LOGIN_EA31_CP");
		queryNameMap.put(new Integer(LOGIN_EA31_API),
				"LOGIN_EA31_API");
		queryNameMap.put(new Integer(GET_ACCESS_PARAMETERS_FORCED),
				"GET_ACCESS_PARAMETERS_FORCED");
		queryNameMap.put(new Integer(CONNECT_HANDSHAKE),
				"CONNECT_HANDSHAKE");
		// Literal key 16 supplies a name for an id that has no constant in this class.
		queryNameMap.put(new Integer(16),
				"ESTABLISH_UNSOLICITED_MESSAGE_CONNECTION");
		queryNameMap.put(new Integer(AGENT_HANDSHAKE),
				"AGENT_HANDSHAKE");
		queryNameMap.put(new Integer(LOGIN_WITH_LOCALE),
				"LOGIN_WITH_LOCALE");
		queryNameMap.put(new Integer(ESTABLISH_UNSOLICITED_MESSAGE_CONNECTION_SESSION),
				"ESTABLISH_UNSOLICITED_MESSAGE_CONNECTION_SESSION");
		queryNameMap.put(new Integer(ESTABLISH_CONNECTION_SESSION),
				"ESTABLISH_CONNECTION_SESSION");
		queryNameMap.put(new Integer(SET_AGENT_OPTION),
				"SET_AGENT_OPTION");
		queryNameMap.put(new Integer(SET_DEBUG_OPTIONS),
				"SET_DEBUG_OPTIONS");
		queryNameMap.put(new Integer(GET_DEBUG_OPTIONS),
				"GET_DEBUG_OPTIONS");
		queryNameMap.put(new Integer(RET_AGENT_LIST),
				"RET_AGENT_LIST");
		queryNameMap.put(new Integer(RET_CONNECTION_OK),
				"RET_CONNECTION_OK");
		queryNameMap.put(new Integer(MSG_CREATE_USER),
				"MSG_CREATE_USER");
		queryNameMap.put(new Integer(MSG_MODIFY_USER),
				"MSG_MODIFY_USER");
		queryNameMap.put(new Integer(MSG_COPY_USER),
				"MSG_COPY_USER");
		queryNameMap.put(new Integer(MSG_DELETE_USER),
				"MSG_DELETE_USER");
		queryNameMap.put(new Integer(MSG_CREATE_AGENT),
				"MSG_CREATE_AGENT");
		queryNameMap.put(new Integer(MSG_MODIFY_AGENT),
				"MSG_MODIFY_AGENT");
		queryNameMap.put(new Integer(MSG_COPY_AGENT),
				"MSG_COPY_AGENT");
		queryNameMap.put(new Integer(MSG_DELETE_AGENT),
				"MSG_DELETE_AGENT");
		queryNameMap.put(new Integer(MSG_RENAME_AGENT),
				"MSG_RENAME_AGENT");
		queryNameMap.put(new Integer(MSG_ADD_USER_AGENT),
				"MSG_ADD_USER_AGENT");
		queryNameMap.put(new Integer(MSG_MODIFY_USER_AGENT),
				"MSG_MODIFY_USER_AGENT");
		queryNameMap.put(new Integer(MSG_DELETE_USER_AGENT),
				"MSG_DELETE_USER_AGENT");
		queryNameMap.put(new Integer(MSG_GET_AGENT_LIST),
				"MSG_GET_AGENT_LIST");
		queryNameMap.put(new Integer(MSG_GET_USER_LIST),
				"MSG_GET_USER_LIST");
		queryNameMap.put(new Integer(MSG_GET_USER_PROPERTIES),
				"MSG_GET_USER_PROPERTIES");
		queryNameMap.put(new Integer(MSG_GET_AGENT_PROPERTIES),
				"MSG_GET_AGENT_PROPERTIES");
		queryNameMap.put(new Integer(MSG_GET_USER_AGENT_PROPERTIES),
				"MSG_GET_USER_AGENT_PROPERTIES");
		queryNameMap.put(new Integer(MSG_GET_ACCESS_SERVER_POLICIES),
				"MSG_GET_ACCESS_SERVER_POLICIES");
		queryNameMap.put(new Integer(MSG_SET_ACCESS_SERVER_POLICIES),
				"MSG_SET_ACCESS_SERVER_POLICIES");
		queryNameMap.put(new Integer(MSG_PING_AGENT),
				"MSG_PING_AGENT");
		queryNameMap.put(new Integer(MSG_GET_ACCESS_SERVER_LOG_EVENTS),
				"MSG_GET_ACCESS_SERVER_LOG_EVENTS");
		queryNameMap.put(new Integer(MSG_CLEAR_ACCESS_SERVER_LOG_EVENTS),
				"MSG_CLEAR_ACCESS_SERVER_LOG_EVENTS");
		queryNameMap.put(new Integer(MSG_VERIFY_LOCALHOST),
				"MSG_VERIFY_LOCALHOST");
		queryNameMap.put(new Integer(MSG_DEBUG_SERVER),
				"MSG_DEBUG_SERVER");
		queryNameMap.put(new Integer(MSG_TERMINATE_USER_CONNECTION),
				"MSG_TERMINATE_USER_CONNECTION");
		// Literal keys 950 to 952 give names to three ids that have no constants here.
		queryNameMap.put(new Integer(950),
				"MSG_EXTENSION");
		queryNameMap.put(new Integer(951),
				"MSG_EXTENSION_JAR_DEPLOY");
		queryNameMap.put(new Integer(952),
				"MSG_QUERY_EXTENSION_JAR_DEPLOYMENTS");
		queryNameMap.put(new Integer(MSG_STARTUP),
				"MSG_STARTUP");
		queryNameMap.put(new Integer(MSG_SHUTDOWN),
				"MSG_SHUTDOWN");
		queryNameMap.put(new Integer(MSG_SET_LOCALE),
				"MSG_SET_LOCALE");
		queryNameMap.put(new Integer(MSG_CONNECT_DB),
				"MSG_CONNECT_DB");
		queryNameMap.put(new Integer(MSG_DISCONNECT_DB),
				"MSG_DISCONNECT_DB");
		queryNameMap.put(new Integer(MSG_GET_SYSTEM_PARAMETERS),
				"MSG_GET_SYSTEM_PARAMETERS");
		queryNameMap.put(new Integer(MSG_MODIFY_SYSTEM_PARAMETERS),
				"MSG_MODIFY_SYSTEM_PARAMETERS");
		queryNameMap.put(new Integer(MSG_DELETE_SYSTEM_PARAMETERS),
				"MSG_DELETE_SYSTEM_PARAMETERS");
		queryNameMap.put(new Integer(MSG_ADD_SYSTEM_PARAMETERS),
				"MSG_ADD_SYSTEM_PARAMETERS");
		queryNameMap.put(new Integer(MSG_GET_FEATURES),
				"MSG_GET_FEATURES");
		queryNameMap.put(new Integer(MSG_GET_FEATURE_BY_VALUE),
				"MSG_GET_FEATURE_BY_VALUE");
		queryNameMap.put(new Integer(MSG_GET_FEATURE_SID),
				"MSG_GET_FEATURE_SID");
		queryNameMap.put(new Integer(MSG_GET_VERSION_TAG),
				"MSG_GET_VERSION_TAG");
		queryNameMap.put(new Integer(MSG_GET_EVENT_MESSAGES),
				"MSG_GET_EVENT_MESSAGES");
		queryNameMap.put(new Integer(MSG_CLEAR_EVENT_LOG),
				"MSG_CLEAR_EVENT_LOG");
		queryNameMap.put(new Integer(MSG_GROUPMSG_TYPE),
				"MSG_GROUPMSG_TYPE");
		queryNameMap.put(new Integer(MSG_GET_DATABASES),
				"MSG_GET_DATABASES");
		queryNameMap.put(new Integer(MSG_GET_DB_USERS),
				"MSG_GET_DB_USERS");
		queryNameMap.put(new Integer(MSG_GET_DB_TABLES),
				"MSG_GET_DB_TABLES");
		queryNameMap.put(new Integer(MSG_TOGGLE_TRACE),
				"MSG_TOGGLE_TRACE");
		queryNameMap.put(new Integer(MSG_GET_DB_COLUMNS),
				"MSG_GET_DB_COLUMNS");
		queryNameMap.put(new Integer(MSG_GET_NATIVE_DATATYPES),
				"MSG_GET_NATIVE_DATATYPES");
		queryNameMap.put(new Integer(MSG_GET_TS_DATATYPE_MAPPINGS),
				"MSG_GET_TS_DATATYPE_MAPPINGS");
		queryNameMap.put(new Integer(MSG_GET_UNIQUE_INDEXES),
				"MSG_GET_UNIQUE_INDEXES");
		queryNameMap.put(new Integer(AS400_GET_EVENT_MESSAGES),
				"AS400_GET_EVENT_MESSAGES");
		queryNameMap.put(new Integer(MSG_GET_ALARM_ZONES),
				"MSG_GET_ALARM_ZONES");
		queryNameMap.put(new Integer(MSG_GET_ALARM_CATALOG),
				"MSG_GET_ALARM_CATALOG");
		queryNameMap.put(new Integer(MSG_GET_ALERTS),
				"MSG_GET_ALERTS");
		queryNameMap.put(new Integer(MSG_UPDATE_ALERTS),
				"MSG_UPDATE_ALERTS");
		queryNameMap.put(new Integer(MSG_DELETE_ALERTS),
				"MSG_DELETE_ALERTS");
		queryNameMap.put(new Integer(MSG_GET_FILTER_ALARMS),
				"MSG_GET_FILTER_ALARMS");
		queryNameMap.put(new Integer(MSG_SET_FILTER_ALARMS),
				"MSG_SET_FILTER_ALARMS");
		queryNameMap.put(new Integer(MSG_REMOVE_FILTER_ALARMS),
				"MSG_REMOVE_FILTER_ALARMS");
		queryNameMap.put(new Integer(MSG_GENERATE_STATIC_SQL),
				"MSG_GENERATE_STATIC_SQL");
		queryNameMap.put(new Integer(MSG_VERIFY_STATIC_SQL),
				"MSG_VERIFY_STATIC_SQL");
		queryNameMap.put(new Integer(MSG_VERIFY_STATIC_SQL_STATUS_INFO),
				"MSG_VERIFY_STATIC_SQL_STATUS_INFO");
		queryNameMap.put(new Integer(MSG_ABORT_VERIFY_STATIC_SQL),
				"MSG_ABORT_VERIFY_STATIC_SQL");
		queryNameMap.put(new Integer(MSG_DB_TABLE_INDEX_COLUMNS),
				"MSG_DB_TABLE_INDEX_COLUMNS");
		queryNameMap.put(new Integer(MSG_SET_UI_FEATURES),
				"MSG_SET_UI_FEATURES");
		queryNameMap.put(new Integer(MSG_GET_EVENTS),
				"MSG_GET_EVENTS");
		queryNameMap.put(new Integer(MSG_GET_EVENT_DETAILS),
				"MSG_GET_EVENT_DETAILS");
		queryNameMap.put(new Integer(MSG_CLEAR_EVENTS),
				"MSG_CLEAR_EVENTS");
		queryNameMap.put(new Integer(MSG_COLLECT_DIAGNOSTICS),
				"MSG_COLLECT_DIAGNOSTICS");
		queryNameMap.put(new Integer(MSG_TRANSFER_FILE),
				"MSG_TRANSFER_FILE");
		queryNameMap.put(new Integer(MSG_TRANSFER_FILE_COMPLETE),
				"MSG_TRANSFER_FILE_COMPLETE");
		queryNameMap.put(new Integer(MSG_GET_SUBSCRIPTION_LOCKS),
				"MSG_GET_SUBSCRIPTION_LOCKS");
		queryNameMap.put(new Integer(MSG_SET_SUBSCRIPTION_LOCK),
				"MSG_SET_SUBSCRIPTION_LOCK");
		queryNameMap.put(new Integer(MSG_GET_SUBSCRIPTION_LOCK_HISTORY),
				"MSG_GET_SUBSCRIPTION_LOCK_HISTORY");
		queryNameMap.put(new Integer(MSG_COLLECT_DIAGNOSTICS_FULL),
				"MSG_COLLECT_DIAGNOSTICS_FULL");
		queryNameMap.put(new Integer(MSG_VERIFY_PARTITION_REFRESH_SQL),
				"MSG_VERIFY_PARTITION_REFRESH_SQL");
		queryNameMap.put(new Integer(MSG_GET_DATASTORE_ENCODING_LIST),
				"MSG_GET_DATASTORE_ENCODING_LIST");
		queryNameMap.put(new Integer(MSG_GET_STAT_DEFINITIONS),
				"MSG_GET_STAT_DEFINITIONS");
		queryNameMap.put(new Integer(MSG_SOLID_SQL_WRITE),
				"MSG_SOLID_SQL_WRITE");
		queryNameMap.put(new Integer(MSG_SOLID_SQL_READ),
				"MSG_SOLID_SQL_READ");
		queryNameMap.put(new Integer(MSG_GET_IMPORTED_KEYS),
				"MSG_GET_IMPORTED_KEYS");
		queryNameMap.put(new Integer(MSG_GET_EXPORTED_KEYS),
				"MSG_GET_EXPORTED_KEYS");
		queryNameMap.put(new Integer(MSG_TABLE_INFO),
				"MSG_TABLE_INFO");
		queryNameMap.put(new Integer(MSG_ADD_TARGET),
				"MSG_ADD_TARGET");
		queryNameMap.put(new Integer(MSG_ADD_TARGET_CLASSIC),
				"MSG_ADD_TARGET_CLASSIC");
		queryNameMap.put(new Integer(MSG_DELETE_TARGET),
				"MSG_DELETE_TARGET");
		queryNameMap.put(new Integer(MSG_UPDATE_TARGET),
				"MSG_UPDATE_TARGET");
		queryNameMap.put(new Integer(MSG_ADD_TABLES),
				"MSG_ADD_TABLES");
		queryNameMap.put(new Integer(MSG_DELETE_TABLES),
				"MSG_DELETE_TABLES");
		queryNameMap.put(new Integer(MSG_ADD_TARGET_TABLES),
				"MSG_ADD_TARGET_TABLES");
		queryNameMap.put(new Integer(MSG_DELETE_TARGET_TABLES),
				"MSG_DELETE_TARGET_TABLES");
		queryNameMap.put(new Integer(MSG_SELECT_COLUMNS),
				"MSG_SELECT_COLUMNS");
		queryNameMap.put(new Integer(MSG_VERIFY_TABLE_FILTER),
				"MSG_VERIFY_TABLE_FILTER");
		queryNameMap.put(new Integer(MSG_UPDATE_TABLE_FILTER),
				"MSG_UPDATE_TABLE_FILTER");
		queryNameMap.put(new Integer(MSG_DELETE_TABLE_FILTER),
				"MSG_DELETE_TABLE_FILTER");
		queryNameMap.put(new Integer(MSG_VERIFY_DERIVED_COLUMN),
				"MSG_VERIFY_DERIVED_COLUMN");
		queryNameMap.put(new Integer(MSG_UPDATE_DERIVED_COLUMN),
				"MSG_UPDATE_DERIVED_COLUMN");
		queryNameMap.put(new Integer(MSG_DELETE_DERIVED_COLUMN),
				"MSG_DELETE_DERIVED_COLUMN");
		queryNameMap.put(new Integer(MSG_GET_TARGETS),
				"MSG_GET_TARGETS");
		queryNameMap.put(new Integer(MSG_GET_PUB_USERS),
				"MSG_GET_PUB_USERS");
		queryNameMap.put(new Integer(MSG_GET_PUB_TABLES),
				"MSG_GET_PUB_TABLES");
		queryNameMap.put(new Integer(MSG_GET_TARGET_TABLES),
				"MSG_GET_TARGET_TABLES");
		queryNameMap.put(new Integer(MSG_GET_SELECTED_FIELDS),
				"MSG_GET_SELECTED_FIELDS");
		queryNameMap.put(new Integer(MSG_GET_TARGET_INFO),
				"MSG_GET_TARGET_INFO");
		queryNameMap.put(new Integer(MSG_SET_REPLICATION_TYPE),
				"MSG_SET_REPLICATION_TYPE");
		queryNameMap.put(new Integer(MSG_SET_REPLICATION_STATUS),
				"MSG_SET_REPLICATION_STATUS");
		queryNameMap.put(new Integer(MSG_DESCRIBE_TARGET),
				"MSG_DESCRIBE_TARGET");
		queryNameMap.put(new Integer(MSG_DESCRIBE_CLASSIC_TARGET),
				"MSG_DESCRIBE_CLASSIC_TARGET");
		queryNameMap.put(new Integer(MSG_START_REPLICATION),
				"MSG_START_REPLICATION");
		queryNameMap.put(new Integer(MSG_END_REPLICATION),
				"MSG_END_REPLICATION");
		queryNameMap.put(new Integer(MSG_GET_JOURNAL),
				"MSG_GET_JOURNAL");
		queryNameMap.put(new Integer(MSG_GET_FIELD_ALIAS),
				"MSG_GET_FIELD_ALIAS");
		queryNameMap.put(new Integer(MSG_SET_TABLE_ALIAS),
				"MSG_SET_TABLE_ALIAS");
		queryNameMap.put(new Integer(MSG_SET_FIELD_ALIAS),
				"MSG_SET_FIELD_ALIAS");
		queryNameMap.put(new Integer(MSG_GET_TARGET_STATUS),
				"MSG_GET_TARGET_STATUS");
		queryNameMap.put(new Integer(MSG_SHUTDOWN_EXECUTIVE),
				"MSG_SHUTDOWN_EXECUTIVE");
		queryNameMap.put(new Integer(MSG_READD_TABLES),
				"MSG_READD_TABLES");
		queryNameMap.put(new Integer(MSG_GET_SUB_USERS),
				"MSG_GET_SUB_USERS");
		queryNameMap.put(new Integer(MSG_GET_SUB_TABLENAMES),
				"MSG_GET_SUB_TABLENAMES");
		queryNameMap.put(new Integer(MSG_ADD_DERIVED_COLUMNS),
				"MSG_ADD_DERIVED_COLUMNS");
		queryNameMap.put(new Integer(MSG_GET_TABLE_CHARGE),
				"MSG_GET_TABLE_CHARGE");
		queryNameMap.put(new Integer(MSG_SET_TABLE_CHARGE),
				"MSG_SET_TABLE_CHARGE");
		queryNameMap.put(new Integer(MSG_GET_DERIVED_COLUMNS),
				"MSG_GET_DERIVED_COLUMNS");
		queryNameMap.put(new Integer(MSG_IS_CRITICAL_COLUMN_DISABLED),
				"MSG_IS_CRITICAL_COLUMN_DISABLED");
		queryNameMap.put(new Integer(MSG_RENAME_TARGET),
				"MSG_RENAME_TARGET");
		queryNameMap.put(new Integer(MSG_GET_RELATED_SOURCE_SYSTEM_NAMES),
				"MSG_GET_RELATED_SOURCE_SYSTEM_NAMES");
		queryNameMap.put(new Integer(MSG_GET_TARGET_TABLE_REFRESH_ORDER),
				"MSG_GET_TARGET_TABLE_REFRESH_ORDER");
		queryNameMap.put(new Integer(MSG_SET_TARGET_TABLE_REFRESH_ORDER),
				"MSG_SET_TARGET_TABLE_REFRESH_ORDER");
		// Literal keys 2045 to 2048 fill the gap between MSG_SET_TARGET_TABLE_REFRESH_ORDER and
		// MSG_GET_COLUMN_UNICODE with names for ids that have no constants.
		queryNameMap.put(new Integer(2045),
				"MSG_GET_DYNAMIC_SUB_RULES");
		queryNameMap.put(new Integer(2046),
				"MSG_SET_DYNAMIC_SUB_RULES");
		queryNameMap.put(new Integer(2047),
				"MSG_GET_MATCH_DYNAMIC_SUB_RULES");
		queryNameMap.put(new Integer(2048),
				"MSG_GET_DYNAMIC_OBJECT_TYPES");
		queryNameMap.put(new Integer(MSG_GET_COLUMN_UNICODE),
				"MSG_GET_COLUMN_UNICODE");
		queryNameMap.put(new Integer(MSG_SET_COLUMN_UNICODE),
				"MSG_SET_COLUMN_UNICODE");
		queryNameMap.put(new Integer(MSG_GET_COLUMN_MBCS_TRANSLATION),
				"MSG_GET_COLUMN_MBCS_TRANSLATION");
		queryNameMap.put(new Integer(MSG_SET_COLUMN_MBCS_TRANSLATION),
				"MSG_SET_COLUMN_MBCS_TRANSLATION");
		queryNameMap.put(new Integer(MSG_SET_BOOKMARK),
				"MSG_SET_BOOKMARK");
		queryNameMap.put(new Integer(MSG_START_REPLICATION_SPECIFIABLE),
				"MSG_START_REPLICATION_SPECIFIABLE");
		queryNameMap.put(new Integer(MSG_END_REPLICATION_SPECIFIABLE),
				"MSG_END_REPLICATION_SPECIFIABLE");
		queryNameMap.put(new Integer(MSG_GET_SOURCE_COLUMN_ENCODINGS),
				"MSG_GET_SOURCE_COLUMN_ENCODINGS");
		queryNameMap.put(new Integer(MSG_SET_SOURCE_COLUMN_ENCODINGS),
				"MSG_SET_SOURCE_COLUMN_ENCODINGS");
		queryNameMap.put(new Integer(MSG_GET_DYNAMIC_RULES),
				"MSG_GET_DYNAMIC_RULES");
		queryNameMap.put(new Integer(MSG_ADD_DYNAMIC_RULES),
				"MSG_ADD_DYNAMIC_RULES");
		queryNameMap.put(new Integer(MSG_DELETE_DYNAMIC_RULES),
				"MSG_DELETE_DYNAMIC_RULES");
		// The value stored for MSG_MODIFY_DYNAMIC_RULES is "MSG_GET_DYNAMIC_TABLES", matching the
		// description "get dynamic tables based on rule sets" that the description map stores for
		// the same id.
		queryNameMap.put(new Integer(MSG_MODIFY_DYNAMIC_RULES),
            "MSG_GET_DYNAMIC_TABLES");
		queryNameMap.put(new Integer(MSG_GET_DDL_SCHEMAS),
            "MSG_GET_DDL_SCHEMAS");                
		queryNameMap.put(new Integer(MSG_GET_DDL_TABLES),
         "MSG_GET_DDL_TABLES");
		queryNameMap.put(new Integer(MSG_GET_TARGET_TABLES_X),
				"MSG_GET_TARGET_TABLES_X");
		queryNameMap.put(new Integer(MSG_GET_TARGET_INFO_X),
				"MSG_GET_TARGET_INFO_X");
		queryNameMap.put(new Integer(AS400_GET_TARGET_TABLES),
				"AS400_GET_TARGET_TABLES");
		queryNameMap.put(new Integer(AS400_GET_MEMBER_SELECTION_REPSTATUS),
				"AS400_GET_MEMBER_SELECTION_REPSTATUS");
		queryNameMap.put(new Integer(AS400_SET_MEMBER_SELECTION),
				"AS400_SET_MEMBER_SELECTION");
		queryNameMap.put(new Integer(AS400_SET_MEMBER_REPLICATION_STATUS),
				"AS400_SET_MEMBER_REPLICATION_STATUS");
		queryNameMap.put(new Integer(AS400_REASSIGN_TABLE),
				"AS400_REASSIGN_TABLE");
		queryNameMap.put(new Integer(MSG_GET_AUTO_RECOVERY_PARAMS),
				"MSG_GET_AUTO_RECOVERY_PARAMS");
		queryNameMap.put(new Integer(MSG_SET_AUTO_RECOVERY_PARAMS),
				"MSG_SET_AUTO_RECOVERY_PARAMS");
        queryNameMap.put(new Integer(MSG_SET_PARTITION_REFRESH_SQL),
                "MSG_SET_PARTITION_REFRESH_SQL");
        queryNameMap.put(new Integer(MSG_GET_PARTITION_REFRESH_SQL),
                "MSG_GET_PARTITION_REFRESH_SQL");
		queryNameMap.put(new Integer(MSG_GET_SYSTEM_IDS),
				"MSG_GET_SYSTEM_IDS");
		queryNameMap.put(new Integer(MSG_GET_SRC_USERS),
				"MSG_GET_SRC_USERS");
		queryNameMap.put(new Integer(MSG_GET_SRC_TABLES),
				"MSG_GET_SRC_TABLES");
		queryNameMap.put(new Integer(MSG_GET_TARGET_TABLE_PROPERTIES),
				"MSG_GET_TARGET_TABLE_PROPERTIES");
		queryNameMap.put(new Integer(MSG_ASSIGN_TABLE),
				"MSG_ASSIGN_TABLE");
		queryNameMap.put(new Integer(MSG_GET_SRC_COL_ATTRS),
				"MSG_GET_SRC_COL_ATTRS");
		queryNameMap.put(new Integer(MSG_GET_DATATYPE_MAPPINGS),
				"MSG_GET_DATATYPE_MAPPINGS");
		queryNameMap.put(new Integer(MSG_CREATE_TABLE_SQL),
				"MSG_CREATE_TABLE_SQL");
		queryNameMap.put(new Integer(MSG_GET_CREATE_TABLE_SQL),
				"MSG_GET_CREATE_TABLE_SQL");
		queryNameMap.put(new Integer(MSG_DEASSIGN_TABLE),
				"MSG_DEASSIGN_TABLE");
		queryNameMap.put(new Integer(MSG_REASSIGN_TABLE),
				"MSG_REASSIGN_TABLE");
		queryNameMap.put(new Integer(MSG_GET_ROW_IDS),
				"MSG_GET_ROW_IDS");
		queryNameMap.put(new Integer(MSG_VERIFY_ROWID),
				"MSG_VERIFY_ROWID");
		queryNameMap.put(new Integer(MSG_SET_ROWID),
				"MSG_SET_ROWID");
		queryNameMap.put(new Integer(MSG_GET_MEMBER_IDS),
				"MSG_GET_MEMBER_IDS");
		queryNameMap.put(new Integer(MSG_VERIFY_MEMBER_ID),
				"MSG_VERIFY_MEMBER_ID");
		queryNameMap.put(new Integer(MSG_ADD_MEMBER_ID),
				"MSG_ADD_MEMBER_ID");
		queryNameMap.put(new Integer(MSG_DELETE_MEMBER_ID),
				"MSG_DELETE_MEMBER_ID");
		queryNameMap.put(new Integer(MSG_MOD_MEMBER_ID),
				"MSG_MOD_MEMBER_ID");
		queryNameMap.put(new Integer(MSG_SET_COL_MAPPING),
				"MSG_SET_COL_MAPPING");
		queryNameMap.put(new Integer(MSG_DEFINE_CONSTANTS),
				"MSG_DEFINE_CONSTANTS");
		queryNameMap.put(new Integer(MSG_VERIFY_EXPRESSION),
				"MSG_VERIFY_EXPRESSION");
		queryNameMap.put(new Integer(MSG_DEFINED_DERIVED_EXPRESSION),
				"MSG_DEFINED_DERIVED_EXPRESSION");
		queryNameMap.put(new Integer(MSG_GET_VALUE_TRANSLATION),
				"MSG_GET_VALUE_TRANSLATION");
		queryNameMap.put(new Integer(MSG_ADD_VALUE_TRANSLATION),
				"MSG_ADD_VALUE_TRANSLATION");
		queryNameMap.put(new Integer(MSG_DEL_VALUE_TRANSLATION),
				"MSG_DEL_VALUE_TRANSLATION");
		queryNameMap.put(new Integer(MSG_MOD_VALUE_TRANSLATION),
				"MSG_MOD_VALUE_TRANSLATION");
		queryNameMap.put(new Integer(MSG_GET_USER_EXIT),
				"MSG_GET_USER_EXIT");
		queryNameMap.put(new Integer(MSG_SET_USER_EXIT),
				"MSG_SET_USER_EXIT");
		queryNameMap.put(new Integer(MSG_CREATE_TARGET_TABLE),
				"MSG_CREATE_TARGET_TABLE");
		queryNameMap.put(new Integer(MSG_GET_DESTINATION_TABLE),
				"MSG_GET_DESTINATION_TABLE");
		queryNameMap.put(new Integer(MSG_CREATE_STORED_PROCEDURE_TABLE_IMAGE),
				"MSG_CREATE_STORED_PROCEDURE_TABLE_IMAGE");
		queryNameMap.put(new Integer(MSG_GET_SUGGESTED_SC_KEY_COLUMNS_V520),
				"MSG_GET_SUGGESTED_SC_KEY_COLUMNS_V520");
		queryNameMap.put(new Integer(MSG_GET_SRC_TABLES_V520),
				"MSG_GET_SRC_TABLES_V520");
		queryNameMap.put(new Integer(MSG_ASSIGN_TABLE_V520),
				"MSG_ASSIGN_TABLE_V520");
		queryNameMap.put(new Integer(MSG_GET_TARGET_TABLE_PROPERTIES_V520),
				"MSG_GET_TARGET_TABLE_PROPERTIES_V520");
		queryNameMap.put(new Integer(MSG_SET_COL_MAPPING_V520),
				"MSG_SET_COL_MAPPING_V520");
		queryNameMap.put(new Integer(MSG_GET_SQL_V520),
				"MSG_GET_SQL_V520");
		queryNameMap.put(new Integer(MSG_SET_SQL_V520),
				"MSG_SET_SQL_V520");
		queryNameMap.put(new Integer(MSG_DELETE_SYSTEM_ID_V530),
				"MSG_DELETE_SYSTEM_ID_V530");
		queryNameMap.put(new Integer(MSG_GET_LATENCY_ALERTS_V530),
				"MSG_GET_LATENCY_ALERTS_V530");
		queryNameMap.put(new Integer(MSG_SET_LATENCY_ALERTS_V530),
				"MSG_SET_LATENCY_ALERTS_V530");
		queryNameMap.put(new Integer(MSG_GET_CONFLICT_RESOLUTION_INFO_V530),
				"MSG_GET_CONFLICT_RESOLUTION_INFO_V530");
		queryNameMap.put(new Integer(MSG_SET_CONFLICT_RESOLUTION_INFO_V530),
				"MSG_SET_CONFLICT_RESOLUTION_INFO_V530");
		queryNameMap.put(new Integer(MSG_GET_CREATE_TEMP_TABLE_SQL),
				"MSG_GET_CREATE_TEMP_TABLE_SQL");
		queryNameMap.put(new Integer(MSG_GET_ASSIGNED_TABLE_INDEX),
				"MSG_GET_ASSIGNED_TABLE_INDEX");
		queryNameMap.put(new Integer(MSG_SET_ASSIGNED_TABLE_INDEX),
				"MSG_SET_ASSIGNED_TABLE_INDEX");
		queryNameMap.put(new Integer(MSG_GET_BOOKMARK),
				"MSG_GET_BOOKMARK");
		queryNameMap.put(new Integer(MSG_GET_DATASTAGE_ASSIGNMENT_TABLES),
				"MSG_GET_DATASTAGE_ASSIGNMENT_TABLES");
		// For both subscription parameter constants the stored names end in "_PROPERTIES", in line
		// with their descriptions, not with the "_PARAMETERS" identifiers.
		queryNameMap.put(new Integer(MSG_GET_DATASTAGE_SUBSCRIPTION_PARAMETERS),
				"MSG_GET_DATASTAGE_SUBSCRIPTION_PROPERTIES");
		queryNameMap.put(new Integer(MSG_SET_DATASTAGE_SUBSCRIPTION_PARAMETERS),
				"MSG_SET_DATASTAGE_SUBSCRIPTION_PROPERTIES");
		queryNameMap.put(new Integer(MSG_GET_SUBSCRIPTION_USER_EXIT_PROPERTIES),
				"MSG_GET_SUBSCRIPTION_USER_EXIT_PROPERTIES");
		queryNameMap.put(new Integer(MSG_SET_SUBSCRIPTION_USER_EXIT_PROPERTIES),
				"MSG_SET_SUBSCRIPTION_USER_EXIT_PROPERTIES");
		queryNameMap.put(new Integer(MSG_GET_DATASTAGE_SUBSCRIPTION_PROPERTIES_EXTENDABLE),
				"MSG_GET_DATASTAGE_SUBSCRIPTION_PROPERTIES_EXTENDABLE");
		queryNameMap.put(new Integer(MSG_SET_DATASTAGE_SUBSCRIPTION_PROPERTIES_EXTENDABLE),
				"MSG_SET_DATASTAGE_SUBSCRIPTION_PROPERTIES_EXTENDABLE");
		queryNameMap.put(new Integer(MSG_GET_TARGET_COLUMN_ENCODINGS),
				"MSG_GET_TARGET_COLUMN_ENCODINGS");
		queryNameMap.put(new Integer(MSG_SET_TARGET_COLUMN_ENCODINGS),
				"MSG_SET_TARGET_COLUMN_ENCODINGS");
		queryNameMap.put(new Integer(MSG_GET_AVAILABILITY_PROPERTIES),
				"MSG_GET_AVAILABILITY_PROPERTIES");
		queryNameMap.put(new Integer(MSG_SET_AVAILABILITY_PROPERTIES),
				"MSG_SET_AVAILABILITY_PROPERTIES");
		queryNameMap.put(new Integer(MSG_GET_SUBSCRIPTION_FAST_APPLY),
				"MSG_GET_SUBSCRIPTION_FAST_APPLY");
		queryNameMap.put(new Integer(MSG_SET_SUBSCRIPTION_FAST_APPLY),
				"MSG_SET_SUBSCRIPTION_FAST_APPLY");
		queryNameMap.put(new Integer(MSG_GET_TARGET_REST_SERVICE),
				"MSG_GET_TARGET_REST_SERVICE");
		queryNameMap.put(new Integer(MSG_SET_TARGET_REST_SERVICE),
				"MSG_SET_TARGET_REST_SERVICE");
		queryNameMap.put(new Integer(MSG_GET_SRC_KEY_COLUMN),
		"MSG_GET_SRC_KEY_COLUMN");
		queryNameMap.put(new Integer(MSG_SET_SRC_KEY_COLUMN),
		"MSG_SET_SRC_KEY_COLUMN");
		queryNameMap.put(new Integer(MSG_XML_GET_MAP_FILE),
				"MSG_XML_GET_MAP_FILE");
		queryNameMap.put(new Integer(MSG_XML_SET_MAP_FILE),
				"MSG_XML_SET_MAP_FILE");
		queryNameMap.put(new Integer(MSG_XML_DELETE_MAP_FILE),
				"MSG_XML_DELETE_MAP_FILE");
		queryNameMap.put(new Integer(MSG_XML_GET_MAP_PARAM),
				"MSG_XML_GET_MAP_PARAM");
		queryNameMap.put(new Integer(MSG_XML_SET_MAP_PARAM),
				"MSG_XML_SET_MAP_PARAM");
		queryNameMap.put(new Integer(MSG_XML_DELETE_MAP_PARAM),
				"MSG_XML_DELETE_MAP_PARAM");
		queryNameMap.put(new Integer(MSG_XML_GET_QUEUE_CONN),
				"MSG_XML_GET_QUEUE_CONN");
		queryNameMap.put(new Integer(MSG_XML_SET_QUEUE_CONN),
				"MSG_XML_SET_QUEUE_CONN");
		queryNameMap.put(new Integer(MSG_XML_DELETE_QUEUE_CONN),
				"MSG_XML_DELETE_QUEUE_CONN");
		queryNameMap.put(new Integer(MSG_XML_GET_MSG_QUEUE),
				"MSG_XML_GET_MSG_QUEUE");
		queryNameMap.put(new Integer(MSG_XML_SET_MSG_QUEUE),
				"MSG_XML_SET_MSG_QUEUE");
		queryNameMap.put(new Integer(MSG_XML_DELETE_MSG_QUEUE),
				"MSG_XML_DELETE_MSG_QUEUE");
		queryNameMap.put(new Integer(MSG_XML_GET_ASSIGN),
				"MSG_XML_GET_ASSIGN");
		queryNameMap.put(new Integer(MSG_XML_SET_ASSIGN),
				"MSG_XML_SET_ASSIGN");
		queryNameMap.put(new Integer(MSG_XML_DEASSIGN),
				"MSG_XML_DEASSIGN");
		queryNameMap.put(new Integer(MSG_XML_GET_JDBC),
				"MSG_XML_GET_JDBC");
		queryNameMap.put(new Integer(MSG_XML_SET_JDBC),
				"MSG_XML_SET_JDBC");
		queryNameMap.put(new Integer(MSG_XML_VERIFY_JDBC_CONN),
				"MSG_XML_VERIFY_JDBC_CONN");
		queryNameMap.put(new Integer(MSG_XML_VERIFY_QUEUE_CONN),
				"MSG_XML_VERIFY_QUEUE_CONN");
		queryNameMap.put(new Integer(MSG_XML_VERIFY_MSG_QUEUE),
				"MSG_XML_VERIFY_MSG_QUEUE");
		queryNameMap.put(new Integer(MSG_XML_GET_MAPPED_SRC_TABLE),
				"MSG_XML_GET_MAPPED_SRC_TABLE");
		queryNameMap.put(new Integer(MSG_XML_GET_ASSIGN_TSES),
				"MSG_XML_GET_ASSIGN_TSES");
		queryNameMap.put(new Integer(MSG_XML_SET_ASSIGN_TSES),
				"MSG_XML_SET_ASSIGN_TSES");
		queryNameMap.put(new Integer(MSG_XML_GET_USER_EXITS),
				"MSG_XML_GET_USER_EXITS");
		queryNameMap.put(new Integer(MSG_XML_SET_USER_EXITS),
				"MSG_XML_SET_USER_EXITS");
		queryNameMap.put(new Integer(MSG_XML_GET_STAGEDB_URL),
				"MSG_XML_GET_STAGEDB_URL");
		queryNameMap.put(new Integer(MSG_XML_GET_ASSIGNMENTS_TSES),
				"MSG_XML_GET_ASSIGNMENTS_TSES");
		queryNameMap.put(new Integer(MSG_XML_VALIDATE_MESSAGE),
				"MSG_XML_VALIDATE_MESSAGE");
		queryNameMap.put(new Integer(MSG_XML_GET_JDBC_CONNECTIONS),
				"MSG_XML_GET_JDBC_CONNECTIONS");
		queryNameMap.put(new Integer(MSG_XML_GET_DB_USERS),
				"MSG_XML_GET_DB_USERS");
		queryNameMap.put(new Integer(MSG_XML_GET_DB_TABLES),
				"MSG_XML_GET_DB_TABLES");
		queryNameMap.put(new Integer(MSG_XML_GET_DB_COLUMNS),
				"MSG_XML_GET_DB_COLUMNS");
		queryNameMap.put(new Integer(MSG_XML_TEST_MESSAGE_DESTINATION),
				"MSG_XML_TEST_MESSAGE_DESTINATION");
		queryNameMap.put(new Integer(MSG_XML_GET_SELECT_COLUMNS),
				"MSG_XML_GET_SELECT_COLUMNS");
		queryNameMap.put(new Integer(MSG_XML_RENAME_MESSAGE_DESTINATION),
				"MSG_XML_RENAME_MESSAGE_DESTINATION");
		queryNameMap.put(new Integer(AS400_GET_SRC_TABLES),
				"AS400_GET_SRC_TABLES");
		queryNameMap.put(new Integer(AS400_GET_SRC_TABLES_V520),
				"AS400_GET_SRC_TABLES_V520");
		queryNameMap.put(new Integer(MSG_GET_PERFORMANCE_DATA),
				"MSG_GET_PERFORMANCE_DATA");
		queryNameMap.put(new Integer(MSG_GET_STATISTICS_DATA),
				"MSG_GET_STATISTICS_DATA");
		queryNameMap.put(new Integer(MSG_GET_DEBUG_DATA),
				"MSG_GET_DEBUG_DATA");
		queryNameMap.put(new Integer(MSG_RESET_EVENT_STATISTICS),
				"MSG_RESET_EVENT_STATISTICS");
		queryNameMap.put(new Integer(MSG_GET_MONITOR_STAT_VALUES),
				"MSG_GET_MONITOR_STAT_VALUES");
		queryNameMap.put(new Integer(MSG_GET_SUBSCRIPTION_STATUS),
				"MSG_GET_SUBSCRIPTION_STATUS");
		queryNameMap.put(new Integer(MSG_TOGGLE_TABLE_STATS),
				"MSG_TOGGLE_TABLE_STATS");
		queryNameMap.put(new Integer(MSG_RESET_STAT_MAX_VALUES),
				"MSG_RESET_STAT_MAX_VALUES");
		queryNameMap.put(new Integer(MSG_TOGGLE_HISTORICAL_STATS),
				"MSG_TOGGLE_HISTORICAL_STATS");
		queryNameMap.put(new Integer(MSG_UNSOLICITED_SUBSCRIPTION_STATUS_UPDATE),
				"MSG_UNSOLICITED_SUBSCRIPTION_STATUS_UPDATE");
		queryNameMap.put(new Integer(MSG_UNSOLICITED_SUBSCRIPTION_LATENCY_UPDATE),
				"MSG_UNSOLICITED_SUBSCRIPTION_LATENCY_UPDATE");
		queryNameMap.put(new Integer(MSG_STATISTICS_DATA_UPDATE),
				"MSG_STATISTICS_DATA_UPDATE");
		queryNameMap.put(new Integer(MSG_DEBUG_DATA_UPDATE),
				"MSG_DEBUG_DATA_UPDATE");
		// The stored name drops "UNSOLICITED_", so logs show "MSG_ERROR_STATUS_UPDATE" for 5005.
		queryNameMap.put(new Integer(MSG_UNSOLICITED_ERROR_STATUS_UPDATE),
				"MSG_ERROR_STATUS_UPDATE");
		queryNameMap.put(new Integer(MSG_UNSOLICITED_ACCESS_SERVER_ERROR),
				"MSG_UNSOLICITED_ACCESS_SERVER_ERROR");
		queryNameMap.put(new Integer(MSG_UNSOLICITED_SUBSCRIPTION_LOCK_CHANGE),
				"MSG_UNSOLICITED_SUBSCRIPTION_LOCK_CHANGE");
		queryNameMap.put(new Integer(MSG_RECEIVED_PACKED_MONITOR_AGENT_MESSAGE),
				"MSG_RECEIVED_PACKED_MONITOR_AGENT_MESSAGE");
		queryNameMap.put(new Integer(MSG_UNSOLICITED_PING_MC),
				"MSG_UNSOLICITED_PING_MC");
		queryNameMap.put(new Integer(GROUPMSG_TYPE),
				"GROUPMSG_TYPE");
		queryNameMap.put(new Integer(TIMEOUT_WAIT),
				"TIMEOUT_WAIT");
		queryNameMap.put(new Integer(TIMEOUT_QUIT),
				"TIMEOUT_QUIT");
		queryNameMap.put(new Integer(TIMEOUT_DISCONNECT),
				"TIMEOUT_DISCONNECT");
	}

	/**
	 * Fills queryDescriptionMap with short lowercase phrases for a subset of the ids in
	 * queryNameMap; ids left out, such as the whole 9xx administration block, fall back to
	 * "undefined" in getQueryDescription. Several phrases are shared by more than one id, so the
	 * appended id is what tells them apart.
	 */
	private static void initializeQueryDescriptions()
	{
		// As with the name map, each run replaces the whole map rather than adding to it.
		queryDescriptionMap =  new HashMap();
		queryDescriptionMap.put(new Integer(AGENT_LIST),
				"agent list (old)");
		queryDescriptionMap.put(new Integer(DISCONNECT),
				"disconnect from Access Server");
		queryDescriptionMap.put(new Integer(MSG_GET_USER_INFO),
				"get user information");
		queryDescriptionMap.put(new Integer(MSG_CHANGE_PW),
				"change password");
		queryDescriptionMap.put(new Integer(USER_STRUCT),
				"get user record");
		queryDescriptionMap.put(new Integer(VERSION),
				"get server version");
		queryDescriptionMap.put(new Integer(MESSAGING_PROTOCOL),
				"set messaging protocol");
		queryDescriptionMap.put(new Integer(GET_ACCESS_PARAMETERS),
				"get access parameters");
		queryDescriptionMap.put(new Integer(AGENT_LIST_NEW),
				"agent list");
		queryDescriptionMap.put(new Integer(LOGIN_EA31_EA),
				"log-in to Management Console");
		queryDescriptionMap.put(new Integer(LOGIN_EA31_LV),
				"log-in to Event Log Viewer");
		queryDescriptionMap.put(new Integer(LOGIN_EA31_CP),
				"connect to Access Server from metaCapture");
		queryDescriptionMap.put(new Integer(LOGIN_EA31_API),
				"log-in to EA API");
		queryDescriptionMap.put(new Integer(GET_ACCESS_PARAMETERS_FORCED),
				"get access parameters forced");
		queryDescriptionMap.put(new Integer(CONNECT_HANDSHAKE),
				"connect handshake");
		// Literal key 16 matches the entry in the name map for the same constant-less id.
		queryDescriptionMap.put(new Integer(16),
				"establish the channel to send unsolicited messages");
		queryDescriptionMap.put(new Integer(AGENT_HANDSHAKE),
				"agent handshake");
		queryDescriptionMap.put(new Integer(SET_AGENT_OPTION),
				"set agent option");
		queryDescriptionMap.put(new Integer(SET_DEBUG_OPTIONS),
				"set debug options");
		queryDescriptionMap.put(new Integer(GET_DEBUG_OPTIONS),
				"get debug options");
		queryDescriptionMap.put(new Integer(RET_AGENT_LIST),
				"return agent list");
		queryDescriptionMap.put(new Integer(RET_CONNECTION_OK),
				"return connection status");
		queryDescriptionMap.put(new Integer(MSG_STARTUP),
				"start up agent");
		queryDescriptionMap.put(new Integer(MSG_SHUTDOWN),
				"shut down agent");
		queryDescriptionMap.put(new Integer(MSG_SET_LOCALE),
				"set agent locale");
		queryDescriptionMap.put(new Integer(MSG_CONNECT_DB),
				"connect to agent database");
		queryDescriptionMap.put(new Integer(MSG_DISCONNECT_DB),
				"disconnect from agent database");
		queryDescriptionMap.put(new Integer(MSG_GET_SYSTEM_PARAMETERS),
				"get system parameter");
		queryDescriptionMap.put(new Integer(MSG_MODIFY_SYSTEM_PARAMETERS),
				"modify system parameter");
		queryDescriptionMap.put(new Integer(MSG_DELETE_SYSTEM_PARAMETERS),
				"delete system parameter");
		queryDescriptionMap.put(new Integer(MSG_ADD_SYSTEM_PARAMETERS),
				"add system parameter");
		queryDescriptionMap.put(new Integer(MSG_GET_FEATURES),
				"get feature");
		queryDescriptionMap.put(new Integer(MSG_GET_FEATURE_BY_VALUE),
				"get feature by value");
		queryDescriptionMap.put(new Integer(MSG_GET_FEATURE_SID),
				"get feature set ID");
		queryDescriptionMap.put(new Integer(MSG_GET_VERSION_TAG),
				"get version tag");
		queryDescriptionMap.put(new Integer(MSG_GET_EVENT_MESSAGES),
				"get event log");
		queryDescriptionMap.put(new Integer(MSG_CLEAR_EVENT_LOG),
				"clear event log");
		queryDescriptionMap.put(new Integer(MSG_GROUPMSG_TYPE),
				"send group message");
		queryDescriptionMap.put(new Integer(MSG_GET_DATABASES),
				"get database");
		queryDescriptionMap.put(new Integer(MSG_GET_DB_USERS),
				"get database user");
		queryDescriptionMap.put(new Integer(MSG_GET_DB_TABLES),
				"get database table");
		queryDescriptionMap.put(new Integer(MSG_TOGGLE_TRACE),
				"toggle trace");
		queryDescriptionMap.put(new Integer(MSG_GET_DB_COLUMNS),
				"get database column");
		queryDescriptionMap.put(new Integer(MSG_GET_NATIVE_DATATYPES),
				"get native data type");
		queryDescriptionMap.put(new Integer(MSG_GET_TS_DATATYPE_MAPPINGS),
				"get TS data type mapping");
		queryDescriptionMap.put(new Integer(MSG_GET_UNIQUE_INDEXES),
				"get unique index");
		// Same phrase as MSG_GET_EVENT_MESSAGES; only the appended id distinguishes the two in
		// output.
		queryDescriptionMap.put(new Integer(AS400_GET_EVENT_MESSAGES),
				"get event log");
		queryDescriptionMap.put(new Integer(MSG_GET_ALARM_ZONES),
				"get alarm zone");
		queryDescriptionMap.put(new Integer(MSG_GET_ALARM_CATALOG),
				"get alarm catalog");
		queryDescriptionMap.put(new Integer(MSG_GET_ALERTS),
				"get alert");
		queryDescriptionMap.put(new Integer(MSG_UPDATE_ALERTS),
				"modify alert");
		queryDescriptionMap.put(new Integer(MSG_DELETE_ALERTS),
				"delete alert");
		queryDescriptionMap.put(new Integer(MSG_GET_FILTER_ALARMS),
				"get alarm event filter");
		queryDescriptionMap.put(new Integer(MSG_SET_FILTER_ALARMS),
				"set alarm event filter");
		queryDescriptionMap.put(new Integer(MSG_REMOVE_FILTER_ALARMS),
				"remove alarm event filter");
		queryDescriptionMap.put(new Integer(MSG_GENERATE_STATIC_SQL),
				"generate static SQL");
		queryDescriptionMap.put(new Integer(MSG_VERIFY_STATIC_SQL),
				"verify static SQL");
		queryDescriptionMap.put(new Integer(MSG_VERIFY_STATIC_SQL_STATUS_INFO),
				"verify static SQL status info");
		queryDescriptionMap.put(new Integer(MSG_ABORT_VERIFY_STATIC_SQL),
				"abort verify static SQL");
		queryDescriptionMap.put(new Integer(MSG_DB_TABLE_INDEX_COLUMNS),
				"get database table index columns");
		queryDescriptionMap.put(new Integer(MSG_COLLECT_DIAGNOSTICS),
				"collect diagnostics");
		queryDescriptionMap.put(new Integer(MSG_TRANSFER_FILE),
				"transfer file");
		queryDescriptionMap.put(new Integer(MSG_GET_DATASTORE_ENCODING_LIST),
				"encodings list");
		queryDescriptionMap.put(new Integer(MSG_TABLE_INFO),
				"get table attributes");
		queryDescriptionMap.put(new Integer(MSG_ADD_TARGET),
				"add subscription");
		queryDescriptionMap.put(new Integer(MSG_ADD_TARGET_CLASSIC),
				"add subscription for classic");
		queryDescriptionMap.put(new Integer(MSG_DELETE_TARGET),
				"delete publisher subscription");
		queryDescriptionMap.put(new Integer(MSG_UPDATE_TARGET),
				"modify subscription");
		queryDescriptionMap.put(new Integer(MSG_ADD_TABLES),
				"add publication table");
		queryDescriptionMap.put(new Integer(MSG_DELETE_TABLES),
				"delete publication table");
		queryDescriptionMap.put(new Integer(MSG_ADD_TARGET_TABLES),
				"add subscription table");
		queryDescriptionMap.put(new Integer(MSG_DELETE_TARGET_TABLES),
				"delete subscription table");
		queryDescriptionMap.put(new Integer(MSG_SELECT_COLUMNS),
				"set column selection");
		queryDescriptionMap.put(new Integer(MSG_VERIFY_TABLE_FILTER),
				"verify row selection expression");
		queryDescriptionMap.put(new Integer(MSG_UPDATE_TABLE_FILTER),
				"modify row selection expression");
		queryDescriptionMap.put(new Integer(MSG_DELETE_TABLE_FILTER),
				"delete row selection expression");
		queryDescriptionMap.put(new Integer(MSG_VERIFY_DERIVED_COLUMN),
				"verify derived column expression");
		queryDescriptionMap.put(new Integer(MSG_UPDATE_DERIVED_COLUMN),
				"modify derived column expression");
		queryDescriptionMap.put(new Integer(MSG_DELETE_DERIVED_COLUMN),
				"delete derived column expression");
		queryDescriptionMap.put(new Integer(MSG_GET_TARGETS),
				"get publisher subscription");
		queryDescriptionMap.put(new Integer(MSG_GET_PUB_USERS),
				"get publication user");
		queryDescriptionMap.put(new Integer(MSG_GET_PUB_TABLES),
				"get publication table");
		queryDescriptionMap.put(new Integer(MSG_GET_TARGET_TABLES),
				"get publisher subscription table");
		queryDescriptionMap.put(new Integer(MSG_GET_SELECTED_FIELDS),
				"get column selection");
		queryDescriptionMap.put(new Integer(MSG_GET_TARGET_INFO),
				"get publisher subscription attributes");
		queryDescriptionMap.put(new Integer(MSG_SET_REPLICATION_TYPE),
				"set replication type");
		queryDescriptionMap.put(new Integer(MSG_SET_REPLICATION_STATUS),
				"set replication status");
		queryDescriptionMap.put(new Integer(MSG_DESCRIBE_TARGET),
				"describe subscription");
		queryDescriptionMap.put(new Integer(MSG_DESCRIBE_CLASSIC_TARGET),
				"describe classic subscription");
		queryDescriptionMap.put(new Integer(MSG_START_REPLICATION),
				"start replication");
		queryDescriptionMap.put(new Integer(MSG_END_REPLICATION),
				"end replication");
		queryDescriptionMap.put(new Integer(MSG_GET_JOURNAL),
				"get journal");
		queryDescriptionMap.put(new Integer(MSG_GET_FIELD_ALIAS),
				"get column alias");
		queryDescriptionMap.put(new Integer(MSG_SET_TABLE_ALIAS),
				"set table alias");
		queryDescriptionMap.put(new Integer(MSG_SET_FIELD_ALIAS),
				"set column alias");
		queryDescriptionMap.put(new Integer(MSG_GET_TARGET_STATUS),
				"get subscription status");
		queryDescriptionMap.put(new Integer(MSG_SHUTDOWN_EXECUTIVE),
				"end all replication activity");
		queryDescriptionMap.put(new Integer(MSG_READD_TABLES),
				"re-add table");
		queryDescriptionMap.put(new Integer(MSG_GET_SUB_USERS),
				"get publisher subscription user");
		queryDescriptionMap.put(new Integer(MSG_GET_SUB_TABLENAMES),
				"get subscription table name");
		queryDescriptionMap.put(new Integer(MSG_ADD_DERIVED_COLUMNS),
				"add derived column");
		queryDescriptionMap.put(new Integer(MSG_GET_TABLE_CHARGE),
				"get table chargeable user name");
		queryDescriptionMap.put(new Integer(MSG_SET_TABLE_CHARGE),
				"set table chargeable user name");
		queryDescriptionMap.put(new Integer(MSG_GET_DERIVED_COLUMNS),
				"get derived column");
		queryDescriptionMap.put(new Integer(MSG_IS_CRITICAL_COLUMN_DISABLED),
				"get critical column disabled");
		queryDescriptionMap.put(new Integer(MSG_RENAME_TARGET),
				"re-name subscription");
		queryDescriptionMap.put(new Integer(MSG_GET_RELATED_SOURCE_SYSTEM_NAMES),
				"get related subscription name");
		queryDescriptionMap.put(new Integer(MSG_GET_TARGET_TABLE_REFRESH_ORDER),
				"get subscription table refresh order");
		queryDescriptionMap.put(new Integer(MSG_SET_TARGET_TABLE_REFRESH_ORDER),
				"set subscription table refresh order");
		// Literal keys 2045 to 2048 mirror the name map, so these constant-less ids get both a
		// name and a description.
		queryDescriptionMap.put(new Integer(2045),
				"get dynamic subscription rules");
		queryDescriptionMap.put(new Integer(2046),
				"set dynamic subscription rules");
		queryDescriptionMap.put(new Integer(2047),
				"get objects matching dynamic subscription rules");
		queryDescriptionMap.put(new Integer(2048),
				"get dynamic object types");
		queryDescriptionMap.put(new Integer(MSG_GET_COLUMN_UNICODE),
				"get column unicode");
		queryDescriptionMap.put(new Integer(MSG_SET_COLUMN_UNICODE),
				"set column unicode");
		queryDescriptionMap.put(new Integer(MSG_GET_COLUMN_MBCS_TRANSLATION),
				"get column MBCS translation");
		queryDescriptionMap.put(new Integer(MSG_SET_COLUMN_MBCS_TRANSLATION),
				"set column MBCS translation");
		queryDescriptionMap.put(new Integer(MSG_SET_BOOKMARK),
				"set bookmark");
		queryDescriptionMap.put(new Integer(MSG_GET_SOURCE_COLUMN_ENCODINGS),
				"get source encodings");
		queryDescriptionMap.put(new Integer(MSG_SET_SOURCE_COLUMN_ENCODINGS),
				"set source encodings");
		queryDescriptionMap.put(new Integer(MSG_GET_DYNAMIC_RULES),
				"get dynamic rule sets");
		queryDescriptionMap.put(new Integer(MSG_ADD_DYNAMIC_RULES),
				"add dynamic rule sets");
		queryDescriptionMap.put(new Integer(MSG_DELETE_DYNAMIC_RULES),
				"delete dynamic rule sets");
		// MSG_MODIFY_DYNAMIC_RULES is described as fetching dynamic tables, matching its stored
		// name "MSG_GET_DYNAMIC_TABLES".
		queryDescriptionMap.put(new Integer(MSG_MODIFY_DYNAMIC_RULES),
				"get dynamic tables based on rule sets");
		queryDescriptionMap.put(new Integer(MSG_GET_TARGET_TABLES_X),
				"get publisher subscription table");
		queryDescriptionMap.put(new Integer(MSG_GET_TARGET_INFO_X),
				"get publisher subscription attributes");
		queryDescriptionMap.put(new Integer(AS400_GET_TARGET_TABLES),
				"get publisher subscription table");
		queryDescriptionMap.put(new Integer(AS400_GET_MEMBER_SELECTION_REPSTATUS),
				"get member selection");
		queryDescriptionMap.put(new Integer(AS400_SET_MEMBER_SELECTION),
				"set member selection");
		queryDescriptionMap.put(new Integer(AS400_SET_MEMBER_REPLICATION_STATUS),
				"set member replication status");
		queryDescriptionMap.put(new Integer(AS400_REASSIGN_TABLE),
				"re-assign table");
		queryDescriptionMap.put(new Integer(MSG_GET_AUTO_RECOVERY_PARAMS),
				"get auto-recovery parameters");
		queryDescriptionMap.put(new Integer(MSG_SET_AUTO_RECOVERY_PARAMS),
				"set auto-recovery parameters");
		queryDescriptionMap.put(new Integer(MSG_GET_SYSTEM_IDS),
				"get subscriber subscription");
		queryDescriptionMap.put(new Integer(MSG_GET_SRC_USERS),
				"get subscriber subscription user");
		queryDescriptionMap.put(new Integer(MSG_GET_SRC_TABLES),
				"get subscriber subscription table");
		queryDescriptionMap.put(new Integer(MSG_GET_TARGET_TABLE_PROPERTIES),
				"get column mapping");
		queryDescriptionMap.put(new Integer(MSG_ASSIGN_TABLE),
				"assign table");
		queryDescriptionMap.put(new Integer(MSG_GET_SRC_COL_ATTRS),
				"get subscriber subscription column attributes");
		queryDescriptionMap.put(new Integer(MSG_GET_DATATYPE_MAPPINGS),
				"get data type mapping");
		queryDescriptionMap.put(new Integer(MSG_CREATE_TABLE_SQL),
				"create table with SQL");
		queryDescriptionMap.put(new Integer(MSG_GET_CREATE_TABLE_SQL),
				"get SQL create table statement");
		queryDescriptionMap.put(new Integer(MSG_DEASSIGN_TABLE),
				"de-assign table");
		queryDescriptionMap.put(new Integer(MSG_REASSIGN_TABLE),
				"re-assign table");
		queryDescriptionMap.put(new Integer(MSG_GET_ROW_IDS),
				"get row identifier expression");
		queryDescriptionMap.put(new Integer(MSG_VERIFY_ROWID),
				"verify row identifier expression");
		queryDescriptionMap.put(new Integer(MSG_SET_ROWID),
				"set row identifier expression");
		queryDescriptionMap.put(new Integer(MSG_GET_MEMBER_IDS),
				"get member identifier");
		queryDescriptionMap.put(new Integer(MSG_VERIFY_MEMBER_ID),
				"verify member identifier");
		queryDescriptionMap.put(new Integer(MSG_ADD_MEMBER_ID),
				"add member identifier");
		queryDescriptionMap.put(new Integer(MSG_DELETE_MEMBER_ID),
				"delete member identifier");
		queryDescriptionMap.put(new Integer(MSG_MOD_MEMBER_ID),
				"modify member identifier");
		queryDescriptionMap.put(new Integer(MSG_SET_COL_MAPPING),
				"set column mapping");
		queryDescriptionMap.put(new Integer(MSG_DEFINE_CONSTANTS),
				"define constant");
		queryDescriptionMap.put(new Integer(MSG_VERIFY_EXPRESSION),
				"verify derived expression");
		queryDescriptionMap.put(new Integer(MSG_DEFINED_DERIVED_EXPRESSION),
				"define derived expression");
		queryDescriptionMap.put(new Integer(MSG_GET_VALUE_TRANSLATION),
				"get value translation");
		queryDescriptionMap.put(new Integer(MSG_ADD_VALUE_TRANSLATION),
				"add value translation");
		queryDescriptionMap.put(new Integer(MSG_DEL_VALUE_TRANSLATION),
				"delete value translation");
		queryDescriptionMap.put(new Integer(MSG_MOD_VALUE_TRANSLATION),
				"modify value translation");
		queryDescriptionMap.put(new Integer(MSG_GET_USER_EXIT),
				"get user exit");
		queryDescriptionMap.put(new Integer(MSG_SET_USER_EXIT),
				"set user exit");
		queryDescriptionMap.put(new Integer(MSG_CREATE_TARGET_TABLE),
				"create table");
		queryDescriptionMap.put(new Integer(MSG_GET_DESTINATION_TABLE),
				"get destination table");
		queryDescriptionMap.put(new Integer(MSG_CREATE_STORED_PROCEDURE_TABLE_IMAGE),
				"create stored procedure table image");
		queryDescriptionMap.put(new Integer(MSG_GET_SUGGESTED_SC_KEY_COLUMNS_V520),
				"get suggested summarization key columns");
		queryDescriptionMap.put(new Integer(MSG_GET_SRC_TABLES_V520),
				"get subscriber subscription table");
		queryDescriptionMap.put(new Integer(MSG_ASSIGN_TABLE_V520),
				"assign table");
		queryDescriptionMap.put(new Integer(MSG_GET_TARGET_TABLE_PROPERTIES_V520),
				"get column mapping");
		queryDescriptionMap.put(new Integer(MSG_SET_COL_MAPPING_V520),
				"set column mapping");
		queryDescriptionMap.put(new Integer(MSG_GET_SQL_V520),
				"get SQL statement");
		queryDescriptionMap.put(new Integer(MSG_SET_SQL_V520),
				"set SQL statement");
		queryDescriptionMap.put(new Integer(MSG_DELETE_SYSTEM_ID_V530),
				"delete subscriber subscription");
		queryDescriptionMap.put(new Integer(MSG_GET_LATENCY_ALERTS_V530),
				"get latency alerts");
		queryDescriptionMap.put(new Integer(MSG_SET_LATENCY_ALERTS_V530),
				"set latency alerts");
		queryDescriptionMap.put(new Integer(MSG_GET_CONFLICT_RESOLUTION_INFO_V530),
				"get conflict resolution info");
		queryDescriptionMap.put(new Integer(MSG_SET_CONFLICT_RESOLUTION_INFO_V530),
				"set conflict resolution info");
		queryDescriptionMap.put(new Integer(MSG_GET_CREATE_TEMP_TABLE_SQL),
				"create temp table SQL");
		queryDescriptionMap.put(new Integer(MSG_GET_ASSIGNED_TABLE_INDEX),
				"get assigned table index");
		queryDescriptionMap.put(new Integer(MSG_SET_ASSIGNED_TABLE_INDEX),
				"set assigned table index");
		queryDescriptionMap.put(new Integer(MSG_GET_BOOKMARK),
				"get bookmark");
		queryDescriptionMap.put(new Integer(MSG_GET_DATASTAGE_ASSIGNMENT_TABLES),
				"get datastage assignment tables");
		queryDescriptionMap.put(new Integer(MSG_GET_DATASTAGE_SUBSCRIPTION_PARAMETERS),
				"get datastage subscription properties");
		queryDescriptionMap.put(new Integer(MSG_SET_DATASTAGE_SUBSCRIPTION_PARAMETERS),
				"set datastage subscription properties");
		queryDescriptionMap.put(new Integer(MSG_GET_TARGET_COLUMN_ENCODINGS),
				"get target encodings");
		queryDescriptionMap.put(new Integer(MSG_SET_TARGET_COLUMN_ENCODINGS),
				"set target encodings");
		queryDescriptionMap.put(new Integer(MSG_XML_GET_MAP_FILE),
				"get TS/XML map file");
		queryDescriptionMap.put(new Integer(MSG_XML_SET_MAP_FILE),
				"set TS/XML map file");
		queryDescriptionMap.put(new Integer(MSG_XML_DELETE_MAP_FILE),
				"delete TS/XML map file");
		queryDescriptionMap.put(new Integer(MSG_XML_GET_MAP_PARAM),
				"get TS/XML map parameter");
		queryDescriptionMap.put(new Integer(MSG_XML_SET_MAP_PARAM),
				"set TS/XML map parameter");
		queryDescriptionMap.put(new Integer(MSG_XML_DELETE_MAP_PARAM),
				"delete TS/XML map parameter");
		queryDescriptionMap.put(new Integer(MSG_XML_GET_QUEUE_CONN),
				"get TS/XML queue connection");
		queryDescriptionMap.put(new Integer(MSG_XML_SET_QUEUE_CONN),
				"set TS/XML queue connection");
		queryDescriptionMap.put(new Integer(MSG_XML_DELETE_QUEUE_CONN),
				"delete TS/XML queue connection");
		queryDescriptionMap.put(new Integer(MSG_XML_GET_MSG_QUEUE),
				"get TS/XML message queue");
		queryDescriptionMap.put(new Integer(MSG_XML_SET_MSG_QUEUE),
				"set TS/XML message queue");
		queryDescriptionMap.put(new Integer(MSG_XML_DELETE_MSG_QUEUE),
				"delete TS/XML message queue");
		queryDescriptionMap.put(new Integer(MSG_XML_GET_ASSIGN),
				"get TS/XML assignment");
		queryDescriptionMap.put(new Integer(MSG_XML_SET_ASSIGN),
				"set TS/XML assignment");
		queryDescriptionMap.put(new Integer(MSG_XML_DEASSIGN),
				"de-assign TS/XML");
		queryDescriptionMap.put(new Integer(MSG_XML_GET_JDBC),
				"get TS/XML JDBC connection");
		queryDescriptionMap.put(new Integer(MSG_XML_SET_JDBC),
				"set TS/XML JDBC connection");
		queryDescriptionMap.put(new Integer(MSG_XML_VERIFY_JDBC_CONN),
				"verify TS/XML JDBC connection");
		queryDescriptionMap.put(new Integer(MSG_XML_VERIFY_QUEUE_CONN),
				"verify TS/XML queue connection");
		queryDescriptionMap.put(new Integer(MSG_XML_VERIFY_MSG_QUEUE),
				"verify TS/XML message queue");
		queryDescriptionMap.put(new Integer(MSG_XML_GET_MAPPED_SRC_TABLE),
				"get TS/XML mapped publisher table");
		queryDescriptionMap.put(new Integer(MSG_XML_GET_ASSIGN_TSES),
				"get assignment for TS/ES");
		queryDescriptionMap.put(new Integer(MSG_XML_SET_ASSIGN_TSES),
				"set assignment for TS/ES");
		queryDescriptionMap.put(new Integer(MSG_XML_GET_USER_EXITS),
				"get user exits for TS/ES");
		queryDescriptionMap.put(new Integer(MSG_XML_SET_USER_EXITS),
				"set user exits for TS/ES");
		queryDescriptionMap.put(new Integer(MSG_XML_GET_STAGEDB_URL),
				"get TS/ES stage database");
		queryDescriptionMap.put(new Integer(MSG_XML_GET_ASSIGNMENTS_TSES),
				"get TS/ES assignments");
		queryDescriptionMap.put(new Integer(MSG_XML_GET_JDBC_CONNECTIONS),
				"get TS/ES JDBC connections");
		queryDescriptionMap.put(new Integer(MSG_XML_GET_DB_USERS),
				"get TS/ES database users");
		queryDescriptionMap.put(new Integer(MSG_XML_GET_DB_TABLES),
				"get TS/ES database tables");
		queryDescriptionMap.put(new Integer(MSG_XML_GET_DB_COLUMNS),
				"get TS/ES database columns");
		queryDescriptionMap.put(new Integer(MSG_XML_TEST_MESSAGE_DESTINATION),
				"text TS/ES message destination");
		queryDescriptionMap.put(new Integer(AS400_GET_SRC_TABLES),
				"get subscriber subscription table");
		queryDescriptionMap.put(new Integer(AS400_GET_SRC_TABLES_V520),
				"get subscriber subscription table");
		queryDescriptionMap.put(new Integer(MSG_GET_PERFORMANCE_DATA),
				"get performance data");
		queryDescriptionMap.put(new Integer(MSG_GET_STATISTICS_DATA),
				"get statistics data");
		queryDescriptionMap.put(new Integer(MSG_GET_DEBUG_DATA),
				"get debug data");
		queryDescriptionMap.put(new Integer(MSG_UNSOLICITED_SUBSCRIPTION_STATUS_UPDATE),
				"get subscription status update");
		queryDescriptionMap.put(new Integer(MSG_UNSOLICITED_SUBSCRIPTION_LATENCY_UPDATE),
				"get subscription latency update");
		queryDescriptionMap.put(new Integer(MSG_STATISTICS_DATA_UPDATE),
				"update statistics data");
		queryDescriptionMap.put(new Integer(MSG_DEBUG_DATA_UPDATE),
				"update debug data");
		queryDescriptionMap.put(new Integer(MSG_UNSOLICITED_ERROR_STATUS_UPDATE),
				"update error data");
		// GROUPMSG_TYPE (6000) and MSG_GROUPMSG_TYPE (1016) get different phrases, "group message"
		// and "send group message", so the two kinds stay apart in logs.
		queryDescriptionMap.put(new Integer(GROUPMSG_TYPE),
				"group message");
		queryDescriptionMap.put(new Integer(TIMEOUT_WAIT),
				"wait timeout");
		queryDescriptionMap.put(new Integer(TIMEOUT_QUIT),
				"quit timeout");
		queryDescriptionMap.put(new Integer(TIMEOUT_DISCONNECT),
				"disconnect timeout");
	}
   /**
    * Upper bound tested by getMsgClass; ids above it return null there. It is declared after the
    * method that reads it, which Java allows for a static final field, and every id constant in
    * the class except RET_CONNECTION_OK_WITH_VERSION (110300) lies at or below it.
    */
   public static final int MAXIMUM_MESSAGE_ID           = 99999;
}
