/*
 * Grants a user access to an agent with a database, login, password and four permission flags.
 * recMsg reads the fields and decrypts the user name. processResponse loads the user and the
 * agent, adds the access entry and sets its flags, then saves the user, refreshes their
 * connections and writes an access-change audit record. Any failure becomes a localized text sent
 * with status 1; otherwise the reply is status 0 with one empty string.
 */
package com.galtetix.ea.messaging;

import com.galtetix.common.util.Encryptor;
import com.galtetix.ea.accessmanager.AgentAccess;
import com.galtetix.ea.accessmanager.AuditHelper;
import com.galtetix.ea.accessmanager.AuditLog;
import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.ConnectionManager;
import com.galtetix.ea.accessserver.LocalizedErrorMessage;
import com.galtetix.ea.accessserver.common.Log;
import com.galtetix.ea.accessserver.persistency.IPersistenceHandler;
import com.galtetix.ea.accessserver.persistency.PersistenceCoordinator;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Message_910 extends Message {
	
	private int status;
	private int numInfo;
	private String[] statusInfo;
	
	// Submitted parameters
	private String userName;
	private String agentName;
	private String database;
	private String dbLogin;
	private String dbPassword;
	/**
	 * Each flag byte counts as true only when it is exactly 1; any other value, such as 2, means
	 * false.
	 */
	private byte enterPasswordRequired;
	private byte showParamsAllowed;
	private byte editParamsAllowed;
	private byte saveParamsAllowed;
	
	public Message_910(DataInputStream in) throws Exception {
		super(in);
	}

	public void processResponse(MsgHeader msgH, User m_User) throws Exception {
		String failureReason = null;
		
		try {
			IPersistenceHandler userHandler = (PersistenceCoordinator.getInstance()).getUserHandler();
			// Looks up the user by the name decrypted in recMsg.
			User user = (User)userHandler.load(getUserName());
			
			// When load returns null, nothing changes and the reply reports USER_NOT_EXIST.
			if (user != null) {
				String agentName = getAgentName();

				IPersistenceHandler agentHandler = (PersistenceCoordinator.getInstance()).getAgentHandler();
				// The loaded agent is not used; an exception from this load skips all user changes
				// and is reported under ERROR_ADD_AGENT_CONNECTION.
				agentHandler.load(agentName);

				// Snapshot before any change, used as the before side of the audit record.
				User before = (User)user.clone();
				
				if (user.addAgentAccess(agentName, getDatabase(), getDbLogin(), getDbPassword()) == true) {
					AgentAccess agentAccess = user.getAgentAccess(agentName);
					// If no entry is found after a successful add, nothing is saved and
					// failureReason stays null, so the reply reports success.
					if (agentAccess != null) {
						boolean showConnectionDialogAlways = false;
						if (getEnterPasswordRequired() == 1) {
							showConnectionDialogAlways = true;
						}

						boolean canShowParams = false;
						if (getShowParamsAllowed() == 1) {
							canShowParams = true;
						}

						boolean canEditParams = false;
						if (getEditParamsAllowed() == 1) {
							canEditParams = true;
						}

						boolean canSaveParams = false;
						if (getSaveParamsAllowed() == 1) {
							canSaveParams = true;
						}

						agentAccess.setEnterPasswordRequired(showConnectionDialogAlways);
						agentAccess.setShowParametersAllowed(canShowParams);
						// Edit and save are stored as disallowed flags, so the allowed value is
						// inverted. Example: editParamsAllowed 0 gives canEditParams false, which
						// stores disallowed true.
						agentAccess.setEditParametersDisallowed(!canEditParams);						
						agentAccess.setSaveParametersDisallowed(!canSaveParams);
							
						LocalizedErrorMessage errorMessage = null;
						try {
							// A save failure is captured, so the connection refresh and audit are
							// skipped and its text is returned.
							userHandler.update(user);
						} 
						catch (Exception e) {
							errorMessage = new LocalizedErrorMessage(e.getMessage());
						}
						
						if (errorMessage == null) {
							// In virtual mode the client session connections are refreshed,
							// otherwise the user's agents.
							if ((ConnectionManager.getInstance()).isVirtualMode()) {
								(ConnectionManager.getInstance()).updateClientSessionAgentConnections(user.getUsername());	
							}
							else {
								(ConnectionManager.getInstance()).updateAgents(user.getUsername());
							}
							AuditLog.write(AuditHelper.getAuditRecordsAccessChanged(getAccessUsername(m_User), before, user));
						}
						else {
							failureReason = errorMessage.getError(m_User);
						}
					}
				}
				else {
					// addAgentAccess returned false, so the user's own localized error text is
					// sent back.
					failureReason = user.getLocalizedErrorMessage(m_User);
				}
			}
			else {
				failureReason = new LocalizedErrorMessage("USER_NOT_EXIST", getUserName()).getError(m_User);
			}
		} 
		catch (Exception e) {
			Log.write("Exception in Message_910->handleAddAgentAccessInUser:", e);
			String error = e.getMessage();
			if (error == null) {
				error = new LocalizedErrorMessage("UNKNOWN").getError(m_User);
			}
			LocalizedErrorMessage message = new LocalizedErrorMessage("ERROR_ADD_AGENT_CONNECTION", error);
			failureReason = message.getError(m_User);
		}

		if (failureReason != null) setReturnMessage(1, new String[]{failureReason});
		else setReturnMessage(0, new String[]{""});

		msgH.msgType = -msgH.msgType;
		msgH.msgLen = getSize();
	}
	
	public void recMsg(DataInputStream in) throws Exception {
		try {
			// Only the user name arrives encoded and encrypted; the other strings are plain UTF.
			// The nine fields must arrive in this order.
			userName = Encryptor.decodeAndDecrypt(in.readUTF());
			agentName = in.readUTF();
			database = in.readUTF();
			dbLogin = in.readUTF();
			dbPassword = in.readUTF();
			enterPasswordRequired = in.readByte();
			showParamsAllowed = in.readByte();
			editParamsAllowed = in.readByte();
			saveParamsAllowed = in.readByte();
		} catch (Exception e) {
			Log.write("Message_910:", e);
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
			Log.write("Message_910:", e);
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
			Log.write("Message_910:", e);
			throw e;
		}
	}

	public String getUserName() {
		return userName;
	}

	public String getAgentName() {
		return agentName;
	}

	public String getDatabase() {
		return database;
	}

	public String getDbLogin() {
		return dbLogin;
	}

	public String getDbPassword() {
		return dbPassword;
	}

	public byte getEnterPasswordRequired() {
		return enterPasswordRequired;
	}

	public byte getShowParamsAllowed() {
		return showParamsAllowed;
	}

	public byte getEditParamsAllowed() {
		return editParamsAllowed;
	}

	public byte getSaveParamsAllowed() {
		return saveParamsAllowed;
	}
}
