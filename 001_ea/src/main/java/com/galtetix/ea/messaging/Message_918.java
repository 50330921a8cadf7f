/*
 * Returns the current global user policy to the client. processResponse takes the policy from
 * UserPolicy.getCurrentPolicy and always reports status 0; it has no failure branch, so an
 * exception from that call propagates to the caller. sendMsg writes the status block and then 19
 * settings in a fixed order: 12 flags as one-byte booleans and 7 counts as four-byte ints, 40
 * bytes in all. This order matches the order in which Message_919's recMsg reads a policy.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.UserPolicy;
import com.galtetix.ea.accessserver.UserPolicySetting;
import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 *  Get Access Server Policies
 *
 *  This request returns all the global policies associated with an
 *  Access Server.  For a List of the policies, see the UserPolicy
 *  class.
 *
 */
public class Message_918 extends Message {
  private int        status;
  private int        numInfo;
  private String[]   statusInfo;
  /**
   * Held from setReturnMessage until sendMsg, which dereferences it only for status 0.
   */
  private UserPolicy userPolicy;


  public Message_918(DataInputStream dis) throws Exception {
    super(dis);
  }


  public void processResponse(MsgHeader MsgH, User user) throws Exception {
    UserPolicy userPolicy = UserPolicy.getCurrentPolicy();

    // Status is fixed at 0 with one empty status string, so the client always receives the policy
    // block.
    setReturnMessage(0, new String[] {""}, userPolicy);

    MsgH.msgType = -MsgH.msgType;
    // getSize reflects the fields set just above, since setReturnMessage called setSize.
    MsgH.msgLen  = getSize();
  }


  // The request carries no parameters
  public void recMsg(DataInputStream dis) throws Exception {
  }


  // Set the values for the "Response" message which will be sent to a client
  public void setReturnMessage(int status, String[] statusInfo, UserPolicy userPolicy) 
                               throws Exception {
    this.status      = status;
    // numInfo drives the status-string loop in sendMsg and must match the array length.
    this.numInfo     = statusInfo.length;
    this.statusInfo  = statusInfo;
    this.userPolicy  = userPolicy;

    try {
      // setSize must run after the fields are assigned so the reported length covers the policy
      // block.
      setSize();
    }
    catch (Exception exception) {
      Log.write("Message_918:", exception);
      throw exception;
    }
  }


  public void sendMsg(DataOutputStream dos) throws Exception {
    try {
      // Status block first: status int, string count int, then that many UTF strings.
      dos.writeInt(status);
      dos.writeInt(numInfo);
      for (int i = 0; i < numInfo; i++) {
        dos.writeUTF(statusInfo[i]);
      }

      if (status == 0) {
        UserPolicySetting userPolicySetting;

        // write single values
        userPolicySetting = userPolicy.getSetting(UserPolicy.COMPLEX_PASSWORDS);
        // writeBoolean sends one byte, 1 for true and 0 for false; Message_919 reads these
        // positions with readByte and treats only 1 as true.
        dos.writeBoolean(userPolicySetting.getBoolValue());

        userPolicySetting = userPolicy.getSetting(UserPolicy.MIN_PASSWORD_LEN);
        // Counts are sent as four-byte ints, alternating with the flags exactly as Message_919's
        // recMsg expects.
        dos.writeInt(userPolicySetting.getIntValue());

        userPolicySetting = userPolicy.getSetting(UserPolicy.MIN_PASSWORD_ALPHA);
        dos.writeInt(userPolicySetting.getIntValue());

        userPolicySetting = userPolicy.getSetting(UserPolicy.MIN_PASSWORD_NONALPHA);
        dos.writeInt(userPolicySetting.getIntValue());

        userPolicySetting = userPolicy.getSetting(UserPolicy.PASSWORD_HISTORY);
        dos.writeBoolean(userPolicySetting.getBoolValue());

        userPolicySetting = userPolicy.getSetting(UserPolicy.NUM_PASSWORD_HISTORY);
        dos.writeInt(userPolicySetting.getIntValue());

        userPolicySetting = userPolicy.getSetting(UserPolicy.LOCK_ON_FAILED_LOGINS);
        dos.writeBoolean(userPolicySetting.getBoolValue());

        userPolicySetting = userPolicy.getSetting(UserPolicy.NUM_FAILURES_BEFORE_LOCK);
        dos.writeInt(userPolicySetting.getIntValue());

        // These four settings are looked up by literal byte keys and keep the same flag, int,
        // flag, int pattern and position as the reads in Message_919.
        userPolicySetting = userPolicy.getSetting((byte) 8);
        dos.writeBoolean(userPolicySetting.getBoolValue());

        userPolicySetting = userPolicy.getSetting((byte) 9);
        dos.writeInt(userPolicySetting.getIntValue());

        userPolicySetting = userPolicy.getSetting((byte) 10);
        dos.writeBoolean(userPolicySetting.getBoolValue());

        userPolicySetting = userPolicy.getSetting((byte) 11);
        dos.writeInt(userPolicySetting.getIntValue());

        userPolicySetting = userPolicy.getSetting(UserPolicy.SHOW_LOGIN_FAILURES);
        dos.writeBoolean(userPolicySetting.getBoolValue());

        userPolicySetting = userPolicy.getSetting(UserPolicy.SHOW_LAST_LOGIN);
        dos.writeBoolean(userPolicySetting.getBoolValue());

        userPolicySetting = userPolicy.getSetting(UserPolicy.AUDIT);
        dos.writeBoolean(userPolicySetting.getBoolValue());

        userPolicySetting = userPolicy.getSetting(UserPolicy.AUDIT_USER_EVENTS);
        dos.writeBoolean(userPolicySetting.getBoolValue());

        userPolicySetting = userPolicy.getSetting(UserPolicy.AUDIT_AGENT_EVENTS);
        dos.writeBoolean(userPolicySetting.getBoolValue());

        userPolicySetting = userPolicy.getSetting(UserPolicy.AUDIT_POLICY_EVENTS);
        dos.writeBoolean(userPolicySetting.getBoolValue());

        userPolicySetting = userPolicy.getSetting(UserPolicy.AUDIT_GENERAL_EVENTS);
        // Last of the 19 values; the client must consume all 40 bytes in this order before reading
        // anything else from the stream.
        dos.writeBoolean(userPolicySetting.getBoolValue());
      }
    }
    catch (Exception exception) {
      Log.write("Message_918:", exception);
      throw exception;
    }
  }


}
