/*
 * Handles a request to copy an existing user account under a new name and builds a status reply.
 * recMsg reads and decrypts the source and target names. processResponse loads the source user
 * through the persistence user handler, builds a new User from its profile and stores it via
 * saveUser, then records the outcome with setReturnMessage. sendMsg writes that outcome, so it is
 * meaningful only after processResponse has run.
 */
package com.galtetix.ea.messaging;

import com.galtetix.common.util.Encryptor;
import com.galtetix.ea.accessmanager.AuditEventIF;
import com.galtetix.ea.accessmanager.AuditLog;
import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.LocalizedErrorMessage;
import com.galtetix.ea.accessserver.common.Log;
import com.galtetix.ea.accessserver.common.PasswordUtils;
import com.galtetix.ea.accessserver.persistency.IPersistenceHandler;
import com.galtetix.ea.accessserver.persistency.PersistenceCoordinator;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Message_903 extends Message {
    /*
     * Message from Access Manager asking to copy an existing user.
     */

    private int status;
    /**
     * Number of reply strings, kept equal to statusInfo.length; sendMsg writes status (0 on
     * success, 1 on error), then this count, then that many UTF strings.
     */
    private int numInfo;
    private String[] statusInfo;
    private String userName;
    private String newUserName;

    public Message_903(DataInputStream input) throws Exception {
        super(input);
    }

    /**
     * Every failure ends as one error string: USER_NOT_EXIST when the source is missing, the
     * saveUser text when the add fails, or ERROR_COPY_USER wrapping an exception's message (the
     * localized UNKNOWN text when that message is null).
     */
    public void processResponse(MsgHeader msgH, User user) throws Exception {

        String retrievedAgentError = null;
        LocalizedErrorMessage localizedErrorMessage = null;
        try {
            User newUser = null;
            User otherUser = null;
            // First we load the other user.
            IPersistenceHandler userHandler = PersistenceCoordinator.getInstance().getUserHandler();
            if (userHandler != null) {
                // The source user is looked up by the first name read in recMsg. If there is no
                // user handler or the user is not found, nothing is saved and the reply reports
                // USER_NOT_EXIST.
                otherUser = (User) userHandler.load(this.getUserName());
            }
            if (otherUser != null) {
                // Only the user name comes from the request; full name, role, description, agent
                // access list and the password returned by PasswordUtils.getUserPassword are taken
                // from the source user.
                newUser = new User(getNewUserName(), otherUser.getFullName(), otherUser.getRole(), otherUser
                        .getDescription(), PasswordUtils.getUserPassword(otherUser), otherUser.getAgentAccessList());
                newUser.encryptionLevel = otherUser.encryptionLevel;
                newUser
                        .setManageAccess(otherUser.isManageAccess());
                // System info is added after the copied fields are set and before saving, so the
                // stored record includes it.
                newUser.addSystemInfo();
                localizedErrorMessage = saveUser(user, newUser);
                if (localizedErrorMessage != null) {
                    retrievedAgentError = localizedErrorMessage.getError(user);
                }
            } else {
                retrievedAgentError = new LocalizedErrorMessage("USER_NOT_EXIST", getUserName()).getError(user);
            }
        } catch (Exception e) {
            Log.write("Exception in TCPMessageServer->handleCopyUser:", e);
            String errorMessage = e.getMessage();
            if (errorMessage == null)
                errorMessage = new LocalizedErrorMessage("UNKNOWN").getError(user);
            localizedErrorMessage = new LocalizedErrorMessage("ERROR_COPY_USER", errorMessage);
            retrievedAgentError = localizedErrorMessage.getError(user);
        }

        // Success is sent as status 0 with one empty string, not an empty array, so the count on
        // the wire is 1 either way.
        if (retrievedAgentError != null)
            this.setReturnMessage(1, new String[] { retrievedAgentError });
        else
            this.setReturnMessage(0, new String[] { "" });

        // The header type is sign-flipped, and the length is read from getSize after
        // setReturnMessage has run setSize, so it matches what sendMsg writes.
        msgH.msgType = -msgH.msgType;
        msgH.msgLen = this.getSize();

    }

    public void recMsg(DataInputStream input) throws Exception {
        try {
            // The source name comes first on the wire and the new name second; both are decoded
            // and decrypted before use, and a read failure is logged and rethrown to the caller.
            this.userName = Encryptor.decodeAndDecrypt(input.readUTF());
            this.newUserName = Encryptor.decodeAndDecrypt(input.readUTF());
        } catch (Exception e) {
            Log.write("Message_903:", e);
            throw e;
        }
    }

    /**
     * Must run before getSize and sendMsg, because setSize is called here after the three reply
     * fields are stored.
     */
    public void setReturnMessage(int status, String[] statusInfo) throws Exception {
        this.status = status;
        this.numInfo = statusInfo.length;
        this.statusInfo = statusInfo;

        try {
            setSize();
        } catch (Exception e) {
            Log.write("Message_903:", e);
            throw e;
        }
    }

    public void sendMsg(DataOutputStream output) throws Exception {
        try {
            output.writeInt(this.status);
            output.writeInt(this.numInfo);
            for (int i = 0; i < this.numInfo; i++)
                output.writeUTF(this.statusInfo[i]);
        } catch (Exception e) {
            Log.write("Message_903:", e);
            throw e;
        }
    }

    public String getUserName() {
        return userName;
    }

    public String getNewUserName() {
        return newUserName;
    }

    /**
     * This method will save the user passed to it.
     * 
     * @param accessUser
     *            The user currently connected to the access server. Used in
     *            audit logs.
     * @param user
     *            The user to be saved.
     * @return Error information if saving was not successfull.
     */
    private LocalizedErrorMessage saveUser(User accessUser, User user) {
        LocalizedErrorMessage errMsg = null;
        // The create event is audited before the add is attempted, with the new user as the
        // after-state; when the add fails, the finally block writes a second event marked as a
        // file creation failure.
        AuditLog.write(AuditEventIF.AUDIT_USER_ACCOUNT_CREATE, getAccessUsername(accessUser), AuditEventIF.AUID_NEW_USER, null, user);
        IPersistenceHandler userHandler = PersistenceCoordinator.getInstance().getUserHandler();
        if (userHandler != null) {
            try {
                userHandler.add(user);
            } catch (Exception e) {
                Log.write("Exception in Message_903->saveUser", e);
                // The exception's message is used as the localization key for the reply text.
                errMsg = new LocalizedErrorMessage(e.getMessage());
            } finally {
                if (errMsg != null)
                    AuditLog.write(AuditEventIF.AUDIT_USER_ACCOUNT_CREATE, getAccessUsername(accessUser), AuditEventIF.AUID_NEW_USER_FILE_CREATION_FAILURE);
            }
        }
        return errMsg;
    }

}
