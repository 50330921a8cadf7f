/*
 * Handles a batch request that removes agent access entries from users. recMsg reads a count and
 * then that many pairs of encrypted user name and agent name into two parallel arrays.
 * processResponse walks the pairs in order, and for each one deletes the access, saves the user,
 * refreshes connections and writes an audit record. Every failure text is collected into one
 * buffer. Each pair is handled on its own, so a failure on one pair does not stop the later ones.
 */
package com.galtetix.ea.messaging;

import com.galtetix.common.util.Encryptor;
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

public class Message_912 extends Message {

  // Instance Attributes.

  private int status;
  private int numInfo;
  private String[] statusInfo;
  /**
   * Parallel to agentNames: index i pairs userNames[i] with agentNames[i], and recMsg sizes both
   * arrays from the same count.
   */
  private String[] userNames;
  private String[] agentNames;

  // Public Methods.

  public Message_912(DataInputStream din) throws Exception {
    super(din);
  }

  public void processResponse(MsgHeader msgH, User m_User) throws Exception {

    // Failure texts from all pairs are appended with no separator, e.g. two failing pairs produce
    // one string with both texts back to back.
    StringBuffer failureReason = new StringBuffer();
    IPersistenceHandler userHandler =
        PersistenceCoordinator.getInstance().getUserHandler();

    // Needs recMsg to have run first so that userNames is filled.
    for (int i = 0; i < userNames.length; i++) {
      try {
        User user = (User) userHandler.load(userNames[i]);
        // A name that loads as null adds no failure text, and the loop moves on to the next pair.
        if (user != null) {
          User before = (User) user.clone();
          boolean bSuccess = user.deleteAgentAccess(agentNames[i]);
          if (bSuccess) {
            LocalizedErrorMessage errorMessage = null;
            try {
              // Save errors are turned into a message so the loop can continue with the next pair.
              userHandler.update(user);
            } catch (Exception e) {
              errorMessage = new LocalizedErrorMessage(e.getMessage());
            }
            if (errorMessage == null) {
              if (ConnectionManager.getInstance().isVirtualMode()) {
                // Only update sessions connected to this user.
                ConnectionManager.getInstance().updateClientSessionAgentConnections(user.getUsername());
              } else {
                ConnectionManager.getInstance().updateAgents(user.getUsername());
              }
              AuditLog.write(AuditHelper.getAuditRecordsAccessChanged(getAccessUsername(m_User), before, user));
            } else {
              failureReason.append(errorMessage.getError(m_User));
            }
          } else {
            failureReason.append(user.getLocalizedErrorMessage(m_User));
          }
        }
      } catch (Exception e) {
        // An exception for one pair is logged and appended as ERROR_DELETE_AGENT_CONNECTION, and
        // then the loop goes on.
        Log.write("Exception in Message_912->handleDeleteAgentAccessInUser:", e);
        String error = e.getMessage();
        if (error == null) {
          error =
              (new LocalizedErrorMessage("UNKNOWN")).getError(m_User);
        }
        LocalizedErrorMessage message = new LocalizedErrorMessage("ERROR_DELETE_AGENT_CONNECTION", error);
        failureReason.append(message.getError(m_User));
      }
    }

    String failure = failureReason.toString();
    // Any appended text gives status 1 with the whole combined string. An empty buffer, including
    // the case of a count of 0, gives status 0.
    if (failure != null && failure.length() > 0) {
      setReturnMessage(1, new String[] {failure});
    } else {
      setReturnMessage(0, new String[] {""});
    }

    // The reply header carries the negated request type and the size computed in setReturnMessage.
    msgH.msgType = -msgH.msgType;
    msgH.msgLen = getSize();
  }

  public void recMsg(DataInputStream din) throws Exception {
    try {
      // This count sizes both arrays. A negative count makes array creation throw, and that error
      // is logged and rethrown.
      int numUserAgents = din.readInt();
      userNames = new String[numUserAgents];
      agentNames = new String[numUserAgents];
      for (int i = 0; i < numUserAgents; i++) {
        userNames[i] = Encryptor.decodeAndDecrypt(din.readUTF());
        agentNames[i] = din.readUTF();
      }
    } catch (Exception e) {
      Log.write("Message_912:", e);
      throw e;
    }
  }

  public void setReturnMessage(int status, String[] statusInfo)
      throws Exception {
    this.status = status;
    this.numInfo = statusInfo.length;
    this.statusInfo = statusInfo;

    try {
      setSize();
    } catch (Exception e) {
      Log.write("Message_912:", e);
      throw e;
    }
  }

  public void sendMsg(DataOutputStream dout) throws Exception {
    try {
      dout.writeInt(status);
      dout.writeInt(numInfo);

      for (int i = 0; i < numInfo; i++) {
        dout.writeUTF(statusInfo[i]);
      }
    } catch (Exception e) {
      Log.write("Message_912:", e);
      throw e;
    }
  }

  // Inline Accessors

  public String[] getUserNames() {
    return userNames;
  }

  public String[] getAgentNames() {
    return agentNames;
  }

}
