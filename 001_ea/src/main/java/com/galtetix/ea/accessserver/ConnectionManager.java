/*
 * Central singleton of the access server, set up once through one of three initialize methods: an
 * embedded form for a single virtual user, a serving form that listens on a socket or on inetd
 * streams, and an LDAP form. Initialization loads comms and TLS, picks a persistence handler, and
 * creates the user pool, monitor-agent pool and client-session heartbeat. Each incoming connection
 * is then handed to a TCPMessageThread. Client sessions live in one shared Vector, where they are
 * created with unique random ids, looked up, sent notifications and closed. Closing the last
 * session releases cached LDAP state, and the LDAP mode must be set before the serving initializer
 * runs because that initializer chooses its persistence handler from it.
 */
package com.galtetix.ea.accessserver;

import com.galtetix.common.comms.v50.Comms;
import com.galtetix.common.comms.v50.SecureSocketMode;
import com.galtetix.common.util.Encryptor;
import com.galtetix.ea.accessmanager.Agent;
import com.galtetix.ea.accessmanager.AuditEventIF;
import com.galtetix.ea.accessmanager.AuditLog;
import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.common.Log;
import com.galtetix.ea.accessserver.common.Utilities;
import com.galtetix.ea.accessserver.monitoragent.MonitorAgentConnection;
import com.galtetix.ea.accessserver.monitoragent.MonitorAgentListener;
import com.galtetix.ea.accessserver.monitoragent.MonitorAgentPool;
import com.galtetix.ea.accessserver.persistency.IPersistenceHandler;
import com.galtetix.ea.accessserver.persistency.PersistenceCoordinator;
import com.galtetix.ea.accessserver.persistency.UserLDAPPersistenceHandler;
import com.galtetix.ea.accessserver.persistency.ldap.LDAPConnection;
import com.galtetix.ea.accessserver.resources.Messages;
import com.galtetix.ea.accessserver.tls.AccessServerSecureSocketContext;
import com.galtetix.ea.accessserver.tls.AccessServerSecureSocketFactory;
import com.galtetix.ea.accessserver.tls.AccessServerSecureSocketProperties;
import com.galtetix.ea.messaging.Message_5006;
import com.galtetix.ea.messaging.Message_5011;
import com.galtetix.ea.messaging.MsgConst;
import com.galtetix.ea.messaging.MsgHeader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

public class ConnectionManager {

	/**
	 * Created lazily by getInstance; stopEmbeddedServer sets it back to null so the next
	 * getInstance call builds a fresh, uninitialized manager.
	 */
	private static ConnectionManager instance;
	
	public final static int LOCAL_PORT_NOT_SET = 0;
	public final static int DEFAULT_NUM_LOCAL_PORTS = 1;
	public final static int MAX_LOCAL_PORT = 65535;
	public final static int DEFAULT_PORT = 10101;
	public final static int DEFAULT_HEARTBEAT = 60000;
	public final static int DEFAULT_READ_TIMEOUT = 2000;
	/**
	 * Stays -1 until an initialize method copies the command-line connection timeout into it;
	 * getConnectionTimeOut returns it as is.
	 */
	private int connectionTimeoutOverride = -1;
	/**
	 * This default survives only when the local host address lookup in an initialize method fails.
	 */
	private String listeningHostName = "localHost";	
	private int accessServerPort;
	/**
	 * Local bind address and port are only recorded by the serving and LDAP initializers and are
	 * exposed through getters; otherwise the port stays LOCAL_PORT_NOT_SET (0).
	 */
	private String localAddr = null;
	private int localPort = LOCAL_PORT_NOT_SET;
	private int localPortsCount = DEFAULT_NUM_LOCAL_PORTS;
	private int monitorHeartBeatInterval = DEFAULT_HEARTBEAT;  //1 minute
	private int	monitorReadTimeout = DEFAULT_READ_TIMEOUT;     //2 seconds
	private ServerSocket serverSocket;
	/**
	 * Streams passed to startMessageThread, kept so stopEmbeddedServer can close them and null
	 * them out.
	 */
	private InputStream in;
	private OutputStream out;
 	
	private UserPool userPool;
	/**
	 * Shared list of live client sessions whose slots may hold null, which the loops check for;
	 * add and remove lock the Vector, and most readers iterate over an ArrayList copy.
	 */
	private Vector<ClientSession> clientSessionList;
	private MonitorAgentPool monitorAgentPool;
	private ClientSessionHeartbeat clientSessionPing;
	/**
	 * Guards all three initialize methods so that only the first call to any of them has an
	 * effect.
	 */
	private boolean initialized = false;

	//Embedded AS singleton support
	private boolean virtualMode = false;
	private String virtualUserName;
	private String virtualUserPassword;
	/**
	 * Volatile so that the value written by the serving code is visible to any thread calling
	 * isStartedListening.
	 */
	private volatile boolean startedListening = false;
	
	//LDAP AS support
	public static final int LDAP_MODE_NONE = 0;
	public static final int LDAP_MODE_LDAP_AUTH_ONLY = 1;
	public static final int LDAP_MODE_EMBEDDED_AS = 2;
	public static final int LDAP_MODE_STANDALONE_AS = 3;
	/**
	 * Set through setLDAPMode; the serving initializer reads it to choose persistence handler 2
	 * for standalone LDAP, and getASLDAPMode and the session close path read it as well.
	 */
	private int ldapMode = LDAP_MODE_NONE;
	private LDAPConnection authOnlyLdapConnection;	
	
	//Change notifications
	private ArrayList<Integer> broadcastMessagesList = null;

	private ConnectionManager(){
		
	}
	
	public static ConnectionManager getInstance() {
		if (instance == null)
		{
			instance = new ConnectionManager();
		}
		return instance;
	}

	public boolean isVirtualMode() {
		return virtualMode;
	}
	
	public String getVirtualUserName() {
		return virtualUserName;
	}

	public String getVirtualUserPassword() {
		return virtualUserPassword;
	}

	/**
	 * Embedded initializer: stores the virtual user's credentials for addVirtualUser, sets up
	 * comms and TLS, starts the heartbeat and uses persistence handler 0, but opens no listening
	 * socket. Connections come in through startMessageThread instead.
	 */
	public void initialize(int port, String userName, String password) {
		if (!initialized) {
			accessServerPort = port;

			virtualMode = true;
				
			virtualUserName = userName;
			virtualUserPassword = password;
	
			try {
				// Replaces the default with this host's IP address text; if the lookup fails, only
				// a log line is written and the default stays.
				listeningHostName = InetAddress.getLocalHost().getHostAddress();
			}
			catch (IOException ioe)	{
				if (Log.isLoggingEnabled()) {
					Log.write("Could not get the local host address: " + ioe.getMessage());
				}
			}

			connectionTimeoutOverride = CommandLineArguments.getConnectionTimeout();
				
			initializeComms();
			    
			userPool = new UserPool();
			clientSessionList = new Vector<ClientSession>();
			monitorAgentPool = new MonitorAgentPool();

			if (CommandLineArguments.reportNotifications()){
				initializeBroadcastMessages();
			}
	
	        startClientSessionHeartbeat();
			
			PersistenceCoordinator.getInstance().initializePersistenceHandler(0);			
																							
			initialized = true;
		}
	}
	
	/**
	 * Serving initializer. Unlike the embedded form it does not call initializeComms, it chooses
	 * persistence handler 2 or 1 from the LDAP mode, and it may start auto-discovery. It ends by
	 * starting the server, which does not return until serving ends, so initialized is set only
	 * afterwards.
	 */
	public void initialize(int port, String localAddress, int localPort, int localPortsCount, 
							int monitorHeartBeatInterval, int monitorReadTimeout, boolean inetdOption) {
		if (!initialized) {
			accessServerPort = port;
			
			this.localAddr = localAddress;
			this.localPort = localPort;
			
			this.localPortsCount = localPortsCount;
			this.monitorHeartBeatInterval = monitorHeartBeatInterval;
			this.monitorReadTimeout = monitorReadTimeout;

			try {
				listeningHostName = InetAddress.getLocalHost().getHostAddress();
			}
			catch (IOException ioe)	{
				if (Log.isLoggingEnabled()) {
					Log.write("Could not get the local host address: " + ioe.getMessage());
				}
			}
			
			connectionTimeoutOverride = CommandLineArguments.getConnectionTimeout();

			//In case of LDAP stand a lone AS, instantiate specific User LDAP persistence handler
			if (ldapMode == LDAP_MODE_STANDALONE_AS) {			
				// setLDAPMode must already have been called with the standalone mode for this
				// handler to be chosen; any other mode falls through to handler 1.
				PersistenceCoordinator.getInstance().initializePersistenceHandler(2);									
	
			}
			else {
				PersistenceCoordinator.getInstance().initializePersistenceHandler(1);			
			}
					
			// Auto-discovery runs only when the command line does not skip it and the broadcast
			// destination settings enable it.
			if (!CommandLineArguments.skipAutoDiscovery()) {
				BroadcastDestinationReader rini = new BroadcastDestinationReader();
		        if (rini.isAutoDiscoveryEnabled()) {
		            BroadcastDestination[] destinations = rini.getDestinationList();
		            try {
		                long asTimeStamp = System.currentTimeMillis();
		                // The instance number comes from a Random seeded with the start time, so
		                // the same asTimeStamp always yields the same asInstance; both are passed
		                // to the Broadcaster.
		                int asInstance = new Random(asTimeStamp).nextInt();
		                Broadcaster broker = new Broadcaster(asInstance, asTimeStamp,
		                                                     port,
		                                                     destinations);
		                
		                broker.init();
		            }
		            catch(Exception be) {
		                // Auto-discovery failures are logged and startup continues without it.
		                Log.write("Couldn't start auto-discovery on "+port+":", be);
		            }
		        }
	            
			}
			    
			userPool = new UserPool();
			clientSessionList = new Vector<ClientSession>();
			monitorAgentPool = new MonitorAgentPool();
			
			if (CommandLineArguments.reportNotifications()){
				initializeBroadcastMessages();
			}

	        startClientSessionHeartbeat();
			
			// The user list is fetched once and its result discarded; any exception is swallowed
			// so that a failing user store does not stop startup.
			IPersistenceHandler userHandler = PersistenceCoordinator.getInstance().getUserHandler();
			if (userHandler != null) {
				try {
					userHandler.list();
				}
				catch (Exception e) {
				}
			}

			// In socket mode this blocks until the server socket is closed; in inetd mode it
			// blocks until the single message thread ends.
			startServer(inetdOption);
				
			initialized = true;
		}
	}
	
	/**
	 * LDAP initializer: the same setup as the embedded form but without virtual credentials. It
	 * also stores the local and monitor settings, uses persistence handler 2, and starts no
	 * server.
	 */
	public void initializeLdap(int port, String localAddress, int localPort, int localPortsCount,
			int monitorHeartBeatInterval, int monitorReadTimeout, boolean inetdOption) {
		if (!initialized) {
			accessServerPort = port;
			
			this.localAddr = localAddress;
			this.localPort = localPort;
			
			this.localPortsCount = localPortsCount;
			this.monitorHeartBeatInterval = monitorHeartBeatInterval;
			this.monitorReadTimeout = monitorReadTimeout;

			try {
				listeningHostName = InetAddress.getLocalHost().getHostAddress();
			}
			catch (IOException ioe)	{
				if (Log.isLoggingEnabled()) {
					Log.write("Could not get the local host address: " + ioe.getMessage());
				}
			}
			
			connectionTimeoutOverride = CommandLineArguments.getConnectionTimeout();
				
			initializeComms();
			    
			userPool = new UserPool();
			clientSessionList = new Vector<ClientSession>();
			monitorAgentPool = new MonitorAgentPool();
			
			if (CommandLineArguments.reportNotifications()){
				initializeBroadcastMessages();
			}

	        startClientSessionHeartbeat();
			
			PersistenceCoordinator.getInstance().initializePersistenceHandler(2);			
	
			initialized = true;
		}
	}
		
	/**
	 * Comms settings are loaded from Comms.INI before TLS is configured on top of them.
	 */
	void initializeComms() {
		Comms.initComms("Comms.INI");

		initializeCommsEncryption();
	}

	/**
	 * TLS is switched on only when the secure socket properties enable it. Datastore connections
	 * then use ALWAYS mode if datastores must always use TLS, otherwise ENABLED. Security or I/O
	 * errors in the configuration are only logged, startup continues, and enableTls is not reached
	 * if the error occurs before it.
	 */
	void initializeCommsEncryption() {
		try {
			AccessServerSecureSocketProperties secureSocketProperties = new AccessServerSecureSocketProperties();

			if (secureSocketProperties.isEnableTls()) {
				AccessServerSecureSocketContext secureSocketContext =
					new AccessServerSecureSocketContext(secureSocketProperties);
				AccessServerSecureSocketFactory secureSocketFactory =
					new AccessServerSecureSocketFactory(secureSocketContext);
				SecureSocketMode secureSocketMode;
				
				if (secureSocketProperties.isDatastoresAlwaysTls()) {
					secureSocketMode = SecureSocketMode.ALWAYS;
				}
				else {
					secureSocketMode = SecureSocketMode.ENABLED;
				}
				
				Comms.enableTls(secureSocketFactory, secureSocketMode);
			}
		}
		catch (GeneralSecurityException e) {
			if (Log.isLoggingEnabled()) {
				Log.write("Invalid TLS configuration.", e);
			}
		}
		catch (IOException e) {
			if (Log.isLoggingEnabled()) {
				Log.write("Invalid TLS configuration.", e);
			}
		}
	}

	/**
	 * Only these six message ids cause notifyListeners to broadcast; isBroadcastMessage also
	 * matches their negated forms.
	 */
	private void initializeBroadcastMessages(){
		broadcastMessagesList = new ArrayList<Integer>();
		broadcastMessagesList.add(new Integer(MsgConst.MSG_DELETE_TARGET));
		broadcastMessagesList.add(new Integer(MsgConst.MSG_ADD_TARGET));
		broadcastMessagesList.add(new Integer(MsgConst.MSG_START_REPLICATION));
		broadcastMessagesList.add(new Integer(MsgConst.MSG_START_REPLICATION_SPECIFIABLE));
		broadcastMessagesList.add(new Integer(MsgConst.MSG_END_REPLICATION));
		broadcastMessagesList.add(new Integer(MsgConst.MSG_END_REPLICATION_SPECIFIABLE));
		
	}
	
	/**
	 * The heartbeat thread starts only for a positive ping interval. Zero or a negative value
	 * disables it and leaves clientSessionPing null, which the stop paths check before
	 * interrupting.
	 */
	private void startClientSessionHeartbeat() {
        int pingInterval = CommandLineArguments.getTCPMessageServerPingInterval();
        if (pingInterval > 0) {
            clientSessionPing = new ClientSessionHeartbeat();
            clientSessionPing.start();
        }
        else {
            if (Log.isLoggingEnabled()) {
                Log.write("Client session heartbeat disabled.");
            }
        }
	}
	
	private void startServer(boolean inetdOption) {
		if (inetdOption) {
			startInetd();
		}
		else {
			startServerSocket();
		}
	}

	/**
	 * Runs one session over the process's standard input and output, with output capped at the
	 * configured send limit through LimitedPrintStream. The method joins that thread, so it
	 * returns only when the session ends.
	 */
	private void startInetd() {
		try {
			TCPMessageThread serverThread;

			Utilities.initializeAuditLog();
			AuditLog.setEventSource("AS");
			AuditLog.write(AuditEventIF.AUDIT_ACCESS_SERVER_START, Utilities.getOSUserName());
			serverThread = new TCPMessageThread(new DataInputStream(System.in), new DataOutputStream( 
					new LimitedPrintStream(System.out, CommandLineArguments.getAccessServerSendLimit())
					)
			);
			serverThread.start();
			// Marked as listening right after the thread starts and before the join, since the
			// join does not return while the session runs.
			startedListening = true;
			serverThread.join();
		} catch (java.lang.Exception e){
			Log.write("Error starting Access Server under inetd: ", e);
		}
		// Also reached after an exception while starting, so the stop audit event is written and
		// the heartbeat interrupted in that case too.
		if (Log.isLoggingEnabled()) {
			Log.write("Configuration server exiting.");
		}
		AuditLog.write(AuditEventIF.AUDIT_ACCESS_SERVER_STOP, Utilities.getOSUserName());
		if (clientSessionPing != null) {
			clientSessionPing.interrupt();
		}
	}

	/**
	 * Embedded entry point: runs one message thread over the streams supplied by the caller and
	 * keeps them so stopEmbeddedServer can close them; a failure to start is only logged.
	 */
	public void startMessageThread(InputStream i, OutputStream o){
		

		try {
			TCPMessageThread serverThread;
			in = i;
			out = o;
			serverThread = new TCPMessageThread(i, o);
			serverThread.start();
		}
		catch(java.lang.Exception e){
			Log.write("Couldn't start TCPMessageTread thread on embedded AccessServer:", e);
		}

	}
	
	/**
	 * Binds accessServerPort on all local addresses. If that fails, the process prints a localized
	 * error and exits with status 1; the bind-specific message is chosen when the exception text
	 * contains JVM_Bind. On success it writes the start audit event and enters the accept loop,
	 * returning only after the socket closes.
	 */
	public void startServerSocket() {
		try	{
			serverSocket = new ServerSocket(accessServerPort);
			startedListening = true;
		}
		catch(java.lang.Exception e){
			Log.write("Couldn't create server socket on "+accessServerPort+":", e);
			LocalizedErrorMessage message = null;
			if (e.getMessage().contains("JVM_Bind")) {
				message = new LocalizedErrorMessage("SERVER_ALREADY_RUNNING_BIND", new Object[] {Integer.toString(accessServerPort), e.getMessage()});
			} else {
				message = new LocalizedErrorMessage("SERVER_ALREADY_RUNNING", new Object[] {Integer.toString(accessServerPort), e.getMessage()});
			}
			System.out.println(message.getDefaultError());
			System.exit(1);
		}
		if (Log.isLoggingEnabled()) {
			Log.write("Server is up and listening on port "+accessServerPort+".");
		}
		
	    Utilities.initializeAuditLog();
		AuditLog.setEventSource("AS");
		AuditLog.write(AuditEventIF.AUDIT_ACCESS_SERVER_START, Utilities.getOSUserName());
		
		serverSocketConnector();
		
		if (Log.isLoggingEnabled()) {
			Log.write("Configuration server exiting.");
		}
		AuditLog.write(AuditEventIF.AUDIT_ACCESS_SERVER_STOP, Utilities.getOSUserName());
	}
	
	/**
	 * Each accepted socket gets its own TCPMessageThread. Errors from accept or from starting the
	 * thread are logged, and the loop keeps going until the socket reports it is closed.
	 */
	private void serverSocketConnector(){	
		while (!serverSocket.isClosed()){
			try {
				Socket socket = serverSocket.accept();
				TCPMessageThread serverThread = new TCPMessageThread(socket);
				serverThread.start();
			}
			catch (Exception e){
				Log.write("Couldn't start TCPMessageTread thread:", e);
			}
		}

	}
	
	/**
	 * Pool lookup with a null password; addUser makes the same call but passes a password.
	 */
	public User getUser(String userName){
		return userPool.getUser(userName, null);
	}
	
	/**
	 * Copies the pool's map while holding its lock, so writers that also lock the map cannot
	 * change it mid-copy. Three cached users yield an array of length three in the map's key
	 * order.
	 */
	public User[] getUsers() {
		HashMap users = userPool.getUsers();
		synchronized (users) {
			Set<String> keySet = users.keySet();
			User[] userList = new User[keySet.size()];
			Iterator<String> iter = keySet.iterator();
			int i = 0;
		
			while (iter.hasNext()) {
			    userList[i] = (User)users.get(iter.next());
			    i++;
			}
			return userList;
		}
	}
	
	public User addUser(String userName, String ldapPassworad){
		return userPool.getUser(userName, ldapPassworad);
	}
	
	public void updateUser(String userName){

		userPool.updateUser(userName);

	}
	
	public void deleteUser(String userName){
		
		userPool.deleteUser(userName);
		
	}
	
	
	//embedded AS methods
	public User addVirtualUser(String userName, String password) throws Exception {
		// Returns null unless the name equals the virtual user name and
		// Encryptor.decryptedAndDecodedStringsEqual accepts the given password against the stored
		// one. On a match, the cached User is reused, or a new one is created and stored under its
		// username.
		User user = null;
		
		ConnectionManager mgr = ConnectionManager.getInstance();
		String pwd = mgr.getVirtualUserPassword();

		if (userName.equals(mgr.getVirtualUserName()) && 
			Encryptor.decryptedAndDecodedStringsEqual(password, pwd)) {
			
			if (userPool.getUsers().containsKey(userName)) {
				user = (User)userPool.getUsers().get(userName);
			} else {
				user = new User(userName,password);			
				userPool.getUsers().put(user.getUsername(), user);
			}
		}
		
		return user;
	}
	
	/**
	 * Tears down in this order: closes the virtual user's sessions, stops the heartbeat, closes
	 * any server socket and the embedded streams while ignoring close errors, stops comms and
	 * resets the monitor, and finally drops the singleton so that a later getInstance starts from
	 * scratch.
	 */
	public void stopEmbeddedServer() {		
		//Terminate user session.
		terminateUserSession(virtualUserName);		
		
		if (clientSessionPing != null) {
			clientSessionPing.interrupt();
		}
		
		if (serverSocket != null) {
			try {
				serverSocket.close();
			}
			catch (IOException e) {}
		}
		
		try {
			if (in != null) {
				in.close();
				in = null;
			}
			
			if (out != null) {
				out.close();
				out = null;
			}
		}
		catch (IOException e) {}

		Comms.stopComms();		
		Comms.resetMonitor();
	
		//Reset internal state.
		instance = null;	
	}
	
	/**
	 * Builds a new array one longer than the user's current agent list with the agent appended,
	 * then stores it in the pool's agent map under the username. For example, two agents become
	 * three, with the new one at index 2.
	 */
	public void addVirtualUserAgent(User user, Agent agent) {
		Agent[] userAgents = user.agentList();
		int newSize = userAgents.length + 1;
		
		Agent[] newUserAgents = new Agent[newSize];
		System.arraycopy(userAgents, 0, newUserAgents, 0, userAgents.length);
		newUserAgents[newSize-1] = agent;
		
		userPool.getAgents().put(user.getUsername(), newUserAgents);
	}

	/**
	 * Does nothing for an unknown user. Agents are compared by reference, so every occurrence of
	 * that exact Agent object is dropped, while an equal-looking copy stays.
	 */
	public void removeVirtualUserAgent(String userName, Agent agent) {
		User user = getUser(userName);
		
		if (user != null) {
			Agent agents[] = userPool.getAgents(userName);
			ArrayList<Agent> newUserAgents = new ArrayList<Agent>();
			
			for (int i=0; i <agents.length; i++) {
				Agent nextAgent = agents[i];
			
				if (nextAgent != agent) {
					newUserAgents.add(nextAgent);
				}
			}
			
			Agent[] newAgents = new Agent[newUserAgents.size()];
			
			userPool.getAgents().put(user.getUsername(), newUserAgents.toArray(newAgents));
		}
	}

	/**
	 * Returns the first agent of the user whose hostname and port both match, or null when none
	 * does.
	 */
	public Agent getVirtualAgent(String userName, String hostname, int port) {
		Agent agents[] = userPool.getAgents(userName);
		
		for (int i=0; i <agents.length; i++) {
			Agent nextAgent = agents[i];
			
			if (nextAgent.getHostname().equals(hostname) &&
				nextAgent.getPort() == port) {
				return nextAgent;
			}
		}

		return null;
	}
	
	/**
	 * Same linear search over the virtual user's agents, this time matching by agent name.
	 */
	public Agent getVirtualAgent(String agentName) {
		String userName = getVirtualUserName();
		Agent agents[] = userPool.getAgents(userName);
		
		for (int i=0; i <agents.length; i++) {
			Agent nextAgent = agents[i];
			
			if (nextAgent.getAgentName().equals(agentName)) {
				return nextAgent;
			}
		}

		return null;		
	}

	public Agent[] getVirtualAgents() {
		String userName = getVirtualUserName();
		return userPool.getAgents(userName);
	}

	public Agent getAgent(String userName, String agentName){
		
		return userPool.getAgent(userName, agentName);
		
	}
	
	public Agent[] getUserAgents(String username){
		
		return userPool.getAgents(username);
	}

	/**
	 * Refreshes the pool's agents for the user first, then pushes the new list to each of that
	 * user's open sessions.
	 */
	public void updateAgents(String userName){
		
		userPool.updateAgents(userName);
		updateClientSessionAgentConnections(userName);
				
	}

	public void updateAgents(String userName, String agentName){
		
		userPool.updateAgents(userName);				
		updateClientSessionAgentConnections(userName);
	}
	
	/**
	 * updateClientSessionAgentConnections updates the agent and monitor connections
	 * for a user.  This should be called anytime
	 * 1.  Any changes to the User or corresponding permitted datastores
	 * 2.  Any changes to the datastore ex. AccessDB to Agent/DB, AccessDB/ODBC to AccessDB,
	 * change port etc.
	 * 
	 * @param userName
	 */
	
	public void updateClientSessionAgentConnections(String userName) {
		// Indexes the Vector directly rather than a copy. Sessions of other users are left
		// untouched, and a session without a user is only logged.
		for (int i=0; i<clientSessionList.size(); i++){
			ClientSession session = clientSessionList.get(i);
			if (session != null){
				User user = session.getUser();
				if (user != null) {
					if (userName.equals(user.getUsername())){
						session.updateAgentConnections(getUserAgents(userName));
					}
				}
				else if (Log.isLoggingEnabled()){
					//Logging this just in case we have other scenarios
					Log.write("updateClientSessionAgentConnections -> User is null for the session " + session.getSessionId());
				}
			} else {
				if (Log.isLoggingEnabled()){
					//Logging this just in case we have other scenarios
					Log.write("updateClientSessionAgentConnections -> session is null for the user " + userName);
				}
			}
		}
	}
	
	/**
	 * terminateUserSession iterates through all the user sessions
	 * and looks for a corresponding user session and terminates the
	 * session by closing the communication socket.
	 * 
	 * @param userName	user name for which the session is to be terminated
	 * @return	 true incase a user session was terminated.
	 */	
	public boolean terminateUserSession(String userName) {
		return terminateUserSession(userName, null);
	}

	/**
	 * terminateUserSession iterates through all the user sessions and, for every session associated with
	 * the userName provided, sends a notification to the Access Client and terminate client session.
	 * 
	 * @param userName			User name for which the session is to be terminated.
	 * @param sessionClosedBy	User name provided to build a notification stating which user closed this user session.
	 * @return	true if a user session was termintated, false otherwise.
	 */	
	public boolean terminateUserSession(String userName, String sessionClosedBy) {
		// Delegates each matching session to closeClientSession, which removes it from the list
		// and, when sessionClosedBy is non-empty, tells the client who closed it.
		boolean sessionTerminated = false;

		try {
			// Because closeClientSession removes the closed session, the next one shifts into slot
			// i. With sessions for a, b, a: a at slot 0 is closed, b shifts to 0 and i moves to 1,
			// where the second a is closed, leaving only b.
			for (int i=0; i < clientSessionList.size(); ) {
				ClientSession session = clientSessionList.get(i);
				if (session == null) {
					continue;
				}
				
				if (session.getUserName().equals(userName)) {
					closeClientSession(session, sessionClosedBy);
					sessionTerminated = true;
				} else {
					//Closing session will take care of removing session item
					//from the client session list.
					i++;
				}
			}
		}
		catch (Exception e) {
			// Any exception ends the scan, but the returned flag still reports whether a session
			// was closed before it.
			if (Log.isLoggingEnabled()) {
				Log.write("Exception occurred in terminating user session for embedded AS.");
				Log.write(e.getMessage(), e);
			}
		}
		
		return sessionTerminated;
	}
	
	/**
	 * Verifies if the any other user session is using this particular agent.
	 *
	 * @param clientSession
	 * @param agent
	 * @param allowSameHost	client session associated with the same address host is ignored as connected when comparision is true
	 * @return true if a database connection to the agent is open.
	 * 
	 */
	public boolean isUserConnectedToAgent(ClientSession clientSession, Agent agent, boolean allowSameHost) {
		// Scans a copy of the session list for other sessions of the same user, and with
		// allowSameHost also ignores sessions whose client host name equals this session's.
		// Returns true at the first remaining session whose connection for the agent's id has an
		// open database connection.
		boolean result = false;
		User user = clientSession.getUser();
		
		for (ClientSession session : new ArrayList<ClientSession>(clientSessionList)) {
			if (session == null || 
				session == clientSession ||
				!session.getUser().getUsername().equals(user.getUsername())) {
				continue;
			}
			
			if (allowSameHost) {
				SocketAddress clientAddress = clientSession.getClientSocketAddress();
				SocketAddress nextSessionAddress = session.getClientSocketAddress();
				String clientAddressHost = null;
				String nextAddressHost = null;
				
				if (clientAddress instanceof InetSocketAddress &&
					nextSessionAddress instanceof InetSocketAddress) {
					// getHostName may perform a reverse lookup; host names are compared only when
					// both addresses are InetSocketAddress instances.
					clientAddressHost = ((InetSocketAddress)clientAddress).getHostName();
					nextAddressHost = ((InetSocketAddress)nextSessionAddress).getHostName();
				}
				
				if (clientAddressHost != null &&
					nextAddressHost != null &&
					nextAddressHost.equals(clientAddressHost)) {
					continue;
				}
			}
			
			AgentConnection connection = session.getAgentConnection(agent.getAgentID());
			if (connection != null && connection.isDBConnected()) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Checks if the user has a user session
	 *
	 * @param userName
	 * 
	 * @return true if the user has a user session.
	 */
	public boolean hasUserSession(String userName) {
		// Stops at the first session whose user name matches; null slots are skipped.
		boolean result = false;
		
		for (ClientSession session : new ArrayList<ClientSession>(clientSessionList)) {
			if (session == null) {
				continue;
			}
			
			if (session.getUser().getUsername().equals(userName)) {
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Checks the user connected to the agent.
	 * 
	 * @param agent
	 * @return name of the first user with an open database connection to the agent, or null if none
	 */
	public String hasUserConnectedToAgent(Agent agent) {
		// Scans a copy of the session list and returns the user name of the first session with an
		// open database connection to the agent, or null if there is none.
		String connectedUserName = null;
		
		for (ClientSession session : new ArrayList<ClientSession>(clientSessionList)) {
			if (session == null) {
				continue;
			}
			
			AgentConnection connection = session.getAgentConnection(agent.getAgentID());
			if (connection != null && connection.isDBConnected()) {
				connectedUserName = session.getUser().getUsername();
				break;
			}
		}
		
		return connectedUserName;
	}
	
	
	/**
	 * Searches a copy of the list, so sessions added or removed meanwhile do not disturb the scan;
	 * returns the first session with the id, or null.
	 */
	public ClientSession getClientSession(int sessionId){
		Iterator iterator = new ArrayList<ClientSession>(clientSessionList).iterator();
		while (iterator.hasNext()){
			ClientSession session = (ClientSession)iterator.next();
			
			if (session != null){
				if (session.getSessionId() == sessionId){
					return session;
				}
			}
		}
		
		return null;
	}

	/**
	 * checkAliveClientSessions verifies if the client session is still
	 * valid.
	 */
	public void checkAliveClientSessions(){		
		
		// The index advances when verification succeeds or the session is still in its slot.
		// Otherwise a failed verification has removed that session and the same slot is read again.
		for (int i=0; i<clientSessionList.size(); ){
			ClientSession session = clientSessionList.get(i);
			
			if (session == null || session.verifyClientConnection() || clientSessionList.indexOf(session) == i) {
				i++;
			}
		}
	}
	
	/**
	 * The id is chosen first and is unique among current sessions; the add then happens under the
	 * list lock.
	 */
	public ClientSession createNewClientSession(){
		
		ClientSession clientSession = new ClientSession(generateSessionId());

		synchronized (clientSessionList) {
			clientSessionList.add(clientSession);
		}
		
		return clientSession;
		
	}
	
	/**
	 * Does nothing unless messageId is a broadcast id. Otherwise it builds one 5011 notice
	 * carrying the originator's user name (empty when there is none), the agent name, the message
	 * id and the body. It sends this unsolicited to every non-null session except the originator;
	 * if filling the message fails, this is logged and the message is still sent.
	 */
	public void notifyListeners(int notificationOrigin, String agentName, int messageId, byte[] messageBody, ClientSession originatorSession){
		
		if (!isBroadcastMessage(messageId))
			return;
			
		
		Message_5011 message = new Message_5011();
		
		try {
			message.setReturnMessage(0, new String[] {""}, notificationOrigin, originatorSession != null ? originatorSession.getUserName() : "", 
					agentName, messageId, messageBody);	
		} 
		catch (Exception e) {
			Log.write("Could not set return message for 5011.", e);
		}
		
		if (Log.isLoggingEnabled()) {
			String originatorUsername;
			
			if (originatorSession != null) {
				originatorUsername = originatorSession.getUserName();
			}
			else {
				originatorUsername = "null";
			}
			
			Log.write(MessageFormat.format("Broadcasting notification for datastore {0} from client session {1}.", 
					agentName,
					originatorUsername));			
		}
		
		// The header carries the negated unsolicited notification id and is sized from the message
		// built above.
		MsgHeader msgHeader = new MsgHeader(notificationOrigin, -MsgConst.MSG_UNSOLICITED_MODEL_CHANGED_NOTIFICATION, message.getSize());
		
		for (int i=0; i<clientSessionList.size(); i++){
			ClientSession session = clientSessionList.get(i);
			if (session != null && session != originatorSession){
				session.sendToClientUnsolicited(msgHeader, message);
			}
		}
	}
	
	public boolean isBroadcastMessage(int messageId){
		//Account for deletes 
		if (broadcastMessagesList == null)
			return false;
		
		// Compares against the absolute value, so for example -MSG_ADD_TARGET matches as
		// MSG_ADD_TARGET.
		for (int i=0; i<broadcastMessagesList.size(); i++){
			if (broadcastMessagesList.get(i).intValue() == Math.abs(messageId))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Draws values from 0 to 65534 until no current session holds the value. If 42 is drawn while
	 * a session already has id 42, another draw follows.
	 */
	private int generateSessionId(){
		SecureRandom randomNumber = new SecureRandom(); 
		int returnVal = -1;
		boolean searching = true;

		while(searching){
			returnVal = randomNumber.nextInt(65535);
			searching = (getClientSession(returnVal) != null);
		}
		
		return returnVal;
	}
	
	public void closeClientSession(ClientSession clientSession) {
		closeClientSession(clientSession, null);
	}
	
	/**
	 * Only a session actually removed from the list is shut down; otherwise an error is logged.
	 * When the last session goes, LDAP state is released: in auth-and-persistence mode the user
	 * handler is disposed and the user pool emptied, and in auth-only mode the shared LDAP
	 * connection is closed and cleared. Last, the client gets an unsolicited 5006 connection-lost
	 * notice if closedBy is non-empty, and the session is then closed.
	 */
	public void closeClientSession(ClientSession clientSession, String closedBy){
		if (Log.isLoggingEnabled()){ Log.write("Closing client session...");}
		
		boolean success = false;
		
		synchronized (clientSessionList) {
			success = clientSessionList.remove(clientSession);
		}
		
		if (success){
			//For Embedded AS we can empty user pool on receiving disconnect request
			//and clear out the cached user list as well when there are 0 connections
			
			//For Standalone LDAP AS we can empty user pool on receiving disconnect request
			//and clear out the cached user list and cached user dataEntry from persistence handler as well when there are 0 connections

			if (clientSessionList.size() == 0) {
				boolean ldapAuthAndPersist = isLDAPAuthAndPersistence();
				boolean ldapAuthOnly = isAuthOnlyASLDAP();

				if (ldapAuthAndPersist || ldapAuthOnly) {
					if (ldapAuthAndPersist) {
						IPersistenceHandler userHandler = PersistenceCoordinator.getInstance().getUserHandler();
						if (userHandler != null) {
							((UserLDAPPersistenceHandler)userHandler).dispose();
						}

						userPool.getUsers().clear();					
					}

					if (ldapAuthOnly) {
						LDAPConnection ldapConn = getLDAPConnectionForAuthOnly();
						if (ldapConn != null) {
							try {
								ldapConn.close();
							}
							catch (Exception e) {}

							if (Log.isLoggingEnabled()) { 
								Log.write("ConnectionManager -> closeClientSession: [AuthOnly] LDAP server connection disposed.");
							}
						}

						// setLDAPConnectionForAuthOnly stores values only in auth-only mode, which
						// holds inside this branch.
						setLDAPConnectionForAuthOnly(null);					
					}
				}
			}
									
			if (Log.isLoggingEnabled()){ Log.write("ClientSession removed.");}
			
			if (closedBy != null && closedBy.length() > 0) {
				Message_5006 message = new Message_5006();
				
				try {
					String text = MessageFormat.format(Messages.getString("ERROR_ACCESS_SERVER_TERMINATE_USER_SESSION"), closedBy);					
					message.setReturnMessage(0, new String[] {""}, "", 0, Message_5006.SERVER_CONNECTION_LOST, text);
				} 
				catch (Exception e) {
					Log.write("Could not set return message for Message_5006.SERVER_CONNECTION_LOST.", e);
				}
				
				MsgHeader msgHeader = new MsgHeader(0, -MsgConst.MSG_UNSOLICITED_ACCESS_SERVER_ERROR, message.getSize());				
				clientSession.sendToClientUnsolicited(msgHeader, message);				
			}
			
			clientSession.closeSession();
	
		}
		else{
			if (Log.isLoggingEnabled()){ Log.write("Error removing ClientSession.");}
		}
	}

	/**
	 * @return access server port number
	 */
	public int getListeningPort() {
		return accessServerPort;
	}
	
	/**
	 * @return listening host name
	 */
	public String getListeningHostName() {
		return listeningHostName;
	}

	/**
	 * @return ip address to be bound to
	 */
	public String getLocalHostName(){
		return localAddr;
	}	

	/**
	 * @return local port number
	 */
	public int getLocalPort(){
		return localPort;
	}

	/**
	 * @return the maximum number of ports which will be used if the specified port number is in use
	 */
	public int getLocalPortCount(){
		return localPortsCount;
	}
	
	/**
	 * @return the connection timeout value.
	 */
	public int getConnectionTimeOut(){
		return connectionTimeoutOverride;
	}	
	
	/**
	 * The time frequency which the monitor agent heartbeat should be sent.
	 * 
	 * @return the heartbeat interval
	 */
	public int getMonitorHeartBeatInterval(){
		return monitorHeartBeatInterval;
	}
	
	/**
	 * The time in milliseconds the monitor agent heartbeat should wait before timing out.
	 * 
	 * @return number of milliseconds
	 */
	public int getMonitorReadTimeout(){
		return monitorReadTimeout;
	}
	
	/**
	 * Forwards the agent's database type, platform, name, host and port (as text), together with
	 * the given login and metadata locator, to the monitor pool.
	 */
	public MonitorAgentConnection getMonitorAgentConnection(User user, Agent agent, String dbLoginNameOpen,
															String dbPasswordOpen,
															String userName, String metadataLocator,
															MonitorAgentListener monitorAgentListener) throws Exception {
		
		return monitorAgentPool.getConnection(metadataLocator, agent.getDatabaseTypeName(), dbLoginNameOpen, dbPasswordOpen, agent.getPlatformName(), 
												userName, agent.getAgentName(), Integer.toString(agent.getPort()), agent.getHostname(), monitorAgentListener);
	}

	public void removeMonitorAgentConnection(String hostName, int port, MonitorAgentListener monitorAgentListener) {
		// The port is turned into text, the same form getMonitorAgentConnection passes when
		// requesting connections.
		monitorAgentPool.removeConnection(hostName, Integer.toString(port), monitorAgentListener);
	}
	

	public void debugServer(PrintStream ps)
	{
		debugServer(ps, false);
	}
	
	/**
	 * In delimited mode the timestamp header and the monitor pool dump are left out. The index
	 * counts null slots too, so it matches positions in the list.
	 */
	public void debugServer(PrintStream ps, boolean delimited)
	{
		if (!delimited)
		{
			ps.println("!! time:" + System.currentTimeMillis());
			ps.println("   log:clientSessions size=" + clientSessionList.size());
		}
		
		int index = 0;
		Iterator iterator = new ArrayList<ClientSession>(clientSessionList).iterator();
		while (iterator.hasNext())
		{
			ClientSession cs = (ClientSession)iterator.next();
			if (cs != null)
			{
				cs.debugServer(ps,index, delimited);
			}
			index++;
		}
		
		if (!delimited)
		{
			monitorAgentPool.debugServer(ps);
		}
	}
	
	//LDAP-AS methods
    public boolean isLDAPAuthAndPersistence(){
    	// Read from the command line on every call rather than from ldapMode.
    	return CommandLineArguments.ldapAuthAndPersistence();
    }
    
    public boolean isStandAloneASLDAP() {
    	if (ldapMode == LDAP_MODE_STANDALONE_AS) {
    		return true;
    	}
    	
    	return false;
    }

    public boolean isAuthOnlyASLDAP() {
    	if (ldapMode == LDAP_MODE_LDAP_AUTH_ONLY) {
    		return true;
    	}
    	
    	return false;
    }
      
    /**
     * Any value other than the three LDAP modes becomes LDAP_MODE_NONE.
     */
    public void setLDAPMode(int mode) {
    	if (mode != LDAP_MODE_LDAP_AUTH_ONLY && 
			mode != LDAP_MODE_EMBEDDED_AS && 
			mode != LDAP_MODE_STANDALONE_AS) {
    		mode = LDAP_MODE_NONE;
    	}
		
    	ldapMode = mode;	
    }

    /**
     * Ignored unless the mode is auth-only, so in other modes nothing is stored, not even null.
     */
    public void setLDAPConnectionForAuthOnly(LDAPConnection ldapConnection) {
		if (ldapMode != LDAP_MODE_LDAP_AUTH_ONLY) {
			return;
		}

    	this.authOnlyLdapConnection = ldapConnection;
    }
    
    public LDAPConnection getLDAPConnectionForAuthOnly() {
    	return authOnlyLdapConnection;
    }
 
    /**
     * Standalone and auth-only modes are reported as they are set. Otherwise the command-line
     * auth-and-persistence flag decides between EMBEDDED_AS and NONE, so EMBEDDED_AS set only
     * through setLDAPMode reports NONE.
     */
    public int getASLDAPMode() {
    	if (ldapMode == LDAP_MODE_STANDALONE_AS ||
    		ldapMode == LDAP_MODE_LDAP_AUTH_ONLY) {
    		return ldapMode;
    	}
    	else if (isLDAPAuthAndPersistence()) {
    		return LDAP_MODE_EMBEDDED_AS;
    	}
    	
    	return LDAP_MODE_NONE;
    }

    public boolean isStartedListening() {
    	return startedListening;
    }
}
