/*
 * Replaces the global user policy with values sent by the client. recMsg reads 19 values in fixed
 * order: 12 flag bytes and 7 ints, 40 bytes in all. processResponse writes each value into a clone
 * of the current policy, makes the clone current and saves it, then reports status 0 or a
 * localized failure with status 1. sendMsg returns only the status block. The is-getters turn each
 * flag byte into a boolean, and only a byte of exactly 1 counts as true.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.LocalizedErrorMessage;
import com.galtetix.ea.accessserver.UserPolicy;
import com.galtetix.ea.accessserver.UserPolicySetting;
import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 *  Set Access Server Policies
 *
 *  This request sets all the global policies associated with an
 *  Access Server.  For a List of the policies, see the UserPolicy
 *  class.
 *
 */
public class Message_919 extends Message {
  private int status;
  private int numInfo;
  private String[] statusInfo;

  /**
   * Flags are kept as the raw bytes read from the stream and interpreted only by their is-getters.
   */
  private byte complexPasswords;
  /**
   * Ints are stored exactly as read; no range checks are made anywhere in this message.
   */
  private int minPasswordLength;
  private int minPasswordAlpha;
  private int minPasswordNonAlpha;
  private byte passwordHistory;
  private int numPasswordHistory;

  private byte lockOnFailedLogins;
  private int numFailuresBeforeLock;

  private byte passwordExpiry;
  private int maxPasswordAge;
  private byte newAccountExpiry;
  private int maxNewAccountAge;

  private byte showLoginFailures;
  private byte showLastLogin;

  private byte audit;
  private byte auditUserEvents;
  private byte auditAgentEvents;
  private byte auditPolicyEvents;
  private byte auditGeneralEvents;


  public Message_919(DataInputStream dis) throws Exception {
    super(dis);
  }


  public void processResponse(MsgHeader MsgH, User user) throws Exception {
    String failureReason = null;

    try {
      // Edits go to a clone, and the clone becomes current only at setCurrentPolicy after every
      // setting has been assigned.
      UserPolicy userPolicy = (UserPolicy)UserPolicy.getCurrentPolicy().clone();
      UserPolicySetting userPolicySetting;

      // save single values
      userPolicySetting = userPolicy.getSetting(UserPolicy.COMPLEX_PASSWORDS);
      userPolicySetting.setBooleanValue(isComplexPasswords());

      userPolicySetting = userPolicy.getSetting(UserPolicy.MIN_PASSWORD_LEN);
      userPolicySetting.setIntValue(getMinPasswordLength());

      userPolicySetting = userPolicy.getSetting(UserPolicy.MIN_PASSWORD_ALPHA);
      userPolicySetting.setIntValue(getMinPasswordAlpha());

      userPolicySetting = userPolicy.getSetting(UserPolicy.MIN_PASSWORD_NONALPHA);
      userPolicySetting.setIntValue(getMinPasswordNonAlpha());

      userPolicySetting = userPolicy.getSetting(UserPolicy.PASSWORD_HISTORY);
      userPolicySetting.setBooleanValue(isPasswordHistory());

      userPolicySetting = userPolicy.getSetting(UserPolicy.NUM_PASSWORD_HISTORY);
      userPolicySetting.setIntValue(getNumPasswordHistory());

      userPolicySetting = userPolicy.getSetting(UserPolicy.LOCK_ON_FAILED_LOGINS);
      userPolicySetting.setBooleanValue(isLockOnFailedLogins());

      userPolicySetting = userPolicy.getSetting(UserPolicy.NUM_FAILURES_BEFORE_LOCK);
      userPolicySetting.setIntValue(getNumFailuresBeforeLock());

      // Literal byte keys are used for these four settings, paired with the expiry and age values
      // in the same order recMsg reads them.
      userPolicySetting = userPolicy.getSetting((byte) 8);
      userPolicySetting.setBooleanValue(isPasswordExpiry());

      userPolicySetting = userPolicy.getSetting((byte) 9);
      userPolicySetting.setIntValue(getMaxPasswordAge());

      userPolicySetting = userPolicy.getSetting((byte) 10);
      userPolicySetting.setBooleanValue(isNewAccountExpiry());

      userPolicySetting = userPolicy.getSetting((byte) 11);
      userPolicySetting.setIntValue(getMaxNewAccountAge());

      userPolicySetting = userPolicy.getSetting(UserPolicy.SHOW_LOGIN_FAILURES);
      userPolicySetting.setBooleanValue(isShowLoginFailures());

      userPolicySetting = userPolicy.getSetting(UserPolicy.SHOW_LAST_LOGIN);
      userPolicySetting.setBooleanValue(isShowLastLogin());

      userPolicySetting = userPolicy.getSetting(UserPolicy.AUDIT);
      userPolicySetting.setBooleanValue(isAudit());

      userPolicySetting = userPolicy.getSetting(UserPolicy.AUDIT_USER_EVENTS);
      userPolicySetting.setBooleanValue(isAuditUserEvents());

      userPolicySetting = userPolicy.getSetting(UserPolicy.AUDIT_AGENT_EVENTS);
      userPolicySetting.setBooleanValue(isAuditAgentEvents());

      userPolicySetting = userPolicy.getSetting(UserPolicy.AUDIT_POLICY_EVENTS);
      userPolicySetting.setBooleanValue(isAuditPolicyEvents());

      userPolicySetting = userPolicy.getSetting(UserPolicy.AUDIT_GENERAL_EVENTS);
      userPolicySetting.setBooleanValue(isAuditGeneralEvents());

      // setCurrentPolicy runs before saveCurrentPolicy, so if saving throws, the new policy is
      // already current while the reply reports status 1.
      UserPolicy.setCurrentPolicy(userPolicy);
      UserPolicy.saveCurrentPolicy(user);
    }
    catch (Exception exception) {
      Log.write("Exception in TCPMessageServer->handleSetAccessServerPolicies:", exception);
      String errorDesc = exception.getMessage();
      // A null exception message is replaced by the localized UNKNOWN text before it is wrapped in
      // ERROR_SET_ACCESS_SERVER_PROPERTIES.
      if (errorDesc == null) {
        errorDesc = new LocalizedErrorMessage("UNKNOWN").getError(user);
      }
      LocalizedErrorMessage error = new LocalizedErrorMessage("ERROR_SET_ACCESS_SERVER_PROPERTIES", errorDesc);
      failureReason = error.getError(user);
    }

    if (failureReason != null) {
      setReturnMessage(1, new String[] {failureReason});
    } else {
      setReturnMessage(0, new String[] {""});
    }

    // The negated type marks the header as the reply, and the length comes from the size computed
    // in setReturnMessage.
    MsgH.msgType = -MsgH.msgType;
    MsgH.msgLen = getSize();
  }


  // Read the request: the new policy values sent by the client
  public void recMsg(DataInputStream dis) throws Exception {
    try {
      // The read order must match the client's write order, which is the same order Message_918
      // sends: each byte is a flag and each int a count, 40 bytes in total.
      this.complexPasswords = dis.readByte();
      this.minPasswordLength = dis.readInt();
      this.minPasswordAlpha = dis.readInt();
      this.minPasswordNonAlpha = dis.readInt();
      this.passwordHistory = dis.readByte();
      this.numPasswordHistory = dis.readInt();
      this.lockOnFailedLogins = dis.readByte();
      this.numFailuresBeforeLock = dis.readInt();
      this.passwordExpiry = dis.readByte();
      this.maxPasswordAge = dis.readInt();
      this.newAccountExpiry = dis.readByte();
      this.maxNewAccountAge = dis.readInt();
      this.showLoginFailures = dis.readByte();
      this.showLastLogin = dis.readByte();
      this.audit = dis.readByte();
      this.auditUserEvents = dis.readByte();
      this.auditAgentEvents = dis.readByte();
      this.auditPolicyEvents = dis.readByte();
      this.auditGeneralEvents = dis.readByte();
    }
    catch (Exception exception) {
      Log.write("Message_919:", exception);
      throw exception;
    }
  }


  // Set the values for the "Response" message which will be sent to a client
  public void setReturnMessage(int status, String[] statusInfo)
                               throws Exception {
    this.status = status;
    // numInfo must equal the array length because sendMsg loops over it.
    this.numInfo = statusInfo.length;
    this.statusInfo = statusInfo;

    try {
      // setSize runs after the status fields are assigned, so getSize in processResponse sees the
      // new length.
      setSize();
    }
    catch (Exception exception) {
      Log.write("Message_919:", exception);
      throw exception;
    }
  }


  public void sendMsg(DataOutputStream dos) throws Exception {
    try {
      // The reply carries no policy data, only status, string count and status strings.
      dos.writeInt(status);
      dos.writeInt(numInfo);
      for (int i = 0; i < numInfo; i++) {
        dos.writeUTF(statusInfo[i]);
      }

    }
    catch (Exception exception) {
      Log.write("Message_919:", exception);
      throw exception;
    }
  }


  public boolean isComplexPasswords() {
    boolean result = false;
    // Only the byte value 1 yields true; 0, 2 or -1 from the wire all give false, and the other
    // flag getters follow the same rule.
    if (this.complexPasswords == (byte)1) {
      result = true;
    }
    return result;
  }


  public boolean isPasswordHistory() {
    boolean result = false;
    if (this.passwordHistory == (byte)1) {
      result = true;
    }
    return result;
  }


  public boolean isLockOnFailedLogins() {
    boolean result = false;
    if (this.lockOnFailedLogins == (byte)1) {
      result = true;
    }
    return result;
  }


  public boolean isPasswordExpiry() {
    boolean result = false;
    if (this.passwordExpiry == (byte)1) {
      result = true;
    }
    return result;
  }


  public boolean isNewAccountExpiry() {
    boolean result = false;
    if (this.newAccountExpiry == (byte)1) {
      result = true;
    }
    return result;
  }


  public boolean isShowLoginFailures() {
    boolean result = false;
    if (this.showLoginFailures == (byte)1) {
      result = true;
    }
    return result;
  }


  public boolean isShowLastLogin() {
    boolean result = false;
    if (this.showLastLogin == (byte)1) {
      result = true;
    }
    return result;
  }


  public boolean isAudit() {
    boolean result = false;
    if (this.audit == (byte)1) {
      result = true;
    }
    return result;
  }


  public boolean isAuditUserEvents() {
    boolean result = false;
    if (this.auditUserEvents == (byte)1) {
      result = true;
    }
    return result;
  }


  public boolean isAuditAgentEvents() {
    boolean result = false;
    if (this.auditAgentEvents == (byte)1) {
      result = true;
    }
    return result;
  }


  public boolean isAuditPolicyEvents() {
    boolean result = false;
    if (this.auditPolicyEvents == (byte)1) {
      result = true;
    }
    return result;
  }


  public boolean isAuditGeneralEvents() {
    boolean result = false;
    if (this.auditGeneralEvents == (byte)1) {
      result = true;
    }
    return result;
  }


  /**
   * Returned exactly as read, so a negative or zero value from the client reaches the policy
   * unchanged.
   */
  public int getMinPasswordLength() {
    return this.minPasswordLength;
  }


  public int getMinPasswordAlpha() {
    return this.minPasswordAlpha;
  }


  public int getMinPasswordNonAlpha() {
    return this.minPasswordNonAlpha;
  }


  public int getNumPasswordHistory() {
    return this.numPasswordHistory;
  }


  public int getNumFailuresBeforeLock() {
    return this.numFailuresBeforeLock;
  }


  public int getMaxPasswordAge() {
    return this.maxPasswordAge;
  }


  public int getMaxNewAccountAge() {
    return this.maxNewAccountAge;
  }

}
