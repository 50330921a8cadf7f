/*
 * Static helpers for the access server: reading the OS user name, ending the process on fatal
 * errors, opening the audit log and applying user policy to it, and translating numeric IDs to and
 * from names held in the tables inherited from Constants. Audit setup opens the log file, deletes
 * it and retries once if the first open fails, then installs the log as current and sets which
 * event groups it records. Name lookups turn an out-of-range ID into "UNKNOWN" and an unmatched
 * name into -1.
 */
package com.galtetix.ea.accessserver.common;

import com.galtetix.ea.accessmanager.AuditEventIF;
import com.galtetix.ea.accessmanager.AuditLog;
import com.galtetix.ea.accessserver.CommandLineArguments;
import com.galtetix.ea.accessserver.UserPolicy;
import com.galtetix.ea.accessserver.UserPolicySetting;

import java.io.File;
import java.io.IOException;

public class Utilities implements Constants {
	/**
	 * Relative path; it is resolved under the working directory when one is known, otherwise
	 * against the process's current directory.
	 */
	private static final String AUDITLOG_FILENAME = "data" + File.separator
			+ "DMCAuditLog";

	public static String getOSUserName() {
		String configName = "";
		try {
			configName = CommandLineArguments.getUserName();
		} catch (SecurityException e) {
			// Leave "".
		}
		return (configName);
	}

	/**
	 * Logs only when logging is enabled but always prints to standard output, then exits with
	 * status -1, so it does not return.
	 */
	public static void die(String why) {
		
		if (Log.isLoggingEnabled()){
			Log.write("Terminating from fatal error [" + why + "].");	    
		}
		System.out.println("The application has encountered a fatal error [" + why + "] and will exit. You may have to reinstall the application.");
	
		System.exit(-1);
	}


	/**
	 * Unlike the Java assert keyword, this runs whether or not assertions are enabled and ends the
	 * process; the new Throwable is logged only for its stack trace.
	 */
	public static void dmAssert(boolean b) {
		String why = "Assertion failed";
		if (!b) {
			if (Log.isLoggingEnabled()) {
				Log.write(why, new Throwable());
             }
			die(why);
		}
	}

	public static void dmAssert(Object ref) {
		String why = "Assertion failed";
		if (ref == null) {
			if (Log.isLoggingEnabled()) {
				Log.write(why, new Throwable());
            }
			die(why);
		}
	}

  
	public static void initializeAuditLog() {
		File eaDir = FileUtil.getWorkingDir();
		File logFile;
		if (eaDir != null) {
			logFile = new File(eaDir, AUDITLOG_FILENAME);
		} else {
			logFile = new File(AUDITLOG_FILENAME);
		}

		AuditLog auditLog = null;
		boolean auditLogDeleted = false;
		try {
			auditLog = open(logFile);
		} catch (IOException e) {
			System.out
					.println("Error initializing the audit log file: " + e.toString());
			// The retry happens only when a file existed and was deleted; if no file existed, the
			// method returns without installing a log.
			if (logFile.exists()) {
				// delete the file and recreate it
				logFile.delete();
				auditLogDeleted = true;
			}
		}

		// A second failure returns silently, leaving whatever log was current before in place.
		if (auditLog == null && auditLogDeleted) {
			try {
				auditLog = open(logFile);
			} catch (IOException e) {
				// the audit log could not be opened at all
				return;
			}
			System.out.println("Audit log recreated.");
		}

		if (auditLog == null) {
			// the audit log could not be opened at all
			return;
		}
		AuditLog.setCurrentLog(auditLog);
        setAuditLogSettings(auditLog);
	}

	private static AuditLog open(File logFile) throws IOException {
		return AuditLog.open(logFile, true);
	}

	public static void setAuditLogSettings(AuditLog auditLog) {
		UserPolicy userPolicy = UserPolicy.getCurrentPolicy();
		UserPolicySetting us = userPolicy.getSetting(UserPolicy.AUDIT);
		// With the master AUDIT setting off, the log is disabled and the per-group enables are
		// left as they were.
		if (!us.getBoolValue()) {
			auditLog.setLogEnabled(false);
			return;
		} else {
			auditLog.setLogEnabled(true);
		}

		us = userPolicy.getSetting(UserPolicy.AUDIT_USER_EVENTS);
		if (us.getBoolValue()) {
			auditLog.enableAuditEvents(AuditEventIF.AUDIT_USER_GROUP);
		} else {
			auditLog.disableAuditEvents(AuditEventIF.AUDIT_USER_GROUP);
		}

		us = userPolicy.getSetting(UserPolicy.AUDIT_AGENT_EVENTS);
		if (us.getBoolValue()) {
			auditLog.enableAuditEvents(AuditEventIF.AUDIT_AGENT_GROUP);
		} else {
			auditLog.disableAuditEvents(AuditEventIF.AUDIT_AGENT_GROUP);
		}

		us = userPolicy.getSetting(UserPolicy.AUDIT_POLICY_EVENTS);
		if (us.getBoolValue()) {
			auditLog.enableAuditEvents(AuditEventIF.AUDIT_POLICY_GROUP);
		} else {
			auditLog.disableAuditEvents(AuditEventIF.AUDIT_POLICY_GROUP);
		}

		// The general-events setting controls the component group.
		us = userPolicy.getSetting(UserPolicy.AUDIT_GENERAL_EVENTS);
		if (us.getBoolValue()) {
			auditLog.enableAuditEvents(AuditEventIF.AUDIT_COMPONENT_GROUP);
		} else {
			auditLog.disableAuditEvents(AuditEventIF.AUDIT_COMPONENT_GROUP);
		}

	}
	
	public static boolean isAuditLogSettingsStaled () {
		return UserPolicy.isCurrentPolicyStaled();
	}

	/**
	 * The byte is sign-extended, so for example -1 indexes -1, which is caught and yields
	 * "UNKNOWN".
	 */
	public static String platformNameOf(byte platformID) {
		return platformNameOf( (int)platformID );
    }
	
	public static String platformNameOf(int platformID) {
		try {
			return (PLATFORM_NAMES[ platformID ]);
		} catch (ArrayIndexOutOfBoundsException e){
			return ("UNKNOWN");
		}
    }

	/**
	 * Trims and ignores case, and the first matching index wins; a null name throws
	 * NullPointerException from trim.
	 */
	public static byte platformIDOf( String platformName ) {
		for (int  i = 0; i < PLATFORM_NAMES.length; i++){
			if (platformName.trim().equalsIgnoreCase( PLATFORM_NAMES[i] )){
				return ( (byte) i );
            }
		}
		return -1;
	}
	
	public static String dbPlatformNameOf(byte dbPlatformID) {
		return dbPlatformNameOf( (int)dbPlatformID );
    }
	
	public static String dbPlatformNameOf(int dbPlatformID) {
		try {
			return (DATABASE_NAMES[ dbPlatformID ]);
		} catch (ArrayIndexOutOfBoundsException e){
			return ("UNKNOWN");
		}
    }
	
	public static byte dbPlatformIDOf(String dbPlatformName) {
		for (int i=0; i<DATABASE_NAMES.length; i++){
			if (dbPlatformName.trim().equalsIgnoreCase( DATABASE_NAMES[i] )){
				return ( (byte) i );
            }
		}
		return -1;
	}
	
	public static String serverTypeNameOf(byte serverType) {
	    return serverTypeNameOf( (int)serverType );
    }

	public static String serverTypeNameOf(int serverType) {
		try {
			return (SERVER_TYPE_NAMES[ serverType ]);
		} catch (ArrayIndexOutOfBoundsException e){
			return ("UNKNOWN");
		}
    }

	
	/**
	 * A name of one character after trimming is taken as an initial letter, so " s " is looked up
	 * as 'S' against each entry's first character.
	 */
	public static byte serverTypeIDOf( String serverTypeName ) {
		if (serverTypeName.trim().length() == 1){
			return serverTypeIDOf( serverTypeName.trim().charAt(0) );
		}
		for (int  i = 0; i < SERVER_TYPE_NAMES.length; i++){
			if (serverTypeName.trim().equalsIgnoreCase( SERVER_TYPE_NAMES[i] )){
				return ( (byte)i );
			}	
		}
		return -1;
	}

	public static byte serverTypeIDOf( char ch ) {
		for (int  i = 0; i < SERVER_TYPE_NAMES.length; i++){		
			// Only the uppercased input is compared against the table's first character as
			// written, and the first entry with that initial wins.
			if (Character.toUpperCase( ch ) == SERVER_TYPE_NAMES[i].charAt(0) ){
				return ( (byte)i );
			}	
		}
		return -1;
	}

}
