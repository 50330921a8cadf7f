/*
 * Deletes each agent named in the request after removing its access from the users. For each name,
 * the agent and the user list are loaded. If ConnectionManager reports a connected user, the agent
 * is kept and a localized message is added. Otherwise each user holding access is saved without
 * it, has their sessions refreshed and gets an access-change audit record, and the agent is
 * deleted only if all those saves succeeded. Failure texts from all agents are joined into one
 * reply with status 1; with none, the status is 0.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessmanager.Agent;
import com.galtetix.ea.accessmanager.AuditEventIF;
import com.galtetix.ea.accessmanager.AuditHelper;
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Message_908 extends Message {
	
	private int status;
	private int numInfo;
	private String[] statusInfo;
	
	// Submitted parameters
	private String[] agentNames;
	
	public Message_908(DataInputStream in) throws Exception {
		super(in);
	}

	public void processResponse(MsgHeader msgH, User m_User) throws Exception {
		// Gathers failure texts from all agents with no separator; an empty buffer means success.
		StringBuffer failureReason = new StringBuffer();

		ConnectionManager manager = ConnectionManager.getInstance();

		// Each agent has its own try, so a failure on one name does not stop the others.
		// agentNames is set only by recMsg, which must run first.
		for (int i = 0; i < agentNames.length; i++) {
			try {
				String agentName = agentNames[i];
				boolean removeAgentAccessFromUsers = true;
				
				IPersistenceHandler agentHandler = (PersistenceCoordinator.getInstance()).getAgentHandler();
				Agent existingAgent = (Agent)agentHandler.load(agentName);

				User[] userList = null;
				IPersistenceHandler userHandler = (PersistenceCoordinator.getInstance()).getUserHandler();
				try {
					// A list failure is rethrown into the per-agent catch, so that agent is
					// reported under ERROR_DELETE_AGENT and not deleted.
					userList = (User[])userHandler.list();
				} 
				catch (Exception e) {
					Log.write("Exception in Message_908->get users list", e);
					throw e;
				}

				// A non-null result names a user connected to the agent, and the deletion is
				// refused.
				String connectedUserName = manager.hasUserConnectedToAgent(existingAgent);						
				
				if (connectedUserName != null) {
					LocalizedErrorMessage message = new LocalizedErrorMessage("ERROR_DELETE_AGENT_WITH_CONNECTION", connectedUserName);
					failureReason.append(message.getError(m_User));
				}
				else {
					if (userList != null) {
						int numUsers = userList.length;
					
						for (int j = 0; j < numUsers; j++) {
							User user = userList[j];
							// Copy taken before the change, used as the before side of the audit
							// record.
							User before = (User)user.clone();
						
							// Only users for which deleteAgentAccess returns true are saved,
							// refreshed and audited.
							if(user.deleteAgentAccess(agentName) == true) {
								LocalizedErrorMessage errorMessage = null;
						
								try {
									userHandler.update(user);
								} 
								catch (Exception e) {
									errorMessage = new LocalizedErrorMessage(e.getMessage());
								}
						
								if (errorMessage != null) {
									failureReason.append(errorMessage.getError(m_User));
									// Stops at the first failed save; users saved earlier in this
									// loop keep their change while the agent itself is kept.
									removeAgentAccessFromUsers = false;
									break;
								}

								// In virtual mode the agent is removed from the user's virtual
								// agents and the session connections are refreshed; otherwise
								// updateAgents refreshes the user's agents.
								if (manager.isVirtualMode()) {
									String userName = user.getUsername();
									manager.removeVirtualUserAgent(userName, existingAgent);
									manager.updateClientSessionAgentConnections(userName);
								}
								else {
									manager.updateAgents(user.getUsername());
								}
								AuditLog.write(AuditHelper.getAuditRecordsAccessChanged(getAccessUsername(m_User), before, user));
							}
						}
					}

					// False only after a failed user save, so the agent is deleted only when every
					// affected user was saved.
					if (removeAgentAccessFromUsers) {
						String username = "";
						if (m_User != null) {
							username = getAccessUsername(m_User);
						}
					
						try {
							agentHandler.delete(existingAgent);
							AuditLog.write(AuditEventIF.AUDIT_AGENT_DELETE,
										   Utilities.getOSUserName(), 
										   username, 
										   existingAgent.getAgentName(), 
										   AuditEventIF.AUID_AGENT_DELETED, existingAgent, null);
						} 
						catch(Exception e) {
							Log.write("Exception in Message_908->handleDeleteAgent:", e);
							LocalizedErrorMessage message = new LocalizedErrorMessage(e.getMessage());
							failureReason.append(message.getError(m_User));
							AuditLog.write(AuditEventIF.AUDIT_AGENT_DELETE,
										   username, 
										   existingAgent.getAgentName(), 
										   AuditEventIF.AUID_AGENT_DELETE_FAILED );
						}
					}
				}
			}
			catch (Exception e) {
				Log.write("Exception in Message_908->handleDeleteAgent:", e);
				String error = e.getMessage();
				if (error == null) {
					error = new LocalizedErrorMessage("UNKNOWN").getError(m_User);
				}
				LocalizedErrorMessage message = new LocalizedErrorMessage("ERROR_DELETE_AGENT", error);
				failureReason.append(message.getError(m_User));
			}
		}

		String failure = failureReason.toString();
		// toString never returns null, so the length alone decides between status 1 and 0.
		if (failure != null && failure.length() > 0) setReturnMessage(1, new String[]{failure});
		else setReturnMessage(0, new String[]{""});

		msgH.msgType = -msgH.msgType;
		msgH.msgLen = getSize();
	}
	
	public void recMsg(DataInputStream in) throws Exception {
		try {
			int numAgents = in.readInt();
			// A negative count is rejected. A count of zero gives an empty array, so
			// processResponse deletes nothing and replies with status 0.
			if (numAgents < 0) {
				throw new IOException("Invalid agent count: " + numAgents);
			}
			
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < numAgents; i++) {
				names.add(in.readUTF());
			}
			agentNames = names.toArray(new String[names.size()]);
			
		} catch (Exception e) {
			Log.write("Message_908:", e);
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
			Log.write("Message_908:", e);
			throw e;
		}
	}
	
	public void sendMsg(DataOutputStream out) throws Exception {
		try {
			out.writeInt(status);
			out.writeInt(numInfo);
			for (int i = 0; i < numInfo; ++i) {
				out.writeUTF(statusInfo[i]);
			}

		} catch (Exception e) {
			Log.write("Message_908:", e);
			throw e;
		}
	}

	public String[] getAgentNames() {
		return agentNames;
	}
}
