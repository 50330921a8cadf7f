/*
 * Keeps a user directory read from an LDAP server in memory and serves lookups, adds, updates and
 * deletes against it. The two-argument load must run first: on its first call it reads
 * ldap.properties from the working directory, authenticates, and fills the static data model that
 * every instance then shares. Later calls with a password only authenticate and look the user up
 * in that model. A connection is kept open in a static field while a user who manages access is
 * logged in, and dispose closes it and clears the model so the next load reloads. Add, update and
 * existence checks go through the user handler registered with PersistenceCoordinator.
 */
package com.galtetix.ea.accessserver.persistency;

import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.LocalizedErrorMessage;
import com.galtetix.ea.accessserver.common.FileUtil;
import com.galtetix.ea.accessserver.common.Log;
import com.galtetix.ea.accessserver.persistency.ldap.LDAPAccessDataModel;
import com.galtetix.ea.accessserver.persistency.ldap.LDAPConfigurationInfo;
import com.galtetix.ea.accessserver.persistency.ldap.LDAPConnection;
import com.galtetix.ea.accessserver.persistency.ldap.LDAPException;
import com.galtetix.ea.accessserver.resources.Messages;

import java.io.File;
import java.io.IOException;

import javax.naming.NamingException;

public class UserLDAPPersistenceHandler implements IPersistenceHandler {

    /**
     * Static, so one loaded model is shared by every instance; null means nothing has been loaded
     * yet or dispose has run.
     */
    private static LDAPAccessDataModel accessData = null;
    /**
     * Static and shared like the model; it holds an open connection only after an access-managing
     * user logged in, otherwise it is null.
     */
    private static LDAPConnection ldapConnection = null;
    private LDAPConfigurationInfo configInfo;

    public UserLDAPPersistenceHandler() {
    }

    @Override
    public Object load(String name) throws Exception {
        User user = null;
        User[] allUsers = null;
        if (accessData != null) {
            allUsers = accessData.getUsers();
            for (User usr : allUsers) {
                if (usr.getUsername().equals(name)) {
                    user = usr;
                    break;
                }
            }
        }
        return user;
    }

    /**
     * Synchronized so two first logins cannot both build the model and connection. Throws
     * USER_NOT_EXIST when authentication succeeds but the loaded data has no entry for the user.
     */
    public synchronized Object load(String name, String ldapPassword) throws Exception {
        if (accessData == null) { // first time load data
            File dataDir = FileUtil.getWorkingDir();
            if (dataDir != null) {
                String configFilename = dataDir.getAbsolutePath() + File.separator + "ldap.properties";

                configInfo = new LDAPConfigurationInfo();
                // get configuration information
                configInfo.load(configFilename);

                ldapConnection = new LDAPConnection(configInfo);
                // The search result becomes the shared model before the user check, so it stays
                // loaded even when the check below throws.
                accessData = ldapConnection.authenticateAndSearch(name, ldapPassword);
                User user = accessData.getUser(name);
                if (user == null) {
                    if (Log.isLoggingEnabled()) {
                        Log.write("UserLDAPPersistenceHandler -> ERROR: Access user entry does not exit for " + name);
                    }
                    // The connection is closed and cleared before throwing so no open connection
                    // outlives the failed login.
                    ldapConnection.close();
                    ldapConnection = null;
                    throw new Exception(Messages.getString("USER_NOT_EXIST"));
                } else {
                    if (user.isManageAccess() == false) { // not managing access, no need to retain connection
                        ldapConnection.close();
                        ldapConnection = null;
                    } else {
                        if (Log.isLoggingEnabled()) {
                            Log.write("UserLDAPPersistenceHandler -> LDAP server connection kept on user login: " + name);
                        }
                    }
                }
                return user;
            } else { // dataDir not found, should not take place!
                throw new Exception("LOCATE_AS_WORKING_DIR_ERROR");
            }
        } else { // data already loaded to accessData, only check user password

            // With a password, a fresh connection proves the credentials; a null password skips
            // authentication and only returns the cached entry, or null.
            if (ldapPassword != null) {
                LDAPConnection connection = ldapAuthentication(name, ldapPassword);
                User user = accessData.getUser(name);
                if (user == null) {
                    connection.close();
                    throw new Exception(Messages.getString("USER_NOT_EXIST"));
                }

                // The first access-managing user to log in after loading hands over its
                // connection; if one is already kept, or the user does not manage access, the new
                // connection is closed instead.
                if (user.isManageAccess() && ldapConnection == null) {
                    if (Log.isLoggingEnabled()) {
                        Log.write("UserLDAPPersistenceHandler -> LDAP server connection kept on user login: " + name);
                    }
                    ldapConnection = connection;
                    // writes go through the data model, so it takes the kept connection
                    accessData.setLdapContext(connection.getLdapContext());
                } else {
                    connection.close();
                    connection = null;
                }

                return user;
            } else {
                return accessData.getUser(name);
            }
        }
    }

    /**
     * Errors on close are ignored so the fields are still cleared; afterwards the next
     * two-argument load reads the configuration and searches the server again.
     */
    public synchronized void dispose() {
        if (ldapConnection != null) {
            try {
                ldapConnection.close();
            } catch (Exception ex) {
            }
            ldapConnection = null;
            if (Log.isLoggingEnabled()) {
                Log.write("UserLDAPPersistenceHandler -> dispose: LDAP server connection disposed.");
            }
        }
        accessData = null;
        configInfo = null;
    }

    @Override
    public synchronized void add(Object object) throws Exception {

        User user = (User) object;
        String userName = user.getUsername();
        // A duplicate username fails here, before addSystemInfo changes the user object.
        if (isUserExist(userName)) { // check existence when add
            throw new PersistenceHandlerException((new LocalizedErrorMessage("USER_EXIST")).getDefaultError());
        }

        // add system info
        user.addSystemInfo();

        // write new user info to ldap
        IPersistenceHandler handler = PersistenceCoordinator.getInstance().getUserHandler();
        if (handler != null) {
            UserLDAPPersistenceHandler userPersistenceHandler = (UserLDAPPersistenceHandler) handler;
            LDAPAccessDataModel accessData = userPersistenceHandler.getAccessDataModel();
            // A null model means no login has loaded the data yet, so the add is refused with an
            // LDAP program error.
            if (accessData == null) {
                if (Log.isLoggingEnabled()) {
                    Log.write("UserLDAPPersistenceHandler -> add : accessData is null.");
                }
                throw new LDAPException(LDAPException.Catagory.PROGRAM_EXCEPTION, "Access Data is null.");
            }

            // update AS user entry info
            accessData.updateASUserEntry(user, true);
        }
    }

    @Override
    public synchronized void delete(Object object) throws Exception {
        User user = (User) object;
        String userName = user.getUsername();
        if (!isUserExist(userName)) {
            LocalizedErrorMessage errorMessage = new LocalizedErrorMessage("USER_NOT_EXIST", new Object[]{userName});
            throw new PersistenceHandlerException(errorMessage.getDefaultError());
        }

        // delete user entry
        accessData.deleteASUserEntry(user);

    }

    @Override
    public synchronized void update(Object object) throws Exception {
        User user = (User) object;
        String userName = user.getUsername();
        // Unlike add and delete, a missing user is also written to the log here, without the
        // logging-enabled check.
        if (!isUserExist(userName)) { // check existence when update
            LocalizedErrorMessage errorMessage = new LocalizedErrorMessage("USER_NOT_EXIST", new Object[]{userName});
            Log.write("UserLDAPPersistenceHandler->update: " + errorMessage.getDefaultError());
            throw new PersistenceHandlerException(errorMessage.getDefaultError());
        }

        // write updated user info to ldap
        IPersistenceHandler handler = PersistenceCoordinator.getInstance().getUserHandler();
        if (handler != null) {
            UserLDAPPersistenceHandler userPersistenceHandler = (UserLDAPPersistenceHandler) handler;
            LDAPAccessDataModel accessData = userPersistenceHandler.getAccessDataModel();

            // update AS user entry info
            accessData.updateASUserEntry(user, false);
        }
    }

    @Override
    public Object[] list() throws Exception {
        User[] allUsers = null;

        // Returns null rather than an empty array when nothing has been loaded.
        if (accessData != null) {
            allUsers = accessData.getUsers();
        }
        return allUsers;
    }

    public LDAPAccessDataModel getAccessDataModel() {
        return accessData;
    }

    public LDAPConnection getLdapConnection() {
        return ldapConnection;
    }

    public LDAPConfigurationInfo getConfigInfo() {
        return configInfo;
    }

    /**
     * Reports false when no user handler is registered or its model is not loaded, so add goes on
     * to its own null check while delete and update throw USER_NOT_EXIST.
     */
    private boolean isUserExist(String userName) {
        boolean exist = false;
        IPersistenceHandler handler = PersistenceCoordinator.getInstance().getUserHandler();
        if (handler != null) {
            UserLDAPPersistenceHandler userHandler = (UserLDAPPersistenceHandler) handler;
            LDAPAccessDataModel accessData = userHandler.getAccessDataModel();
            if (accessData != null) {
                exist = accessData.isUserExist(userName);
            }
        }
        return exist;
    }

    /**
     * Builds a new connection from ldap.properties on every call and uses none of the shared
     * fields; the caller owns the returned connection and must close it. Without a working
     * directory it fails with the LOCATE_AS_WORKING_DIR_ERROR key.
     */
    public static LDAPConnection ldapAuthentication(String username, String ldapPassword) throws LDAPException, IOException, NamingException, Exception {
        LDAPConnection ldapConnection = null;
        File dataDir = FileUtil.getWorkingDir();
        if (dataDir != null) {
            String configFilename = dataDir.getAbsolutePath() + File.separator + "ldap.properties";

            LDAPConfigurationInfo configInfo = new LDAPConfigurationInfo();
            // get configuration information
            configInfo.load(configFilename);

            ldapConnection = new LDAPConnection(configInfo);
            ldapConnection.simpleAuthenticate(username, ldapPassword);
        } else { // dataDir not found, should not take place!
            throw new Exception("LOCATE_AS_WORKING_DIR_ERROR");
        }
        return ldapConnection;
    }
}
