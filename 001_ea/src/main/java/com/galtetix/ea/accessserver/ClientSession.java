package com.galtetix.ea.accessserver;

import com.galtetix.common.util.Encryptor;
import com.galtetix.ea.accessmanager.Agent;
import com.galtetix.ea.accessmanager.AgentAccess;
import com.galtetix.ea.accessmanager.AuditEventIF;
import com.galtetix.ea.accessmanager.AuditHelper;
import com.galtetix.ea.accessmanager.AuditLog;
import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.common.AccessManifest;
import com.galtetix.ea.accessserver.common.Debug;
import com.galtetix.ea.accessserver.common.Log;
import com.galtetix.ea.accessserver.common.PasswordUtils;
import com.galtetix.ea.accessserver.common.TCPConnection;
import com.galtetix.ea.accessserver.common.Utilities;
import com.galtetix.ea.accessserver.persistency.IPersistenceHandler;
import com.galtetix.ea.accessserver.persistency.PersistenceCoordinator;
import com.galtetix.ea.messaging.AgentRec;
import com.galtetix.ea.messaging.GroupMsg;
import com.galtetix.ea.messaging.Message;
import com.galtetix.ea.messaging.Message_5009;
import com.galtetix.ea.messaging.MsgConst;
import com.galtetix.ea.messaging.MsgGetUserInfo;
import com.galtetix.ea.messaging.MsgHeader;
import com.galtetix.ea.messaging.MsgInt;
import com.galtetix.ea.messaging.MsgSetOptions;
import com.galtetix.ea.messaging.RetAccessParameters;
import com.galtetix.ea.messaging.RetLoginRec2Extended;
import com.galtetix.ea.messaging.RetStatus;
import com.galtetix.ea.messaging.RetUserInfo;
import com.galtetix.ea.messaging.SingleString;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

/**
 * There is one ClientSession instance for each user logged into the Access server.
 */
public class ClientSession {

	private int sessionId; // The number of this client session
	private String userName; // The username associated with this client session

	/** The socket connection associated with this client session. */
	private TCPConnection clientLoginConnection;

	/** The unsolicited socket connection associated with this client session. */
	private TCPConnection unsolicitedClientConnection;

	/** All of this client session's agent connections. */
	private Vector<AgentConnection> agentConnectionsList;

	/** Pool of Worker threads processing this client session's messages. */
	private WorkersPool workersPool;

	/**
	 * Both stay 0 unless a type 15 login ran with the matching policy setting enabled.
	 */
	private int numFailed = 0;
	private long lastLoginTime = 0;

	private boolean closingSession = false;

	/**
	 * Constructor. Allocates a Workers Pool for client messages sent for agent
	 * processing.
	 */
	public ClientSession(int sessionId) {
		this.sessionId = sessionId;
		workersPool = new WorkersPool();
	}

	public int getSessionId() {
		return sessionId;
	}

	/**
	 * Returns the User object associated with this ClientSession.
	 */
	public User getUser() {
		// Looked up by name on every call; the session holds no User reference.
		return ConnectionManager.getInstance().getUser(userName);
	}

	public String getUserName() {
		return userName;
	}

	public WorkersPool getWorkersPool() {
		return workersPool;
	}

	/**
	 * Sets the clientLoginConnection variable.
	 */
	public void setClientLoginConnection(TCPConnection connection) {
		clientLoginConnection = connection;
	}

	/**
	 * Sets the unsolicitedClientConnection variable.
	 */
	public void setUnsolicitedClientConnection(TCPConnection connection) {
		unsolicitedClientConnection = connection;
	}

	/**
	 * Checks if passed in connection is the unsolicitedClientConnection
	 */
	public boolean isUnsolicitedClientConnection(TCPConnection connection) {
		// A null argument never matches, even when no unsolicited connection is set.
		if (connection != null && connection == unsolicitedClientConnection)
			return true;
		else
			return false;
	}

	/**
	 * Returns the AgentConnection with the given agent ID.
	 */
	public AgentConnection getAgentConnection(int agentConnectionID) {
		// Null before the agent handshake. The first connection with the matching id is returned.
		if (agentConnectionsList == null)
			return null;

		for (int i = 0; i < agentConnectionsList.size(); i++) {
			AgentConnection tmp = agentConnectionsList.get(i);
			if (tmp.getAgentID() == agentConnectionID)
				return tmp;
		}
		return null;
	}

	/**
	 * Returns the AgentConnection with the provided agentName from this
	 * clientSession's agent connections list.
	 */
	public AgentConnection getAgentConnection(String agentName) {
		if (agentConnectionsList != null) {
			for (int i = 0; i < agentConnectionsList.size(); i++) {
				AgentConnection tmp = agentConnectionsList.get(i);
				Agent tmpAgent = tmp.getAgent();
				// Connections whose agent is not set are skipped. Names are compared
				// case-sensitively.
				if (tmpAgent != null && tmpAgent.getAgentName().equals(agentName))
					return tmp;
			}
		}
		return null;
	}

	/**
	 * Returns the AgentConnection that matches the tcpAgentConnection from this
	 * clientSession's agent connections list.
	 */
	private AgentConnection getAgentConnection(TCPConnection tcpAgentConnection) {
		if (agentConnectionsList != null) {
			for (int i = 0; i < agentConnectionsList.size(); i++) {
				AgentConnection tmp = agentConnectionsList.get(i);
				if (tmp.getTCPAgentConnection() == tcpAgentConnection)
					return tmp;
			}
		}
		return null;
	}

	/**
	 * This method is called when a username and password are received from the
	 * client. It initializes the username associated with this client session
	 * and loads the User object with this username. If the user successfully
	 * logs in it applies the current password policy, resets the number of
	 * login failures, and updates the last login time. Returns true if user
	 * logs in, false otherwise.
	 *
	 * @param msgH
	 *            - the MsgHeader object containing the client's request.
	 * @param userName
	 *            - the user name (login)
	 * @param password
	 *            - the password.
	 * @param aClientLocale
	 *            - the client locale to use for translated messages.
	 * @param returnMessageId
	 *            - the message type used for error replies to the client.
	 * @return True if user logs in, False otherwise.
	 */
	public boolean initializeUser(MsgHeader msgH, String userName, String password, Locale aClientLocale, int returnMessageId, TCPConnection connection) throws Exception {

		// Set before loading so that getUser() and applyLoginPolicy can look the user up. It is
		// replaced at line 219 by the name held on the loaded User.
		this.userName = userName;
		User user = null;
		ConnectionManager connectionManager = ConnectionManager.getInstance();
		boolean isConnected = false;
		boolean doLogging = false;

		// In the LDAP modes logging is started here if it is not already open. It is stopped only
		// on paths where this method started it.
		if (connectionManager.isAuthOnlyASLDAP() || connectionManager.isLDAPAuthAndPersistence()) {
			if (!Log.isOpen()) {
				doLogging = true;
				Log.startLogging(false);
			}
		}

		try {
			// load the User object and associate it with
			// this client session.
			if (connectionManager.isVirtualMode())
				user = connectionManager.addVirtualUser(userName, password);
			else

				user = connectionManager.addUser(userName, password);

			if (user == null) {
				LocalizedErrorMessage errMsg = new LocalizedErrorMessage("INVALID_USERNAME_PASSWORD");
				errMsg.setLocale(aClientLocale);
				sendToClientError(msgH, -4, errMsg, returnMessageId, connection);
				if (doLogging)
					Log.stopLogging();
				return false;
			}

			this.userName = user.getUsername();
			if (Log.isLoggingEnabled()) {
				Log.write("Successfully loaded the user '" + user.getUsername() + "'.");
			}

			int messageID = msgH.msgType;

			// set the locale of the user
			user.setLocale(aClientLocale);

			// apply the permissions policy
			if (!User.getRoleManager().isOpPermittedToRole(messageID, user.getRole())) {
				LocalizedErrorMessage errMsg = new LocalizedErrorMessage("LOGIN_PERMISSIONS_NOT_SUFFICIENT");
				sendToClientError(msgH, -4, errMsg, returnMessageId, connection);
				AuditLog.write(AuditEventIF.AUDIT_USER_LOGIN_FAILED, Utilities.getOSUserName(), user.getUsername(), null, AuditEventIF.AUID_USER_LOGIN_INSUFFICIENT_PERMISSION, null, null);

				if (doLogging)
					Log.stopLogging();
				return false;
			}

			// Type 17 marks an already established connection. applyLoginPolicy then skips the
			// password-related checks.
			if (messageID == 17) {
				// trick the manager to believe that the
				// server has established the connection
				isConnected = true;
			}
			// apply the login policy
			if (!(connectionManager.isVirtualMode() || connectionManager.isLDAPAuthAndPersistence() || connectionManager.isAuthOnlyASLDAP())) {

				if (!applyLoginPolicy(msgH, isConnected, password, returnMessageId, connection))
					return false;
			}

			// only if login message
			if (messageID == 15) {
				// copy the user object's current state...
				User old_user = (User) user.clone();
				if (!(connectionManager.isLDAPAuthAndPersistence() || connectionManager.isAuthOnlyASLDAP())) {
					UserPolicy userPolicy = UserPolicy.getCurrentPolicy();

					UserPolicySetting showFailedAttemptsSetting = userPolicy.getSetting(UserPolicy.SHOW_LOGIN_FAILURES);
					UserPolicySetting showLastLoginSetting = userPolicy.getSetting(UserPolicy.SHOW_LAST_LOGIN);

					// READ number of login failures
					if (showFailedAttemptsSetting.getBoolValue()) {
						numFailed = user.getNumLoginFailures();
					}

					// READ TIME of last login
					if (showLastLoginSetting.getBoolValue()) {
						lastLoginTime = user.getTimeLastLogin();
					}

					// NO longer "New" account
					user.setAccountNew(false);
					// reset the number of login failures
					user.resetNumLoginFailures();

				}
				// update the last login time
				user.updateTimeLastLogin();

				IPersistenceHandler persistenceHandler = PersistenceCoordinator.getInstance().getUserHandler();
				LocalizedErrorMessage persistentStoreResult = null;
				try {
					persistenceHandler.update(user);
				} catch (Exception e) {
					persistentStoreResult = new LocalizedErrorMessage(e.toString());
				}
				// A failed save does not fail the login. It is only audited and logged, and true
				// is still returned.
				if (persistentStoreResult != null) {
					AuditLog.write(AuditEventIF.AUDIT_USER_ACCOUNT_MODIFY, user.getUsername(), AuditEventIF.AUID_USER_MODIFY_FAILED);

					if (Log.isLoggingEnabled())
						Log.write("ClientSession -> initializeUser: failed to update User '" + user + "'");
				} else {
					AuditLog.write(AuditEventIF.AUDIT_USER_ACCOUNT_MODIFY, user.getUsername(), AuditEventIF.AUID_USER_MODIFIED, old_user, user);

				}

				// succesful login
				AuditLog.write(AuditEventIF.AUDIT_USER_LOGIN_SUCCEED, user.getUsername(), AuditEventIF.AUID_USER_LOGIN_SUCCEEDED);
			} // end -- if (messageID == 15)
			if (Log.isLoggingEnabled())
				Log.write("User '" + user + "' logged in.");

		} catch (Exception e) {
			Log.write("Requested user ID not loadable:", e);
			LocalizedErrorMessage errMsg = new LocalizedErrorMessage("ERROR_LOADING_USER_PROFILE", e.getMessage());
			sendToClientError(msgH, -4, errMsg, returnMessageId, connection);

			AuditLog.write(AuditEventIF.AUDIT_USER_LOGIN_FAILED, Utilities.getOSUserName(), userName, null, AuditEventIF.AUID_USER_LOGIN_ERROR_READING_PROFILE, null, null);
		
			if (doLogging)
			    Log.stopLogging();	
			return false;
		}
		if (doLogging)
		    Log.stopLogging();
		return true;
	}

	public synchronized boolean initializeAgentConnection(MsgHeader msgH, String userName, int returnMessageId, TCPConnection connection) throws Exception {

		try {
			// get the User object associated with
			// this client session.
			User user = this.getUser();
			// now get the agents the user has access to
			// and initialize their connections.
			if (agentConnectionsList == null) {
				agentConnectionsList = new Vector<>();
				
				ConnectionManager connectionManager = ConnectionManager.getInstance(); 
				Agent[] agentsAccess = connectionManager.getUserAgents(user.getUsername());
			
				for (int i = 0; i < agentsAccess.length; i++) {
					// Null entries from the user's agent list are skipped and get no connection.
					if (agentsAccess[i] != null) {
						AgentConnection countedAgentConnection = new CountableAgentConnection(agentsAccess[i].getAgentName(), this);
						agentConnectionsList.add(countedAgentConnection);
					}

				}
			}
			if (Log.isLoggingEnabled())
				Log.write("AGENT_HANDSHAKE " + "for User '" + user + "' successful.");

		} catch (Exception e) {
			Log.write("AGENT_HANDSHAKE: Requested user ID not loadable:", e);
			LocalizedErrorMessage errMsg = new LocalizedErrorMessage("ERROR_LOADING_USER_PROFILE", e.getMessage());
			sendToClientError(msgH, -4, errMsg, returnMessageId, connection);

			AuditLog.write(AuditEventIF.AUDIT_USER_LOGIN_FAILED, Utilities.getOSUserName(), userName, null, AuditEventIF.AUID_USER_LOGIN_ERROR_READING_PROFILE, null, null);

			return false;
		}
		return true;
	}
	
	public void updateAgentConnections(Agent[] newAgentsList){
		// Before the first handshake the list is null, so this whole method does nothing.
		if(agentConnectionsList != null){
			if(Log.isLoggingEnabled())
				Log.write("ClientSession " + sessionId + " ->Updating agent connections list.");
			// The index only advances when nothing is removed, because remove() shifts later
			// elements down. For [A,B,C] against a new list holding only C, index 0 removes A,
			// then B, then keeps C, and the loop ends with [C].
			for(int i=0;i<agentConnectionsList.size();){
				AgentConnection toBeRemoved = agentConnectionsList.get(i);
				if(!containsAgent(newAgentsList, toBeRemoved.getAgentName())){
					//forceful close of connection
					toBeRemoved.forceCloseConnection();
					agentConnectionsList.remove(toBeRemoved);
				}else{
					i++;
				}
		
			}
			// Second pass: agents in the new list that have no connection yet get one. Null
			// entries are skipped, and existing connections are kept as they are.
			for(int i = 0; i< newAgentsList.length;i++){
				
				Agent currentAgent = newAgentsList[i];
				if(currentAgent != null){
				String currentAgentName = currentAgent.getAgentName();
				AgentConnection aConnection = this.getAgentConnection(currentAgentName);
				if(aConnection == null){
					aConnection = new CountableAgentConnection(currentAgentName, this);
					agentConnectionsList.add(aConnection);
				}
				}
			}
			
		
		}
	}
	
	private boolean containsAgent(Agent[] agentsList, String agentName){
		for(int i=0;i<agentsList.length;i++){
			Agent currentAgent = agentsList[i];
			if(currentAgent != null){
				// Null entries are skipped, and names are compared case-sensitively.
				if(currentAgent.getAgentName().equals(agentName))
					return true;
			}
		}	
		return false;
	}

	/**
	 * 
	 * This method will send the message to client application.
	 * 
	 * @param msgH
	 *            the message header.
	 * @param m
	 *            the message to send.
	 * @param aClientConnection
	 *            the client connection.
	 * 
	 */
	public void sendToClient(MsgHeader msgH, Message m, TCPConnection aClientConnection) throws Exception {
		// Nothing is sent and no error is raised when the connection is missing or its socket is
		// closed.
		if (aClientConnection != null && aClientConnection.isSocketOpen()) {
			ByteArrayOutputStream b_out = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(b_out);
			// create and obtain the
			// raw JDBDirector message
			m.sendMsg(out);
			this.sendResponseToClient(msgH, b_out.toByteArray(), aClientConnection);
		}
	}

	public void sendToClient(MsgHeader msgH, byte[] msg, TCPConnection aClientConnection) throws Exception {
		if (aClientConnection != null && aClientConnection.isSocketOpen())
			this.sendResponseToClient(msgH, msg, aClientConnection);
	}

	/**
	 * This method sends un-solicited message back to the client.
	 * 
	 */
	public boolean sendToClientUnsolicited(MsgHeader msgH, Message m) {
		boolean bSendSuccess = true;
		// make sure that the socket hasn't been closed
		if (unsolicitedClientConnection != null && unsolicitedClientConnection.isSocketOpen()) {
			try {
				// construct the client-bound response message...
				ByteArrayOutputStream b_out = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(b_out);
				m.sendMsg(out);

				byte[] writeBuffer = b_out.toByteArray();
				// get the output stream
				out = unsolicitedClientConnection.getOutputStream();
				synchronized (unsolicitedClientConnection) {
					// send the message header
					if (msgH != null) {
						// Only msgH.msgLen bytes of the buffer are sent. If msgLen is larger than
						// the serialized message, the write throws and the catch below drops the
						// unsolicited connection.
						msgH.sendMsgHeader(out);
						// send the message data
						out.write(writeBuffer, 0, msgH.msgLen);
					} else
						out.write(writeBuffer, 0, writeBuffer.length);
					out.flush();
					Debug.printMessage(msgH, writeBuffer);
				}

			} catch (Exception e) {
				Log.write("Exception in ClientSession->sendToClientUnsolicited:", e);
				// if any exception occurs the socket is closed
				try {
					// Close the connection
					unsolicitedClientConnection.close();
				} catch (Exception ex) {
				}
				// After a failure the field is null, so later calls take the else branch. They log
				// and return true; false comes only from a send that threw.
				unsolicitedClientConnection = null;
				bSendSuccess = false;
			}
		} else
			Log.write("ClientSession->sendToClientUnsolicited: " + "Unsolicited socket closed.");
		return bSendSuccess;
	}

	/**
	 * This method is called when we need to send an error message to the
	 * client. The error is skipped once if the client flagged its login
	 * connection not to receive it; otherwise it is translated for the user
	 * and sent.
	 * 
	 * @throws Exception
	 * @param status
	 *            the status code of the error.
	 * @param errMsg
	 *            the localized error description for the client
	 * @param returnMessageId
	 *            the message type of the reply.
	 */
	public void sendToClientError(MsgHeader msgH, int status, LocalizedErrorMessage errMsg, int returnMessageId, TCPConnection aClientConnection) throws Exception {

		// If the client closed the socket
		// we do not send error message to client - 
		// since this message is used only to send
		// connection lost/connection restored events to client
		// if client closed socket connection in order to stop getting
		// these events
		if(aClientConnection == clientLoginConnection && aClientConnection.doNotSendConnectionLostDisconnectToAPI())
		{
			// Reset the flag
			aClientConnection.flagDontSendConnectionLostDisconnectToAPI(false);
			return;
		}
		
		
		if (Log.isLoggingEnabled())
			Log.write("Sending error message \"" + errMsg.getKey() + ":" + errMsg.getDefaultError() + "\" to Client.");

		String responseToClient = null;
		User user = this.getUser();
		responseToClient = errMsg.getError(user);
		sendToClientError(msgH, status, responseToClient, returnMessageId, aClientConnection);

	}

	/**
	 * Errors do not need to be "wrapped". A single RetStatus message type
	 * contains all the necessary information to create an appropriate error
	 * message dialog
	 * 
	 * @param status
	 *            the status code of the error.
	 * @param errMsg
	 *            a string containing a user friendly error description for the
	 *            client
	 * @param returnMessageId
	 *            the message type of the reply.
	 */
	public void sendToClientError(MsgHeader msgH, int status, String errMsg, int returnMessageId, TCPConnection aClientConnection) throws Exception {
		if (Log.isLoggingEnabled())
			Log.write("Sending error message \"" + errMsg + "\" to Client.");
		RetStatus jdbdMsg = null;
		try {
			jdbdMsg = new RetStatus(status, errMsg);
		} catch (Exception e) {
			Log.write("Client send error: ", e);
		}
		// If the RetStatus cannot be built, the error is only logged and nothing reaches the
		// client.
		if (jdbdMsg != null && aClientConnection != null) {
			// construct the client-bound response message...
			msgH.msgType = returnMessageId;
			msgH.msgLen = jdbdMsg.getSize();
			sendToClientError(msgH, jdbdMsg, aClientConnection);
		}
	}

	public static void sendToClientError(MsgHeader msgH, Message m, TCPConnection aClientConnection) throws Exception {
		ByteArrayOutputStream b_out = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b_out);
		m.sendMsg(out);
		if (aClientConnection != null)
			sendResponseToClient(msgH, b_out.toByteArray(), aClientConnection);
	}

	public static void sendResponseToClient(MsgHeader msgH, byte[] msg, TCPConnection aClientConnection) throws Exception {
		DataOutputStream out = aClientConnection.getOutputStream();
		// The lock is on the connection's output stream, so header and body from concurrent
		// senders cannot interleave. Exactly msgH.msgLen bytes of msg are written, not msg.length,
		// so callers must set msgLen to the body size first. A null header sends the raw bytes
		// with no header.
		synchronized (out) {
			if (msgH != null) {
				msgH.sendMsgHeader(out);
				out.write(msg, 0, msgH.msgLen);
			} else
				out.write(msg, 0, msg.length);
			out.flush();
			Debug.printMessage(msgH, msg);
		}

	}

	/**
	 * This method is the reactor that responds to MSG_GET_ACCESS_PARAMETERS
	 * messages sent by clients attempting to connect to the Access server.
	 * 
	 * @throws Exception
	 */
	public void sendToClientAccessParams(MsgHeader msgH, TCPConnection connection) throws Exception {

		if (Log.isLoggingEnabled())
			Log.write("Server received a 'get access parameters' message.");

		// get the content of the message - agentName
		SingleString ss = new SingleString(connection.getInputStream());

		// check permissions
		if (!isOperationPermitted(msgH)) {
			// don't continue
			// inform user that permission was denied.
			LocalizedErrorMessage errMsg = new LocalizedErrorMessage("PERMISSION_DENIED", MsgConst.getQueryName(msgH.msgType));
			sendToClientError(msgH, -21, errMsg, MsgConst.RET_STATUS, connection);
			return;
		}

		// initialize access parameters
		String dbName = "";
		String dbLogin = "";
		String dbPassword = "";

		byte alwaysPromptDBUser = 0;
		byte editDBParamsDisallowed = 0;
		byte allowSaveDBParams = 1;
		byte allowViewDBParams = 0;

		// always send back to client the same messageID
		msgH.agentID = 0;
		// Negating the type means the original request type 14 appears as -14 in the test below.
		msgH.msgType = -msgH.msgType;

		// get the AgentAccess instance for the agent
		// requested in the message
		User user = getUser();
		AgentAccess agentAccess = user.getAgentAccess(ss.m_Str);
		if (agentAccess == null) {
			// this happens when the user cannot access
			// the requested agent, or if the agent does not exist
			LocalizedErrorMessage errMsg = new LocalizedErrorMessage("AGENT_NOT_FOUND");

			RetStatus statusMsg = new RetStatus(1, errMsg.getError(user));

			if (Log.isLoggingEnabled())
				Log.write("No such a agent: " + ss.m_Str);
			msgH.msgLen = statusMsg.getSize();
			sendToClient(msgH, statusMsg, connection);
			return;
		}

		if (Log.isLoggingEnabled())
			Log.write("Constructing return message for MSG_GET_ACCESS_PARAMETERS " + ss.m_Str);

		// initialize access parameters from AgentAccess
		alwaysPromptDBUser = (byte) (agentAccess.isEnterPasswordRequired() ? 1 : 0);
		allowViewDBParams = (byte) (agentAccess.isShowParametersAllowed() ? 1 : 0);
		editDBParamsDisallowed = (byte) (agentAccess.isEditParametersDisallowed() ? 1 : 0);
		// Holds 0 when saving is disallowed and 1 otherwise, matching its default of 1.
		allowSaveDBParams = (byte) (agentAccess.isSaveParametersDisallowed() ? 0 : 1);

		// create the reply message
		RetAccessParameters retAccessParams = null;

		// fill in access parameters if view parameters
		// is allowed or the request is message type 14
		if (agentAccess.isShowParametersAllowed() || msgH.msgType == -MsgConst.GET_ACCESS_PARAMETERS_FORCED) {

			dbName = agentAccess.getDatabase();

			dbLogin = agentAccess.getDBLogin();

			// True when either value is non-empty. With both empty, the reply is -5 and
			// alwaysPromptDBUser is forced to 1.
			if ((dbName + dbLogin).length() > 0) {

				dbPassword = agentAccess.getDBPassword();

				// create message with params and error=0
				retAccessParams = new RetAccessParameters(0, // create
																// successful
																// message
						"", dbName, dbLogin, dbPassword, allowViewDBParams, editDBParamsDisallowed, allowSaveDBParams, alwaysPromptDBUser);
			} else {
				// ALWAYS show dialog
				alwaysPromptDBUser = 1;
				// create message with params and error=prompt
				retAccessParams = new RetAccessParameters(-5, // display
																// dialog
																// always
						"", dbName, dbLogin, dbPassword, allowViewDBParams, editDBParamsDisallowed, allowSaveDBParams, alwaysPromptDBUser);

			} // end -- if ((dbName+dbLogin).length() > 0)
		} // end -- if (agentAccess.isShowParametersAllowed() ||
		// Reached when viewing is not allowed and the request is not type 14. The reply is -5 with
		// the database fields left empty.
		if (retAccessParams == null) {
			// create message with params and error=prompt
			retAccessParams = new RetAccessParameters(-5, // display
																// dialog always
					"", dbName, dbLogin, dbPassword, allowViewDBParams, editDBParamsDisallowed, allowSaveDBParams, alwaysPromptDBUser);

		} // end -- if (retAccessParams == null)

		// send response message
		msgH.msgLen = retAccessParams.getSize();
		this.sendToClient(msgH, retAccessParams, connection);

		if (Log.isLoggingEnabled())
			Log.write("Finished processing the 'get access parameters' message.");
	}

	public void sendToClientAgentTimeout(AgentConnection agentConnection, MsgHeader origMsgHeader, TCPConnection connection) {
		try {
			User user = getUser();
			LocalizedErrorMessage errMsg = new LocalizedErrorMessage("TIMEOUT_WAITING", agentConnection.getAgent().getAgentName());
			RetStatus statusMsg = new RetStatus(-15, errMsg.getError(user));
			// reply with message type 1 for the original agent
			MsgHeader msgH = new MsgHeader(origMsgHeader.agentID, MsgConst.RET_STATUS, statusMsg.getSize());
			if (Log.isLoggingEnabled())
				Log.write("Notifying client of agent timeout.");
			this.sendToClient(msgH, statusMsg, connection);
		} catch (Exception ex) {
			Log.write("Client send error: ", ex);
		}
	}

	/**
	 * This method processes an agent list request sent by a client
	 * attempting to connect to the Access server.
	 */
	public void sendToClientAgentList(MsgHeader msgH, TCPConnection connection) {

		// Get the user agent list
		User user = getUser();
		ConnectionManager connectionManager = ConnectionManager.getInstance();
		Agent[] agentsAccess = connectionManager.getUserAgents(user.getUsername());
		int numAgents =  agentsAccess == null ? 0 : agentsAccess.length;
		AgentRec[] agents = null;

		if (Log.isLoggingEnabled())
			Log.write("User '" + user.getUsername() + "' has access to " + numAgents + " agents.");

		// if there are agents, then construct the agent recs
		if (numAgents != 0) {
			Vector agentsVector = new Vector();
			// take the results and transform to usable form
			for (int i = 0; i < agentsAccess.length; i++) {
				// Null entries are logged and skipped, so the array sent can be shorter than
				// numAgents.
				if (agentsAccess[i] == null) {
					if (Log.isLoggingEnabled())
						Log.write("Could not find an agent for user: " + user.getUsername());
				} else {
					// get the agent access object for the current agent
					AgentAccess agentAccess = user.getAgentAccess(agentsAccess[i].getAgentName());
					agentsVector.addElement(new AgentRec(agentsAccess[i].getAgentID(), 
						agentsAccess[i].getAgentName(), 
						agentsAccess[i].getDescription(), 
						agentsAccess[i].getAgentType(), 
						agentsAccess[i].getPlatformName(), 
						agentsAccess[i].getProtocol(), 
						agentsAccess[i].getHostname(), 
						agentsAccess[i].getPort(), 
						agentsAccess[i].getDatabaseType(), 
						agentsAccess[i].getDatabaseTypeName(), 
						agentsAccess[i].getDMVersion(), 
						agentAccess.getTimeoutValue(), 
						agentsAccess[i].getSourceOrTarget(), 
						agentAccess.getNumberOfEvents(),
						agentAccess.getDirectionFlag(),
						agentsAccess[i].getConcurrentConfiguration()));
				}
			}
			// now fill an array
			agents = new AgentRec[agentsVector.size()];
			for (int i = 0; i < agentsVector.size(); i++)
				agents[i] = (AgentRec) agentsVector.elementAt(i);
		} // end -- if (numAgents != 0)

		// Get the version of the Access server
		String currentVersion = AccessManifest.getVersionString();	
		HashMap<String,String> capabilities = new HashMap<String,String>();	
		// if the version information could not be retrieved
		if (currentVersion == null)
			currentVersion = "unknown";
		
		capabilities.put("version", currentVersion);
		
		RetLoginRec2Extended loginreturn = null;
		try {
			loginreturn = new RetLoginRec2Extended(0,
											"",
											(agents == null ? 0 : agents.length), 
											agents,
											numFailed,
											lastLoginTime,
											currentVersion,
											capabilities);
			
		// set up the reply header
		msgH.msgType = MsgConst.RET_AGENT_LIST;
		msgH.msgLen = loginreturn.getSize();

		if (Log.isLoggingEnabled())
			Log.write("Sending reply to agent list request to client.");
		this.sendToClient(msgH, loginreturn, connection);
		} catch (Exception ex) {
			Log.write("Error sending reply on agent list request:", ex);
		}
	}

	/**
	 * This method processes an extended connection request sent by a
	 * client attempting to connect to the Access server.
	 */
	public void sendToClientLoginResponseExtended(MsgHeader msgH, TCPConnection connection) {

		
		AccessManifest am = new AccessManifest(null);	
		HashMap<String,String> capabilities = new HashMap<String,String>();	
		capabilities.put("MultiUserConfig" ,"1");
		capabilities.put("UnsolicitedConnectionSocket" ,"1");
		capabilities.put("EnhancedMonitoring" ,"1");
		capabilities.put("AccessServerCompatibilityID" ,Integer.toString(6));
		
		capabilities.put("ClientSessionId" ,Integer.toString(sessionId));
		capabilities.put("Version" ,am.getVersion());
		capabilities.put("Build" ,am.getBuildNo());
		
		//Check the mode
		ConnectionManager connectionManager = ConnectionManager.getInstance();
		int ldapMode = connectionManager.getASLDAPMode();
		capabilities.put("ldapMode" ,Integer.toString(ldapMode));
			
		RetLoginRec2Extended loginreturn = null;
		try {
			// The extended connect reply carries no agents. Clients get server features and the
			// session id through the capabilities map.
			loginreturn = new RetLoginRec2Extended(0,
											"",
											0,
											new AgentRec[0],
											numFailed,
											lastLoginTime,
											am.getVersion() + "." + am.getBuildNo(),
											capabilities);
			
		// set up the reply header
		msgH.msgType = MsgConst.RET_CONNECTION_OK_WITH_VERSION;
		msgH.msgLen = loginreturn.getSize();

		if (Log.isLoggingEnabled())
			Log.write("Sending reply to connection request to client.");
		this.sendToClient(msgH, loginreturn, connection);
		} catch (Exception ex) {
			Log.write("Error sending reply on connection request:", ex);
		}
	}

	/**
	 * This method is the reactor that responds to MSG_GET_USER_INFO messages
	 * sent by clients attempting to connect to the Access server.
	 * 
	 * @throws Exception
	 */
	public void sendToClientUserInfo(MsgHeader msgH, TCPConnection connection) throws Exception {

		if (Log.isLoggingEnabled())
			Log.write("Server received a get user info message.");

		// read the content of the message
		new MsgGetUserInfo(connection.getInputStream());
		// check permissions
		if (!isOperationPermitted(msgH)) {
			// don't continue
			// inform user that permission was denied.
			LocalizedErrorMessage errMsg = new LocalizedErrorMessage("PERMISSION_DENIED", MsgConst.getQueryName(msgH.msgType));
			sendToClientError(msgH, -21, errMsg, MsgConst.RET_STATUS, connection);
			return;
		}

		// get the user information
		User user = this.getUser();

		String userName = Encryptor.encryptAndEncode(user.getUsername());
		String userPass = PasswordUtils.getUserPassword(user);
		String userFullName = user.getFullName();
		String strRole = user.getRole();
		String userDescription = user.getDescription();
		byte manageAccess = user.isManageAccess() ? (byte) 1 : 0;

		if (Log.isLoggingEnabled())
			Log.write("Constructing return message for MSG_GET_USER_INFO " + user);

		// create the reply message
		msgH.msgType = -msgH.msgType;
		RetUserInfo rui = new RetUserInfo(0, // create successful message
				"", userName, userPass, userFullName, strRole, userDescription, manageAccess);

		msgH.agentID = 0; // always send back to client the same messageID

		msgH.msgLen = rui.getSize();

		if (Log.isLoggingEnabled())
			Log.write("Sending user's information response to client.");
		sendToClient(msgH, rui, connection);

		if (Log.isLoggingEnabled())
			Log.write("Finished processing the 'get user information' message.");
	}

	/**
	 * This method is the reactor that responds to user structure requests
	 * sent by clients attempting to connect to the Access server.
	 * 
	 * @throws Exception
	 */
	public void sendToClientUserStructure(MsgHeader msgH, TCPConnection connection) throws Exception {

		if (Log.isLoggingEnabled())
			Log.write("Message for server is a request for the user structure.");
		// check permissions
		if (!isOperationPermitted(msgH)) {
			// don't continue
			// inform user that permission was denied.
			LocalizedErrorMessage errMsg = new LocalizedErrorMessage("PERMISSION_DENIED", MsgConst.getQueryName(msgH.msgType));
			sendToClientError(msgH, -21, errMsg, MsgConst.RET_STATUS, connection);
			return;
		}

		User user = this.getUser();

		ByteArrayOutputStream b_out = new ByteArrayOutputStream();
		ObjectOutputStream o_out = new ObjectOutputStream(b_out);
		o_out.writeObject(user);
		// A null header sends the serialized User bytes with no message header.
		this.sendToClient(null, b_out.toByteArray(), connection);
	}

	/**
	 * This method is called in response to a version request. It sends the
	 * Access server version string to the client.
	 * 
	 * @throws Exception
	 */
	public void sendToClientVersion(MsgHeader msgH, TCPConnection connection) throws Exception {

		if (Log.isLoggingEnabled())
			Log.write("Message for server is a request for the Version.");

		// check permissions
		if (!isOperationPermitted(msgH)) {
			// don't continue
			// inform user that permission was denied.
			LocalizedErrorMessage errMsg = new LocalizedErrorMessage("PERMISSION_DENIED", MsgConst.getQueryName(msgH.msgType));
			sendToClientError(msgH, -21, errMsg, MsgConst.RET_STATUS, connection);
			return;
		}

		// construct the response
		SingleString version = new SingleString(new String(AccessServer.VERSION));
		version.setSize();

		// change prepare to send to client
		msgH.msgType = -msgH.msgType;
		msgH.agentID = 0; // always send back to client the same messageID

		msgH.msgLen = version.getSize();

		if (Log.isLoggingEnabled())
			Log.write("Sending user's information response to client.");
		sendToClient(msgH, version, connection);
	}

	/**
	 * This method is called in response to a connection test message.
	 * 
	 * @throws Exception
	 */
	public void sendToClientConnectionTest(MsgHeader msgH, TCPConnection connection) throws Exception {

		if (Log.isLoggingEnabled())
			Log.write("Message for server is a request to test the connection.");

		// construct the response
		RetStatus msg = new RetStatus(0, "");

		// change prepare to send to client
		msgH.msgType = -msgH.msgType;
		msgH.agentID = 0; // always send back to client the same messageID

		msgH.msgLen = msg.getSize();

		if (Log.isLoggingEnabled())
			Log.write("Sending valid connection.");
		sendToClient(msgH, msg, connection);
	}

	/**
	 * This method is the reactor that responds to messaging protocol version
	 * messages sent by clients attempting to connect to the Access server.
	 * 
	 * @throws Exception
	 */
	public void sendToClientProtocol(MsgHeader msgH, TCPConnection connection) throws Exception {

		// create the reply message
		RetStatus msg = null;

		try {
			// get the content of the message - requested protocol version
			MsgInt message = new MsgInt(connection.getInputStream());

			// check permissions
			if (!isOperationPermitted(msgH)) {
				// don't continue
				// inform user that permission was denied.
				LocalizedErrorMessage errMsg = new LocalizedErrorMessage("PERMISSION_DENIED", MsgConst.getQueryName(msgH.msgType));
				sendToClientError(msgH, -21, errMsg, MsgConst.RET_STATUS, connection);
				return;
			}

			// Only protocol version 1 is accepted. Any other value gets status 1 and leaves the
			// protocol unchanged.
			if (message.m_Int == 1) {
				// construct the response
				msg = new RetStatus(0, "");

				if (Log.isLoggingEnabled())
					Log.write("Use messaging protocol version 1");

			} else {
				// only protocol version 1 is supported,
				// so we do not change anything and
				// inform user of the unrecognized version.
				if (Log.isLoggingEnabled())
					Log.write("Unrecognized messaging protocol version " + message.m_Int);
				User user = this.getUser();
				LocalizedErrorMessage errMsg = new LocalizedErrorMessage("UNRECOGNIZED_MESSAGE_PROTOCOL", new Object[] { Integer.toString(message.m_Int) });
				msg = new RetStatus(1, errMsg.getError(user));
			}

		} catch (Exception e) {
			Log.write("Error switching messaging protocol:", e);
			User user = this.getUser();
			LocalizedErrorMessage errMsg = new LocalizedErrorMessage("ERROR_SWITCHING_PROTOCOL", e.getMessage());
			msg = new RetStatus(1, errMsg.getError(user));
			// The finally block still runs after this return, so the ERROR_SWITCHING_PROTOCOL
			// status built above is sent to the client.
			return;

		} finally {
			// no reply is built when permission was denied
			if (msg != null) {
				// always send back to client the same messageID
				msgH.agentID = 0;
				// The reply type is the negated request type, and it is set here so that every
				// path sharing the finally block gets the same type.
				msgH.msgType = -msgH.msgType;
				msgH.msgLen = msg.getSize();
				this.sendToClient(msgH, msg, connection);
			}
		}
	}

	/**
	 * This method is called when the server receives an unknown message type
	 * from the client. The message data is read and discarded, and an error
	 * is sent back to the client.
	 * 
	 * @param buffer
	 *            - buffer to read the discarded message data into
	 */
	public void sendToClientUnrecognizedServerMsg(MsgHeader msgH, byte[] buffer, TCPConnection connection) throws Exception {
		if (Log.isLoggingEnabled()) {
			Log.write("Server received an unknown message type. Message ID is: " + msgH.msgType + ".");
		}

		// read all msgH.msgLen bytes from the message, in chunks that fit the buffer
		try {
			// A negative length is rejected before any read. A length of 0 allocates an empty
			// buffer, but the loop never runs.
			if (msgH.msgLen < 0) {
				throw new IOException("Invalid message length " + msgH.msgLen);
			}
			if (buffer == null || buffer.length == 0) {
				buffer = new byte[Math.min(msgH.msgLen, 8192)];
			}
			// The body must be drained in full so that the next header read starts on a message
			// boundary. With a 8192-byte buffer and msgLen 20000, the chunks are 8192, 8192 and
			// 3616. readFully throws on an early end of stream, and that exception is rethrown.
			int remaining = msgH.msgLen;
			while (remaining > 0) {
				int chunk = Math.min(remaining, buffer.length);
				connection.getInputStream().readFully(buffer, 0, chunk);
				remaining -= chunk;
			}
		} catch (IOException IOEx) {
			Log.write("IO Error reading from client:", IOEx);
			throw IOEx;
		}

		if (Log.isLoggingEnabled()) {
			Log.write("Server read and discarded unknown message.");
		}

		// notify the client that the message type was not recognized
		LocalizedErrorMessage errMsg = new LocalizedErrorMessage("INVALID_MESSAGE_TYPE");
		sendToClientError(msgH, 1, errMsg, MsgConst.RET_STATUS, connection);
	}

	/**
	 * This method processes messages sent from the client to the server
	 * changing the logged in user's agent options (timeout, number of events
	 * and direction flag). The changes are saved to the persistent store and a
	 * status reply is sent to the client.
	 * 
	 * @throws Exception
	 */
	public void setAgentOption(MsgHeader msgH, TCPConnection connection) throws Exception {

		if (Log.isLoggingEnabled())
			Log.write("Server received a set agent option message.");
		// get the content of the message
		MsgSetOptions m = new MsgSetOptions(connection.getInputStream());

		if (!isOperationPermitted(msgH)) {
			// don't continue
			// inform user that permission was denied.
			LocalizedErrorMessage errMsg = new LocalizedErrorMessage("PERMISSION_DENIED", MsgConst.getQueryName(msgH.msgType));
			sendToClientError(msgH, -21, errMsg, MsgConst.RET_STATUS, connection);
			return;
		}

		// modify access for agent
		User user = this.getUser();

		// copy the user object's current state...
		User old_user = (User) user.clone();

		for (int i = 0; i < m.nAgents; i++) {
			AgentAccess aa = user.getAgentAccess(m.agentOptions[i].agentName);

			// Options for agents the user has no access to are skipped without any error.
			if (aa != null) {
				aa.setTimeoutValue(m.agentOptions[i].timeoutValue);
				aa.setNumberOfEvents(m.agentOptions[i].numberOfEvents);
				aa.setDirectionFlag(new Byte(m.agentOptions[i].directionFlag));
				// set socket timeout value (same as agent timeout)
				// Get Connection for Agent and update its timeout, so that changes
				// take place without a need to shutdown connection and reconnect
				AgentConnection conn = this.getAgentConnection(m.agentOptions[i].agentName);
				// A live connection gets the new timeout at once, without a reconnect.
				if (conn != null)
					try {
						conn.setSocketTimeout(aa.getTimeoutValue());
					} catch (Exception e) {
						Log.write("Set socket timeout failed.", e);
					}
			}

		} // end -- for (int i = 0; i < m.nAgents; i++)

		// write audit records for the changed agent access
		AuditLog.write(AuditHelper.getAuditRecordsAccessChanged(userName, old_user, user));

		// save the change to persistent store
		IPersistenceHandler persistenceHandler = PersistenceCoordinator.getInstance().getUserHandler();
		LocalizedErrorMessage persistentStoreResult = null;
		try {
			persistenceHandler.update(user);
		} catch (Exception e) {
			persistentStoreResult = new LocalizedErrorMessage(e.toString());
		}

		RetStatus messageToUI = null;

		if (persistentStoreResult != null) {
			// create the reply message for the client
			messageToUI = new RetStatus(-11, persistentStoreResult.getError(user));

			if (Log.isLoggingEnabled())
				Log.write("ClientSession -> setAgentOption, failed to update user: " + persistentStoreResult.getDefaultError());

		} else {
			AuditLog.write(AuditEventIF.AUDIT_USER_ACCOUNT_MODIFY, user.getUsername(), AuditEventIF.AUID_USER_MODIFIED, old_user, user);

			// set the GUI's reply message
			LocalizedErrorMessage errMsg = new LocalizedErrorMessage("OPTIONS_SAVED");
			messageToUI = new RetStatus(-12, // options
																// saved
																// successfully
					errMsg.getError(user));

			if (Log.isLoggingEnabled())
				Log.write("ClientSession -> setAgentOption: saved options for '" + user + "'.");

		}
		// The reply type is 1 whatever the request type was: -11 on a failed save, -12 on success.
		msgH.msgType = MsgConst.RET_STATUS; // always send back to client same messageID
		msgH.msgLen = messageToUI.getSize();

		if (Log.isLoggingEnabled())
			Log.write("Sending update options response to client.");
		sendToClient(msgH, messageToUI, connection);

		if (Log.isLoggingEnabled())
			Log.write("Finished processing set agent option message.");
	}

	/*
	 * Individual Message Permissions methods
	 */
	public boolean isMessageForMonitorAgent(MsgHeader msgH) {
		// monitor agent messages are between 4000 and 5000, exclusive
		if (msgH.msgType > 4000 && msgH.msgType < 5000) {
			return true;

		} else {
			return false;
		}
	}

	/**
	 * Checks a group message against the user's role permissions. If the
	 * operation is not permitted, a permission denied error is sent to the
	 * client.
	 */

	public boolean isGroupOperationPermitted(MsgHeader msgH, GroupMsg groupMessage, TCPConnection connection) throws Exception {

		boolean opIsOK = false;
		int deniedOperation = -1;
		// permissions only applied if user
		// successfully logged in
		User user = this.getUser();

		// With no loaded user, the denial is sent with deniedOperation still -1.
		if (user != null) {
			// the current operation is tested against
			// the user's role and permissions
			int result;
			try {
				RoleManager roleManager = (RoleManager) User.getRoleManager();
				result = roleManager.isGroupOpPermittedToRole(groupMessage, user.getRole());
			} catch (Exception e) {
				LocalizedErrorMessage errMsg = new LocalizedErrorMessage("CORRUPTED_GROUP_MESSAGE", e.getMessage());
				sendToClientError(msgH, 1, errMsg, MsgConst.RET_STATUS, connection);
				return false;
			}

			// act on the result
			switch (result) {
				case 1:
					opIsOK = true;
					break;

				default:
					opIsOK = false;
					deniedOperation = -result; // set to appropriate msgID
			} // end -- switch (result)
		} // end -- if (user != null)

		if (!opIsOK) {
			LocalizedErrorMessage errMsg = new LocalizedErrorMessage("PERMISSION_DENIED", MsgConst.getQueryName(deniedOperation));
			sendToClientError(msgH, -21, errMsg, MsgConst.RET_STATUS, connection);
		}
		// return the status of the operation
		return opIsOK;
	}

	public boolean isOperationPermitted(MsgHeader msgH) {
		boolean opIsOK = false;
		// Type 1016 must never reach this check.
		Utilities.dmAssert(MsgConst.MSG_GROUPMSG_TYPE != msgH.msgType);
		// permissions only applied if user
		// successfully logged in
		User user = this.getUser();

		// Without a loaded user, every operation is refused.
		if (user != null) {
			// the current operation is tested against
			// the user's role and permissions
			RoleManager roleManager = (RoleManager) User.getRoleManager();
			opIsOK = roleManager.isOpPermittedToRole(msgH.msgType, user.getRole());
		}
		// return the status of the operation
		return opIsOK;
	}

	/**
	 * 
	 * This method applies the login policy checks to the user: account
	 * expiry, lock and disable state, password match, required password
	 * change, password expiry and password complexity. If any of the checks
	 * fail, an appropriate error message is sent to the client and false is
	 * returned.
	 * 
	 * @throws Exception
	 * 
	 */

	private boolean applyLoginPolicy(MsgHeader msgH, boolean isconnected, String password, int returnMessageId, TCPConnection connection) throws Exception {

		User user = this.getUser();
		// An expired new account is locked and persisted before the lock check runs. It is
		// reported as expired on this attempt and as locked on later attempts.
		if (user.isNewAccountExpired()) {
			// Lock account
			user.setAccountLocked(true);
			// No longer new
			user.setAccountNew(false);
			
			IPersistenceHandler persistenceHandler = PersistenceCoordinator.getInstance().getUserHandler();
			// save the change to persistent store
			try {
				persistenceHandler.update(user);
			} catch (Exception e) {
				AuditLog.write(103, user.getUsername(), "AU0011");
			}
			
			
			
			LocalizedErrorMessage errMsg = new LocalizedErrorMessage("ACCOUNT_EXPIRED_AND_LOCKED");
			sendToClientError(msgH, -4, errMsg, returnMessageId, connection);

			AuditLog.write(107, user.getUsername(), "AU0024");
			AuditLog.write(113, user.getUsername(), "AU0025");
			return false;
		}

		// check for account locked
		if (user.isAccountLocked()) {
			LocalizedErrorMessage errMsg = new LocalizedErrorMessage("ACCOUNT_LOCKED_LOGIN_FAILURES");
			sendToClientError(msgH, -4, errMsg, returnMessageId, connection);

			AuditLog.write(AuditEventIF.AUDIT_USER_LOGIN_FAILED, user.getUsername(), AuditEventIF.AUID_LOGIN_FAILED_ACCOUNT_LOCKED);
			return false;
		}

		// check for suspended account
		if (user.isAccountDisabled()) {
			LocalizedErrorMessage errMsg = new LocalizedErrorMessage("ACCOUNT_DISABLED");
			sendToClientError(msgH, -4, errMsg, returnMessageId, connection);

			AuditLog.write(AuditEventIF.AUDIT_USER_LOGIN_FAILED, user.getUsername(), AuditEventIF.AUID_LOGIN_FAILED_ACCOUNT_DISABLED);
			return false;
		}

		// When isconnected is true (message type 17), the password, password-change, expiry and
		// complexity checks are all skipped. Expiry, lock and disable are still enforced above.
		if (!isconnected) {

			// password does not match
			if (!Encryptor.decryptedAndDecodedStringsEqual(password, PasswordUtils.getUserPassword(user))) {
				// increment the number of failed attempts
				user.updateNumLoginFailures();

				LocalizedErrorMessage errMsg = new LocalizedErrorMessage("INVALID_USERNAME_PASSWORD");
				sendToClientError(msgH, -4, errMsg, returnMessageId, connection);

				AuditLog.write(AuditEventIF.AUDIT_USER_LOGIN_FAILED, user.getUsername(), AuditEventIF.AUID_LOGIN_FAILED_INVALID_NAME_PASSWORD);

				// Check to see if login failures
				// exceed the maximum number of allowed login failures
				if (user.isExceededMaxLoginFailures()) {
					// Locks the account
					user.setAccountLocked(true);
					// Write event to audit log
					AuditLog.write(AuditEventIF.AUDIT_USER_ACCOUNT_LOCK, user.getUsername(), AuditEventIF.AUID_ACCOUNT_LOCKED_MAX);
				} // end -- if (user.isExceededMaxLoginFailures())

				// save the updated login failures to the persistent store
				IPersistenceHandler tempHandler = PersistenceCoordinator.getInstance().getUserHandler();
				// The failure count and lock are persisted even though the login is refused. A
				// persistence failure is only audited.
				if (tempHandler != null) {
					// save the change to persistent store
					try {
						tempHandler.update(user);
					} catch (Exception e) {
						AuditLog.write(AuditEventIF.AUDIT_USER_ACCOUNT_MODIFY, user.getUsername(), AuditEventIF.AUID_USER_MODIFY_FAILED);
					}
				}

				// End the method with a false return value
				return false;
			} // end -- password does not match

			// check for password change required
			if (user.isPasswordChangeRequired()) {
				LocalizedErrorMessage errMsg = new LocalizedErrorMessage("ACCOUNT_PASSWORD_EXPIRED");
				// A required change and an expired password send the same status -8 and text. Only
				// their audit codes differ.
				sendToClientError(msgH, -8, errMsg, returnMessageId, connection);

				AuditLog.write(AuditEventIF.AUDIT_USER_LOGIN_FAILED, user.getUsername(), AuditEventIF.AUID_LOGIN_FAILED_PASSWORD_CHANGE_REQUIRED);

				return false;
			} // end -- if (user.isPasswordChangeRequired())

			// check for expired password
			if (user.isPasswordExpired()) {
				LocalizedErrorMessage errMsg = new LocalizedErrorMessage("ACCOUNT_PASSWORD_EXPIRED");
				sendToClientError(msgH, -8, errMsg, returnMessageId, connection);

				AuditLog.write(113, user.getUsername(), "AU0030");

				return false;
			} // end -- if (user.isPasswordExpired())

			// now check cleartext password against the password policy
			try {
				UserPolicy userPolicy = UserPolicy.getCurrentPolicy();
				// Complexity is checked against the stored cleartext password. A policy violation
				// is sent with status -22.
				userPolicy.checkPwdComplexityPolicy(PasswordUtils.getUserPasswordOpen(user));
			} catch (UserPolicyException upe) {
				LocalizedErrorMessage errMsg = upe.getErrorMessage();
				sendToClientError(msgH, -22, errMsg, returnMessageId, connection);
				return false;
			}

		} // end -- if (!isconnected)
		// everything satisfies policy
		return true;
	}

	public boolean verifyClientConnection() {
		boolean bConnectionGood = true;

		// With an unsolicited connection, liveness is tested by sending it a -5009 message.
		// Otherwise only the login socket state is checked.
		if (unsolicitedClientConnection != null) {
			// try to send a connection verification message to the
			// client connected on the unsolicited socket
			Message_5009 verificationMessage = new Message_5009();

			try {
				verificationMessage.setReturnMessage(0, new String[] {""});
			} catch (Exception ex) {
				if (Log.isLoggingEnabled())
					Log.write("ClientSession: Error setReturnMessage for Message_5009:", ex);
			}

			MsgHeader msgH = new MsgHeader(0, // agentID
					-MsgConst.MSG_UNSOLICITED_PING_MC, // messageType
					verificationMessage.getSize()); // length

			bConnectionGood = sendToClientUnsolicited(msgH, // message header
					verificationMessage); // the message (no content)

		} else {
			// check to see if clientLoginConnection is still open
			if (clientLoginConnection == null || clientLoginConnection.getSocket() == null) {
				bConnectionGood = false;

			} else {
				if (!clientLoginConnection.isSocketOpen()) {
					// close client session
					// CLOSE EVERYTHING
					ConnectionManager.getInstance().closeClientSession(this);
					bConnectionGood = false;
				} // end -- if (!clientLoginConnection.isSocketOpen())
			} // end -- if (clientLoginConnection.getSocket() == null)
		} // end -- if (unsolicitedClientConnection != null)

		return bConnectionGood;
	}

	/**
	 * Closes the given TCPConnection object when a client closed event has
	 * occured which was not part of a session close.
	 */
	public void closeClientTcp(TCPConnection connectionToClose) throws Exception {
		closeClientTcp(connectionToClose, null);
	}

	/**
	 * Closes the given TCPConnection object when a client closed event has
	 * occured which was not part of a session close.
	 *
	 * Overloaded to also allow specifying the name of an associated agent. If
	 * this agentName param is non-null, the pending jobs of that agent's
	 * AgentConnection are cleaned and the given TCPConnection is closed,
	 * unless it is the login connection.
	 */
	public void closeClientTcp(TCPConnection connectionToClose, String agentNameAssociatedWithConnection) throws Exception {
		if (connectionToClose != null) {

			if (agentNameAssociatedWithConnection != null) {

				AgentConnection agentConn = getAgentConnection(agentNameAssociatedWithConnection);
				if (agentConn != null) {
					// With an agent name given, the login connection is never closed; only that
					// agent's queued jobs are removed. An unknown agent name does nothing.
					if (connectionToClose == clientLoginConnection) {
						// Do not close login connection - just clean out its
						// messages
						if (agentConn != null && workersPool != null) {
							workersPool.cleanJobsFor(agentConn);
						}
					} else {
						// First clean out the messages
						if (agentConn != null && workersPool != null) {
							workersPool.cleanJobsFor(agentConn);
						}
						// Close connection
						connectionToClose.close();
					}
				}
			} else {
				if (connectionToClose == clientLoginConnection) {
					// A close of the login connection triggers a full session close, unless
					// closeSession has already run, in which case only the socket is closed.
					if (!closingSession) {
						ConnectionManager.getInstance().closeClientSession(this);
					} else {
						// The connection can be closed - since remaining state
						// is already
						// cleared after sessionClose was called
						connectionToClose.close();
					}
				} else if (connectionToClose == unsolicitedClientConnection) {
					unsolicitedClientConnection.close();
					unsolicitedClientConnection = null;
				}
			}
		}
	}

	/**
	 * This method closes a client session.
	 * 
	 */
	public void closeSession() {

		// Set first so that closeClientTcp calls arriving during or after shutdown close only the
		// socket and do not request another session close.
		closingSession = true;
		if (clientLoginConnection != null) {
			// Each close swallows its own exception, so one failed close does not stop the agent
			// connections and the worker pool from being shut down.
			try{
			clientLoginConnection.close();
			}catch(Exception ex){}
		}
		if (unsolicitedClientConnection != null) {
			try{
			unsolicitedClientConnection.close();
			}catch(Exception ex){}
		}
		closeAgentConnections();
		closeWorkersPool();

	}

	/**
	 * Forcefully closes all of this client session's agent connections and
	 * clears the agent connections list.
	 */
	public void closeAgentConnections() {
		if (agentConnectionsList != null) {
			for (int i = 0; i < agentConnectionsList.size(); i++) {
				AgentConnection aConnection = agentConnectionsList.get(i);
				// forceful closing of connection 
				aConnection.forceCloseConnection();
			}
		} else {
			return;
		}
		agentConnectionsList.clear();
		// With the list null, a later initializeAgentConnection rebuilds it, and
		// updateAgentConnections does nothing.
		agentConnectionsList = null;
	}

	/**
	 * Closes the workerPool associated with this client session.
	 */
	public void closeWorkersPool() {

		if (workersPool != null) {
			workersPool.requestStop();
		}
		// After this, getWorkersPool() returns null.
		workersPool = null;
	}

	/**
	 * prints the internal state of this clientSession object into the given
	 * PrintStream.
	 * 
	 */
	public void debugServer(PrintStream ps, int index, boolean text) {
		String safeUserName = (userName == null ? "NULL" : userName);
		String clientLoginConnectionString = "[CLOSED]";
		String unsolicitedClientConnectionString = "[CLOSED]";
		if (clientLoginConnection != null && clientLoginConnection.getSocket() != null) {
			clientLoginConnectionString = clientLoginConnection.getSocket().getRemoteSocketAddress().toString();
		}
		if (unsolicitedClientConnection != null && unsolicitedClientConnection.getSocket() != null) {
			unsolicitedClientConnectionString = unsolicitedClientConnection.getSocket().getRemoteSocketAddress().toString();
		}

		if (!text) {
			ps.println("   -- clientSession[" + index + "]");
			ps.println("      -- sessionId:" + sessionId);
			ps.println("      -- user:" + safeUserName);
			ps.println("      -- loginConnection:" + clientLoginConnectionString);
			ps.println("      -- unsolicitedConnection:" + unsolicitedClientConnectionString);
			if (agentConnectionsList != null && agentConnectionsList.size() != 0) {
				int visibleIndex = 0;
				for (int i = 0; i < agentConnectionsList.size(); i++) {
					AgentConnection aConnection = agentConnectionsList.get(i);
					// Only connected agent connections are printed. visibleIndex counts the
					// printed ones, so the numbering has no gaps.
					if (aConnection.isConnected()) {
						aConnection.debugServer(ps, index, visibleIndex, text);
						visibleIndex++;
					}
				}
			} else {
				ps.println("      -- agentConnections:0");
			}
		} else {
			ps.println("SESSION," + index + "," + sessionId + "," + safeUserName + "," + clientLoginConnectionString + "," + unsolicitedClientConnectionString);
			if (agentConnectionsList != null && agentConnectionsList.size() > 0) {
				int visibleIndex = 0;
				for (int i = 0; i < agentConnectionsList.size(); i++) {
					AgentConnection aConnection = agentConnectionsList.get(i);
					if (aConnection.isConnected()) {
						aConnection.debugServer(ps, index, visibleIndex, text);
						visibleIndex++;
					}
				}
			}
		}
	}

	public TCPConnection getClientLoginConnection() {
		return clientLoginConnection;
	}

	public SocketAddress getClientSocketAddress() {
		// Requires a login connection with a socket; otherwise this throws NullPointerException.
		return clientLoginConnection.getSocket().getRemoteSocketAddress();
	}
}
