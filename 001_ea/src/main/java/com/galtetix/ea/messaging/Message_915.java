/*
 * Returns the stored properties of one user. recMsg reads the encrypted user name, processResponse
 * loads that user from the persistence user handler, and setReturnMessage keeps the loaded user
 * together with a status. sendMsg writes the status, the messages and, on success, the user's
 * fields. A missing handler and a null load both give status 1 with USER_LOAD_FAILED, while an
 * exception gives status 1 with ERROR_GET_USER_PROPERTIES.
 */
package com.galtetix.ea.messaging;

import com.galtetix.common.util.Encryptor;
import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.LocalizedErrorMessage;
import com.galtetix.ea.accessserver.common.Log;
import com.galtetix.ea.accessserver.common.PasswordUtils;
import com.galtetix.ea.accessserver.persistency.IPersistenceHandler;
import com.galtetix.ea.accessserver.persistency.PersistenceCoordinator;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Message_915 extends Message {

  // Instance Attributes.

  private int status;
  private int numInfo;
  private String[] statusInfo;
  private String userName;
  /**
   * The loaded user that is sent back. It is separate from processResponse's user parameter, which
   * is the requester and is used only to localize messages.
   */
  private User user;

  // Public Methods.

  public Message_915(DataInputStream din) throws Exception {
    super(din);
  }

  public void processResponse(MsgHeader msgH, User user) throws Exception {
    String failureReason = null;
    User loadUser = null;

    try {
      IPersistenceHandler handler =
          PersistenceCoordinator.getInstance().getUserHandler();
      // Without a handler loadUser stays null, so the reply is the same failure as for an unknown
      // name.
      if (handler != null){
        loadUser = (User) handler.load(getUserName());
      }
      if (loadUser == null){
        failureReason = (new LocalizedErrorMessage("USER_LOAD_FAILED")).getError(user);

      }
    } catch (Exception e) {
      Log.write("Exception in Message_915->processResponse:", e);
      String error = e.getMessage();
      if (error == null) {
        error =
            (new LocalizedErrorMessage("UNKNOWN")).getError(user);
      }
      LocalizedErrorMessage message = new LocalizedErrorMessage("ERROR_GET_USER_PROPERTIES", error);
      failureReason = message.getError(user);
    }

    if (failureReason != null) {
      // loadUser is stored even on failure. sendMsg reads user fields only for status 0, and
      // status 0 happens only when loadUser is not null.
      setReturnMessage(1, new String[] {failureReason}, loadUser);
    } else {
      setReturnMessage(0, new String[] {""}, loadUser);
    }

    // The reply header carries the negated request type and the size set by setSize.
    msgH.msgType = -msgH.msgType;
    msgH.msgLen = getSize();
  }

  public void recMsg(DataInputStream din) throws Exception {
    try {
      // The name arrives encrypted and encoded and is decoded before it is used for the load.
      userName = Encryptor.decodeAndDecrypt(din.readUTF());
    } catch (Exception e) {
      Log.write("Message_915:", e);
      throw e;
    }
  }

  public void setReturnMessage(int status, String[] statusInfo,
                               User user)
      throws Exception {
    this.status = status;
    this.numInfo = statusInfo.length;
    this.statusInfo = statusInfo;
    this.user = user;

    try {
      setSize();
    } catch (Exception e) {
      Log.write("Message_915:", e);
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

      // The user name itself is not sent back. From full name through isManageAccess, the fields
      // follow the same order as one record in the user-list reply.
      if (status == 0) {
        dout.writeUTF(user.getFullName());
        dout.writeUTF(user.getRole());
        dout.writeUTF(user.getDescription());
        dout.writeUTF(PasswordUtils.getUserPassword(user));
        dout.writeBoolean(user.isAccountDisabled());
        dout.writeBoolean(user.isAccountLocked());
        dout.writeBoolean(user.isAccountNew());
        dout.writeBoolean(user.isPasswordChangeRequired());
        dout.writeBoolean(user.isPasswordNeverExpires());
        dout.writeInt(user.getNumLoginFailures());
        dout.writeLong(user.getTimeCreated());
        dout.writeLong(user.getTimeLastLogin());
        dout.writeLong(user.getTimeLastModified());
        dout.writeLong(user.getTimeLastPasswordChange());
        dout.writeUTF(user.getCreatedBy());
        dout.writeUTF(user.getLastModifiedBy());
        dout.writeBoolean(user.isManageAccess());
      }
    } catch (Exception e) {
      Log.write("Message_915:", e);
      throw e;
    }
  }

  // Inline Accessors

  public String getUserName() {
    return userName;
  }

}
