/*
 * Shared constants for the access server: folder names joined with the platform's File.separator,
 * numeric codes for platforms, databases, protocols and server types, configuration property keys,
 * and tables of display names. Each numeric code doubles as an index into its matching names
 * array, so the two must change together. For example, ORACLE (1) selects DATABASE_NAMES[1],
 * "ORACLE", and TCPIP (0) selects PROTOCOL_NAMES[0], "TCP/IP".
 */
package com.galtetix.ea.accessserver.common;

import java.io.File;

/**
 * Fields of an interface are implicitly public static final, so any class that implements it can
 * use these names unqualified.
 */
public interface Constants {

	// -------------------------------------
	// common constants
	// -------------------------------------
	String DIR_ROOT = "com" + File.separator + "galtetix" + File.separator + "ea";

	String DATA_FOLDER = "data";

	String AGENTS_FOLDER = "agents";

	String USERS_FOLDER = "users";

	String DIR_DATA_USERS = DATA_FOLDER + File.separator + USERS_FOLDER;

	String DIR_DATA_AGENTS = DATA_FOLDER + File.separator + AGENTS_FOLDER;

	String DATA_BACKUP_FOLDER = "data_backup";

	/**
	 * Zero marks a local port that has not been set.
	 */
	int LOCAL_PORT_NOT_SET = 0;

	// -------------------------------------
	// Platform and database type codes
	byte WINNT = 1;

	/**
	 * Database codes 0 through 12 and 24 line up with the non-empty entries of DATABASE_NAMES.
	 */
	byte PROGRESS = 0;

	byte ORACLE = 1;

	byte SQLSERVER = 2;

	byte DB2_400 = 3;

	byte SYBASE = 4;

	byte SQLPUMP = 5;

	byte DB2_MVS = 6;

	byte INFORMIX = 7;

	byte DB2_6000 = 8;

	byte INGRES = 9;

	byte ODBC = 10;

	byte JDBC = 11;

	byte POINTBASE = 12;

	/**
	 * Codes 13 through 23 index empty strings in DATABASE_NAMES, so a name lookup for these
	 * products yields "".
	 */
	byte PRODUCT_UDB = 13;

	byte PRODUCT_POINTBASE = 14;

	byte PRODUCT_TERADATA = 15;

	byte PRODUCT_MSSQL = 16;

	byte PRODUCT_TSES = 17;

	byte PRODUCT_DATASTAGE = 18;

	byte PRODUCT_ORACLE_REDO = 19;

	byte PRODUCT_SYBASE = 20;

	byte PRODUCT_ORACLE_TRIGGER = 21;

	byte PRODUCT_INFORMIX = 22;

	byte PRODUCT_SOLIDDB = 23;

	/**
	 * 24 is the last index of DATABASE_NAMES, "Classic"; a larger code would be out of bounds
	 * there.
	 */
	byte CLASSIC = 24;

	// -------------------------------------
	// Database Information Field Indices
	int DB_USER = 0;

	int DB_ID = 1;

	int DB_INSTANCE = 2;

	int DB_MACHINE = 3;

	// -------------------------------------
	// Network Protocol Codes
	byte TCPIP = 0;

	byte SNA = 1;

	// -------------------------------------
	// Server Types
	byte SOURCE = 0;

	byte TARGET = 1;

	byte DUAL = 2;

	/**
	 * -1 lies outside SERVER_TYPE_NAMES, so indexing that array with it throws
	 * ArrayIndexOutOfBoundsException; UNKNOWN_NAME gives the display name for this case.
	 */
	byte UNKNOWN = -1;

	String UNKNOWN_NAME = "UNKNOWN";

	// -------------------------------------
	// Configuration properties;
	String ACCESS_MANAGER = "ACCESS_MANAGER";

	String ACCOUNT_ENABLED = "ACCOUNT_ENABLED";

	String ACCOUNT_LOCKED = "ACCOUNT_LOCKED";

	String ACCOUNT_NEW = "ACCOUNT_NEW";

	String AGENT_ACCESS_CHANGED = "AGENT_ACCESS_CHANGED";

	String AGENT_NAME = "AGENT_NAME";

	String AGENT_TYPE = "AGENT_TYPE";

	String AGENT_VERSION = "AGENT_VERSION";

	String CONCURRENT_CONFIGURATION = "CONCURRENT_CONFIGURATION";

	String DATABASE = "DATABASE";

	String DATABASE_LOGIN = "DATABASE_LOGIN";

	String DATABASE_TYPE = "DATABASE_TYPE";

	String DATABASE_TYPE_NAME = "DATABASE_TYPE_NAME";

	String DEFAULT_DATABASE = "DEFAULT_DATABASE";

	String DEFAULT_DATABASE_LOGIN = "DEFAULT_DATABASE_LOGIN";

	String DEFAULT_DATABASE_PASSWORD = "DEFAULT_DATABASE_PASSWORD";

	String DESCRIPTION = "DESCRIPTION";

	String EDIT_PARAMETERS = "EDIT_PARAMETERS";

	String ENTER_PASSWORD_REQUIRED = "ENTER_PASSWORD_REQUIRED";

	String FULL_NAME = "FULL_NAME";

	String HOST_NAME = "HOST_NAME";

	String LAST_LOGIN = "LAST_LOGIN";

	String LOGIN_FAILURES = "LOGIN_FAILURES";

	String PASSWORD_CHANGE_REQUIRED = "PASSWORD_CHANGE_REQUIRED";

	String PASSWORD_CHANGED = "PASSWORD_CHANGED";

	String PASSWORD_NEVER_EXPIRES = "PASSWORD_NEVER_EXPIRES";

	String PLATFORM_NAME = "PLATFORM_NAME";

	String PORT = "PORT";

	String ROLE = "ROLE";

	String SAVE_PARAMETERS = "SAVE_PARAMETERS";

	String SHOW_PARAMETERS = "SHOW_PARAMETERS";

	String SOURCE_OR_TARGET = "SOURCE_OR_TARGET";

	String TIMEOUT = "TIMEOUT";

	String USER_NAME = "USER_NAME";

	// -------------------------------------
	// Access policy names
	String[] POLICY_NAMES = { "COMPLEX_PASSWORDS", "MIN_PASSWORD_LEN", "MIN_PASSWORD_ALPHA", "MIN_PASSWORD_NONALPHA", "PASSWORD_HISTORY",
			"NUM_PASSWORD_HISTORY", "LOCK_ON_FAILED_LOGINS", "NUM_FAILURES_BEFORE_LOCK", "PASSWORD_EXPIRY", "MAX_PASSWORD_AGE",
			"NEW_ACCOUNT_EXPIRY", "MAX_NEW_ACCOUNT_AGE", "SHOW_LOGIN_FAILURES", "SHOW_LAST_LOGIN", "AUDIT", "AUDIT_USER_EVENTS",
			"AUDIT_AGENT_EVENTS", "AUDIT_POLICY_EVENTS", "AUDIT_GENERAL_EVENTS" };

	/**
	 * Only WINNT (1) is defined as a code here, and it selects "Windows NT".
	 */
	String[] PLATFORM_NAMES = { "AS/400", "Windows NT", "AIX", "SUN OS", "HP UX", "DEC Unix", "MVS", "UNIX", "Linux", "Java VM" };

	/**
	 * The eleven empty strings keep "Classic" at index 24 so it matches CLASSIC.
	 */
	String[] DATABASE_NAMES = { "PROGRESS", "ORACLE", "SQLSERVER", "DB2/400", "SYBASE", "SQLPUMP", "DB2/MVS", "INFORMIX", "DB2/6000",
			"INGRES", "ODBC", "JDBC", "POINTBASE", "", "", "", "", "", "", "", "", "", "", "", "Classic" };

	String[] PROTOCOL_NAMES = { "TCP/IP", "SNA" };

	String[] SERVER_TYPE_NAMES = { "Source", "Target", "Dual" };

	// 16 chars
	String KEY = "PLACEHOLDER_KEY1";

}
