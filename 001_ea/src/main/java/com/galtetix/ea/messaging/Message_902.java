/*
 * Handles a modify-user request. recMsg reads the fields, and processResponse loads the existing
 * user by name and applies the full name, role and description. Outside the LDAP modes it also
 * applies the password and account flags. It keeps manage access only for the system administrator
 * role, saves through the persistence handler, audits the before and after copies, and tells the
 * connection manager. Failures become error text under ERROR_MODFIY_USER or the handler's own
 * message. The reply is status 1 or 0, and the header is negated as the response.
 */
package com.galtetix.ea.messaging;

import com.galtetix.common.util.Encryptor;
import com.galtetix.ea.accessmanager.AuditEventIF;
import com.galtetix.ea.accessmanager.AuditLog;
import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.ConnectionManager;
import com.galtetix.ea.accessserver.LocalizedErrorMessage;
import com.galtetix.ea.accessserver.LocalizedException;
import com.galtetix.ea.accessserver.RoleManager;
import com.galtetix.ea.accessserver.common.Log;
import com.galtetix.ea.accessserver.common.PasswordUtils;
import com.galtetix.ea.accessserver.persistency.IPersistenceHandler;
import com.galtetix.ea.accessserver.persistency.PersistenceCoordinator;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Message_902 extends Message {
  private int status;/* SUCCESS: 0 FAIL: 1 */
  private int numInfo;
  private String statusInfo[];
  private String userName;
  private String fullName;
  private String role;
  private String description;
  private String password;
  private byte isAccountDisabled;
  private byte isAccountLocked;
  private byte isPasswordChangeRequired;
  private byte isPasswordNeverExpires;
  private byte manageAccess;
  private byte isForceSavePassword;

  public Message_902(DataInputStream in) throws Exception {
    super(in);
  }

  @Override
public void processResponse(MsgHeader msgH, User m_User) throws Exception {
    String errorText = null;
    // Any exception in this block, including from load or update preparation, is caught below and
    // turned into ERROR_MODFIY_USER error text.
    try {
      IPersistenceHandler handler = PersistenceCoordinator.getInstance()
          .getUserHandler();

      User user = (User) handler.load(getUserName());
      if (user != null) {
        // Cloned before any change so the success audit can record both the old and new state.
        User beforeUser = (User)user.clone();
        user.setFullName(this.getFullName());
        String newRole = this.getRole();
        user.setRole(newRole);
        user.setDescription(this.getDescription());
        ConnectionManager manager = ConnectionManager.getInstance();
        // In either LDAP mode the password and account flags are left as stored; only the name,
        // role, description and manage access change.
        if (manager.isLDAPAuthAndPersistence() || manager.isAuthOnlyASLDAP()) {
          //You need not set the password here
        } else {
          String newPassword = getPassword();
          // The password is updated only when the decrypted values differ, and the force-save flag
          // is passed inverted as the second argument.
          if (!Encryptor.decryptedAndDecodedStringsEqual(newPassword, PasswordUtils.
              getUserPassword(user))) {
            boolean setForceSave = this.isForceSavePassword();
            user.updatePassword(newPassword, !setForceSave, true);
          }

          user.setAccountDisabled(isAccountDisabled());
          user.setAccountLocked(isAccountLocked());
          // Unlocking clears the login failure count; a locked account keeps its count.
          if (!isAccountLocked()) {
            user.resetNumLoginFailures();
          }
          user.setPasswordChangeRequired(isPasswordChangeRequired());
          user.setPasswordNeverExpires(isPasswordNeverExpires());
        }

        boolean newManageAccess = isManageAccess();
        //Only system administrators may manage access.
        if(!newRole.equalsIgnoreCase(RoleManager.TS_SYSTEM_ADMINISTRATOR))
        	newManageAccess = false;
        // E.g. a role other than TS_SYSTEM_ADMINISTRATOR, compared ignoring case, with a
        // manageAccess byte of 1 is saved as false.
        user.setManageAccess(newManageAccess);

        LocalizedErrorMessage errMsg = null;
        try {
          // The failure is captured rather than thrown so that the failure audit entry and
          // localized text are produced here.
          handler.update(user);
        } catch (Exception e) {
          errMsg = new LocalizedErrorMessage(e.getMessage());
        }
        if (errMsg != null) {
          AuditLog.write(AuditEventIF.AUDIT_USER_ACCOUNT_MODIFY, getAccessUsername(m_User),
                         AuditEventIF.AUID_USER_MODIFY_FAILED);
          errorText = errMsg.getError(
              m_User);
        } else {
          AuditLog.write(AuditEventIF.AUDIT_USER_ACCOUNT_MODIFY, getAccessUsername(m_User),
                         AuditEventIF.AUID_USER_MODIFIED, beforeUser,
                         user);
          // The connection manager is told only after a successful save.
          ConnectionManager.getInstance().updateUser(user.getUsername());

        }

      } else {
        // A name with no stored user is reported as ERROR_MODFIY_USER with "User not found".
        errorText = new LocalizedErrorMessage("ERROR_MODFIY_USER",
            "User not found").getError(m_User);
      }
    } catch (Exception e) {
      Log.write("Exception in Message_902->processResponse:", e);
        String errMsgStr = "";
        // A localized exception contributes its localized text and any other exception contributes
        // its plain message; both are wrapped under ERROR_MODFIY_USER.
        if(e instanceof LocalizedException){
          LocalizedErrorMessage lem= ((LocalizedException)e).getErrorMessage();
          errMsgStr = lem.getError(m_User);
        }else{
          errMsgStr= e.getMessage();
        }
        LocalizedErrorMessage lemg=new LocalizedErrorMessage("ERROR_MODFIY_USER",errMsgStr);
        errorText= lemg.getError(m_User);
    }
    if (errorText != null) {
      this.setReturnMessage(1, new String[] {errorText});
    } else {
      this.setReturnMessage(0, new String[] {""});
    }
    // As for creation, the negated type marks the response and the length must come after
    // setReturnMessage.
    msgH.msgType = -msgH.msgType;
    msgH.msgLen = getSize();


  }

  @Override
public void recMsg(DataInputStream in) throws Exception {
    try {
      // The wire layout is the same as the create request: an encrypted user name, four UTF
      // strings, then six bytes.
      userName = Encryptor.decodeAndDecrypt(in.readUTF());
      fullName = in.readUTF();
      role = in.readUTF();
      description = in.readUTF();
      password = in.readUTF();
      isAccountDisabled = in.readByte();
      isAccountLocked = in.readByte();
      isPasswordChangeRequired = in.readByte();
      isPasswordNeverExpires = (byte) in.readByte();
      manageAccess = in.readByte();
      isForceSavePassword = in.readByte();

    } catch (Exception e) {
      Log.write("Message_902:",e);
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
      Log.write("Message_901:",e);
      throw e;
    }
  }

  @Override
public void sendMsg(DataOutputStream out) throws Exception {
    // sending Message for new return
    try {
      out.writeInt(status);
      out.writeInt(numInfo);
      for (int r = 0; r < numInfo; r++)
        out.writeUTF(statusInfo[r]);
    } catch (Exception e) {
      Log.write("Message_901:",e);
      throw e;
    }
  }

  public String getUserName() {
    return userName;
  }

  public String getFullName() {
    return fullName;
  }

  public String getRole() {
    return role;
  }

  public String getDescription() {
    return description;
  }

  public String getPassword() {
    return password;
  }

  public boolean isAccountDisabled() {
    boolean value = false;
    if (isAccountDisabled == 1) {
      value = true;
    }
    return value;
  }

  public boolean isAccountLocked() {
    boolean value = false;
    if (isAccountLocked == 1) {
      value = true;
    }
    return value;
  }

  public boolean isPasswordChangeRequired() {
    boolean value = false;
    if (isPasswordChangeRequired == 1) {
      value = true;
    }
    return value;
  }

  public boolean isPasswordNeverExpires() {
    boolean value = false;
    if (isPasswordNeverExpires == 1) {
      value = true;
    }
    return value;
  }

  public boolean isManageAccess() {
    boolean value = false;
    // Only exactly 1 counts as true here, unlike the forced-save flag below, which accepts any
    // non-zero byte.
    if (manageAccess == 1) {
      value = true;
    }
    return value;
  }

  public boolean isForceSavePassword() {
    boolean value = false;
    if (isForceSavePassword != 0)
      value = true;
    return value;
  }


}
