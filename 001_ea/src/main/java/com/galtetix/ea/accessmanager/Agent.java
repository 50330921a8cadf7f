package com.galtetix.ea.accessmanager;

import com.galtetix.common.comms.v50.Comms;
import com.galtetix.common.comms.v50.SecureSocketMode;
import com.galtetix.common.util.EncryptedDataException;
import com.galtetix.common.util.Encryptor;
import com.galtetix.ea.accessserver.AgentConnectionException;
import com.galtetix.ea.accessserver.CommandLineArguments;
import com.galtetix.ea.accessserver.ConnectionManager;
import com.galtetix.ea.accessserver.LocalizedErrorMessage;
import com.galtetix.ea.accessserver.common.Constants;
import com.galtetix.ea.accessserver.common.Debug;
import com.galtetix.ea.accessserver.common.FileUtil;
import com.galtetix.ea.accessserver.common.Log;
import com.galtetix.ea.accessserver.common.Utilities;
import com.galtetix.ea.accessserver.persistency.IPersistenceHandler;
import com.galtetix.ea.accessserver.persistency.PersistenceCoordinator;
import com.galtetix.ea.messaging.Message_1063;
import com.galtetix.ea.messaging.MsgConst;
import com.galtetix.ea.messaging.MsgHeader;
import com.galtetix.ea.messaging.MsgInt;
import com.galtetix.ea.messaging.MsgUnit;
import com.galtetix.ea.messaging.Ret1063;
import com.galtetix.ea.messaging.RetString;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * AccessManager's notion of a module to be secured.
 * <p>
 * It contains methods to validate the information that users input to perform the following actions:
 * <ul>
 * <li> contact an Agent or Access Server
 * <li> authenticate passwords as means of providing secure access to users
 * </ul>
 */
public class Agent implements AuditImageIF, Constants, Serializable, Cloneable  {

	private static final long serialVersionUID = 4315208662337437611L;

	/*  Map from agent id to agent name. */ 
    private static Hashtable m_IDMap = new Hashtable();
    
    // Unique agent identifier.
    private transient int   m_AgentID;
    private transient LocalizedErrorMessage m_Why;

    // * * * IMPORTANT * * *
    // Changes to any attributes of Agent should be reflected in the GalteTix CLI/API in
    // AgentCache and AgentPropertiesPage

    /* 
     * Constants for agent status.
     * ONLINE = the agent is available for use.
     * OFFLINE = the agent cannot be reached.
     * REMOVE = the agent has been requested to be removed 
     */
    public static final byte ONLINE = 1;
    public static final byte OFFLINE = 2;
    public static final byte REMOVE = 3;
    
    /**
     * The agent's name - this must be unique so it is used to generate a unique #.
     */
    private String  m_AgentName;

    /**
     * The agent's description.
     */
    private String  m_Description;

    /**
     * The agent's platform.
     */
    private byte    m_AgentType;
    private String  m_PlatformName;

    /**
     * The agent's protocol to use, ha - we know this is always "0" or TCP/IP.
     */
    private byte    m_Protocol;

    /**
     * The hostname or IP address for locating the agent.
     */
    private String  m_Hostname;

    /**
     * The port number for the agent process instance.
     */
    private int     m_Port;

    /**
     * The database platform for the database this agent is installed near/on.
     */
    private byte    m_DatabaseType;
    private String  m_DatabaseTypeName;

    /**
     * The GalteTix installation version number, can be used to determine compatibility and/or features available.
     */
    private String  m_DMVersion;

    /**
     * '0' means source, '1' means target, 'S' means source, 'T' means target.
     */
    private byte    m_SourceOrTarget;

    /**
     * An identifier for the database instance that the agent is near/on.
     */
    private String  m_DatabaseID;

    /**
     * A login that can be used to access the database when using this this agent instance.
     */
    private String  m_DBLogin;

    /**
     * An "engine port" number that can be used to look up the database connectivity parameters in a "properties" file.
     */
    private int     m_EnginePort;

    /**
     * The License agreement expiry date.  Used to give early warning that the application may stop working on a
     * particular date.
     */
    private String  m_ExpiryDate;
    
    /**
     * Flag to indicate whether agent auto-created with Autodiscovery (true) or manually defined(false).
     */
    private boolean m_IsChangeableByAutoDiscovery;
    
    /** The agent status, as per one of the constants ONLINE, OFFLINE, REMOVE above. */
    private int m_Status;
	private transient long lastRefresh;

    /**
     * Audit information: creation and last modification times and users.
     */
    private long    m_TimeCreated;
    private long    m_TimeLastModified;
    private String  m_CreatedBy;
    private String  m_LastModifiedBy;
    
    /*
     * The following fields are not in this version of the UI 
     */
    private String defaultDatabase = "";
    private String defaultDatabaseLogin = "";
    private String defaultDatabasePassword = "";
    
    private transient boolean m_TmpIsNew;

	private byte multiUserConfiguration;
	
	public int localPort = 0;
	
	public short encryptionLevel;
	
    /**
     * Create an Agent object instance.
     */
    public Agent() {
        m_AgentID = 0;
        m_AgentName = "";
		m_Description = "";
		m_AgentType = 1;
		m_Protocol = 0;
		m_Hostname = "";
		m_Port = 0;
		m_DatabaseType = 1;
		m_DMVersion = "";
		m_SourceOrTarget = Utilities.serverTypeIDOf('S');
		defaultDatabase = "";
		defaultDatabaseLogin = "";
		defaultDatabasePassword = "";
		m_TmpIsNew = true;
		multiUserConfiguration = 0;
    }

    /**
     * Create an Agent object instance.  This constructor is used when the GalteTix CLI is invoked to ensure that
     * the mapping from Agent IDs to names is only persisted for tool use and not for GUI use.
     */
    public Agent(String agentName, String description, String hostname, int port, byte agentType, String platform, String databaseType, String dmVersion, String databaseName, String dbLogin, int enginePort, String expiryDate) {
        // This constructor never calls setAgentID, so m_AgentID stays 0 and nothing is added to
        // the shared name map.
        m_AgentName = agentName;
        m_Description = description;
        m_AgentType = Utilities.platformIDOf(platform);
        m_PlatformName = platform;
        m_Protocol = 0;
        m_Hostname = hostname;
        m_Port = port;
        m_DatabaseType = Utilities.dbPlatformIDOf(databaseType);
        m_DatabaseTypeName = databaseType;
        m_DMVersion = dmVersion;
        // agentType carries a character code such as (byte)'S', which is turned back into a char
        // for the lookup.
        m_SourceOrTarget = Utilities.serverTypeIDOf((char)agentType);
        m_DatabaseID = databaseName;
        m_DBLogin = dbLogin;
        m_EnginePort = enginePort;
        m_ExpiryDate = expiryDate;
        // Agents built through this constructor start ONLINE and can be overwritten by
        // autodiscovery.
        m_IsChangeableByAutoDiscovery = true; // Any non-API agent details are assumed to be able to change with autodiscovery.
        m_Status = ONLINE;
        m_TmpIsNew = true;
        multiUserConfiguration = 0;
    }

    /**
     * Create an Agent object instance.
     */
    public Agent(String agentName, String description, byte agentType, byte protocol, String hostname, int port, byte databaseType, String dmVersion, byte sourceOrTarget, byte multiUserConfig) {
        // setAgentName runs first and computes the ID while description and hostname are still
        // null and the port is 0. StringBuilder appends null as "null", so the ID hashes the name
        // followed by "nullnull0".
        setAgentName(agentName);
        setDescription(description);
        setAgentType  (agentType);
        setProtocol   (protocol);
        setHostname   (hostname);
        setPort       (port);
        setDatabaseType(databaseType);
        setDMVersion   (dmVersion);
        setSourceOrTarget(sourceOrTarget);
        m_TmpIsNew = true;
        // Only this constructor sets encryptionLevel. The others leave the field at 0.
        encryptionLevel = Encryptor.DES_ENCRYPTION;
        multiUserConfiguration = multiUserConfig;
    }

    /**
     * List all Users who have permission to access this Agent.
     *
     * @return an array of Users, or null if the user list could not be obtained.
     */
    public User[] userList() {
        // Returns null when no user handler exists or listing fails, and an empty array when no
        // user has access.
        User [] allUsers = null, usersWithAccess = null, tempList;

        IPersistenceHandler handler = PersistenceCoordinator.getInstance().getUserHandler();
        if (handler != null) {
            try {
                allUsers = (User [])handler.list();
            } catch (Exception ex) {
                Log.write("Exception in Agent->userList", ex);
            }
        }

        if (allUsers == null) {
            return null;
        }
        final int atMost = allUsers.length;
        // Sized for the worst case of every user matching, then trimmed to cnt below.
        tempList = new User [atMost];

        Agent [] agentList;
        int cnt = 0;
        for (int n = 0; n < atMost; n++) {
            if (((agentList = allUsers[n].agentList()) != null)) {
                for (int i = 0; i < agentList.length; i++) {
                    // Users are matched by agent ID, not by name. The break adds each user at most
                    // once even if the agent appears twice in their list.
                    if ((agentList[i] != null) && (agentList[i].getAgentID() == m_AgentID)) {
                        tempList[cnt++] = allUsers[n];
                        break;
                    }
                }
            }
        }

        usersWithAccess = new User [cnt];
        System.arraycopy(tempList, 0, usersWithAccess, 0, cnt);

        return usersWithAccess;
    }

    /**
     * Returns the current system time in milliseconds.
     *
     * @return the current system time in milliseconds.
     */
    private long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Get the reason why a method failed.
     *
     * @return the reason as a String object.
     */
    public String getWhy() {
        String error ;
        // Without a recorded reason, a generic UNKNOWN_ERROR message is returned.
        if (m_Why != null) {
            error = m_Why.getDefaultError();
        } else {
            error = new LocalizedErrorMessage("UNKNOWN_ERROR").getDefaultError();
        }
        return error;
    }

    public String getLocalizedErrorMessage(User u) {
        String error;
        if (m_Why != null) {
            error = m_Why.getError(u);
        } else {
            error = new LocalizedErrorMessage("UNKNOWN_ERROR").getError(u);
        }
        return error;
    }


    /**
     * @return the unique agent identifier.
     */
    public int getAgentID() {
        return m_AgentID;
    }

    /**
     * @return the agent name.
     */
    public String getAgentName() {
        return m_AgentName;
    }

    /**
     * @return the description.
     */
    public String getDescription() {
        return m_Description;
    }

    /**
     * @return the agent's platform id, as defined in Constants class.
     */
    public byte getAgentType() {
        return m_AgentType;
    }

    /**
     * @return the communications protocol type, as defined in Constants class.
     */
    public byte getProtocol() {
        return m_Protocol;
    }

    /**
     * @return the hostname.
     */
    public String getHostname() {
        return m_Hostname;
    }

    /**
     * @return the agent port number.
     */
    public int getPort() {
        return m_Port;
    }

    /**
     * @return the database type, as defined in Constants class.
     */
    public byte getDatabaseType() {
        return m_DatabaseType;
    }

    /**
     * @return the GalteTix version number.
     */
    public String getDMVersion() {
        return m_DMVersion;
    }

    /**
     * @return the SourceOrTarget ID, as defined in Constants class.
     */
    public byte getSourceOrTarget() {
        return m_SourceOrTarget;
    }

    /**
     * @return the agent's platform name.
     */
    public String getPlatformName() {
        // A null platform name falls back to the name derived from the type ID. The default
        // constructor leaves the name null.
        if (m_PlatformName != null) {
            return m_PlatformName;
        }
        return Utilities.platformNameOf(m_AgentType);
    }

    /**
     * @return the database platform name.
     */
    public String getDatabaseTypeName() {
        // Falls back to the name derived from the database type ID when no name was stored.
        if (m_DatabaseTypeName != null) {
            return m_DatabaseTypeName;
        }
        return Utilities.dbPlatformNameOf(m_DatabaseType);
    }

    /**
     * @return the database instance identifier.
     */
    public String getDatabaseID() {
        return m_DatabaseID;
    }

    /**
     * @return the login used to access the database.
     */
    public String getDBLogin() {
        return m_DBLogin;
    }

    /**
     * @return the engine port number.
     */
    public int getEnginePort() {
        return m_EnginePort;
    }
    
    public String getExpiryDate() {
        return m_ExpiryDate;
    } 

    public int getStatus() {
    	return m_Status;
    }
    public boolean getIsChangableByAutoDiscovery() {
        return m_IsChangeableByAutoDiscovery;
    } 

    /**
     * @return The system time in milliseconds when the agent configuration was created.
     */
    public long getTimeCreated() {
        return m_TimeCreated;
    }
    
    /**
     * Set the Time Created in milliseconds
     */ 
    public void setTimeCreated(long time) {
    	// Ignored unless authentication and persistence use LDAP. In other modes setSystemInfo
    	// fills the audit fields instead. The same holds for the three setters that follow.
    	if (ConnectionManager.getInstance().isLDAPAuthAndPersistence())
    		m_TimeCreated = time;
    }
    
    /**
     * Set who created the agent
     */
    public void setCreatedBy(String createdBy) {
    	if (ConnectionManager.getInstance().isLDAPAuthAndPersistence())
    		this.m_CreatedBy = createdBy;
    }
    
    /**
     * Set the Time modified in milliseconds
     */ 
    public void setTimeLastModified(long time) {
    	if (ConnectionManager.getInstance().isLDAPAuthAndPersistence())
    		m_TimeLastModified = time;
    }
    
    /**
     * Set who modified the agent 
     */
    public void setLastModifiedBy(String modifiedBy) {
    	if (ConnectionManager.getInstance().isLDAPAuthAndPersistence())
    		this.m_LastModifiedBy = modifiedBy;
    }
    
    /**
     * @return The system time in milliseconds when the agent configuration was last modified.
     */
    public long getTimeLastModified() {
        return m_TimeLastModified;
    }
    
    public String getCreatedBy() {
        return m_CreatedBy;
    }
    
    public String getLastModifiedBy() {
        return m_LastModifiedBy;
    }
    
    public byte getConcurrentConfiguration() {
    	return this.multiUserConfiguration;
    }
    
    /**
     * Set the unique agent identifier.
     */
    public void setAgentID() {
        // The ID is a String hashCode of name, description, hostname and port joined with no
        // separator, e.g. "A", "d", "h", 10 hash the text "Adh10". Only setAgentName calls this,
        // so later changes to description, hostname or port leave the ID and the name map as they
        // were.
        m_AgentID = new StringBuilder(String.valueOf(m_AgentName)).append(m_Description).append(m_Hostname).append(m_Port).toString().hashCode();
        m_IDMap.put(new Integer(m_AgentID), m_AgentName);
    }

    /**
     * Set the agent name.
     *
     * @param agentName - the agent name.
     */
    public void setAgentName(String agentName) {
        // agentName must not be null, because trim would throw NullPointerException. Surrounding
        // blanks are dropped before the ID is derived.
        m_AgentName = agentName.trim();
        setAgentID();
    }

    /**
     * Set the description.
     *
     * @param description - the description.
     */
    public void setDescription(String description) {
        m_Description = description;
    }

    /**
     * Set the agent type.
     *
     * @param agentType - the agent type, as defined in the Constants class.
     */
    public void setAgentType(byte agentType) {
        m_AgentType = agentType;
    }

    /**
     * Set the agent protocol.
     *
     * @param protocol - the agent protocol, as defined in the Constants class.
     */
    public void setProtocol(byte protocol) {
        m_Protocol = protocol;
    }

    /**
     * Set the hostname.
     *
     * @param hostname - the hostname.
     */
    public void setHostname(String hostname) {
        m_Hostname = hostname;
    }

    /**
     * Set the port number.
     *
     * @param port - the port number.
     */
    public void setPort(int port) {
        m_Port = port;
    }

    /**
     * Set the database type.
     *
     * @param databaseType - the database type, as defined in the Constants class.
     */
    public void setDatabaseType(byte databaseType) {
        m_DatabaseType = databaseType;
    }

    /**
     * Set the GalteTix version information.
     *
     * @param dmVersion - the GalteTix version.
     */
    public void setDMVersion(String dmVersion) {
        m_DMVersion = dmVersion;
    }

    /**
     * Set the source or target flag.
     *
     * @param sourceOrTarget - the source or target flag, as defined in the Constants class.
     */
    public void setSourceOrTarget(byte sourceOrTarget) {
        m_SourceOrTarget = sourceOrTarget;
    }

    /**
     * Set the agent's platform name.
     *
     * @param name - the platform name, as defined in the Constants class.
     */
    public void setPlatformName(String name) {
        m_PlatformName = name;
    }

    /**
     * Set the agent's platform name.
     *
     * @param platform - the agent's platform.
     */
    public void setPlatformTypeName(String platform) {
        m_PlatformName = platform;
    }

    /**
     * Set the database type name.
     *
     * @param name - the database type name, as defined in the Constants class.
     */
    public void setDatabaseTypeName(String name) {
        m_DatabaseTypeName = name;
    }

    /**
     * Set the database identifier.
     *
     * @param dbID - the database identifier.
     */
    public void setDatabaseID(String dbID) {
        m_DatabaseID = dbID;
    }

    /**
     * Set the database login.
     *
     * @param dbLogin - the database login.
     */
    public void setDBLogin(String dbLogin) {
        m_DBLogin = dbLogin;
    }

    /**
     * Set the engine port number.
     *
     * @param enginePort - the engine port number.
     */
    public void setEnginePort(int enginePort) {
        m_EnginePort = enginePort;
    }

    /**
     * Set the License expiry date.
     *
     * @param xDate - the expiry date.
     */
    public void setExpiryDate(String xDate) {
        m_ExpiryDate = xDate;
    }
    
    /*
     * Set whether the agent details can be changed by autodiscovery.
     */
    public void setIsChangableByAutoDiscovery(boolean b) {
        m_IsChangeableByAutoDiscovery = b;
    }
 
    /**
     * Set the database type name.
     *
     * @param dbType - the database type name.
     */
    public void setDBTypeName(String dbType) {
        m_DatabaseTypeName = dbType;
    }

    /**
     * Set the agent status.
     *
     * @param status - the agent status.
     */
    public void setStatus(int status) {
    	m_Status = status;
    }
    /**
     * Add the system-level information to this object.
     */
    private void setSystemInfo() {
        // Creation time and creator are recorded once, only for a new object that has no creation
        // time yet. Modification time and user are refreshed on every call.
        if (m_TmpIsNew) {
            if (m_TimeCreated == 0) {
                m_TimeCreated = getCurrentTime();
                m_CreatedBy = CommandLineArguments.getUserName();
            }
        }
        m_TimeLastModified = getCurrentTime();
        m_LastModifiedBy = CommandLineArguments.getUserName();
        // Keeps the creator non-null for agents that were not new when first stored.
        if (m_CreatedBy == null)
        	m_CreatedBy = "";
    }
    
    public void setConcurrentConfiguration(byte multiUserConfig) {
    	this.multiUserConfiguration = multiUserConfig;
    }

	public boolean isInfoStale() {
		File agentFile = new File(FileUtil.getAgentDataDir(),m_AgentName);
		// lastRefresh starts at 0, so an existing data file marks a fresh instance as stale until
		// updateLastRefresh. File.lastModified gives 0 for a missing file, which never counts as
		// stale.
		if (lastRefresh < agentFile.lastModified())
			return true;
		return false;
	}
	public void updateLastRefresh() {
		lastRefresh = System.currentTimeMillis();
	}

	/**
     * Add the system-level information to this object.
     */
    public void addSystemInfo() {
        setSystemInfo();
    }

    /**
     * Look up the agent name registered for an agent id.
     */
    public static String nameOf(int agentID) {
        return (String)m_IDMap.get(new Integer(agentID));
    }

    /**
     * Return a String object representing this object.
     */
    public String toString() {
        return getAgentName();
    }

    /**
     * Ensure the Agent's contact information is correct.
     */
    public boolean validate() {
    	return validate(this.localPort);
    }
    
    
    public boolean validate(int localPortNumber) {
    	
        Socket agentSocket = null;
        DataInputStream agentIn;
        DataOutputStream agentOut;

        int replyMsgFormatVersion = 0;

        boolean bResult = false;
        
        try {
        	// Each call restarts the scan from the manager's configured local port. After a
        	// successful connect, localPort holds the port that was bound.
        	this.localPort = ConnectionManager.getInstance().getLocalPort();
        	InetAddress inetAddr = null;
        	String localAddressName = ConnectionManager.getInstance().getLocalHostName();
        	if(localAddressName != null) {
        		try {
        			inetAddr = InetAddress.getByName(localAddressName);
        		}catch (Exception e) {
        			// Resolution failures of the local host name are turned into
        			// UnknownHostException so the outer handler reports CANNOT_CONFIRM_SETTING.
        			if (e instanceof BindException ||  e instanceof SocketException || e instanceof ConnectException || e instanceof UnknownHostException) {
    					throw new UnknownHostException();
    				}
        			throw e;
        		}
        	}
        	agentSocket = null;
        	
        	int portsCount = ConnectionManager.getInstance().getLocalPortCount();
        	if (portsCount < 1) {
        		portsCount = 1; // by default, do not use more than one port
        	}
        	
        	// Tries consecutive local ports from the starting one, e.g. start 5000 with count 3
        	// tries 5000, 5001 and 5002. Failing on the last port ends validation.
        	for(int i=0; i < portsCount; i++) {
        		try {
        			// create a socket with the specified local IP and local port
            		agentSocket = new Socket(getHostname(), getPort(), inetAddr, this.localPort);
        		} catch(Exception e) {
        			// Unreachable host, unknown host and refused connection are thrown at once,
        			// because moving to another local port would not change them.
        			if (e instanceof NoRouteToHostException || e instanceof UnknownHostException || e instanceof ConnectException) { throw new AgentConnectionException("CANNOT_CONFIRM_SETTING_FIREWALL"); }
					// Stops at 65535, since incrementing further would give a local port outside
					// the valid range.
					if(this.localPort == 0xFFFF) {
						if(Log.isLoggingEnabled()) { Log.write("Port numbers cannot exceed 65535.");	}
						throw new AgentConnectionException("CANNOT_CONFIRM_SETTING_FIREWALL");
					}
        			if (i == (portsCount - 1)) {
        				if (Log.isLoggingEnabled()) {  Log.write("Could not bind to specified ports.  Try increasing the range.");}
        				throw new AgentConnectionException("CANNOT_CONFIRM_SETTING_FIREWALL");
					}
        		}
        		
        		if (agentSocket != null) {
        			// we have a valid socket!
        			break;
        		} else {
        			this.localPort++;
        		}
        	}
        
        	// The timeout is set before the first read (in ALWAYS mode the TLS handshake) so a
        	// silent agent ends the exchange with a timeout instead of blocking.
        	agentSocket.setSoTimeout(CommandLineArguments.getPingTimeout());
        	Socket socket;
        	// In ALWAYS mode the socket is encrypted before any message is exchanged. Otherwise
        	// the startup exchange runs in plain text.
        	if (Comms.getSecureSocketMode() == SecureSocketMode.ALWAYS) {
        		socket = Comms.getSecureSocketFactory().encryptClientSocket(agentSocket);
        	} else {
        		socket = agentSocket;
        	}
        	
        	String hostName = socket.getInetAddress().getCanonicalHostName();
        	String hostAddress = socket.getInetAddress().getHostAddress();
        	int port = socket.getPort();
        	String localAddress = socket.getLocalAddress().toString();
        	
        	String logrecord = new StringBuilder("Agent connection validate. Socket connection to remote address: ")
        							.append(hostName).append("/").append(hostAddress)
        							.append(":").append(String.valueOf(port))
        							.append(" Bound on local address: ").append(localAddress).toString();
        	Log.write(logrecord, null);
        	
            agentIn  = new DataInputStream(socket.getInputStream());
            agentOut = new DataOutputStream(socket.getOutputStream());

            // A result of 0 means startup failed and has already set m_Why. The exchange below is
            // skipped and false is returned.
            replyMsgFormatVersion = startup(agentIn, agentOut); // Check agent version

            if (replyMsgFormatVersion != 0) {
            	// Negotiate an encrypted connection if configured/not already required
            	if (replyMsgFormatVersion == 3) {
		            byte useEncryption = negotiateEncryption(agentIn, agentOut);
		            if(useEncryption == 1) {
		            	// The already-connected socket is wrapped after negotiation, and the
		            	// streams must be rebuilt from it. Writing to the old streams would bypass
		            	// the encryption.
		            	socket = Comms.getSecureSocketFactory().encryptClientSocket(socket);
		            	agentIn  = new DataInputStream(socket.getInputStream());
		                agentOut = new DataOutputStream(socket.getOutputStream());
		            }
            	}
            	bResult = _validate(agentIn, agentOut);
                shutdown(agentIn, agentOut);

                agentIn.close ();
                agentOut.close();
                socket.close();
            }
        } catch (Exception ex) {
        	Log.write("Exception in Agent->validate", ex);
        	// Any failure here leaves bResult false and records a localized reason for getWhy.
        	if (ex instanceof BindException ||  ex instanceof SocketException || ex instanceof ConnectException || ex instanceof UnknownHostException) {
				m_Why = new LocalizedErrorMessage("CANNOT_CONFIRM_SETTING");
			} else if (ex instanceof AgentConnectionException) {
				m_Why = new LocalizedErrorMessage(ex.getMessage());
			} else if (ex instanceof java.lang.IllegalArgumentException) {
				m_Why = new LocalizedErrorMessage("INVALID_PORT_NUMBER");
			} else if (ex instanceof InterruptedIOException) {
				m_Why = new LocalizedErrorMessage("CANNOT_CONFIRM_SETTING_REASON");
			} else if (ex instanceof IOException) {
				m_Why = new LocalizedErrorMessage("CANNOT_VALIDATE_SETTING");
			} else {
				m_Why =	new LocalizedErrorMessage("CANNOT_VALIDATE_SETTING");
			}
        } catch (Error ex) {
        	Log.write("Exception in Agent->validate", ex);
			m_Why =	new LocalizedErrorMessage("ERROR_VALIDATE_SETTING");
        } finally {
        	if (agentSocket != null) {
        		try {
        			agentSocket.close();
        		} catch (IOException closeEx) {
        			Log.write("Exception in Agent->validate", closeEx);
        		}
        	}
        }
        return bResult;
    }
    
    /**
     * Sends MSG_NEGOTIATE_ENCRYPTION to agent and returns RET_NEGOTIATE_ENCRYPTION response from agent.
     * 
     * @param agentIn
     * @param agentOut
     * @return 1 for using encrypted connection, 0 otherwise
     */
    private byte negotiateEncryption(DataInputStream agentIn, DataOutputStream agentOut) {
		// The request carries 1 when the secure socket mode allows negotiation, else 0. The
		// agent's reply decides the outcome.
		boolean wantEncryption = Comms.getSecureSocketMode().isNegotiated();
		byte wantEncryptionByte = wantEncryption ? (byte) 1 : (byte) 0;
		
		Ret1063 msgResponse; MsgHeader msgH;
		MsgUnit msgOut; MsgUnit msgIn = new MsgUnit();
		Message_1063 msgNegotiateEncryption = new Message_1063(wantEncryptionByte);
		
		// The length given is 1, matching the single byte passed to Message_1063.
		msgH = new MsgHeader(0x2000F, MsgConst.MSG_NEGOTIATE_ENCRYPTION, 1);
		msgOut = new MsgUnit(msgH, msgNegotiateEncryption);
		try {
			if(Debug.isDebugging()) { Debug.printMessage(msgH, null);}
			Log.write(new StringBuilder("Agent->startup sending MSG_NEGOTIATE_ENCRYPTION [").append(this.m_Hostname).append(",").append(Integer.toString(this.m_Port)).append("]").toString());
			msgOut.sendMsg(agentOut);
			Log.write("Agent-startup MSG_NEGOTIATE_ENCRYPTION sent. Reading MSG_NEGOTIATE_ENCRYPTION response.");
			msgIn.recMsg(agentIn);
		} catch(SocketException se) {
			m_Why = new LocalizedErrorMessage("ERROR_COMMUNICATE_WITH_AGENT", se.getMessage());
			Log.write("Exception in Agent->negotiateEncryption", se);
			return 0;
		} catch (Exception e) {
			m_Why =	new LocalizedErrorMessage("CANNOT_COMMUNICATE_WITH_AGENT");
			Log.write("Exception in Agent->negotiateEncryption", e);
			return 0;
		}
		try {
			msgResponse = (Ret1063)msgIn.getMsgBody();
			return msgResponse.getUseEncryption();
		} catch (Exception e) {
			m_Why =	new LocalizedErrorMessage("CANNOT_EXTRACT_MESSAGE_FORMAT");
			Log.write("Exception in Agent->negotiateEncryption", e);
			return 0;
		}
    }
    
    /**
     * Validate agent info: returns true if the agent's version tag was read, sets member variable m_Why on failure.
     */
    public boolean _validate(DataInputStream in, DataOutputStream out) throws Exception {
    	boolean bResult = false;
        MsgHeader msgHeader;
        MsgUnit msgTag;
        RetString retVersionTag;
        String versionTag = null;

        msgHeader = new MsgHeader(0, MsgConst.MSG_GET_VERSION_TAG, 0);
        Log.write(new StringBuilder("Agent->_validate sending MSG_GET_VERSION_TAG [").append(this.m_Hostname).append(",").append(Integer.toString(this.m_Port)).append("]").toString());
        msgHeader.sendMsg(out);
        msgTag = new MsgUnit();
        Log.write("Agent->_validate MSG_GET_VERSION_TAG sent. Reading MSG_GET_VERSION_TAG response.");
        msgTag.recMsg(in);

        retVersionTag = (RetString)msgTag.getMsgBody();
        if (retVersionTag.getStatus() != 0) {
        	final String info = retVersionTag.getInfo();
        	// A non-empty info string from the agent is itself used as the message key.
        	if (info != null && info.length() > 0)
        		m_Why = new LocalizedErrorMessage(info);
        	else
        		m_Why = new LocalizedErrorMessage("ERROR_VALIDATE_SETTING"); 
        } else {
        	versionTag = retVersionTag.getStr();
        	// A null tag with a zero status returns false without changing m_Why.
        	if (versionTag != null) {
        		Log.write(new StringBuilder("Agent->_validate ").append(versionTag).toString());
            	try {
	                // The tag is dot separated and needs at least four parts: platform, database
	                // platform, server type and version. Parts after the fourth are ignored.
	                StringTokenizer st = new StringTokenizer(versionTag, ".");
	                String s = st.nextToken();
	                this.setAgentType(Utilities.platformIDOf(s));
	                this.setPlatformName(s);
	                s = st.nextToken();
	                this.setDatabaseType(Utilities.dbPlatformIDOf(s));
	                this.setDatabaseTypeName(s);
	                s = st.nextToken();
	                this.setSourceOrTarget(Utilities.serverTypeIDOf(s));
	                s = st.nextToken();
	                this.setDMVersion(s);
	                bResult = true;
            	} catch (NoSuchElementException ex) {
            		Log.write("Exception in Agent->_validate", ex);
	                String pingDetail = CommandLineArguments.getPingDetail();
	                if (pingDetail != null && pingDetail.equalsIgnoreCase("true")) {
	                	m_Why = new LocalizedErrorMessage("INVALID_AGENT_VERSION", versionTag);
	                }
            	}
        	}
        }
        return bResult;
    }

    /**
     * Process agent startup: returns the agent's message format version, or 0 and sets m_Why on failure.
     */
    private int startup(DataInputStream agentIn, DataOutputStream agentOut) {
        MsgHeader msgH;
        MsgUnit msgUnit;
        MsgUnit msgOut;
        MsgInt msgStartup;
        MsgInt msgInt;

        // The manager always offers format version 3. Negotiation in validate depends on the agent
        // echoing this value.
        int msgFormatVersion = 3;  // HARD CODE

        /*
         * Create information for agent about the manager.
         */
        try {
            msgStartup = new MsgInt(msgFormatVersion);
            msgStartup.setSize();
            msgH = new MsgHeader(0x2000F, MsgConst.MSG_STARTUP, msgStartup.getSize());
        } catch (Exception ex) {
			m_Why =	new LocalizedErrorMessage("CANNOT_CREATE_MESSAGE");
			Log.write("Exception in Agent->startup", ex);
            return 0;
        }

		msgOut = new MsgUnit(msgH, msgStartup);
        // Send the registration message.
		try {
			if(Debug.isDebugging()) { Debug.printMessage(msgH, null);}
			Log.write(new StringBuilder("Agent->startup sending MSG_STARTUP [").append(this.m_Hostname).append(",").append(Integer.toString(this.m_Port)).append("]").toString());
			msgOut.sendMsg(agentOut);
			Log.write("Agent-startup MSG_STARTUP sent. Reading MSG_STARTUP response.");
			msgUnit = new MsgUnit();
			msgUnit.recMsg(agentIn);
		} catch(SocketException se) {
			m_Why = new LocalizedErrorMessage("ERROR_COMMUNICATE_WITH_AGENT", se.getMessage());
			Log.write("Exception in Agent->startup", se);
            return 0;
		} catch (Exception ex) {
			m_Why =	new LocalizedErrorMessage("CANNOT_COMMUNICATE_WITH_AGENT");
			Log.write("Exception in Agent->startup", ex);
            return 0;
        }

        try {
            // A reply header of type 1 is treated as an error reply from the agent.
            if (msgUnit.getMsgHeader().msgType == MsgConst.RET_STATUS) {
            	m_Why = new LocalizedErrorMessage("AGENT_ERROR_RETURN_MSG");
            	return 0;
            }
            
            msgInt = (MsgInt)msgUnit.getMsgBody();

			// An agent format newer than 3 is rejected. An older one is returned unchanged, so the
			// caller adapts to it.
			if (msgInt.m_Int > msgFormatVersion) {
				m_Why = new LocalizedErrorMessage("INCOMPATIBLE_VERSION_MESSAGE_FORMAT");
				return 0;
            }
			// An agent that replies 0 is indistinguishable from a failure to the caller.
			return msgInt.m_Int;
        } catch ( Exception ex ) {
			m_Why =	new LocalizedErrorMessage("CANNOT_EXTRACT_MESSAGE_FORMAT");
			Log.write("Exception in Agent->startup", ex);
            return 0;
        }
    }

    /**
     * Process agent shutdown.
     */
    private boolean shutdown(DataInputStream agentIn, DataOutputStream agentOut) {
        MsgHeader msgShutdown;

        /*
         * Notify agent process that manager is shutting down.
         */
        try {
            msgShutdown = new MsgHeader(0, MsgConst.MSG_SHUTDOWN, 0);
        } catch (Exception ex) {
            m_Why = new LocalizedErrorMessage("CANNOT_SHUT_DOWN_AGENT");
			if (Log.isLoggingEnabled()) { Log.write(new StringBuilder("Exception in Agent->shutdown [").append(this.m_Hostname).append(",").append(Integer.toString(this.m_Port)).append("]").toString()); }
            return false;
        }

		try {
			Log.write(new StringBuilder("Agent->shutdown sending MSG_SHUTDOWN [").append(this.m_Hostname).append(",").append(Integer.toString(this.m_Port)).append("]").toString());
			msgShutdown.sendMsg(agentOut);
        } catch (Exception ex) {
			// An earlier reason is kept, so getWhy reports the first failure rather than the
			// shutdown.
			if (m_Why == null) {
				m_Why = new LocalizedErrorMessage("CANNOT_SHUT_DOWN_AGENT");
			}
			if (Log.isLoggingEnabled()) { Log.write("Exception in Agent->shutdown", ex); }
			return false;
		}
        
        return true;
    }
    
    public Object clone() {
    	try {
    		// A shallow copy that shares field references with the original. The ID map is static
    		// and is not copied.
    		return super.clone();
    	} catch (CloneNotSupportedException ex) {
    		throw new InternalError(ex.toString());
    	}
    }
    
    /**
	 * @return the defaultDatabase
	 */
	public String getDefaultDatabase() {
		// Never returns null. An empty string stands for no default database.
		String database = "";
		if (this.defaultDatabase != null)
			database = this.defaultDatabase;
		return database;
	}

	/**
	 * @param defaultDatabase
	 *            the defaultDatabase to set
	 */
	public void setDefaultDatabase(String defaultDatabase) {
		this.defaultDatabase = defaultDatabase;
	}

	/**
	 * @return the defaultDatabaseLogin
	 */
	public String getDefaultDatabaseLogin() {
		String databaseLogin = "";
		if ((this.defaultDatabaseLogin != null) && (this.defaultDatabaseLogin.length() > 0)) {
			// For old-style values, a successful decodeAndDecrypt only marks the level as DES and
			// leaves the stored text unchanged. A failed one re-encrypts both login and password.
			if (this.encryptionLevel == Encryptor.EA_ENCRYPTION) { // old encryption
				try {
					Encryptor.decodeAndDecrypt(this.defaultDatabaseLogin);
					this.encryptionLevel = Encryptor.DES_ENCRYPTION;
				} catch (EncryptedDataException ex) {
					upgradeEncryption();
				}
			}
			databaseLogin = this.defaultDatabaseLogin;
		}
		return databaseLogin;
	}

	/**
	 * @param defaultDatabaseLogin
	 *            the defaultDatabaseLogin to set
	 */
	public void setDefaultDatabaseLogin(String defaultDatabaseLogin) {
		this.defaultDatabaseLogin = defaultDatabaseLogin;
	}

	/**
	 * @return the defaultDatabasePassword
	 */
	public String getDefaultDatabasePassword() {
		String databasePassword = "";
		if ((this.defaultDatabasePassword != null) && (this.defaultDatabasePassword.length() > 0)) {
			// Same rule as the login. Either getter may upgrade both values, since
			// upgradeEncryption rewrites login and password together.
			if (this.encryptionLevel == Encryptor.EA_ENCRYPTION) { // old encryption
				try {
					Encryptor.decodeAndDecrypt(this.defaultDatabasePassword);
					this.encryptionLevel = Encryptor.DES_ENCRYPTION;
				} catch (EncryptedDataException ex) {
					upgradeEncryption();
				}
			}
			databasePassword = this.defaultDatabasePassword;
		}
		return databasePassword;
	}
	
	/**
	 * Re-encrypt the default database login and password and mark them as DES encrypted.
	 */
	private void upgradeEncryption() {
		// Changes the stored login and password, so a getter call can alter what is persisted
		// later.
		setDefaultDatabasePassword(Encryptor.encryptAndEncode(this.defaultDatabasePassword));
		setDefaultDatabaseLogin(Encryptor.encryptAndEncode(this.defaultDatabaseLogin));
		this.encryptionLevel = Encryptor.DES_ENCRYPTION;
	}

	/**
	 * @param defaultDatabasePassword
	 *            the defaultDatabasePassword to set
	 */
	public void setDefaultDatabasePassword(String defaultDatabasePassword) {
		this.defaultDatabasePassword = defaultDatabasePassword;
	}
}
