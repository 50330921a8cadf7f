/*
 * Static getters that read JVM system properties and turn them into connection, heartbeat,
 * logging, trace-file, timeout and LDAP settings, falling back to the private static fields as
 * defaults. Properties are read again on every call, not once at load. Several getters store the
 * value they accept back into their field, so a later call with the property missing or invalid
 * returns the last accepted value rather than the initial one. The boolean flags for monitor
 * updates, message logging, exception recording and a separate monitor connection, once switched
 * on, stay on.
 */
package com.galtetix.ea.accessserver;

public class CommandLineArguments {
	private static int maximumNumberOfReconnects = 10;
	public static final String DM_MAXIMUM_NUMBER_OF_RECONNECTS = "dm.maximumNumberOfReconnects";//$NON-NLS-1$
	
	private static int heartBeatThreshold = 5;
	public static final String DM_NUMBER_MISSED_HEARTBEATS_ALLOWED = "dm.numberMissedHeartbeatsAllowed"; //$NON-NLS-1$
	
	private static boolean doMonitorConnection = true;
	public static final String DM_SKIP_MONITOR_CONNECTION = "dm.skipMonitorConnection"; //$NON-NLS-1$
	
	private static boolean treatMonitorConnectionSeparately = false;
	public static final String DM_TREAT_MONITOR_CONNECTION_SEPARATELY = "dm.treatMonitorConnectionSeparately";//$NON-NLS-1$
	
	private static boolean logMessageSends = false;
	public static final String DM_LOG_MESSAGES = "dm.logMessages"; //$NON-NLS-1$
	
	private static int defaultAccessServerSendLimit = 8 * 1024;
	public static final String DM_ACCESS_SERVER_SEND_LIMIT = "com.galtetix.ea.accessserver.SendLimit";//$NON-NLS-1$
	public static final String DM_USER_APPLICATION_FOLDER = "app.folder";//$NON-NLS-1$
	public static final String DM_USER_FOLDER = "user.folder";//$NON-NLS-1$
	public static final String DM_USER_NAME = "user.name";//$NON-NLS-1$

	private static int defaultPingTimeout = 10000;
	public static final String DM_PING_TIMEOUT = "ping.timeout"; //$NON-NLS-1$
	public static final String DM_PING_DETAIL = "ping.detail"; //$NON-NLS-1$

	/**
	 * -1 is the no-override value; it is returned until a parsable connection timeout is seen, and
	 * again after an unparsable one.
	 */
	private static int connectionTimeoutOverride = -1;
	public static final String DM_CONNECTION_TIMEOUT = "connection.timeout"; //$NON-NLS-1$

	/**
	 * The initial 60 is never returned: the getter overwrites this field with milliseconds on
	 * every call.
	 */
	private static int tcpMessageServerPingInterval = 60;
	public static final String DM_TCPMESSAGESERVER_PING_INTERVAL = "dm.pingInterval"; //$NON-NLS-1$
	public static final int DM_DEFAULT_PING_INTERVAL = 60;
	public static final int DM_TCPMESSAGESERVER_PING_DISABLE = 0; 
	
	/**
	 * Public and non-final, so other code can assign it directly; reportMonitorUpdates() itself
	 * only ever raises it to true.
	 */
	public static boolean reportMonitorUpdates = false;
	public static final String DM_REPORT_MONITOR_UPDATES = "dm.reportMonitorUpdates"; //$NON-NLS-1$
	
	public static final String DM_SKIP_AUTO_DISCOVERY= "dm.skipAutoDiscovery"; //$NON-NLS-1$
	
	private static boolean alwaysRecordExceptions = false;
	public static final String DM_ALWAYS_RECORD_EXCEPTIONS = "dm.alwaysRecordExceptions";

	private static int traceFileMaxLengthMb = 20;
	public static final String DM_TRACE_FILE_EACH_MB = "dm.traceFilesEachMb"; //$NON-NLS-1$
	private static int traceFilesMaxCount = 20;
	public static final String DM_TRACE_FILES_MAX_COUNT = "dm.traceFilesMaxCount"; //$NON-NLS-1$

	private static boolean reportNotifications = true;
	public static final String DM_REPORT_NOTIFICATIONS = "dm.reportNotifications"; //$NON-NLS-1$

	public static final String LDAP_MODE_NONE = "none"; //$NON-NLS-1$
	public static final String LDAP_MODE_AUTH_ONLY = "authonly"; //$NON-NLS-1$
	public static final String LDAP_MODE_AS_EMBEDDED = "embedded"; //$NON-NLS-1$
	public static final String LDAP_MODE_AS_STANDALONE = "full"; //$NON-NLS-1$
	public static final String DM_LDAP_AUTHENTICATION = "dm.ldapAuthentication"; //$NON-NLS-1$
	
	public static int embeddedAccessServerPort = 0;
	public static final String DM_EMBEDDED_ACCESS_SERVER_PORT = "dm.accessServerPort"; //$NON-NLS-1$

	/** 
	 * 
	 * @return the connection ping interval in milliseconds
	 */
	public static Integer getTCPMessageServerPingInterval(){
		// The property is in seconds and the result in milliseconds: "5" gives 5000, "0" is
		// swapped for the 60-second default giving 60000, "-3" is raised to 1 second giving 1000,
		// and a non-number or no property gives 60000.
		String pingIntervalParam = System.getProperty(DM_TCPMESSAGESERVER_PING_INTERVAL);
		if(pingIntervalParam != null){
			try{
				tcpMessageServerPingInterval = Integer.parseInt(pingIntervalParam);
				if(tcpMessageServerPingInterval == 0)
					tcpMessageServerPingInterval=DM_DEFAULT_PING_INTERVAL;
				tcpMessageServerPingInterval = Math.max(1, tcpMessageServerPingInterval) * 1000;
			}catch(Exception ex){
				// default to every minute
				tcpMessageServerPingInterval = 60*1000;
			}
		}else{
			// default to every minute
			tcpMessageServerPingInterval = 60*1000;
		}
		return tcpMessageServerPingInterval;
	} 
	
	public static Integer getHeartBeatThreshold(){
		Integer heartbeatProperty = Integer.getInteger(DM_NUMBER_MISSED_HEARTBEATS_ALLOWED);
		// Only 2 or more is accepted; 1, 0, negatives, non-numbers and a missing property keep the
		// previous threshold, initially 5.
		if(heartbeatProperty != null && heartbeatProperty > 1){
			heartBeatThreshold = heartbeatProperty;
		}
		
		return heartBeatThreshold;
	}
	
	public static Integer getMaxReconnects(){
		Integer maxReconnectProperty = Integer.getInteger(DM_MAXIMUM_NUMBER_OF_RECONNECTS);
		// Zero or negative counts are ignored, keeping the previous value, initially 10.
		if(maxReconnectProperty != null && maxReconnectProperty >0 ){
			maximumNumberOfReconnects = maxReconnectProperty;
		}
		
		return maximumNumberOfReconnects;
	}
	
	public static Boolean doMonitorConnection(){
		// Boolean.getBoolean is true only for the text "true" in any case; once monitoring is
		// turned off here, nothing turns it back on.
		Boolean skipMonitorConnection = Boolean.getBoolean(DM_SKIP_MONITOR_CONNECTION);
		if(skipMonitorConnection){
			doMonitorConnection = false;
		}
		return doMonitorConnection;
	}
	
	public static Boolean skipAutoDiscovery(){
		String property = System.getProperty(DM_SKIP_AUTO_DISCOVERY);
		
		// An absent property means skip; when it is set, only "true" in any case skips, and any
		// other text enables discovery.
		if ( property != null) {
			return property.equalsIgnoreCase("true");
		}			
		
		return true;
	}
	
	public static Boolean reportMonitorUpdates(){
		Boolean incomingValue = Boolean.getBoolean(DM_REPORT_MONITOR_UPDATES);
		if(incomingValue){
			reportMonitorUpdates = true;
		}
		return reportMonitorUpdates;
	}

	public static Boolean reportNotifications(){
		String property = System.getProperty(DM_REPORT_NOTIFICATIONS);
		if (property != null) {
			// Unlike the one-way flags, any set value applies, so "false" or any other text turns
			// notifications off; an absent property keeps the last value, initially true.
			reportNotifications = Boolean.parseBoolean(property);
		}
		return reportNotifications;
	}

	public static Boolean logMessages(){
		Boolean logMessages = Boolean.getBoolean(DM_LOG_MESSAGES);
		// One-way latch: the field only goes from false to true, so clearing the property later
		// does not turn logging off.
		if(logMessages){
			logMessageSends = true;
		}
		return logMessageSends;
	}
	
	public static Boolean recordExceptions(){
		Boolean reportErrors = Boolean.getBoolean(DM_ALWAYS_RECORD_EXCEPTIONS);
		if(reportErrors){
			alwaysRecordExceptions = true;
		}
		return alwaysRecordExceptions;
	}

	public static int getLogFileMaxLengthMb() {
		Integer length = Integer.getInteger(DM_TRACE_FILE_EACH_MB);
		// Non-positive or non-numeric sizes keep the previous value, initially 20.
		if(length != null && length >0 ){
			traceFileMaxLengthMb = length;
		}
		return traceFileMaxLengthMb;
	}

	public static int getTraceFilesMaxCount() {
		Integer count = Integer.getInteger(DM_TRACE_FILES_MAX_COUNT);
		if(count != null && count >0 ){
			traceFilesMaxCount = count;
		}
		return traceFilesMaxCount;
	}

	
	public static Boolean separateMonitorAgentConnection(){
		Boolean seperateMonitorAgentConnection = Boolean.getBoolean(DM_TREAT_MONITOR_CONNECTION_SEPARATELY);
		if(seperateMonitorAgentConnection){
			treatMonitorConnectionSeparately = true;
		}
		return treatMonitorConnectionSeparately;
	}
	
	public static int getAccessServerSendLimit(){
		// Integer.getInteger yields the 8 * 1024 = 8192 default when the property is missing or
		// not a valid integer; nothing is cached.
		return Integer.getInteger(DM_ACCESS_SERVER_SEND_LIMIT, defaultAccessServerSendLimit);
	}

	public static String getUserApplicationFolder(){
		return System.getProperty(DM_USER_APPLICATION_FOLDER);
	}

	public static String getUserFolder(){
		return System.getProperty(DM_USER_FOLDER);
	}

	public static String getUserName(){
		return System.getProperty(DM_USER_NAME);
	}

	public static int getPingTimeout(){
		// Kept local, so each call starts again from 10000. Negatives clamp to 0, so "-5" returns
		// 0; a non-number returns 10000.
		int timeout = defaultPingTimeout;
		String pingTimeout = System.getProperty(DM_PING_TIMEOUT);
		if(pingTimeout != null){
			try{
				timeout = Integer.parseInt(pingTimeout);
				if(timeout < 0)
					timeout=0;
			}catch(NumberFormatException ex){
				timeout = defaultPingTimeout;
			}
		}
		return timeout;
	}
	
	public static String getPingDetail(){
		return System.getProperty(DM_PING_DETAIL);
	}
	
	public static int getConnectionTimeout(){
		String connectionTimeout = System.getProperty(DM_CONNECTION_TIMEOUT);
		if(connectionTimeout != null){
			try{
				connectionTimeoutOverride = Integer.parseInt(connectionTimeout);
				// Seconds to milliseconds with a 1-second floor: "30" gives 30000, while "0" or
				// "-2" give 1000.
				connectionTimeoutOverride = Math.max(1, connectionTimeoutOverride) * 1000;
			}catch(Exception ex){
				connectionTimeoutOverride = -1;
			}
		}
		return connectionTimeoutOverride;
	}
	
	public static Boolean ldapAuthAndPersistence(){
		// True for the "full" or "embedded" modes; "authonly", "none", other text or no property
		// give false.
		return (ldapStandAloneAS() || ldapEmbeddedAS()) ? true : false;
	}
	
	public static Boolean ldapAuthOnly(){
		String property = System.getProperty(DM_LDAP_AUTHENTICATION);
		if ( property != null) {
			return property.equalsIgnoreCase(LDAP_MODE_AUTH_ONLY);
		}
		return false;
	}
	
	public static Boolean ldapStandAloneAS(){
		String property = System.getProperty(DM_LDAP_AUTHENTICATION);
		if ( property != null) {
			return property.equalsIgnoreCase(LDAP_MODE_AS_STANDALONE);
		}
		return false;
	}
	
	public static Boolean ldapEmbeddedAS(){
		String property = System.getProperty(DM_LDAP_AUTHENTICATION);
		if ( property != null) {
			return property.equalsIgnoreCase(LDAP_MODE_AS_EMBEDDED);
		}
		return false;
	}	
	
	public static int getLdapEmbeddedAccessServerPort() {
		// Reset on every call, so a port parsed earlier does not carry over once the property is
		// removed; the public field records the port last returned.
		embeddedAccessServerPort = 10101;
		
		String port = System.getProperty(DM_EMBEDDED_ACCESS_SERVER_PORT);
		try {
			if (port != null) {
				embeddedAccessServerPort = Integer.parseInt(port);
			}
		} catch (Exception e) {} // keep the default port on an invalid value
		
		return embeddedAccessServerPort;
	}	
}
