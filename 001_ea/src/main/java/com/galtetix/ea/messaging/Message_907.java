/*
 * Copies an agent under a new name or, when the rename flag is set, renames it. recMsg reads the
 * existing and new agent names. processResponse builds a new Agent from the loaded one's settings
 * and adds it. For a rename, it then moves each user's access entry from the old name to the new
 * one and deletes the old agent, undoing earlier steps when a later one fails. A failure becomes a
 * localized text sent back with status 1, otherwise status 0 with one empty string;
 * setReturnMessage fills the fields that sendMsg writes.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessmanager.Agent;
import com.galtetix.ea.accessmanager.AgentAccess;
import com.galtetix.ea.accessmanager.AuditEventIF;
import com.galtetix.ea.accessmanager.AuditLog;
import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.ConnectionManager;
import com.galtetix.ea.accessserver.LocalizedErrorMessage;
import com.galtetix.ea.accessserver.common.Log;
import com.galtetix.ea.accessserver.common.Utilities;
import com.galtetix.ea.accessserver.persistency.IPersistenceHandler;
import com.galtetix.ea.accessserver.persistency.PersistenceCoordinator;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Message_907 extends Message {
	
	/**
	 * Status code sent first in the reply: 0 on success, 1 when a failure text is attached, as
	 * chosen by processResponse.
	 */
	private int status;
	/**
	 * Count of statusInfo strings, kept equal to statusInfo.length by setReturnMessage and used as
	 * the loop bound in sendMsg.
	 */
	private int numInfo;
	private String[] statusInfo;
	
	// Submitted parameters
	private String agentName;
	private String newAgentName;
	/**
	 * Defaults to false, so processResponse copies the agent unless setRename(true) was called
	 * before it.
	 */
	private boolean rename = false;
	
	public Message_907(DataInputStream in) throws Exception {
		super(in);
	}

	public void setRename(boolean r) {
		rename = r;
	}

	/**
	 * Sets the reply fields first and only then takes getSize for the header length, so the length
	 * covers the status data; the header type goes back negated.
	 */
	public void processResponse(MsgHeader msgH, User m_User) throws Exception {
		String failureReason = null;

		if (rename) {
			failureReason = renameAgent(m_User);
		}
		else {
			failureReason = copyAgent(m_User);
		}

		if (failureReason != null) setReturnMessage(1, new String[]{failureReason});
		else setReturnMessage(0, new String[]{""});

		msgH.msgType = -msgH.msgType;
		msgH.msgLen = getSize();
	}
	
	public void recMsg(DataInputStream in) throws Exception {
		try {
			// Existing name is read first, then the new name, each in readUTF's length-prefixed
			// format, so the sender must write them in that order.
			agentName = in.readUTF();
			newAgentName = in.readUTF();
		} catch (Exception e) {
			Log.write("Message_907:", e);
			throw e;
		}
	}

	public void setReturnMessage(int status, String[] statusInfo) throws Exception {
		this.status = status;
		this.numInfo = statusInfo.length;
		this.statusInfo = statusInfo;

		try {
			setSize();
		} catch (Exception e) {
			Log.write("Message_907:", e);
			throw e;
		}
	}
	
	public void sendMsg(DataOutputStream out) throws Exception {
		try {
			// Writes status, then the count, then each string with writeUTF; the reader must
			// consume them in the same order.
			out.writeInt(status);
			out.writeInt(numInfo);
			for (int i = 0; i < numInfo; ++i) {
				out.writeUTF(statusInfo[i]);
			}
		} catch (Exception e) {
			Log.write("Message_907:", e);
			throw e;
		}
	}

	public String getAgentName() {
		return agentName;
	}

	public String getNewAgentName() {
		return newAgentName;
	}

	/**
	 * Builds a fresh Agent under the given name with every other attribute taken from
	 * existingAgent, partly through the constructor and partly through setters. A null
	 * existingAgent makes this throw, which ends in the caller's catch.
	 */
	private Agent getNewAgent(String agentName, Agent existingAgent) {
		Agent newAgent = new Agent(agentName, 
								   existingAgent.getDescription(), 
								   existingAgent.getAgentType(), 
								   existingAgent.getProtocol(), 
								   existingAgent.getHostname(), 
								   existingAgent.getPort(), 
								   existingAgent.getDatabaseType(),
								   existingAgent.getDMVersion(),
								   existingAgent.getSourceOrTarget(),
								   existingAgent.getConcurrentConfiguration());
		
		newAgent.setPlatformName(existingAgent.getPlatformName());
		newAgent.setDatabaseTypeName(existingAgent.getDatabaseTypeName());
		newAgent.setDatabaseID(existingAgent.getDatabaseID());
		newAgent.setDBLogin(existingAgent.getDBLogin());
		newAgent.setEnginePort(existingAgent.getEnginePort());
		newAgent.setExpiryDate(existingAgent.getExpiryDate());
		newAgent.setStatus(existingAgent.getStatus());
		newAgent.setDefaultDatabase(existingAgent.getDefaultDatabase());
		newAgent.setDefaultDatabaseLogin(existingAgent.getDefaultDatabaseLogin());
		newAgent.setDefaultDatabasePassword(existingAgent.getDefaultDatabasePassword());
		newAgent.setConcurrentConfiguration(existingAgent.getConcurrentConfiguration());

		return newAgent;
	}

	/**
	 * Returns all users, or null if they could not be loaded.
	 * 
	 * @return User[]
	 */
	private User[] getUsersList() {
		// Stays null when there is no user handler or list() throws; callers treat null as having
		// no list.
		User[] userList = null;
		IPersistenceHandler userHandler = (PersistenceCoordinator.getInstance()).getUserHandler();
				
		if (userHandler != null) {
			try {
				userList = (User[])userHandler.list();
			} 
			catch (Exception e) {
				Log.write("Exception in Message_907-> getUsersList: ", e);
			}
		}
		return userList;
	}

	/**
	 * Moves the access of the first count users from fromName back to toName. Returns false if
	 * any user could not be restored.
	 */
	private boolean restoreAgentAccess(User[] userList, int count, String fromName, String toName) {
		boolean restored = true;
		IPersistenceHandler userHandler = (PersistenceCoordinator.getInstance()).getUserHandler();
		// Only the first count users are revisited, the ones the rename loop had already saved
		// under the new name. Example: if the save failed at index 3, users 0 to 2 are moved back.
		for (int j = 0; j < count; j++) {
			User user = userList[j];
			AgentAccess agentAccess = user.getAgentAccess(fromName);
			// Users holding no access under fromName are skipped, so passing the whole list only
			// affects users that were moved.
			if (agentAccess != null) {
				try {
					user.addAgentAccess(toName, 
										agentAccess.getDatabase(), 
										agentAccess.getDBLogin(),
										agentAccess.getDBPassword());
					user.deleteAgentAccess(fromName);
					userHandler.update(user);
					(ConnectionManager.getInstance()).updateAgents(user.getUsername());
				}
				catch (Exception e) {
					Log.write("Exception in Message_907->restoreAgentAccess:", e);
					// A failure does not stop the loop; the remaining users are still restored and
					// only the result turns false, which keeps the caller from deleting the new
					// agent.
					restored = false;
				}
			}
		}
		return restored;
	}

	/**
	 * Loads the agent named by getAgentName, adds a copy under getNewAgentName and writes a create
	 * audit record whose event ID depends on whether the copy is changeable by auto discovery.
	 * User access entries are not changed here. Returns null on success or a localized
	 * ERROR_COPY_AGENT text.
	 */
	private String copyAgent(User m_User) {
		String error = null;
		String username = "";
		// With a null user, the audit records carry an empty user name.
		if (m_User != null) {
			username = getAccessUsername(m_User);
		}

		try {
			IPersistenceHandler agentHandler = (PersistenceCoordinator.getInstance()).getAgentHandler();

			String existingAgentName = getAgentName();
			Agent existingAgent = (Agent)agentHandler.load(existingAgentName);
			Agent newAgent = getNewAgent(getNewAgentName(), existingAgent);
			agentHandler.add(newAgent);
			if (newAgent.getIsChangableByAutoDiscovery()) {
				AuditLog.write(AuditEventIF.AUDIT_AGENT_CREATE,
							   Utilities.getOSUserName(), 
							   username, 
							   getNewAgentName(), 
							   AuditEventIF.AUID_NEW_AGENT_CREATED_AUTO_DISCOVERY, null, newAgent);
			}
			else {
				AuditLog.write(AuditEventIF.AUDIT_AGENT_CREATE,
							   Utilities.getOSUserName(), 
							   username, 
							   getNewAgentName(), 
							   AuditEventIF.AUID_NEW_AGENT, null, newAgent);
			}
		}
		catch (Exception e) {
			Log.write("Exception in Message_907->copyAgent:", e);
			String errorMessage = e.getMessage();
			// An exception without a message falls back to the localized UNKNOWN text, so the
			// wrapped error is never built from null.
			if (errorMessage == null) {
				errorMessage = new LocalizedErrorMessage("UNKNOWN").getError(m_User);
			}
			LocalizedErrorMessage message = new LocalizedErrorMessage("ERROR_COPY_AGENT", errorMessage);
			error = message.getError(m_User);
			
			AuditLog.write(AuditEventIF.AUDIT_AGENT_CREATE,
						   username, 
						   getAgentName(), 
						   AuditEventIF.AUID_NEW_AGENT_FILE_CREATION_FAILURE);
		}
		return error;	
	}

	/**
	 * A rename is a copy, then a move of each user's access, then deletion of the old agent.
	 * Returns null on success or a localized error.
	 */
	private String renameAgent(User m_User) {
		String error = null;
		String username = "";
		if (m_User != null) {
			username = getAccessUsername(m_User);
		}		

		try {
			String existingAgentName = getAgentName();

			IPersistenceHandler agentHandler = (PersistenceCoordinator.getInstance()).getAgentHandler();
			Agent existingAgent = (Agent)agentHandler.load(existingAgentName);
			Agent newAgent = getNewAgent(getNewAgentName(), existingAgent);
			
			// An add failure is kept as the error and skips all later steps. This catch does not
			// rethrow, so the text is not wrapped in ERROR_RENAME_AGENT.
			try {
				agentHandler.add(newAgent);
			}
			catch (Exception e) {
				LocalizedErrorMessage message = new LocalizedErrorMessage(e.getMessage());
				error = message.getError(m_User);
		}

			if (error == null) {
				User[] userList = getUsersList();
				if (userList != null) {
					// Each user with access to the old name gets an entry under the new name with
					// the same database, login and password, loses the old entry, is saved, and
					// has their agents refreshed.
					for (int i = 0; i < userList.length; i++) {
						User user = userList[i];
						AgentAccess agentAccess = user.getAgentAccess(existingAgentName);
						
						if (agentAccess != null) {
							user.addAgentAccess(getNewAgentName(), 
												agentAccess.getDatabase(), 
												agentAccess.getDBLogin(),
												agentAccess.getDBPassword());

							user.deleteAgentAccess(existingAgentName);
							IPersistenceHandler userHandler = (PersistenceCoordinator.getInstance()).getUserHandler();
							try {
								userHandler.update(user);
							} 
							catch (Exception e) {
								// After a failed save, users 0 to i-1 are moved back, and the new
								// agent is deleted only if all of them were restored, so no saved
								// user points at a removed agent.
								LocalizedErrorMessage localizedMessage = new LocalizedErrorMessage(e.getMessage());
								error = localizedMessage.getError(m_User);
								if (restoreAgentAccess(userList, i, getNewAgentName(), existingAgentName)) {
									agentHandler.delete(newAgent);
								}
								break;							
							}
									
							(ConnectionManager.getInstance()).updateAgents(user.getUsername());
						}
					}
					// An error here can only come from a failed save; the old agent is kept.
					if (error != null) return error;
				} else {
					// Without the user list no access can be moved, so the copy is deleted again.
					agentHandler.delete(newAgent);
					return new LocalizedErrorMessage("ERROR_RENAME_AGENT", 
							new LocalizedErrorMessage("UNKNOWN").getError(m_User)).getError(m_User);
				}
				
				// The old agent is deleted only after every user was saved under the new name.
				try {
					agentHandler.delete(existingAgent);
				}
				catch (Exception e) {
					LocalizedErrorMessage localizedMessage = new LocalizedErrorMessage(e.getMessage());
					error = localizedMessage.getError(m_User);
					// If the old agent cannot be deleted, users are moved back to it and the copy
					// added earlier is deleted again once all were restored.
					if (restoreAgentAccess(userList, userList.length, getNewAgentName(), existingAgentName)) {
						agentHandler.delete(newAgent);
					}
				}
				if (error == null) {
					AuditLog.write(AuditEventIF.AUDIT_AGENT_MODIFY,
								   Utilities.getOSUserName(), 
								   username, 
								   getNewAgentName(), 
								   AuditEventIF.AUID_AGENT_MODIFIED, existingAgent, newAgent);
				}
			}
		}
		catch (Exception e) {
			// Exceptions from the load, the copy, the user loop or the deletes in the rollback
			// paths end here and are wrapped in ERROR_RENAME_AGENT.
			Log.write("Exception in Message_907->renameAgent:", e);
			String errorMessage = e.getMessage();
			if (errorMessage == null) {
				errorMessage = new LocalizedErrorMessage("UNKNOWN").getError(m_User);
			}
			LocalizedErrorMessage message = new LocalizedErrorMessage("ERROR_RENAME_AGENT", errorMessage);
			error = message.getError(m_User);
		}
		return error;
	}
}
