/*
 * Resolves message keys to localized text from the messages properties bundle in this package.
 * When the bundle has no entry for a key, it returns the key itself. The public constants are
 * those keys, and each one holds its own name as its value. getString(key) reads the JVM default
 * locale at call time and delegates to getString(locale, key). That method keeps each locale's
 * loaded bundle in a static map shared by every thread, taking a lock on the map for each read and
 * write.
 */
package com.galtetix.ea.accessserver.resources;

import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Every field and method is static, so the bundle cache below is shared by all callers of this
 * class within its class loader.
 */
public class Messages
{
    /**
     * Base name passed to ResourceBundle.getBundle. Because it is written like a class name, the
     * loader looks under com/galtetix/ea/accessserver/resources on the classpath for a messages
     * class or messages.properties file, plus locale-suffixed variants such as
     * messages_de.properties.
     */
    private static final String BUNDLE_NAME = "com.galtetix.ea.accessserver.resources.messages";

    /**
     * Cache from the requested Locale to the ResourceBundle loaded for it. The raw HashMap is not
     * thread-safe, so getString wraps every get and put in synchronized on this same object.
     * Values must be ResourceBundle instances because getString casts them, and entries are never
     * removed, so the map gains one entry per distinct locale ever requested.
     */
    private static HashMap resourceBundles = new HashMap();

    /**
     * Each constant in this class is a bundle key whose value is its own name. Lookup matches the
     * string exactly, so a constant's value and the properties entry key must match character for
     * character. A mismatch is not reported: getString simply returns the key text.
     */
    public static final String PRODUCT_NAME                                               = "PRODUCT_NAME";
    public static final String PRODUCT_VERSION                                            = "PRODUCT_VERSION";

    public static final String REPLICATION_AGENT_EXIST                                          = "REPLICATION_AGENT_EXIST";
    public static final String REPLICATION_AGENT_NOT_EXIST                                      = "REPLICATION_AGENT_NOT_EXIST";

    /**
     * General fallback keys. If the bundle lacks one of them, getString hands back the name
     * itself, so UNKNOWN_ERROR would appear to the user as the literal text UNKNOWN_ERROR.
     */
    public static final String UNKNOWN                                                    = "UNKNOWN";
    public static final String UNKNOWN_ERROR                                              = "UNKNOWN_ERROR";
    public static final String RETURN_EMPTY_ERROR                                         = "RETURN_EMPTY_ERROR";

    /**
     * Keys for server, access, user and agent connection conditions. AGENT_NOT_CONNECTED_CONNECT,
     * _DISCONNECT and _RELAY are three distinct keys, and each needs its own bundle entry.
     */
    public static final String SERVER_ALREADY_RUNNING                                     = "SERVER_ALREADY_RUNNING";
    public static final String ACCESS_ALREADY_EXISTS                                      = "ACCESS_ALREADY_EXISTS";
    public static final String USER_EXIST                                                 = "USER_EXIST";
    public static final String USER_NOT_EXIST                                             = "USER_NOT_EXIST";
    public static final String ACCESS_NOT_EXIST                                           = "ACCESS_NOT_EXIST";
    public static final String AGENT_NOT_FOUND                                            = "AGENT_NOT_FOUND";
    public static final String LOGIN_PERMISSIONS_NOT_SUFFICIENT                           = "LOGIN_PERMISSIONS_NOT_SUFFICIENT";
    public static final String USER_CONNECTION_NOT_FOUND                                  = "USER_CONNECTION_NOT_FOUND";
    public static final String NO_ACCESS_TO_AGENT                                         = "NO_ACCESS_TO_AGENT";
    public static final String USER_NO_ACCESS_TO_AGENT                                    = "USER_NO_ACCESS_TO_AGENT";
    public static final String AGENT_ALREADY_CONNECTED                                    = "AGENT_ALREADY_CONNECTED";
    public static final String CANNOT_ESTABLISH_CONNECTION                                = "CANNOT_ESTABLISH_CONNECTION";
    public static final String AGENT_NOT_CONNECTED_CONNECT                                = "AGENT_NOT_CONNECTED_CONNECT";
    public static final String AGENT_NOT_CONNECTED_DISCONNECT                             = "AGENT_NOT_CONNECTED_DISCONNECT";
    public static final String AGENT_NOT_CONNECTED_RELAY                                  = "AGENT_NOT_CONNECTED_RELAY";
    public static final String AGENT_ERROR_COMMUNICATING                                  = "AGENT_ERROR_COMMUNICATING";
    public static final String AGENT_ERROR_RETURN_MSG                                     = "AGENT_ERROR_RETURN_MSG";

    /**
     * ERROR_ keys for failed operations on users, agents, connections, logs and settings.
     * ERROR_MODFIY_USER is looked up by exactly that string, so the bundle entry must be spelled
     * the same way.
     */
    public static final String USER_EMPTY_ACCESS_LIST                                     = "USER_EMPTY_ACCESS_LIST";
    public static final String ERROR_CLEAR_LOG_EVENTS                                     = "ERROR_CLEAR_LOG_EVENTS";
    public static final String ERROR_GET_LOG_EVENTS                                       = "ERROR_GET_LOG_EVENTS";
    public static final String ERROR_GET_AGENT_LIST                                       = "ERROR_GET_AGENT_LIST";
    public static final String ERROR_GET_USER_LIST                                        = "ERROR_GET_USER_LIST";
    public static final String ERROR_RENAME_AGENT                                         = "ERROR_RENAME_AGENT";
    public static final String ERROR_COPY_AGENT                                           = "ERROR_COPY_AGENT";
    public static final String ERROR_LOCATING_AGENT                                       = "ERROR_LOCATING_AGENT";
    public static final String ERROR_GET_USER_PROPERTIES                                  = "ERROR_GET_USER_PROPERTIES";
    public static final String ERROR_GET_AGENT_PROPERTIES                                 = "ERROR_GET_AGENT_PROPERTIES";
    public static final String ERROR_GET_AGENT_CONNECTION_PROPERTIES                      = "ERROR_GET_AGENT_CONNECTION_PROPERTIES";
    public static final String ERROR_MODIFY_AGENT                                         = "ERROR_MODIFY_AGENT";
    public static final String ERROR_MODIFY_AGENT_CONNECTION                              = "ERROR_MODIFY_AGENT_CONNECTION";
    public static final String ERROR_DELETE_AGENT                                         = "ERROR_DELETE_AGENT";
    public static final String ERROR_DELETE_AGENT_CONNECTION                              = "ERROR_DELETE_AGENT_CONNECTION";
    public static final String ERROR_LOCATING_USER                                        = "ERROR_LOCATING_USER";
    public static final String ERROR_MODFIY_USER                                          = "ERROR_MODFIY_USER";
    public static final String ERROR_DELETE_USER                                          = "ERROR_DELETE_USER";
    public static final String ERROR_COPY_USER                                            = "ERROR_COPY_USER";
    public static final String ERROR_SET_ACCESS_SERVER_PROPERTIES                         = "ERROR_SET_ACCESS_SERVER_PROPERTIES";
    public static final String ERROR_DELETE_DIAGNOSTIC_FILE                               = "ERROR_DELETE_DIAGNOSTIC_FILE";
    public static final String ERROR_DELETE_AGENT_WITH_CONNECTION                         = "ERROR_DELETE_AGENT_WITH_CONNECTION";
    public static final String ERROR_MONITOR_AGENT_CONNECTION_LOST                        = "ERROR_MONITOR_AGENT_CONNECTION_LOST";
    public static final String ERROR_MONITOR_AGENT_CONNECTION_LOST_HEARTBEAT              = "ERROR_MONITOR_AGENT_CONNECTION_LOST_HEARTBEAT";
    public static final String ERROR_MONITOR_AGENT_CONNECTION_LOST_HEARTBEAT_50           = "ERROR_MONITOR_AGENT_CONNECTION_LOST_HEARTBEAT_50";
    public static final String ERROR_VALIDATE_SETTING                                     = "ERROR_VALIDATE_SETTING";
    public static final String ERROR_VERIFY_LOCALHOST                                     = "ERROR_VERIFY_LOCALHOST";
    public static final String ERROR_PING_AGENT                                           = "ERROR_PING_AGENT";
    public static final String ERROR_LOADING_USER_PROFILE                                 = "ERROR_LOADING_USER_PROFILE";
    public static final String ERROR_ACCESS_SERVER_TERMINATE_USER_SESSION                 = "ERROR_ACCESS_SERVER_TERMINATE_USER_SESSION";
    public static final String ERROR_ADD_AGENT_CONNECTION                                 = "ERROR_ADD_AGENT_CONNECTION";
    public static final String ERROR_COMMUNICATE_WITH_AGENT                               = "ERROR_COMMUNICATE_WITH_AGENT";
    public static final String ERROR_SWITCHING_PROTOCOL                                   = "ERROR_SWITCHING_PROTOCOL";

    /**
     * Policy validation keys, kept as three separate entries so the setting, value and range cases
     * can carry different text.
     */
    public static final String INVALID_POLICY_SETTING                                      = "INVALID_POLICY_SETTING";
    public static final String INVALID_POLICY_VALUE                                       = "INVALID_POLICY_VALUE";
    public static final String INVALID_POLICY_RANGE                                       = "INVALID_POLICY_RANGE";
    
    /**
     * getString returns bundle text unchanged and substitutes no placeholders, so any {0}-style
     * arguments in these messages must be filled in by the caller, for example with
     * java.text.MessageFormat.
     */
    public static final String INCOMPATIBLE_VERSION_MESSAGE_FORMAT                        = "INCOMPATIBLE_VERSION_MESSAGE_FORMAT";
    public static final String AGENT_LOAD_FAILED                                          = "AGENT_LOAD_FAILED";
    public static final String USER_LOAD_FAILED                                           = "USER_LOAD_FAILED";
    
    /**
     * CANNOT_ keys. CANNOT_CONFIRM_SETTING and its _LOCALHOST, _FIREWALL and _REASON variants are
     * separate lookups, not a base text plus suffix.
     */
    public static final String CANNOT_CREATE_MESSAGE                                      = "CANNOT_CREATE_MESSAGE";
    public static final String CANNOT_CREATE_DIRECTORY                                    = "CANNOT_CREATE_DIRECTORY";
    public static final String CANNOT_SHUT_DOWN_AGENT                                     = "CANNOT_SHUT_DOWN_AGENT";
    public static final String CANNOT_DELETE_USER                                         = "CANNOT_DELETE_USER";
    public static final String CANNOT_EXTRACT_MESSAGE_FORMAT                              = "CANNOT_EXTRACT_MESSAGE_FORMAT";
    public static final String CANNOT_VALIDATE_SETTING                                    = "CANNOT_VALIDATE_SETTING";
    public static final String CANNOT_CONFIRM_SETTING                                     = "CANNOT_CONFIRM_SETTING";
    public static final String CANNOT_CONFIRM_SETTING_LOCALHOST                           = "CANNOT_CONFIRM_SETTING_LOCALHOST";
    public static final String CANNOT_CONFIRM_SETTING_FIREWALL                            = "CANNOT_CONFIRM_SETTING_FIREWALL";
    public static final String CANNOT_CONFIRM_SETTING_REASON                              = "CANNOT_CONFIRM_SETTING_REASON";
    public static final String CANNOT_COMMUNICATE_WITH_AGENT                              = "CANNOT_COMMUNICATE_WITH_AGENT";

    /**
     * AUDIT_ keys for server, agent, policy and user account events. They are listed
     * alphabetically here, and that order has no effect on lookup.
     */
    public static final String AUDIT_ACCESS_MANAGER_STARTED                               = "AUDIT_ACCESS_MANAGER_STARTED";
    public static final String AUDIT_ACCESS_MANAGER_STOPPED                               = "AUDIT_ACCESS_MANAGER_STOPPED";
    public static final String AUDIT_ACCESS_SERVER_STARTED                                = "AUDIT_ACCESS_SERVER_STARTED";
    public static final String AUDIT_ACCESS_SERVER_STOPPED                                = "AUDIT_ACCESS_SERVER_STOPPED";
    public static final String AUDIT_AGENT_CONNECTED                                      = "AUDIT_AGENT_CONNECTED";
    public static final String AUDIT_AGENT_CREATED                                        = "AUDIT_AGENT_CREATED";
    public static final String AUDIT_AGENT_DELETED                                        = "AUDIT_AGENT_DELETED";
    public static final String AUDIT_AGENT_DISCONNECTED                                   = "AUDIT_AGENT_DISCONNECTED";
    public static final String AUDIT_AGENT_MODIFIED                                       = "AUDIT_AGENT_MODIFIED";
    public static final String AUDIT_POLICY_LOGGING_OPTION_MODIFIED                       = "AUDIT_POLICY_LOGGING_OPTION_MODIFIED";
    public static final String AUDIT_POLICY_LOGGING_TURNED_OFF                            = "AUDIT_POLICY_LOGGING_TURNED_OFF";
    public static final String AUDIT_POLICY_LOGGING_TURNED_ON                             = "AUDIT_POLICY_LOGGING_TURNED_ON";
    public static final String AUDIT_POLICY_SECURITY_CHANGED                              = "AUDIT_POLICY_SECURITY_CHANGED";
    public static final String AUDIT_REPORT_GENERATED                                     = "AUDIT_REPORT_GENERATED";
    public static final String AUDIT_USER_ACCOUNT_CREATED                                 = "AUDIT_USER_ACCOUNT_CREATED";
    public static final String AUDIT_USER_ACCOUNT_DELETED                                 = "AUDIT_USER_ACCOUNT_DELETED";
    public static final String AUDIT_USER_ACCOUNT_DISABLED                                = "AUDIT_USER_ACCOUNT_DISABLED";
    public static final String AUDIT_USER_ACCOUNT_ENABLED                                 = "AUDIT_USER_ACCOUNT_ENABLED";
    public static final String AUDIT_USER_ACCOUNT_LOCKED                                  = "AUDIT_USER_ACCOUNT_LOCKED";
    public static final String AUDIT_USER_ACCOUNT_MODIFIED                                = "AUDIT_USER_ACCOUNT_MODIFIED";
    public static final String AUDIT_USER_ACCOUNT_UNLOCKED                                = "AUDIT_USER_ACCOUNT_UNLOCKED";
    public static final String AUDIT_USER_AGENT_ACCESS_MODIFIED                           = "AUDIT_USER_AGENT_ACCESS_MODIFIED";
    public static final String AUDIT_USER_GAINED_AGENT_ACCESS                             = "AUDIT_USER_GAINED_AGENT_ACCESS";
    public static final String AUDIT_USER_LOGIN_FAILED                                    = "AUDIT_USER_LOGIN_FAILED";
    public static final String AUDIT_USER_LOGIN_SUCCEEDED                                 = "AUDIT_USER_LOGIN_SUCCEEDED";
    public static final String AUDIT_USER_LOGOUT                                          = "AUDIT_USER_LOGOUT";
    public static final String AUDIT_USER_LOST_AGENT_ACCESS                               = "AUDIT_USER_LOST_AGENT_ACCESS";
    public static final String AUDIT_USER_PASSWORD_MODIFIED                               = "AUDIT_USER_PASSWORD_MODIFIED";

    /**
     * Password and account-state keys. The text shown for each depends only on the bundle resolved
     * for the locale passed to getString.
     */
    public static final String PASSWORD_NOT_NULL                                          = "PASSWORD_NOT_NULL";
    public static final String PASSWORD_INCORRECT                                         = "PASSWORD_INCORRECT";
    public static final String PASSWORD_COMPLEXITY                                        = "PASSWORD_COMPLEXITY";
    public static final String ACCOUNT_DISABLED                                           = "ACCOUNT_DISABLED";
    public static final String ACCOUNT_PASSWORD_EXPIRED                                   = "ACCOUNT_PASSWORD_EXPIRED";
    public static final String ACCOUNT_EXPIRED_AND_LOCKED                                 = "ACCOUNT_EXPIRED_AND_LOCKED";
    public static final String ACCOUNT_LOCKED_LOGIN_FAILURES                              = "ACCOUNT_LOCKED_LOGIN_FAILURES";
    public static final String DUPLICATE_PASSWORD                                         = "DUPLICATE_PASSWORD";
    
    /**
     * Port and policy-file keys, resolved through the same cached bundle as every other key.
     */
    public static final String INVALID_PORT_NUMBER                                        = "INVALID_PORT_NUMBER";
    public static final String POLICY_FILE_NOT_FOUND                                      = "POLICY_FILE_NOT_FOUND";
    public static final String POLICY_INVALID_FILE                                        = "POLICY_INVALID_FILE";
    public static final String POLICY_SECURITY_EXCEPTION                                  = "POLICY_SECURITY_EXCEPTION";
    public static final String POLICY_UNABLE_TO_READ_FILE                                 = "POLICY_UNABLE_TO_READ_FILE";

    public static final String INVALID_AGENT_VERSION                                      = "INVALID_AGENT_VERSION";

    public static final String UNRECOGNIZED_MESSAGE_PROTOCOL                              = "UNRECOGNIZED_MESSAGE_PROTOCOL";

    /**
     * MD_LOCATOR_ keys for the database, format and field cases, each looked up independently.
     */
    public static final String MD_LOCATOR_WRONG_DATABASE                                  = "MD_LOCATOR_WRONG_DATABASE";
    public static final String MD_LOCATOR_WRONG_FORMAT                                    = "MD_LOCATOR_WRONG_FORMAT";
    public static final String MD_LOCATOR_WRONG_FIELD                                     = "MD_LOCATOR_WRONG_FIELD";

    /**
     * PARAM_ keys. These are ordinary bundle keys, fetched through getString like the message
     * keys.
     */
    public static final String PARAM_PORT                                                 = "PARAM_PORT";
    public static final String PARAM_DESCRIPTION                                          = "PARAM_DESCRIPTION";
    public static final String PARAM_DEBUG                                                = "PARAM_DEBUG";
    public static final String PARAM_DEBUG_CONSOLE                                        = "PARAM_DEBUG_CONSOLE";
    public static final String PARAM_LOG                                                  = "PARAM_LOG";
    public static final String PARAM_LOG_CONSOLE                                          = "PARAM_LOG_CONSOLE";

    /**
     * LDAP configuration and exception keys. LDAP_EXCEPTION_UNSUPPROTED_AUTH_METHOD is matched by
     * this exact string against the bundle.
     */
    public static final String LDAP_CONFIG_FILE_MISSING                                   = "LDAP_CONFIG_FILE_MISSING";
    public static final String LDAP_CONFIG_INVALID_AUTH_METHOD                            = "LDAP_CONFIG_INVALID_AUTH_METHOD";
    public static final String LDAP_CONFIG_INFO_MISSING                                   = "LDAP_CONFIG_INFO_MISSING";
    public static final String LDAP_EXCEPTION_ACCESS_MANAGER                              = "LDAP_EXCEPTION_ACCESS_MANAGER";
    public static final String LDAP_EXCEPTION_CONFIG_FILE                                 = "LDAP_EXCEPTION_CONFIG_FILE";
    public static final String LDAP_EXCEPTION_EMPTY_USER_PASSWORD                         = "LDAP_EXCEPTION_EMPTY_USER_PASSWORD";
    public static final String LDAP_EXCEPTION_INVALID_USER_NAME                           = "LDAP_EXCEPTION_INVALID_USER_NAME";
    public static final String LDAP_EXCEPTION_INVOKE_FOR_KERBEROS                         = "LDAP_EXCEPTION_INVOKE_FOR_KERBEROS";
    public static final String LDAP_EXCEPTION_LDAP_CONFIGURATION                          = "LDAP_EXCEPTION_LDAP_CONFIGURATION";
    public static final String LDAP_EXCEPTION_LDAPCONN_NOT_INITIALIZED                    = "LDAP_EXCEPTION_LDAPCONN_NOT_INITIALIZED";
    public static final String LDAP_EXCEPTION_LDAPCONTEXT_NOT_INITIALIZED                 = "LDAP_EXCEPTION_LDAPCONTEXT_NOT_INITIALIZED";
    public static final String LDAP_EXCEPTION_NOT_AUTHENTICATED                           = "LDAP_EXCEPTION_NOT_AUTHENTICATED";
    public static final String LDAP_EXCEPTION_PROGRAMMATIC                                = "LDAP_EXCEPTION_PROGRAMMATIC";
    public static final String LDAP_EXCEPTION_UNSUPPROTED_AUTH_METHOD                     = "LDAP_EXCEPTION_UNSUPPROTED_AUTH_METHOD";

    public static final String APPLY_LATENCY_THRESHOLDS_INVALID_MESSAGE_RECEIVED          = "APPLY_LATENCY_THRESHOLDS_INVALID_MESSAGE_RECEIVED";

    public static final String OPTIONS_SAVED                                              = "OPTIONS_SAVED";

    public static final String INVALID_USERNAME_PASSWORD                                  = "INVALID_USERNAME_PASSWORD";

    /**
     * Message validation keys. INVALID_MESSAGE_SIZE and INVALID_MESSAGE_SIZE_NEGATIVE are
     * different keys, and neither falls back to the other.
     */
    public static final String INVALID_MESSAGE_SIZE_NEGATIVE                              = "INVALID_MESSAGE_SIZE_NEGATIVE";
    public static final String INVALID_MESSAGE_TYPE                                       = "INVALID_MESSAGE_TYPE";
    public static final String INVALID_MESSAGE_SIZE                                       = "INVALID_MESSAGE_SIZE";
    public static final String INVALID_MESSAGE_COUNT                                      = "INVALID_MESSAGE_COUNT";

    public static final String MULTI_USER_CONFIG_DATASTORE_CONNECTED                      = "MULTI_USER_CONFIG_DATASTORE_CONNECTED";

    public static final String NO_AGENT_DISCARD_MESSAGE                                    = "NO_AGENT_DISCARD_MESSAGE";
    public static final String CORRUPTED_GROUP_MESSAGE                                    = "CORRUPTED_GROUP_MESSAGE";
    
    /**
     * Monitor connection keys. CANNOT_CONNECT_TO_MONITOR and its _SOCKET, _FIREWALL and
     * _FIREWALL_PORT variants below are distinct entries. Any of them missing from the bundle is
     * shown as its raw name.
     */
    public static final String CANNOT_CONNECT_TO_MONITOR                                  = "CANNOT_CONNECT_TO_MONITOR";
    public static final String TIMEOUT_WAITING                                            = "TIMEOUT_WAITING";
    public static final String SERVER_ALREADY_RUNNING_BIND                                = "SERVER_ALREADY_RUNNING_BIND";
    public static final String VERIFY_LOCALHOST_FAILED                                    = "VERIFY_LOCALHOST_FAILED";

    public static final String CANNOT_CONNECT_TO_MONITOR_SOCKET                           = "CANNOT_CONNECT_TO_MONITOR_SOCKET";
    public static final String CANNOT_CONNECT_TO_MONITOR_FIREWALL                         = "CANNOT_CONNECT_TO_MONITOR_FIREWALL";
    public static final String CANNOT_CONNECT_TO_MONITOR_FIREWALL_PORT                    = "CANNOT_CONNECT_TO_MONITOR_FIREWALL_PORT";

    public static final String PERMISSION_DENIED                                           = "PERMISSION_DENIED";    

    /**
     * The uneven spacing in these declarations has no effect; only the quoted values are used as
     * keys.
     */
    public static final String LOCATE_AS_WORKING_DIR_ERROR                                = "LOCATE_AS_WORKING_DIR_ERROR";    
    public static final String PARAM_LOCAL_ADDRESS                                        = "PARAM_LOCAL_ADDRESS";    
    public static final String PARAM_LOCAL_PORT                                   = "PARAM_LOCAL_PORT";    
    public static final String PARAM_LOCAL_PORT_COUNT                     = "PARAM_LOCAL_PORT_COUNT";    

    /**
     * Last key in the class. A new key needs both a constant here and a matching entry in the
     * messages bundle for each supported locale, or it displays as its own name.
     */
    public static final String UPGRADE_MANAGEMENT_CONSOLE                                  = "UPGRADE_MANAGEMENT_CONSOLE";    

    //
    // Gets a string from the resource bundle, using the System default locale
    //
    public static String getString(String key)
    {
        // The default is read on every call rather than stored, so after Locale.setDefault the
        // following calls use the new locale. Each distinct default locale ends up as its own
        // cache entry.
        Locale systemLocale = Locale.getDefault();

        // Gives exactly the same result as calling the two-argument form with Locale.getDefault(),
        // including the key-text fallback and any exception from bundle loading.
        return getString(systemLocale, key);
    }
    
    //
    // Gets a string from the resource bundle
    //
    public static String getString(Locale locale, String key)
    {
        // Assigned on both the found path and the missing-key path before the return.
        String result = null;

        ResourceBundle resources;
        // The lock is held only for the lookup. Loading a bundle below therefore happens outside
        // it and does not block other threads reading locales that are already cached.
        synchronized (resourceBundles)
        {
            // The cast is needed because the map is raw. Null means this locale is not cached yet.
            // A null locale also gives null here, and getBundle then throws NullPointerException.
            resources = (ResourceBundle)resourceBundles.get(locale);
        }

        // Check-then-load is not atomic. Two threads that both miss the same locale may each call
        // getBundle, and the later put replaces the earlier entry for that locale.
        if( resources == null)
        {
            //
            // get the resource bundle for the given locale
            //
            resources = ResourceBundle.getBundle(BUNDLE_NAME, locale);

            synchronized (resourceBundles)
            {
                // Stored under the requested locale, not under the bundle's resolved locale, so
                // later requests for the same locale skip the getBundle call.
                resourceBundles.put(locale, resources);
            }
        }

        // Only the key lookup is guarded. A MissingResourceException from loading the bundle above
        // is not caught here.
        try
        {
            // Searches this bundle and then its parent chain, so a key missing from messages_fr
            // but present in the base bundle still resolves. A null key throws
            // NullPointerException, which is not caught.
            result = resources.getString(key);

        }
        catch (MissingResourceException e)
        {
            // Missing keys fall back to the key text. For example, getString(Locale.US,
            // Messages.OPTIONS_SAVED) with no OPTIONS_SAVED entry returns "OPTIONS_SAVED". Callers
            // cannot tell a missing entry from one whose text equals its key.
            result = key;
        }

        return result;
    }

}
