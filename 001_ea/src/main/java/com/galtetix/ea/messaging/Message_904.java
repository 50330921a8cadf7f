/*
 * Handles a request to delete a list of user accounts and reports any failures in one status
 * reply. recMsg reads a count and that many decrypted names. processResponse loads each name
 * through the persistence user handler, deletes it via deleteUser and, on success, removes it from
 * the ConnectionManager. Errors from all names are joined into one string that setReturnMessage
 * stores for sendMsg.
 */
package com.galtetix.ea.messaging;

import com.galtetix.common.util.Encryptor;
import com.galtetix.ea.accessmanager.AuditEventIF;
import com.galtetix.ea.accessmanager.AuditLog;
import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.ConnectionManager;
import com.galtetix.ea.accessserver.LocalizedErrorMessage;
import com.galtetix.ea.accessserver.common.Log;
import com.galtetix.ea.accessserver.persistency.IPersistenceHandler;
import com.galtetix.ea.accessserver.persistency.PersistenceCoordinator;
import com.galtetix.ea.accessserver.persistency.PersistenceHandlerException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Message_904 extends Message {
    /*
     * Message from Access Manager asking to delete users
     */

    private int status;
    /**
     * Number of reply strings, equal to statusInfo.length; sendMsg writes status, this count and
     * then the strings.
     */
    private int numInfo;
    private String[] statusInfo;
    private String[] userNames;

    public Message_904(DataInputStream input) throws Exception {
        super(input);
    }

    /**
     * Names that cannot be loaded are skipped without an error. Failure texts are appended with no
     * separator, so two failed deletes arrive as one string holding both texts back to back. An
     * exception stops the loop: names already handled stay deleted and the remaining ones are not
     * attempted.
     */
    public void processResponse(MsgHeader msgH, User user) throws Exception {

        StringBuffer returnError = new StringBuffer();
        LocalizedErrorMessage localizedErrorMessage = null;
        try {
            for (int i=0; i<this.userNames.length; i++) {
                User deleteUser = null;
                IPersistenceHandler userHandler = PersistenceCoordinator.getInstance().getUserHandler();
                if (userHandler != null) {
                    deleteUser = (User) userHandler.load(this.userNames[i]);
                }
                if (deleteUser != null) {
                    localizedErrorMessage = deleteUser(user, deleteUser);
                    if (localizedErrorMessage == null) {
                        // The connection-side removal happens only after the persistence delete
                        // succeeded, so a failed delete leaves the user known to the
                        // ConnectionManager.
                        ConnectionManager.getInstance().deleteUser(deleteUser.getUsername());
                    } else {
                        returnError.append(localizedErrorMessage.getError(user));
                    }
                }
            }
        } catch (Exception e) {
            Log.write("Exception in Message_904->processResponse:", e);
            String errorMessage = e.getMessage();
            if (errorMessage == null) {
                errorMessage = new LocalizedErrorMessage("UNKNOWN").getError(user);
            }
            localizedErrorMessage = new LocalizedErrorMessage("ERROR_DELETE_USER", errorMessage);
            returnError.append(localizedErrorMessage.getError(user));
        }

        String error = returnError.toString();
        // An empty buffer means no name failed, including a request with zero names, and is sent
        // as status 0 with one empty string.
        if (error != null && error.length() > 0) {
            this.setReturnMessage(1, new String[] { error });
        } else {
            this.setReturnMessage(0, new String[] { "" });
        }

        // The length is taken from getSize after setReturnMessage has run setSize, so the header
        // matches the reply sendMsg writes.
        msgH.msgType = -msgH.msgType;
        msgH.msgLen = this.getSize();

    }

    public void recMsg(DataInputStream input) throws Exception {
        try {
            // A negative count is rejected before any name is read; a count of 0 yields an empty
            // array and an all-success reply.
            int size = input.readInt();
            if (size < 0) {
                throw new IOException("Invalid user name count: " + size);
            }
            List<String> names = new ArrayList<String>();
            for (int i=0; i<size; i++) {
                names.add(Encryptor.decodeAndDecrypt(input.readUTF()));
            }
            this.userNames = names.toArray(new String[names.size()]);
        } catch (Exception e) {
            Log.write("Message_904:", e);
            throw e;
        }
    }

    /**
     * Must precede getSize and sendMsg, since setSize is called here once the reply fields are
     * stored.
     */
    public void setReturnMessage(int status, String[] statusInfo) throws Exception {
        this.status = status;
        this.numInfo = statusInfo.length;
        this.statusInfo = statusInfo;
        
        try {
            setSize();
        } catch (Exception e) {
            Log.write("Message_904:", e);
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
            Log.write("Message_904:", e);
            throw e;
        }
    }

    public String[] getUserNames() {
        return userNames;
    }

    /**
     * This method will delete the user passed to it.
     * 
     * @param accessUser
     *            The user currently connected to the access server. Used in
     *            audit logs.
     * @param user
     *            The user to be deleted.
     * @return Error information if deleting the user was not successfull.
     */
    private LocalizedErrorMessage deleteUser(User accessUser, User user) {
        LocalizedErrorMessage errMsg = null;
        // The delete event is audited before the attempt, with the user as the before-state and
        // null as the after-state; when the delete fails, the finally block adds a failure event.
        AuditLog.write(AuditEventIF.AUDIT_USER_ACCOUNT_DELETE, getAccessUsername(accessUser), AuditEventIF.AUID_USER_DELETED, user, null);
        IPersistenceHandler userHandler = PersistenceCoordinator.getInstance().getUserHandler();

        if (userHandler != null) {
            try {
                userHandler.delete(user);
            } catch (PersistenceHandlerException e) {
                Log.write("Exception in Message_904->deleteUser", e);
                // A PersistenceHandlerException's message becomes the localization key, while any
                // other exception maps to the fixed CANNOT_DELETE_USER key.
                errMsg = new LocalizedErrorMessage(e.getMessage());
            } catch (Exception e1) {
                Log.write("Exception in Message_904->deleteUser", e1);
                errMsg = new LocalizedErrorMessage("CANNOT_DELETE_USER");
            } finally {
                if (errMsg != null)
                    AuditLog.write(AuditEventIF.AUDIT_USER_ACCOUNT_DELETE, getAccessUsername(accessUser), AuditEventIF.AUID_USER_DELETE_FAILED);
            }
        }

        return errMsg;
    }
}
