/*
 * Handles a create-user request. recMsg reads the user's fields from the stream. processResponse
 * checks password complexity unless a forced save is set, builds a User from the fields, and calls
 * saveUser. saveUser may first verify the user in LDAP, then audits and adds the user through the
 * persistence handler. Any failure becomes error text, so the reply is status 1 with that text or
 * status 0 with an empty string. The header's type is then negated and its length set, and sendMsg
 * writes only the status and strings.
 */
package com.galtetix.ea.messaging;

import com.galtetix.common.util.EncryptedDataException;
import com.galtetix.common.util.Encryptor;
import com.galtetix.ea.accessmanager.AgentAccess;
import com.galtetix.ea.accessmanager.AuditEventIF;
import com.galtetix.ea.accessmanager.AuditLog;
import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.ConnectionManager;
import com.galtetix.ea.accessserver.LocalizedErrorMessage;
import com.galtetix.ea.accessserver.LocalizedException;
import com.galtetix.ea.accessserver.UserPolicy;
import com.galtetix.ea.accessserver.UserPolicyException;
import com.galtetix.ea.accessserver.common.Log;
import com.galtetix.ea.accessserver.persistency.IPersistenceHandler;
import com.galtetix.ea.accessserver.persistency.PersistenceCoordinator;
import com.galtetix.ea.accessserver.persistency.ldap.LDAPConfigurationInfo;
import com.galtetix.ea.accessserver.persistency.ldap.LDAPConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;

public class Message_901 extends Message {
  private int status;/* SUCCESS: 0 FAIL: 1 */
  private int numInfo;
  private String statusInfo[];
  private String userName;
  private String fullName;
  private String role;
  private String description;
  private String password;
  private byte manageAccess;
  private byte manageOwnAgents;
  private byte isAccountDisabled;
  private byte isAccountLocked;
  private byte isPasswordChangeRequired;
  private byte isPasswordNeverExpires;
  /**
   * Non-zero means the password complexity check is skipped.
   */
  private byte isForceSavePassword;

  public Message_901(DataInputStream in) throws Exception {
    super(in);
  }

  @Override
public void processResponse(MsgHeader msgH, User m_User) throws Exception {
    String errorText = null;
    // With a forced save, no complexity check runs and creation goes straight ahead.
    boolean savePassword = isForceSavePassword();
    if (!savePassword) {
      try {
        //Make sure the password matches the password complexity policy.
        UserPolicy policy = UserPolicy.getCurrentPolicy();

        // The password arrives encoded and encrypted; it is decoded only for this check, and the
        // User below is built from the still-encoded value.
        policy.checkPwdComplexityPolicy(Encryptor.
                                        decodeAndDecrypt(this.getPassword()));


      } catch (UserPolicyException e) {
        Log.write("Exception in TCPMessageServer->handleCreateUser:", e);
        // Text is localized for the requesting user when one is known, else the exception's own
        // message is used.
        if (m_User != null)
          errorText = e.getErrorMessage().getError(m_User);
        else
          errorText = e.getMessage();
      } catch (EncryptedDataException e) {
        Log.write("Exception in TCPMessageServer->handleCreateUser:", e);
        errorText = e.getLocalizedMessage();
      }

    }
    // Creation is tried only if the policy check produced no error, and every later failure is
    // also funneled into errorText so a single branch builds the reply.
    if (errorText == null) {
      try {
      // The new user starts with an empty agent access list.
      User newUser = new User(getUserName(), getFullName(), getRole(),
                              getDescription(), getPassword(),
                              isManageAccess(),isManageOwnAgents(), new AgentAccess[0]);

      newUser.encryptionLevel = Encryptor.DES_ENCRYPTION;
      newUser.setAccountDisabled(isAccountDisabled());
      newUser.setAccountLocked(isAccountLocked());
      newUser.setPasswordChangeRequired(isPasswordChangeRequired());
      newUser.setPasswordNeverExpires(isPasswordNeverExpires());
      newUser.addSystemInfo();
      LocalizedErrorMessage errMsg = saveUser(m_User, newUser);
      if (errMsg != null) {
        errorText = errMsg.getError(m_User);
      }
      } catch (LocalizedException e) {
        errorText = e.getErrorMessage().getError(m_User);
      }
    }
    // Exactly one status string is sent: the error text with status 1, or "" with status 0.
    if (errorText != null) {
      this.setReturnMessage(1, new String[] {errorText});
    } else {
      this.setReturnMessage(0, new String[] {""});
    }
    // E.g. type 901 becomes -901. The length comes from getSize, so this must follow
    // setReturnMessage, which calls setSize.
    msgH.msgType = -msgH.msgType;
    msgH.msgLen = getSize();


  }

  @Override
public void recMsg(DataInputStream in) throws Exception {
    try {
      // Only the user name is decoded and decrypted on arrival. The wire order is five UTF
      // strings, then six single bytes, and it must match the sender.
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
      Log.write("Message_901:",e);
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

  /**
   * Any non-zero byte counts as true here, while the account flags below need exactly 1, so a byte
   * of 2 is false for them.
   */
  public boolean isManageAccess() {
    boolean value = false;
    if (manageAccess != 0) {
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

  public boolean isManageOwnAgents() {
    boolean value = false;
    if (manageOwnAgents != 0) {
      value = true;
    }
    return value;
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


  /**
   * Returns null on success or the error to report; LDAP verification, the create audit entry and
   * the add happen in that order.
   */
  private LocalizedErrorMessage saveUser(User accessUser, User newUser) {
    LocalizedErrorMessage errMsg = null;
    IPersistenceHandler handler = PersistenceCoordinator.getInstance()
        .getUserHandler();
    ConnectionManager manager = ConnectionManager.getInstance();
    // In LDAP auth-only mode with a connection, the user must exist in the directory: an
    // object-scope search at the user's DN with no attributes returned, where any exception
    // becomes the error.
    if (manager.isAuthOnlyASLDAP()) {
      LDAPConnection conn = manager.getLDAPConnectionForAuthOnly();
      if (conn != null) {
        try {
          LDAPConfigurationInfo info = conn.getConfigInfo();
          String baseDN = info.getAuthUserBaseDN();
          String userDN = info.constructAuthUserDN(
              this.userName);
          SearchControls searchControls = new SearchControls();
          searchControls.setReturningAttributes(new String[] {});
          searchControls.setSearchScope(SearchControls.OBJECT_SCOPE);
          LdapContext ldapContext = conn.getLdapContext();
          ldapContext.search(userDN, baseDN, searchControls);
        } catch (Exception e) {
          Log.write("Could not verify user in the LDAP server");
          Log.write("Exception in Message_901->saveUser", e);
          errMsg = new LocalizedErrorMessage(e.getMessage());
        }
      } else {
        // Without a connection the existing users are listed; a listing failure becomes the error,
        // while a null or empty list only logs that this is the first user and continues.
        if (handler != null) {
          User[] userArray = null;
          try {
            userArray = (User[]) handler.list();
          } catch (Exception e) {
            Log.write(e.getMessage());
            errMsg = new LocalizedErrorMessage(e.getMessage());
          }
          if (userArray == null || userArray.length == 0) {
            //No access users exist yet, so this is the first one.
            Log.write("Creating the first access user in LDAP auth only mode.");
          }

        }
      }
      // Errors from LDAP mode return before any audit entry is written or the user is added.
      if (errMsg != null)
        return errMsg;
    }
    // The create event is audited before the add is tried, so it is logged even when the add
    // fails; the failure event then follows.
    AuditLog.write(AuditEventIF.AUDIT_USER_ACCOUNT_CREATE, getAccessUsername(accessUser),
                   AuditEventIF.AUID_NEW_USER, null, newUser);

    // With no handler, nothing is stored and null is returned.
    if (handler != null) {
      try {
        handler.add(newUser);
      } catch (Exception e) {
        Log.write("Exception in Message_901->saveUser", e);
        errMsg = new LocalizedErrorMessage(e.getMessage());
      } finally {
        // Inside finally, but the failure event is written only when the add set errMsg.
        if (errMsg != null) {
          AuditLog.write(AuditEventIF.AUDIT_USER_ACCOUNT_CREATE, getAccessUsername(accessUser),
                         AuditEventIF.AUID_NEW_USER_FILE_CREATION_FAILURE);
       }
      }
    }
    return errMsg;
  }


}
