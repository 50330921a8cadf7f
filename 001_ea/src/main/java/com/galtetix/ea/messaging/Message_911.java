/*
 * Handles a request that changes one user's access settings for one agent. recMsg reads the target
 * user name, agent name, database credentials and four flag bytes. processResponse then loads that
 * user through the persistence user handler, applies the changes, saves the user, refreshes agent
 * connections and writes an audit record. sendMsg writes the stored outcome back. The calls must
 * run as recMsg, then processResponse, then sendMsg, because each reads fields the one before it
 * fills. Failures in the load, modify and save path become status 1 with a single localized
 * message.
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

public class Message_911 extends Message {

  // Instance Attributes.

  private int status;
  /**
   * Count of strings in statusInfo, written ahead of them by sendMsg; setReturnMessage always sets
   * it to statusInfo.length.
   */
  private int numInfo;
  private String[] statusInfo;
  private String userName;
  private String agentName;
  private String database;
  private String dbLogin;
  private String dbPassword;
  /**
   * Raw flag bytes from the request; processResponse treats only the value 1 as true, so 0 or any
   * other value counts as false.
   */
  private byte enterPasswordRequired;
  private byte showParamsAllowed;
  private byte editParamsAllowed;
  private byte saveParamsAllowed;

  // Public Methods.

  public Message_911(DataInputStream din) throws Exception {
    super(din);
  }

  /**
   * The header passed in becomes the reply header. m_User is the requesting user, used to localize
   * every message and named as the actor in the audit record.
   */
  public void processResponse(MsgHeader msgH, User m_User) throws Exception {
    String failureReason = null;

    try {
      IPersistenceHandler userHandler =
          PersistenceCoordinator.getInstance().getUserHandler();
      User user = (User) userHandler.load(userName);
      if (user != null) {
        // A copy taken before any change, so the audit record can compare the old and the new
        // state.
        User before = (User) user.clone();
        // A false result is reported with the user's own localized error message in the else
        // branch below, and nothing is saved.
        boolean bSuccess = user.modifyAgentAccess(agentName, getDatabase(),
            getDbLogin(), getDbPassword());
        if (bSuccess) {
          AgentAccess agentAccess = user.getAgentAccess(agentName);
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
          // Edit and save flags are stored inverted, so a byte of 1 (allowed) becomes
          // disallowed=false and a byte of 0 becomes disallowed=true.
          agentAccess.setEditParametersDisallowed(!canEditParams);
          agentAccess.setSaveParametersDisallowed(!canSaveParams);
          LocalizedErrorMessage errorMessage = null;
          // A save error is caught and kept as a message instead of being thrown, so the
          // connection refresh and the audit step are skipped and the reply carries the error.
          try {
            userHandler.update(user);
          } catch (Exception e) {
            errorMessage = new LocalizedErrorMessage(e.getMessage());
          }
          if (errorMessage == null) {
            // In virtual mode only the client sessions tied to this user name are refreshed;
            // otherwise updateAgents is called for that name.
            if (ConnectionManager.getInstance().isVirtualMode()) {
              // Only update sessions connected to this user.
              ConnectionManager.getInstance().updateClientSessionAgentConnections(user.getUsername());
            } else {
              ConnectionManager.getInstance().updateAgents(user.getUsername());
            }
            // The audit entry is written only after a successful save, using the copy taken before
            // the change.
            AuditLog.write(AuditHelper.getAuditRecordsAccessChanged(getAccessUsername(m_User), before, user));
          } else {
            failureReason = errorMessage.getError(m_User);
          }
        } else {
          failureReason = user.getLocalizedErrorMessage(m_User);
        }
      } else {
        // A name that loads as null is answered with USER_NOT_EXIST, which carries the requested
        // name.
        failureReason = new LocalizedErrorMessage("USER_NOT_EXIST", userName).getError(m_User);
      }
    } catch (Exception e) {
      Log.write("Exception in Message_911->handleModifyAgentAccessInUser:", e);
      String error = e.getMessage();
      // An exception with no message falls back to the localized UNKNOWN text, so the wrapped
      // error text is never built from null.
      if (error == null) {
        error =
            (new LocalizedErrorMessage("UNKNOWN")).getError(m_User);
      }
      LocalizedErrorMessage message = new LocalizedErrorMessage("ERROR_MODIFY_AGENT_CONNECTION", error);
      failureReason = message.getError(m_User);
    }

    // Either way the reply holds exactly one string: the failure text with status 1, or an empty
    // string with status 0.
    if (failureReason != null) {
      setReturnMessage(1, new String[] {failureReason});
    } else {
      setReturnMessage(0, new String[] {""});
    }

    // The reply goes out with the negated request type, e.g. a type of 5 is sent back as -5.
    // msgLen must be read after setReturnMessage, because setSize runs there.
    msgH.msgType = -msgH.msgType;
    msgH.msgLen = getSize();
  }

  public void recMsg(DataInputStream din) throws Exception {
    try {
      // Only the user name arrives encrypted and encoded; the other strings are plain UTF. The
      // reads must follow this exact order to match the sender's layout.
      userName = Encryptor.decodeAndDecrypt(din.readUTF());
      agentName = din.readUTF();
      database = din.readUTF();
      dbLogin = din.readUTF();
      dbPassword = din.readUTF();
      enterPasswordRequired = din.readByte();
      showParamsAllowed = din.readByte();
      editParamsAllowed = din.readByte();
      saveParamsAllowed = din.readByte();
    } catch (Exception e) {
      Log.write("Message_911:", e);
      throw e;
    }
  }

  /**
   * Stores the reply and recomputes the message size through setSize, which logs and rethrows any
   * error. statusInfo must not be null, or reading its length throws.
   */
  public void setReturnMessage(int status, String[] statusInfo)
      throws Exception {
    this.status = status;
    this.numInfo = statusInfo.length;
    this.statusInfo = statusInfo;

    try {
      setSize();
    } catch (Exception e) {
      Log.write("Message_911:", e);
      throw e;
    }
  }

  /**
   * Reply layout: int status, int count, then that many UTF strings.
   */
  public void sendMsg(DataOutputStream dout) throws Exception {
    try {
      dout.writeInt(status);
      dout.writeInt(numInfo);

      for (int i = 0; i < numInfo; i++) {
        dout.writeUTF(statusInfo[i]);
      }
    } catch (Exception e) {
      Log.write("Message_911:", e);
      throw e;
    }
  }

  // Inline Accessors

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
