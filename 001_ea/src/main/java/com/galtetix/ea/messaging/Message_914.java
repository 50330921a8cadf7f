/*
 * Answers a request for the full user list. processResponse asks the persistence user handler for
 * every user, sorts them by user name ignoring case, and passes the result with a status to
 * setReturnMessage. sendMsg writes the status, the messages and, on success, one record per user.
 * No request body is read. A missing handler or a null list gives an empty array with status 0,
 * and an exception gives status 1 with no user records.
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
import java.util.Arrays;
import java.util.Comparator;

public class Message_914 extends Message {

  // Instance Attributes.

  private int status;
  private int numInfo;
  private String[] statusInfo;
  /**
   * Users to send on success; if this is null, sendMsg writes a count of 0.
   */
  private User[] userList;

  // Public Methods.

  public Message_914(DataInputStream din) throws Exception {
    super(din);
  }

  public void processResponse(MsgHeader msgH, User user) throws Exception {
    String failureReason = null;
    User[] usersList = null;

    try {
      IPersistenceHandler handler =
          PersistenceCoordinator.getInstance().getUserHandler();
      // With no handler, usersList stays null and the else branch below turns it into an empty
      // array, so the reply is a success with zero users.
      if (handler != null) {
        usersList = (User[]) handler.list();
      }
      if (usersList != null) {
        // The sort ignores case, e.g. "alice" comes before "Bob".
        Arrays.sort(usersList, new Comparator() {
          public int compare(Object o1, Object o2) {
            User u1 = (User) o1;
            User u2 = (User) o2;
            return u1.getUsername().compareToIgnoreCase(u2.getUsername());
          }

          public boolean equals(Object obj) {
            if (this == obj) {
              return true;
            }
            return false;
          }
        }
        );
      } else {
        usersList = new User[0];
      }
    } catch (Exception e) {
      Log.write("Exception in Message_914->processResponse:", e);
      String error = e.getMessage();
      if (error == null) {
        error =
            (new LocalizedErrorMessage("UNKNOWN")).getError(user);
      }
      // An exception with no message is first replaced by the localized UNKNOWN text and then
      // wrapped as ERROR_GET_USER_LIST.
      LocalizedErrorMessage message = new LocalizedErrorMessage("ERROR_GET_USER_LIST", error);
      failureReason = message.getError(user);
    }

    if (failureReason != null) {
      // On failure an empty array is stored, and sendMsg skips the user section because status is
      // 1.
      setReturnMessage(1, new String[] {failureReason}, new User[0]);
    } else {
      setReturnMessage(0, new String[] {""}, usersList);
    }

    // The reply header carries the negated request type and the size set by setSize.
    msgH.msgType = -msgH.msgType;
    msgH.msgLen = getSize();
  }

  /**
   * The request has no body to read.
   */
  public void recMsg(DataInputStream din) throws Exception {
  }

  public void setReturnMessage(int status, String[] statusInfo,
                               User[] userList)
      throws Exception {
    this.status = status;
    this.numInfo = statusInfo.length;
    this.statusInfo = statusInfo;
    this.userList = userList;

    try {
      setSize();
    } catch (Exception e) {
      Log.write("Message_914:", e);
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

      if (status == 0) {
        // Guards against a null list, so a count of 0 is still written and the reader always finds
        // a count on success.
        if (userList == null) {
          dout.writeInt(0);
        } else {
          dout.writeInt(userList.length);
          for (int i = 0; i < userList.length; i++) {
            // The user name is sent encrypted and encoded, the same form in which requests in this
            // package receive names; the other strings are plain UTF.
            dout.writeUTF(Encryptor.encryptAndEncode(userList[i].getUsername()));
            dout.writeUTF(userList[i].getFullName());
            dout.writeUTF(userList[i].getRole());
            dout.writeUTF(userList[i].getDescription());
            dout.writeUTF(PasswordUtils.getUserPassword(
                userList[i]));
            // After the four strings come five booleans, the login failure count, four long
            // timestamps, two strings and a final boolean. The reader must consume them in this
            // order.
            dout.writeBoolean(userList[i].isAccountDisabled());
            dout.writeBoolean(userList[i].isAccountLocked());
            dout.writeBoolean(userList[i].isAccountNew());
            dout.writeBoolean(userList[i].isPasswordChangeRequired());
            dout.writeBoolean(userList[i].isPasswordNeverExpires());
            dout.writeInt(userList[i].getNumLoginFailures());
            dout.writeLong(userList[i].getTimeCreated());
            dout.writeLong(userList[i].getTimeLastLogin());
            dout.writeLong(userList[i].getTimeLastModified());
            dout.writeLong(userList[i].getTimeLastPasswordChange());
            dout.writeUTF(userList[i].getCreatedBy());
            dout.writeUTF(userList[i].getLastModifiedBy());
            dout.writeBoolean(userList[i].isManageAccess());
          }
        }
      }
    } catch (Exception e) {
      Log.write("Message_914:", e);
      throw e;
    }
  }

}
