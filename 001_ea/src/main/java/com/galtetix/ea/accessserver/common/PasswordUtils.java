/*
 * Reads user and database passwords and, when they are still stored in the older Encode format,
 * converts them to the Encryptor format. getUserPassword upgrades an outdated user record on read:
 * it backs up the data folder, recovers the open password, re-encrypts it, saves the user and
 * writes an audit entry, then returns the stored value. The database helpers do the same
 * conversion but return the new value without storing it.
 */
package com.galtetix.ea.accessserver.common;

import com.galtetix.common.util.EncryptedDataException;
import com.galtetix.common.util.Encryptor;
import com.galtetix.ea.accessmanager.AuditEventIF;
import com.galtetix.ea.accessmanager.AuditLog;
import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.LocalizedErrorMessage;
import com.galtetix.ea.accessserver.UserPolicyException;
import com.galtetix.ea.accessserver.persistency.IPersistenceHandler;
import com.galtetix.ea.accessserver.persistency.PersistenceCoordinator;

public class PasswordUtils {



    /**
     * The upgrade runs only when the user's encryption level is below DES. backupDataFolder
     * returns without copying once data_backup already exists, so only the first upgrade takes a
     * backup.
     */
    public static String getUserPassword(User user) {
        if (user.encryptionLevel < Encryptor.DES_ENCRYPTION) {

            // upgrade the stored password to the current encryption
            FileUtil.backupDataFolder();
            String oldOpenPassword = Encode.exposeUserPassword(true, user.getUsername(), user.getPassword());

            String newEncryptedPassword = Encryptor.encryptAndEncode(oldOpenPassword);


            try {
                // The clone is taken before the password changes so the audit entry can show the
                // earlier state next to the new one.
                User before = (User) user.clone();

                user.updatePassword(newEncryptedPassword);

                IPersistenceHandler userHandler = PersistenceCoordinator.getInstance().getUserHandler();
                LocalizedErrorMessage errorMessage = null;

                try {
                    userHandler.update(user);
                } catch (Exception e) {
                    errorMessage = new LocalizedErrorMessage(e.toString());
                }

                // A failed save is logged only when logging is on and produces no audit entry. A
                // UserPolicyException is dropped silently, and in every case the method returns
                // user.getPassword().
                if (errorMessage != null) {
                    if (Log.isLoggingEnabled()) {
                        Log.write("" + errorMessage.getDefaultError());
                    }
                } else {
                    AuditLog.write(AuditEventIF.AUDIT_USER_ACCOUNT_MODIFY, user.getUsername(), "", before, user);
                }
            } catch (UserPolicyException e) {

            }

        }

        return user.getPassword();
    }

    /**
     * Decrypts whatever getUserPassword returns, which may first trigger the upgrade; if
     * decryption fails, an empty string is returned.
     */
    public static String getUserPasswordOpen(User user) {
        String encryptedPassword = getUserPassword(user);
        try {
            return Encryptor.decodeAndDecrypt(encryptedPassword);
        } catch (EncryptedDataException e) {
            return "";
        }
    }


    /**
     * Removes the username wrapper, unmasks with the stored mutated key and rotate number, then
     * re-encrypts with Encryptor; the caller has to store the result.
     */
    public static String upgradeDBPasswordEncryption(String loginName, String password, String mutatedKey, int rotateNumber) {
        String oldOpenPassword = Encode.exposeDBPasswordInAA(true, loginName, password, mutatedKey, rotateNumber);
        String newEncryptedPassword = Encryptor.encryptAndEncode(oldOpenPassword);
        return newEncryptedPassword;
    }

    /**
     * Masks with the key from getMutationKeyForAgentPre65; because maskString is an XOR, the same
     * call also unmasks.
     */
    public static String getDBPasswordEncryptedOld(String password) {
        String mk2 = getMutationKeyForAgentPre65();
        return Encode.maskString(password, mk2);
    }

    public static String getMutationKeyForAgentPre65() {
        return "";
    }
}
