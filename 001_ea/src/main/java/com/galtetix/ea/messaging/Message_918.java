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
  private UserPolicy userPolicy;


  public Message_918(DataInputStream dis) throws Exception {
    super(dis);
  }


  public void processResponse(MsgHeader MsgH, User user) throws Exception {
    UserPolicy userPolicy = UserPolicy.getCurrentPolicy();

    setReturnMessage(0, new String[] {""}, userPolicy);

    MsgH.msgType = -MsgH.msgType;
    MsgH.msgLen  = getSize();
  }


  // The request carries no parameters
  public void recMsg(DataInputStream dis) throws Exception {
  }


  // Set the values for the "Response" message which will be sent to a client
  public void setReturnMessage(int status, String[] statusInfo, UserPolicy userPolicy) 
                               throws Exception {
    this.status      = status;
    this.numInfo     = statusInfo.length;
    this.statusInfo  = statusInfo;
    this.userPolicy  = userPolicy;

    try {
      setSize();
    }
    catch (Exception exception) {
      Log.write("Message_918:", exception);
      throw exception;
    }
  }


  public void sendMsg(DataOutputStream dos) throws Exception {
    try {
      dos.writeInt(status);
      dos.writeInt(numInfo);
      for (int i = 0; i < numInfo; i++) {
        dos.writeUTF(statusInfo[i]);
      }

      if (status == 0) {
        UserPolicySetting userPolicySetting;

        // write single values
        userPolicySetting = userPolicy.getSetting((byte) 0);
        dos.writeBoolean(userPolicySetting.getBoolValue());

        userPolicySetting = userPolicy.getSetting((byte) 1);
        dos.writeInt(userPolicySetting.getIntValue());

        userPolicySetting = userPolicy.getSetting((byte) 2);
        dos.writeInt(userPolicySetting.getIntValue());

        userPolicySetting = userPolicy.getSetting((byte) 3);
        dos.writeInt(userPolicySetting.getIntValue());

        userPolicySetting = userPolicy.getSetting((byte) 4);
        dos.writeBoolean(userPolicySetting.getBoolValue());

        userPolicySetting = userPolicy.getSetting((byte) 5);
        dos.writeInt(userPolicySetting.getIntValue());

        userPolicySetting = userPolicy.getSetting((byte) 6);
        dos.writeBoolean(userPolicySetting.getBoolValue());

        userPolicySetting = userPolicy.getSetting((byte) 7);
        dos.writeInt(userPolicySetting.getIntValue());

        userPolicySetting = userPolicy.getSetting((byte) 8);
        dos.writeBoolean(userPolicySetting.getBoolValue());

        userPolicySetting = userPolicy.getSetting((byte) 9);
        dos.writeInt(userPolicySetting.getIntValue());

        userPolicySetting = userPolicy.getSetting((byte) 10);
        dos.writeBoolean(userPolicySetting.getBoolValue());

        userPolicySetting = userPolicy.getSetting((byte) 11);
        dos.writeInt(userPolicySetting.getIntValue());

        userPolicySetting = userPolicy.getSetting((byte) 12);
        dos.writeBoolean(userPolicySetting.getBoolValue());

        userPolicySetting = userPolicy.getSetting((byte) 13);
        dos.writeBoolean(userPolicySetting.getBoolValue());

        userPolicySetting = userPolicy.getSetting((byte) 14);
        dos.writeBoolean(userPolicySetting.getBoolValue());

        userPolicySetting = userPolicy.getSetting((byte) 15);
        dos.writeBoolean(userPolicySetting.getBoolValue());

        userPolicySetting = userPolicy.getSetting((byte) 16);
        dos.writeBoolean(userPolicySetting.getBoolValue());

        userPolicySetting = userPolicy.getSetting((byte) 17);
        dos.writeBoolean(userPolicySetting.getBoolValue());

        userPolicySetting = userPolicy.getSetting((byte) 18);
        dos.writeBoolean(userPolicySetting.getBoolValue());
      }
    }
    catch (Exception exception) {
      Log.write("Message_918:", exception);
      throw exception;
    }
  }


}
