/*
 * Runs one client connection on its own thread. It reads framed messages, each opened by a
 * MsgHeader, and routes them by agent ID: ID 0 goes to the server-side switch in
 * handleMsgForServer, and any other ID goes to handleMsgForAgent, which buffers the body and
 * forwards it through the session's AgentConnection. Three pieces of state are shared by all
 * handlers: clientTcp, clientSession and msgBuffer. clientSession stays null until a connect
 * handshake, API handshake, login-with-locale or establish-session message creates or looks it up,
 * and most later handlers throw without it. The loop in run ends on socket close, EOF, a
 * disconnect request, or any error on a connection that is not a live unsolicited one; it then
 * closes the connection and disposes.
 */
package com.galtetix.ea.accessserver;

import com.galtetix.common.comms.v50.Comms;
import com.galtetix.ea.accessmanager.Agent;
import com.galtetix.ea.accessmanager.AuditEventIF;
import com.galtetix.ea.accessmanager.AuditLog;
import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.common.Debug;
import com.galtetix.ea.accessserver.common.Log;
import com.galtetix.ea.accessserver.common.TCPConnection;
import com.galtetix.ea.accessserver.common.Utilities;
import com.galtetix.ea.messaging.GroupMsg;
import com.galtetix.ea.messaging.Message;
import com.galtetix.ea.messaging.Message_1043;
import com.galtetix.ea.messaging.Message_1044;
import com.galtetix.ea.messaging.Message_1045;
import com.galtetix.ea.messaging.Message_48;
import com.galtetix.ea.messaging.Message_49;
import com.galtetix.ea.messaging.Message_7002;
import com.galtetix.ea.messaging.Message_901;
import com.galtetix.ea.messaging.Message_902;
import com.galtetix.ea.messaging.Message_903;
import com.galtetix.ea.messaging.Message_904;
import com.galtetix.ea.messaging.Message_905;
import com.galtetix.ea.messaging.Message_906;
import com.galtetix.ea.messaging.Message_907;
import com.galtetix.ea.messaging.Message_908;
import com.galtetix.ea.messaging.Message_910;
import com.galtetix.ea.messaging.Message_911;
import com.galtetix.ea.messaging.Message_912;
import com.galtetix.ea.messaging.Message_913;
import com.galtetix.ea.messaging.Message_914;
import com.galtetix.ea.messaging.Message_915;
import com.galtetix.ea.messaging.Message_916;
import com.galtetix.ea.messaging.Message_917;
import com.galtetix.ea.messaging.Message_918;
import com.galtetix.ea.messaging.Message_919;
import com.galtetix.ea.messaging.Message_920;
import com.galtetix.ea.messaging.Message_921;
import com.galtetix.ea.messaging.Message_922;
import com.galtetix.ea.messaging.Message_923;
import com.galtetix.ea.messaging.Message_924;
import com.galtetix.ea.messaging.Message_925;
import com.galtetix.ea.messaging.MsgChangePW;
import com.galtetix.ea.messaging.MsgConst;
import com.galtetix.ea.messaging.MsgEstablishConnectionSession;
import com.galtetix.ea.messaging.MsgHeader;
import com.galtetix.ea.messaging.MsgNegotiateEncryptionRequest;
import com.galtetix.ea.messaging.MsgNegotiateEncryptionResponse;
import com.galtetix.ea.messaging.MsgUserAccess;
import com.galtetix.ea.messaging.MsgUserAccessLocale;
import com.galtetix.ea.messaging.OutgoingGroupMsg;
import com.galtetix.ea.messaging.RetStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Locale;

/**
 * One instance serves exactly one TCPConnection. Start it with start() only after one of the
 * constructors has wrapped the socket or streams.
 */
public class TCPMessageThread extends Thread {

	/**
	 * Connection read by run and written by every reply path. dispose sets it to null once run
	 * finishes, so the getters return null or fail after that point.
	 */
	private TCPConnection clientTcp;
	// The client session
	private ClientSession clientSession;
	
	/**
	 * Starting capacity of msgBuffer. readStreamToMsgBuffer swaps in an array of exactly msgLen
	 * bytes when a body is longer than the current array or exceeds 10,000,000 bytes.
	 */
	private final static int INIT_BUF_SIZE = 1024;
	// Initial size of buffer for handling agent messages
	private byte[] msgBuffer = new byte[INIT_BUF_SIZE];

	/**
	 * Wraps raw streams rather than a socket, so the name gets an "/EmbeddedConnection" suffix
	 * instead of a remote address. Any failure is logged, whatever was opened is closed, and the
	 * exception is rethrown to the creator.
	 */
	public TCPMessageThread(InputStream in, OutputStream out)  throws Exception {
		super("TCPMessageThread-InOutStreams");
		if (Log.isLoggingEnabled())
			Log.write("Creating TCPMessageThread (" + getName() + ").");
		// If the TCPConnection constructor itself throws, clientTcp is still null, and the cleanup
		// below skips the close.
		try{
			this.clientTcp = new TCPConnection(in,out);
			setName(getName()+"/EmbeddedConnection");
			if (Log.isLoggingEnabled())
				Log.write("Accepted connection request.");
		} catch (Exception ex) {
			Log.write("TCPMessageThread thread terminating:", ex);
			// Only a connection that was actually created is closed; errors from closing are
			// swallowed so the original exception is the one rethrown.
			if (clientTcp != null) {
				try {
					closeClientTcp();
				} catch (Exception e) {
					// do nothing
				}
			}
			throw ex;
		}

	}

	/**
	 * Socket-based constructor. The thread name records the peer, for example
	 * "TCPMessageThread/From:hostname@5000", which is what the termination log lines print through
	 * getName().
	 */
	public TCPMessageThread(Socket labSocket) throws Exception {
		super("TCPMessageThread");
		if (Log.isLoggingEnabled())
			Log.write("Creating TCPMessageThread (" + getName() + ").");
		try{
			this.clientTcp = new TCPConnection(labSocket);
			SocketAddress lsa = labSocket.getRemoteSocketAddress();
			// InetSocketAddress gives host name and port separately; any other address type is
			// appended using its own string form.
			if(lsa instanceof InetSocketAddress){
				InetSocketAddress isa = (InetSocketAddress) lsa;
				setName(getName()+"/From:"+isa.getHostName()+"@"+isa.getPort());
			}
			else{
				setName(getName()+"/From:"+lsa);
			}
			if (Log.isLoggingEnabled())
				Log.write("Accepted connection request.");
		} catch (Exception ex) {
			// Same cleanup-and-rethrow contract as the stream constructor: the caller sees the
			// exception and no thread is left holding an open connection.
			Log.write("TCPMessageThread thread terminating:", ex);
			if (clientTcp != null) {
				try {
					closeClientTcp();
				} catch (Exception e) {
					// do nothing
				}
			}
			throw ex;
		}
	}

	/**
	 * Wraps data streams with no name change, logging or exception handling, so the thread keeps
	 * its default name.
	 */
	public TCPMessageThread(DataInputStream clientIn, DataOutputStream clientOut) {
		clientTcp = new TCPConnection(clientIn, clientOut);
	}

	/**
	 * Handles one message per loop pass. A SocketException or EOFException, or a
	 * DisconnectException raised by the DISCONNECT case, ends the loop quietly. Other exceptions
	 * end it unless this is a live unsolicited connection. Afterwards the connection is closed if
	 * still open, and dispose clears clientTcp.
	 */
	public void run() {

		while (clientTcp.isSocketOpen()) {
			// The header is read straight from the stream. Each handler must then consume exactly
			// the body bytes of its message type, or the next header read would start in the
			// middle of a body.
			try {
				// Listen for messages from the client
				DataInputStream cin = clientTcp.getInputStream();
				// Read the message header and message in the buffer
				MsgHeader msgH = new MsgHeader(cin);
				// Do we need to send the message to an agent or get something
				// only in the server?
				if (msgH.agentID == 0) {
					// Handled by the server itself
					handleMsgForServer(msgH);
				} else {
					// Send it to an agent
					handleMsgForAgent(msgH);
				}
			} catch (SocketException | EOFException e) {
				// this exception is a part of normal work of the application: 
				// - when the remote client was switched off
				if (Log.isLoggingEnabled()) {
					// Whether this is the session's unsolicited connection only changes the
					// wording of the log line; a missing session counts as not unsolicited.
					boolean unsolicitedConnection = (clientSession == null) ? false : clientSession.isUnsolicitedClientConnection(clientTcp);
					String userName = (clientSession == null) ? "NULL" : clientSession.getUserName();
					if(unsolicitedConnection)Log.write("'" + userName + "' terminating Unsolicited TCPMessageThread ("
								+ getName() + "): Socket CLOSED.");
					else Log.write("'" + userName + "' terminating Client TCPMessageThread ("
							+ getName() + "): Socket CLOSED.");
				}
				// The socket is already closed, so the loop exits; cleanup after the loop decides
				// whether a close is still needed.
				break;
			} catch (DisconnectException e) {
				// this exception is a part of normal work of the application: 
				// - when the disconnect is requested
				if (Log.isLoggingEnabled()) {
					String userName = (clientSession == null) ? "NULL" : clientSession.getUserName();
					Log.write("'" + userName + "' terminating TCPMessageThread ("
							+ getName() + ") on DISCONNECT");
				}
				// A permitted DISCONNECT was already audited in handleMsgForServer; here the loop
				// just exits.
				break;
			} catch (Exception ex) {
				// do general exception handling: 
				// - log and continue work,
				// - disconnect and terminate
				boolean unsolicitedConnection = (clientSession == null) ? false : clientSession.isUnsolicitedClientConnection(clientTcp);
				// The socket may be null for stream-based connections, which the check below
				// treats as not alive.
				Socket socket = clientTcp.getSocket();
				// Alive means connected with neither direction shut down. Only then can further
				// messages still be read and replies still be written.
				boolean socketAlive = socket != null && socket.isConnected() &&
				!socket.isInputShutdown() && !socket.isOutputShutdown();
				// Only an unsolicited connection with a live socket survives a general error.
				// Every login or agent connection ends on its first unexpected exception, and so
				// does any connection without a session.
				if (unsolicitedConnection && socketAlive) {
					// we have unsolicited connection that is not closed and can handle further errors
					// log the error and continue work
					if (Log.isLoggingEnabled()) {
						String userName = clientSession.getUserName();
						if (Log.isLoggingEnabled())
							Log.write("An error occurred during processing unsolicited message in TCPMessageThread ("
								+ getName() + ") for User: " + userName + " :" + ex.toString());
					}
				} else {
					if (Log.isLoggingEnabled()) {
						String userName = (clientSession == null) ? "NULL" : clientSession.getUserName();
						Log.write("'" + userName + "' terminating TCPMessageThread ("
								+ getName() + "): ");
					}
					// Non-recoverable case: the thread stops reading, and the post-loop code
					// closes the connection.
					break;
				}
			} // end try/catch
		} // end while

		// The socket may already be closed by a handler (for example, a rejected message size), so
		// a second close is skipped.
		if (clientTcp.isSocketOpen()) {
			closeClientTcp();
		}
		// Runs on every exit path of the loop, so clientTcp is always null once run returns.
		dispose();
 	}

 	/**
 	 * When a session exists, it is asked to close its own reference to this connection first, and
 	 * then the socket is closed directly if it is still open. Without a session, the socket is
 	 * closed directly. All exceptions are suppressed.
 	 */
 	private void closeClientTcp() {
		try {
			if (clientSession != null) {
				// close corresponding connection in the session
				clientSession.closeClientTcp(clientTcp);
				if(clientTcp.isSocketOpen()){
					clientTcp.close();
				}
			}
			else {
				clientTcp.close();
			}
		} catch (Exception e) {
			// report nothing
		} // end try/catch
 	}

	/**
	 * Public, so it can also be called from outside run. After it runs, clientTcp is null and the
	 * thread's interrupt flag is set.
	 */
	public void dispose() {
		clientTcp = null;
		interrupt();
	}

	/**
	 * Returns the local port of the underlying socket, which depends on the connection having a
	 * socket and on dispose not having run yet.
	 */
	public int getClientPort() {
		return clientTcp.getSocket().getLocalPort();
	}

	/**
	 * Null before a login or session-establishing message has set clientSession.
	 */
	public User getUser() {
		if (clientSession != null) {
			return clientSession.getUser();
		}
		else
			return null;
	}

	/**
	 * The Message_7002 body is read before the session check, so the stream stays aligned even
	 * when the method then throws. An agent ID with no connection in the session is silently
	 * ignored. Otherwise, pending work for that connection is removed from the session's worker
	 * pool before the connection itself is closed.
	 */
	private void handleAgentTimeoutDisconnect(MsgHeader msgH) throws Exception{
		if( Log.isLoggingEnabled() )
			Log.write("Server received disconnect agent which timed-out request.");
	
		Message_7002 msgTimeoutDisconnect = new Message_7002(clientTcp.getInputStream());
		int agentId = msgTimeoutDisconnect.getAgent_ID();
		if (clientSession == null) {
			throw new Exception ("handleAgentTimeoutDisconnect: Client Session is not defined");
		}
		AgentConnection connection = clientSession.getAgentConnection(agentId);
		if (connection != null)	 {
			clientSession.getWorkersPool().cleanJobsFor(connection);
			connection._closeImpl();
		}
	}

	/**
	 * Looks up the connection before reading the body. When the agent has no connection, an error
	 * naming the agent is sent and the body is not read. Otherwise, the buffered body is handed to
	 * the connection together with the session ID, wrapped in a fresh stream over msgBuffer.
	 */
	private void handleMsgForMonitorAgent(MsgHeader msgH) throws Exception{
		if (clientSession == null) {
			throw new Exception("handleMsgForMonitorAgent: Client Session is not defined");
		}
		final AgentConnection conn = clientSession.getAgentConnection(msgH.agentID);
		if (conn == null) {
			String name = Agent.nameOf(msgH.agentID);
			// Falls back to the numeric ID as text when the agent has no name, for example agent
			// ID 17 becomes "17" in the error.
			if(name == null || name.length() == 0) name = new StringBuilder().append(msgH.agentID).toString();
			LocalizedErrorMessage message = new LocalizedErrorMessage("NO_AGENT_DISCARD_MESSAGE", name);
			sendClientError(msgH, 1, message);
			return;
		} else if (!readStreamToMsgBuffer(msgH)) {
			return;
		}

		Debug.printMessage(msgH, msgBuffer);

		conn.processMessageForMonitorAgent(clientSession.getSessionId(), msgH, new DataInputStream(new ByteArrayInputStream(msgBuffer)));

	}

	/**
	 * Order of checks: session exists, then the monitor-agent route, then the body is buffered,
	 * then permission (group or single), then the agent connection exists, then the startup or
	 * connect-DB extras, and finally forwarding. Each failure returns without forwarding, and most
	 * send the client an error first.
	 */
	private void handleMsgForAgent(MsgHeader msgH) throws Exception{

		if (clientSession == null) {
			throw new Exception ("handleMsgForAgent: Client Session is not defined");
		}
		
		// Monitor-agent messages take a separate path that reads the body itself, so returning
		// here keeps the body from being read twice.
		if(clientSession.isMessageForMonitorAgent(msgH)){
			handleMsgForMonitorAgent(msgH);
			return;
		}else if(!readStreamToMsgBuffer(msgH))
			return;
		
		// group message
		if(MsgConst.MSG_GROUPMSG_TYPE == msgH.msgType) {
			// Group messages are parsed from the buffered body so their contents can be
			// permission-checked. The raw bytes in msgBuffer are still what gets forwarded.
			GroupMsg groupMsg = new OutgoingGroupMsg();
			try {
				groupMsg.recMsg(new DataInputStream(new ByteArrayInputStream(msgBuffer)));
			} catch (Exception e) {
				LocalizedErrorMessage message = null;
				// A LocalizedException carries its own localized error; any other parse failure is
				// reported as UNKNOWN_ERROR with the exception text.
				if (e instanceof LocalizedException) {
					LocalizedException le = (LocalizedException) e;
					message = le.getErrorMessage();
				} else {
					message = new LocalizedErrorMessage("UNKNOWN_ERROR", e.getMessage());
				}
				sendClientError(msgH, 1, message);
				return;
			}
			// A group message that is not permitted is dropped here with no reply sent from this
			// method.
			if(!clientSession.isGroupOperationPermitted(msgH, groupMsg, clientTcp)) return;
		} else if(!clientSession.isOperationPermitted(msgH)) {
				// Send error message: insufficient privileges for a user
				clientSession.sendToClientError(msgH, -21,
						new LocalizedErrorMessage("PERMISSION_DENIED", 
								MsgConst.getQueryName(msgH.msgType)),
						MsgConst.RET_STATUS, clientTcp);
				return;
		}
		
		
		AgentConnection  agentConnection = clientSession.getAgentConnection(msgH.agentID);
		
		// The session has no connection for this agent ID, so the already buffered body is
		// discarded and an error naming the agent is returned.
		if(agentConnection == null){
			String name = Agent.nameOf(msgH.agentID);
			if(name == null || name.length() == 0) name = new StringBuilder().append(msgH.agentID).toString();
			LocalizedErrorMessage message = new LocalizedErrorMessage("NO_AGENT_DISCARD_MESSAGE", name);
			sendClientError(msgH, 1, message);
			return;
		}
		
		// Both startup and connect-DB attach this thread's connection to the agent connection
		// before anything else. This happens even when the concurrent-user check below then
		// rejects the connect.
		if((msgH.msgType == MsgConst.MSG_STARTUP)
				|| (msgH.msgType == MsgConst.MSG_CONNECT_DB)){
			boolean connected=false;
			Agent agent = agentConnection.getAgent();
			if (Log.isLoggingEnabled())
				Log.write("Setting clientTcp to the agentConnection.");
			
			agentConnection.setTCPClientConnection(clientTcp);
			if(msgH.msgType == MsgConst.MSG_CONNECT_DB){
				// The thread name gains "/To:" plus the agent name, so later log lines identify
				// the target agent.
				setName(getName()+"/To:"+agent.getAgentName());
				// Applies only when the agent's concurrent configuration is 1. Users with the
				// TS_MONITOR role and sessions without a user skip the check. Any other user who
				// ConnectionManager reports as already connected to this agent gets an error, and
				// the message is not forwarded.
				if(agent.getConcurrentConfiguration() == 1){
		        	ConnectionManager manager = ConnectionManager.getInstance();
					User user = clientSession.getUser();
					if( user != null && !user.getRole().equals(RoleManager.TS_MONITOR)){
			        	boolean allowSameHostConnection = true;
						// allowSameHostConnection is passed as true to
						// ConnectionManager.isUserConnectedToAgent.
						connected = manager.isUserConnectedToAgent(clientSession, agent, allowSameHostConnection);
			        	if(connected){
			        		String name = clientSession.getUser().getUsername();
			    			LocalizedErrorMessage message = new LocalizedErrorMessage("MULTI_USER_CONFIG_DATASTORE_CONNECTED",new String[]{name,agent.getAgentName()});
			    			sendClientError(msgH, 1, message);
			        		return;
			        	}
					}
				}
			}
		}
		
		// The body is printed and then forwarded as raw bytes. The agent connection receives the
		// original header together with msgBuffer.
		Debug.printMessage(msgH, msgBuffer);

		// Actually forward the request to the agent
		agentConnection.forwardToAgent(msgH, msgBuffer);

	}

	/**
	 * Cases either delegate to a handler that reads its body and replies itself, or build a
	 * Message that reads its body from the stream and leave it in message. Those messages are
	 * processed and answered once, after the switch. The debug print gets a null buffer because no
	 * body has been read yet.
	 */
	private void handleMsgForServer(MsgHeader msgH) throws Exception{
		Debug.printMessage(msgH, null);
		Message message = null;
		switch (msgH.msgType) {
		//---------------------------------------------------------------------
		// Messages handled by the server
		//---------------------------------------------------------------------
			
		// obsolete messages
		case MsgConst.AGENT_LIST:
		// Obsolete types still have their bodies read into the buffer so the stream stays aligned.
		// They are then answered with status 1 and the UPGRADE_MANAGEMENT_CONSOLE error. A
		// rejected body instead ends in a closed connection.
		case MsgConst.AGENT_LIST_NEW:
		case MsgConst.LOGIN_EA31_EA: 
		case MsgConst.LOGIN_EA31_LV: 
		case MsgConst.LOGIN_EA31_CP: 
		case MsgConst.LOGIN_EA31_API: 
			if (!readStreamToMsgBuffer(msgH))
				break;
			handleObsoleteMessage(msgH, 1,
					"UPGRADE_MANAGEMENT_CONSOLE");
			break;

		// Only a session whose user is permitted to disconnect is audited and then ends through
		// DisconnectException, which run catches. Without a session or without permission, the
		// case falls through with no reply.
		case MsgConst.DISCONNECT:
			// disconnect request
			if (clientSession != null && clientSession.isOperationPermitted(msgH)) {
				AuditLog.write(AuditEventIF.AUDIT_USER_LOGOUT, Utilities.getOSUserName(), clientSession.getUser().getUsername(), null, "",
						null, null);
				throw new DisconnectException("disconnect requested.");
			}
			break;

		case MsgConst.MSG_GET_USER_INFO:
			handleMsgGetUserInfo(msgH);
			break;

		// Handled inline because processResponseWithReturn yields a separate reply message, which
		// is sent instead of the request object.
		case MsgConst.MSG_CHANGE_PW:
			{
				if (Log.isLoggingEnabled())
					Log.write("Server received a change password message.");
				MsgChangePW pwdMessage = new MsgChangePW(clientTcp.getInputStream());
				Message returnMessage = pwdMessage.processResponseWithReturn(msgH, getUser());
				sendToClient(msgH, returnMessage);
				break;
			}

		case MsgConst.USER_STRUCT:
			handleMsgUserStruct(msgH);
			break;

		case MsgConst.GET_ACCESS_PARAMETERS:
		// The normal and forced variants share one handler, and both require a session.
		case MsgConst.GET_ACCESS_PARAMETERS_FORCED:
			handleMsgGetAccessParams(msgH);
			break;
			
		// Creates the session and authenticates the user; no agent connections are set up here.
		case MsgConst.CONNECT_HANDSHAKE:
			// The msgH is checked and the connection established.
			handleConnectHandshake(msgH);
			break;
			
		// Creates the session and sets up both the user and the agent connections.
		case MsgConst.CONNECT_HANDSHAKE_API:
			//The connection request from API Server
			handleAPIConnectHandshake(msgH);
			break;
			
		// Needs a session that already exists, and sets up agent connections for it.
		case MsgConst.AGENT_HANDSHAKE:
			//The connection request from Management Console
			handleAgentHandshake(msgH);
			break;
			
		// The flag true makes the handler read the locale-carrying variant of the user access
		// message.
		case MsgConst.LOGIN_WITH_LOCALE:
			handleMsgAgentList(msgH, true);
			break;
			
		case MsgConst.VERSION:
			handleMsgVersion(msgH);
			break;

		case MsgConst.MESSAGING_PROTOCOL:
			handleMsgProtocol(msgH);
			break;
			
		case MsgConst.SET_AGENT_OPTION:
			handleMsgSetAgentOption(msgH);
			break;
			
		case MsgConst.SET_DEBUG_OPTIONS:
			if (Log.isLoggingEnabled())
				Log.write("Server received set debug options request.");
			// The Message_48 and Message_49 constructors read their own bodies; processing and the
			// reply happen after the switch.
			message = new Message_48(clientTcp.getInputStream());
			break;
			
		case MsgConst.GET_DEBUG_OPTIONS:
			if (Log.isLoggingEnabled())
				Log.write("Server received get debug options request.");
			message = new Message_49(clientTcp.getInputStream());
			break;
			
	    case MsgConst.CONNECTION_TEST:
	        handleMsgConnectionTest(msgH);
	        break;
		
		// Joins this connection to a session created earlier on another connection, rather than
		// creating a new one.
		case MsgConst.ESTABLISH_CONNECTION_SESSION:	
			// read connection session id from the message and attach this
			// connection to the existing clientSession object
			handleEstablishConnectionSession(msgH);
			break;
			
			case MsgConst.ESTABLISH_UNSOLICITED_MESSAGE_CONNECTION_SESSION:
				handleEstablishUnsolicitedMessageConnection(msgH);
				break;
			
			// May switch this connection to TLS after replying.
			case MsgConst.NEGOTIATE_ENCRYPTION:
	            handleNegotiateEncryption(msgH);	
	            break;
			
		//---------------------------------------------------------------------
		// Message for User Management
		//---------------------------------------------------------------------
		case MsgConst.MSG_CREATE_USER:
			if (Log.isLoggingEnabled())
				Log.write("Server received create user request.");
			message = new Message_901(clientTcp.getInputStream());
			break;
		case MsgConst.MSG_MODIFY_USER:
			if (Log.isLoggingEnabled())
				Log.write("Server received modify user request.");
			message = new Message_902(clientTcp.getInputStream());
			break;
		case MsgConst.MSG_COPY_USER:
			if (Log.isLoggingEnabled())
				Log.write("Server received copy user request.");
			message = new Message_903(clientTcp.getInputStream());
			break;
		case MsgConst.MSG_DELETE_USER:
			if (Log.isLoggingEnabled())
				Log.write("Server received delete user request.");
			message = new Message_904(clientTcp.getInputStream());
			break;

			//---------------------------------------------------------------------
			// Message for Agent Management
			//---------------------------------------------------------------------
		case MsgConst.MSG_CREATE_AGENT:
			if (Log.isLoggingEnabled())
				Log.write("Server received create agent request.");
			message = new Message_905(clientTcp.getInputStream());
			break;
		case MsgConst.MSG_MODIFY_AGENT:
			if (Log.isLoggingEnabled())
				Log.write("Server received modify agent request.");
			message = new Message_906(clientTcp.getInputStream());
			break;
		// Copy and rename both parse as Message_907, and only the rename flag set on it tells them
		// apart.
		case MsgConst.MSG_COPY_AGENT:
			if (Log.isLoggingEnabled())
				Log.write("Server received copy agent request.");
			message = new Message_907(clientTcp.getInputStream());
			((Message_907) message).setRename(false);
			break;
		case MsgConst.MSG_DELETE_AGENT:
			if (Log.isLoggingEnabled())
				Log.write("Server received delete agent request.");
			message = new Message_908(clientTcp.getInputStream());
			break;
		case MsgConst.MSG_RENAME_AGENT:
			if (Log.isLoggingEnabled())
				Log.write("Server received rename agent request.");
			message = new Message_907(clientTcp.getInputStream());
			((Message_907) message).setRename(true);
			break;

			//---------------------------------------------------------------------
			// Message for Agent Access Management
			//---------------------------------------------------------------------
		case MsgConst.MSG_ADD_USER_AGENT:
			if (Log.isLoggingEnabled())
				Log.write("Server received add agent access in user request.");
			message = new Message_910(clientTcp.getInputStream());
			break;
		case MsgConst.MSG_MODIFY_USER_AGENT:
			if (Log.isLoggingEnabled())
				Log.write("Server received modify agent access in user request.");
			message = new Message_911(clientTcp.getInputStream());
			break;
		case MsgConst.MSG_DELETE_USER_AGENT:
			if (Log.isLoggingEnabled())
				Log.write("Server received delete agent access in user request.");
			message = new Message_912(clientTcp.getInputStream());
			break;


			//---------------------------------------------------------------------
			// Messages for getting lists and properties
			//---------------------------------------------------------------------
		case MsgConst.MSG_GET_AGENT_LIST:
			if (Log.isLoggingEnabled())
				Log.write("Server received get agent list request.");
			message = new Message_913(clientTcp.getInputStream());
			break;
		case MsgConst.MSG_GET_USER_LIST:
			if (Log.isLoggingEnabled())
				Log.write("Server received get user list request.");
			message = new Message_914(clientTcp.getInputStream());
			break;
		case MsgConst.MSG_GET_USER_PROPERTIES:
			if (Log.isLoggingEnabled())
				Log.write("Server received get user properties request.");
			message = new Message_915(clientTcp.getInputStream());
			break;
		case MsgConst.MSG_GET_AGENT_PROPERTIES:
			if (Log.isLoggingEnabled())
				Log.write("Server received get agent properties request.");
			message = new Message_916(clientTcp.getInputStream());
			break;
		case MsgConst.MSG_GET_USER_AGENT_PROPERTIES:
			if (Log.isLoggingEnabled())
				Log.write("Server received get user agent properties request.");
			message = new Message_917(clientTcp.getInputStream());
			break;
		case MsgConst.MSG_GET_ACCESS_SERVER_POLICIES:
			if (Log.isLoggingEnabled())
				Log.write("Server received get access server policies request.");
			message = new Message_918(clientTcp.getInputStream());
			break;
		case MsgConst.MSG_SET_ACCESS_SERVER_POLICIES:
			if (Log.isLoggingEnabled())
				Log.write("Server received set access server policies request.");
			message = new Message_919(clientTcp.getInputStream());
			break;
		case MsgConst.MSG_PING_AGENT:
			if (Log.isLoggingEnabled())
				Log.write("Server received ping agent request.");
			message = new Message_920(clientTcp.getInputStream());
			break;
		case MsgConst.MSG_GET_ACCESS_SERVER_LOG_EVENTS:
			if (Log.isLoggingEnabled())
				Log.write("Server received get log events request.");
			message = new Message_921(clientTcp.getInputStream());
			break;
		case MsgConst.MSG_CLEAR_ACCESS_SERVER_LOG_EVENTS:
			if (Log.isLoggingEnabled())
				Log.write("Server received clear log events request.");
			message = new Message_922(clientTcp.getInputStream());
			break;

			//Additional Messages
		case MsgConst.MSG_VERIFY_LOCALHOST:
			if (Log.isLoggingEnabled())
				Log.write("Server received verify localhost request.");
			message = new Message_923(clientTcp.getInputStream());
			break;
		case MsgConst.MSG_DEBUG_SERVER:
			if (Log.isLoggingEnabled())
				Log.write("Server received debug server request.");
			message = new Message_924(clientTcp.getInputStream());
			break;

		case MsgConst.MSG_TERMINATE_USER_CONNECTION:
			if (Log.isLoggingEnabled())
				Log.write("Server received terminate user request.");
			message = new Message_925(clientTcp.getInputStream());
			break;

		// Writes the stop audit entry and then ends the whole JVM with exit code 0. No reply is
		// sent, and the break is never reached.
		case MsgConst.MSG_SHUTDOWN_SERVER:
			if (Log.isLoggingEnabled())
				Log.write("Server received a shutdown request.");
			AuditLog.write(AuditEventIF.AUDIT_ACCESS_SERVER_STOP, Utilities.getOSUserName());
			System.exit(0);
			break;
			
		case MsgConst.MSG_COLLECT_DIAGNOSTICS:
			if (Log.isLoggingEnabled())
				Log.write("Server received collect diagnostics request.");
			message= new Message_1043(clientTcp.getInputStream());
			break;
		
		// File-transfer messages are parsed without any log line, unlike the other management
		// cases.
		case MsgConst.MSG_TRANSFER_FILE:
			message= new Message_1044(clientTcp.getInputStream());
			break;
			
		case MsgConst.MSG_TRANSFER_FILE_COMPLETE:
			message= new Message_1045(clientTcp.getInputStream());
			break;

		// Routed through the monitor-agent path even though the header's agent ID is 0, so a
		// session is required and the body is buffered there.
		case MsgConst.MSG_GET_PERFORMANCE_DATA:
			handleMsgForMonitorAgent(msgH);
			break;
			
		// disconnect an agent connection that timed out
		case MsgConst.TIMEOUT_DISCONNECT:
			handleAgentTimeoutDisconnect(msgH);
			break;
			
		// Unknown types are passed to the session together with the current msgBuffer, and a
		// missing session throws.
		default:
			handleUnrecognizedServerMsg(msgH);
			break;
		}
		// Only cases that built a Message reach this point. processResponse receives getUser(),
		// which is null before login, and the processed message is sent back on this connection.
		if (message != null) 
		    {
		    message.processResponse(msgH,this.getUser());
			sendToClient(msgH, message);
		    }
	}

	/**
	 * Reads a MsgUserAccess without locale. The body is consumed first, and then a missing session
	 * throws. When the role check or agent setup fails, initializeAgentConnections has already
	 * replied, so the method returns without sending the login response.
	 */
	private void handleAgentHandshake(MsgHeader msgH) throws Exception {

		if (Log.isLoggingEnabled())
			Log.write("Server received agent connection request.");

		try {
			MsgUserAccess msgUserAccess = new MsgUserAccess(clientTcp.getInputStream());

			if (clientSession == null) {
				throw new Exception("Handle Agent Handshake: Client Session is not defined");
			}

			// Create agent connection here, store it in clientSession and check role permission
			if (!initializeAgentConnections(msgUserAccess, msgH, MsgConst.RET_CONNECTION_OK_WITH_VERSION)) return;
		} catch (Exception ex) {
			Log.write("Error receiving connection request message:", ex);
			throw ex;
		}
		
		// Send response: the response is UserAndAgent response
		clientSession.sendToClientLoginResponseExtended(msgH, clientTcp);
	}

	/**
	 * Each API handshake replaces clientSession with a new session that owns this connection as
	 * its login connection. User initialization must succeed before agent connections are created.
	 * Each failing step sends its own error and returns.
	 */
	private void handleAPIConnectHandshake(MsgHeader msgH) throws Exception {

		if (Log.isLoggingEnabled())
			Log.write("Server received connection request from API.");

		try {
			MsgUserAccess msgUserAccess = new MsgUserAccessLocale(clientTcp.getInputStream());

			// Get a new session object
			clientSession = ConnectionManager.getInstance().createNewClientSession();
			clientSession.setClientLoginConnection(clientTcp);

			if( ! initializeUser(msgUserAccess, msgH, MsgConst.RET_CONNECTION_OK_WITH_VERSION)) return;
			
			if( ! initializeAgentConnections(msgUserAccess, msgH, MsgConst.RET_CONNECTION_OK_WITH_VERSION)) return;
		} catch (Exception ex) {
			Log.write("Error receiving connection request message:", ex);
			throw ex;
		}

		// Send response: the response is UserAndAgent response
		clientSession.sendToClientLoginResponseExtended(msgH, clientTcp);
	}

	/**
	 * Encryption is used only when the client's byte is exactly 1 and Comms reports TLS as
	 * enabled. The reply is serialized into a byte buffer first so the header can carry its exact
	 * length, and its type is the negated request type. TLS is switched on only after the reply is
	 * flushed, so the reply itself goes out unencrypted.
	 */
	private void handleNegotiateEncryption(MsgHeader msgH) throws Exception {

		if (Log.isLoggingEnabled())
			Log.write("Server received negotiate encryption request.");

		// Read NegotiatedEncryption request
		MsgNegotiateEncryptionRequest msgNegotiateEncryptionRequest = 
			new MsgNegotiateEncryptionRequest(clientTcp.getInputStream());

		byte wantEncryptionByte = msgNegotiateEncryptionRequest.getWantEncryption();
		// Determine if client wants encryption and server provides encryption
		boolean wantEncryption = (wantEncryptionByte == 1);
			
		boolean useEncryption = wantEncryption && Comms.isTlsEnabled();
		byte useEncryptionByte = useEncryption ? (byte) 1 : (byte) 0;
		
		MsgNegotiateEncryptionResponse msgNegotiateEncryptionResponse = 
			new MsgNegotiateEncryptionResponse(0, useEncryptionByte);
		
		// send negotiated encryption response
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		msgNegotiateEncryptionResponse.sendMsg(new DataOutputStream(bout));

		// A request of type t is answered with type -t, and msgLen becomes the serialized size.
		msgH.msgType = -(msgH.msgType);
		msgH.msgLen = (bout.size());
   		msgH.sendMsgHeader(clientTcp.getOutputStream());
   		clientTcp.getOutputStream().write(bout.toByteArray());
   		clientTcp.getOutputStream().flush();
   		if(useEncryption)
   		   clientTcp.enableServerTls();
	}
	
	/**
	 * Creates a new session and authenticates the user on it. No agent connections are created
	 * here, so agent traffic later needs the agent handshake or its own setup. On failure,
	 * initializeUser has already replied, so no login response follows.
	 */
	private void handleConnectHandshake(MsgHeader msgH) throws Exception {

		if (Log.isLoggingEnabled())
			Log.write("Server received connection request.");

		try {
			MsgUserAccess msgUserAccess = new MsgUserAccessLocale(clientTcp.getInputStream());

			if (Log.isLoggingEnabled())
				Log.write("Got Session id with connect handshake");

			// The client asks for connection. Get a new session 
			clientSession = ConnectionManager.getInstance().createNewClientSession();
			clientSession.setClientLoginConnection(clientTcp);

			if (Log.isLoggingEnabled())
				Log.write("Connect handshake, created ClientSession with id: " + clientSession.getSessionId());
			
	        if( ! initializeUser(msgUserAccess, msgH, MsgConst.RET_CONNECTION_OK_WITH_VERSION)) return;
		} catch (Exception ex) {
			Log.write("Error receiving connection request message:", ex);
			throw ex;
		}

		// Send response: the response is UserAndAgent response
		clientSession.sendToClientLoginResponseExtended(msgH, clientTcp);
	}

	/**
	 * The session ID arrives as text and must parse as an int. A parse failure is logged and
	 * rethrown, and run then ends this connection. An ID of -1, or an ID unknown to
	 * ConnectionManager, is answered with CANNOT_ESTABLISH_CONNECTION and closes the connection.
	 * On success, this thread shares the existing session.
	 */
	private void handleEstablishConnectionSession(MsgHeader msgH) throws Exception {

		if (Log.isLoggingEnabled())
			Log.write("Received establish connection session message.");

		MsgEstablishConnectionSession message = null;
		try {
			message = new MsgEstablishConnectionSession(clientTcp.getInputStream());
			String sessionId = message.getSessionId();
			int sId = Integer.parseInt(sessionId);
			if (sId == -1) {
				if (Log.isLoggingEnabled())
					Log.write("Failed to establish session: received invalid session id: " + sId);
				LocalizedErrorMessage errMessage = new LocalizedErrorMessage("CANNOT_ESTABLISH_CONNECTION");
				sendClientError(msgH, 1, errMessage);
				closeClientTcp();
				return;
			}
			clientSession = ConnectionManager.getInstance().getClientSession(sId);
			if (clientSession == null) {
				if (Log.isLoggingEnabled())
					Log.write("Failed to find Client Session by id: " + sId);
				LocalizedErrorMessage errMessage = new LocalizedErrorMessage("CANNOT_ESTABLISH_CONNECTION");
				sendClientError(msgH, 1, errMessage);
				closeClientTcp();
				return;
			}
			if (Log.isLoggingEnabled())
				Log.write("Established session for Client Connection, session id: " + clientSession.getSessionId());
			// Status 0 with empty text signals success. The reply is addressed to the server
			// (agent ID 0), carries the negated request type, and its length comes from the
			// message's own size.
			message.setReturnMessage(0, ""); // success
			// send the message back to the GUI
			msgH.agentID = 0;
			msgH.msgType = -msgH.msgType;
			msgH.msgLen = message.getSize();
			sendToClient(msgH, message);
		} catch (Exception ex) {
			Log.write("Error receiving establish connection session: " + ex);
			throw ex;
		}
	}
	
	// Registers this connection as the unsolicited message connection of an existing session
	private void handleEstablishUnsolicitedMessageConnection(MsgHeader msgH) throws Exception {
		MsgEstablishConnectionSession message = null;
		// read message from client and send response message back 
		message = new MsgEstablishConnectionSession(clientTcp.getInputStream());
		if (Log.isLoggingEnabled())
			Log.write("Received an establish unsolicited connection.");
		// The "/Unsolicited" suffix is added before the session ID is validated, so rejected
		// attempts also carry it in their logs.
		setName(getName()+"/Unsolicited");
		// Get the session id from message.
		String sessionId = message.getSessionId();
		// No local try around the parse: a non-numeric ID propagates to run, which ends the
		// connection because no session has been set yet.
		int sId = Integer.parseInt(sessionId);
		if (sId == -1) {
			if (Log.isLoggingEnabled())
				Log.write("Failed to establish session: received invalid session id: " + sId);
			LocalizedErrorMessage errMessage = new LocalizedErrorMessage("CANNOT_ESTABLISH_CONNECTION");
			sendClientError(msgH, 1, errMessage);
			closeClientTcp();
			return;
		}
		clientSession = ConnectionManager.getInstance().getClientSession(sId);
		if (clientSession == null) {
			if (Log.isLoggingEnabled())
				Log.write("Failed to find ClientSession by id: " + sId);
			LocalizedErrorMessage errMessage = new LocalizedErrorMessage("CANNOT_ESTABLISH_CONNECTION");
			sendClientError(msgH, 1, errMessage);
			closeClientTcp();
			return;
		}
		// From here on, clientSession.isUnsolicitedClientConnection(clientTcp) is what lets run
		// keep this thread alive after general errors.
		clientSession.setUnsolicitedClientConnection(clientTcp);
		if (Log.isLoggingEnabled()) {
			Log.write("Established session for Client Connection, session id: " + clientSession.getSessionId());
		}
		message.setReturnMessage(0, "");
		// send the message back to the GUI
		msgH.agentID = 0;
		msgH.msgType = -msgH.msgType;
		msgH.msgLen = message.getSize();
		sendToClient(msgH, message);
	}

	/**
	 * The access message is always read, so the body is consumed even when the thread already has
	 * a session. Only a thread without a session creates one and authenticates the user; an
	 * existing session just receives the agent list again.
	 */
	private void handleMsgAgentList(MsgHeader msgH, boolean loginWithLocale) throws Exception {

		if (Log.isLoggingEnabled())
			Log.write("Message for server is a request for the list of agents.");
		MsgUserAccess msgUserAccess;

		try {
			if (loginWithLocale) {
				msgUserAccess = new MsgUserAccessLocale(clientTcp.getInputStream());
			} else {
				msgUserAccess = new MsgUserAccess(clientTcp.getInputStream());
			}
		} catch (Exception ex) {
			Log.write("Error receiving Agent List message: " + ex);
			throw ex;
		}

		boolean alreadyConnected = (clientSession != null);
		// get a new ClientSession object if not connected yet
		if (clientSession == null) {
			clientSession = ConnectionManager.getInstance().createNewClientSession();
			clientSession.setClientLoginConnection(clientTcp);
		}
		if( !alreadyConnected) {
            // Passes 1 as the message ID for any error reply, where the handshakes pass
            // RET_CONNECTION_OK_WITH_VERSION.
            if( ! initializeUser(msgUserAccess, msgH, 1)) return;
		}
		
		// Now create and send response message
		clientSession.sendToClientAgentList(msgH, clientTcp);

	}

	/**
	 * This and the following simple handlers only check that a session exists and then delegate
	 * the whole reply to it. Throwing without a session ends the connection in run.
	 */
	private void handleMsgUserStruct(MsgHeader msgH) throws Exception {
		if (clientSession == null) {
			throw new Exception ("handleMsgUserStruct: Client Session is not defined");
		}
		clientSession.sendToClientUserStructure(msgH, clientTcp);
	}

	private void handleMsgVersion(MsgHeader msgH) throws Exception {
		if (clientSession == null) {
			throw new Exception("handleMsgVersion: Client Session is not defined");
		}
		clientSession.sendToClientVersion(msgH, clientTcp);
	}
	
	private void handleMsgProtocol(MsgHeader msgH) throws Exception {
		if (clientSession == null) {
			throw new Exception("handleMsgProtocol: Client Session is not defined");
		}
		clientSession.sendToClientProtocol(msgH, clientTcp);
	}


	private void handleMsgConnectionTest(MsgHeader msgH) throws Exception {
        if (clientSession == null) 
            {throw new Exception("handleMsgProtocol: Client Session is not defined");}
        clientSession.sendToClientConnectionTest(msgH, clientTcp);
    }
	
	private void handleMsgGetAccessParams(MsgHeader msgH) throws Exception {
		if (clientSession == null) {
			throw new Exception ("handleMsgGetAccessParams: Client Session is not defined");
		}
		clientSession.sendToClientAccessParams(msgH, clientTcp);
	}

	private void handleMsgGetUserInfo(MsgHeader msgH) throws Exception {
		if (clientSession == null) {
			throw new Exception("handleMsgGetUserInfo: Client Session is not defined");
		}
		clientSession.sendToClientUserInfo(msgH, clientTcp);
	}
	
	private void handleMsgSetAgentOption(MsgHeader msgH) throws Exception {
		if (clientSession == null) {
			throw new Exception("handleMsgSetAgentOption: Client Session is not defined");
		}
		clientSession.setAgentOption(msgH, clientTcp);
	}

	private void handleUnrecognizedServerMsg(MsgHeader msgH) throws Exception {
		if (clientSession == null) {
			throw new Exception ("handleUnrecognizedServerMsg: Client Session is not defined");
		}
		clientSession.sendToClientUnrecognizedServerMsg(msgH, msgBuffer, clientTcp);
	}

	/**
	 * The status and message key come from the caller; the reply goes out through sendClientError,
	 * so it works with or without a session.
	 */
	private void handleObsoleteMessage(MsgHeader msgH, int status, String messageKey) throws Exception {
		LocalizedErrorMessage message = new LocalizedErrorMessage(messageKey);
		sendClientError(msgH, status, message);
	}
	
	/**
	 * Initialize the user of the client session. Sends a response on failure.
	 * @param msgUserAccess MsgUserAccess or subclass, containing user information
	 * @param msgH
	 * @param returnMessageId message id used for the error response
	 * @return true if the user was initialized successfully
	 * @throws Exception
	 */
	private boolean initializeUser(MsgUserAccess msgUserAccess, MsgHeader msgH, int returnMessageId) throws Exception {
		// clientSession must already be set, which every caller does before calling this. The
		// returned flag comes straight from the session, which also sends any failure reply.
		String userName = msgUserAccess.getUserName();
		String password = msgUserAccess.getPasswd();
		Locale locale = msgUserAccess.getLocale();
		return clientSession.initializeUser(msgH, userName, password, locale, returnMessageId, clientTcp);
	}
	
	/*
	 * Check the user's role and create user's agent connections, 
	 * send response on failure
	 * @param msgUserAccess MsgUserAccess or subclass, containing user information
	 * @param msgH
	 * @param returnMessageId message id used for the error response
	 * @return true if user has role to work with Agent Connection and agent connection 
	 * created successfully
	 * @throws Exception
	 */
	private boolean initializeAgentConnections(MsgUserAccess msgUserAccess, MsgHeader msgH, int returnMessageId) throws Exception {
		// The role check uses the header's message type as the operation ID and requires the
		// session to already hold a user. A refused role gets status -4 with
		// LOGIN_PERMISSIONS_NOT_SUFFICIENT and a failed-login audit entry recording insufficient
		// permission.
		String userName = msgUserAccess.getUserName();
					
		int messageId = msgH.msgType;
		String userRole = clientSession.getUser().getRole();
		if (!User.getRoleManager().isOpPermittedToRole(messageId, userRole)) {
			clientSession.sendToClientError(msgH, 
					-4,
					new LocalizedErrorMessage("LOGIN_PERMISSIONS_NOT_SUFFICIENT"), 
					returnMessageId, clientTcp);
			AuditLog.write(AuditEventIF.AUDIT_USER_LOGIN_FAILED,
					Utilities.getOSUserName(), userName, null, AuditEventIF.AUID_USER_LOGIN_INSUFFICIENT_PERMISSION, null, null);
			return false;
		}
			
		return clientSession.initializeAgentConnection(msgH, userName, returnMessageId, clientTcp);
	}
	
	/**
	 * Sends a response message back to the client.
	 */
	public void sendToClient(MsgHeader msgH, Message msg) throws Exception {
		// With a session, the session writes the reply. Without one, the message is serialized to
		// bytes and sent through the static response helper. Nothing is sent when clientTcp is
		// null or closed.
		if (clientSession != null) {
			// client is logged in using the session
			clientSession.sendToClient(msgH, msg, clientTcp);
		}
		else if (clientTcp != null && clientTcp.isSocketOpen()) {
			// client connection is open but session is absent
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			msg.sendMsg(new DataOutputStream(bout));
			ClientSession.sendResponseToClient(msgH, bout.toByteArray(), clientTcp);
		}
	}

	/**
	 * Without a session, a RetStatus is built from the error's default text, and the header is
	 * retyped to RET_STATUS with the status's size as its length. If building the RetStatus
	 * throws, the error is logged and no reply is sent.
	 */
	private void sendClientError(MsgHeader msgH, int status, LocalizedErrorMessage message) throws Exception {

		if (clientSession != null) {
			clientSession.sendToClientError(msgH, status, message, MsgConst.RET_STATUS, clientTcp);
		} else {

			String errorText = message.getDefaultError();
			RetStatus errorMessage = null;

			try {
				errorMessage = new RetStatus(status, errorText);
			} catch (Exception e) {
				Log.write("Error creating RetStatus message: ", e);
			}

			if (errorMessage != null) {
				msgH.msgType = MsgConst.RET_STATUS;
				msgH.msgLen = errorMessage.getSize();
				ClientSession.sendToClientError(msgH, errorMessage, clientTcp);
			}
		}
	}

	/**
	 * Validates the header before reading a body. An absolute type above 9999, a negative length,
	 * or a length over 10,000,000 that exceeds the heap headroom is each answered with status -13,
	 * and then the connection is closed without reading the body. Returns true only when exactly
	 * msgLen bytes were read into msgBuffer.
	 */
	private boolean readStreamToMsgBuffer(MsgHeader msgH) throws Exception {
		boolean success = true;

		try {
			// The absolute value is taken because reply headers use negative types, so both -10000
			// and 10000 are rejected.
			if (Math.abs(msgH.msgType) > 9999) {
				// Return error code of invalid message type and discard the
				// message;
				if (Log.isLoggingEnabled()) {
					Log.write("The client has sent an invalid message which will be discarded.  Message type: "
									+ msgH.msgType + " Message size: " + msgH.msgLen);
				}

				sendClientError(msgH, -13,
						new LocalizedErrorMessage("INVALID_MESSAGE_TYPE"));
				success = false;
			} else if (msgH.msgLen < 0) {
				// Size of message is negative, close the connection
				if (Log.isLoggingEnabled())
					Log.write("Message invalid!!  Message size: " + msgH.msgLen);
				sendClientError(msgH, -13,
						new LocalizedErrorMessage("INVALID_MESSAGE_SIZE_NEGATIVE"));
				success = false;
			} else if (msgH.msgLen > 10000000) {
				// Size of message is very big, check it against the memory limit
				if (Log.isLoggingEnabled()) {
					Log.write("Received a message from client with length greater than 10 megabytes or less than 0.  Message type: "
									+ msgH.msgType + " Message size: " + msgH.msgLen);
				}
				// Headroom is maxMemory minus used memory, where used is totalMemory minus
				// freeMemory. For example, with max 512 MB, total 256 MB and free 56 MB, used is
				// 200 MB and headroom is 312 MB, so a 20 MB body is accepted.
				long freeMemory = Runtime.getRuntime().maxMemory()
						- (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());

				// Size of message is too big for the VM, close the
				// connection and report the error
				if (msgH.msgLen > freeMemory) {
					if (Log.isLoggingEnabled())
						Log.write("Message invalid!!  Message size: " + msgH.msgLen + " Free memory: " + freeMemory);
					sendClientError(msgH, -13,
							new LocalizedErrorMessage("INVALID_MESSAGE_SIZE"));
					success = false;
				} else {
					// resize the message buffer
					msgBuffer = null;
					// Large accepted bodies always get a fresh array of exactly msgLen bytes, even
					// when the current array would already fit.
					msgBuffer = new byte[msgH.msgLen];
				}
			} else if (msgH.msgLen > msgBuffer.length) {
				// increase the size of the array
				msgBuffer = null;
				msgBuffer = new byte[msgH.msgLen];
			}

			// readFully blocks until msgLen bytes arrive. If the stream ends first, the resulting
			// EOFException is an IOException and is handled by the catch below, not by run.
			if (success) {
				// Read the rest of the message
				clientTcp.getInputStream().readFully(msgBuffer, 0, msgH.msgLen);
			} else {
				// close client connection
				try {
					closeClientTcp();
				} catch (Exception e) {
					// do nothing
				}
			}
		} catch (IOException ex) {
			// The log line reads the user through clientSession, so this path relies on the
			// session being set.
			Log
					.write("'" + clientSession.getUser() + "' disconnecting:",
							ex);
			if (Log.isLoggingEnabled()) {
				Log.write("Master " + Thread.currentThread()
						+ ": terminating");
			}

			// After an I/O failure, the connection is closed and false tells the caller to drop
			// the message.
			try {
				closeClientTcp();
			} catch (Exception e) {
				// do nothing
			}

			success = false;
		}

		return success;
	}

	/**
	 * Returns null once dispose has run.
	 */
	public TCPConnection getTCPConnection() {
		return clientTcp;
	}
	
	/**
	 * Null until a handshake, login or establish-session message has set the session.
	 */
	public ClientSession getClientSession() {
		return clientSession;
	}
}
