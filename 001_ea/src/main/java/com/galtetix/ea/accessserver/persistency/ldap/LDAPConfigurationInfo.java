/*
 * Holds LDAP connection settings and directory-layout settings that are read from and written to a
 * Java properties file, checks them for completeness, and builds escaped distinguished names from
 * them. load fills the fields from the file, supplies defaults for search bases and attribute
 * names, and clears the dirty flag. The setters raise dirty only when a value really changes, and
 * save writes the file only while dirty is set. initialized tests the fields in a fixed order and
 * records the first missing key in error. Each construct method calls it first and throws with
 * that message, then fills one of the MessageFormat templates.
 */
package com.galtetix.ea.accessserver.persistency.ldap;

import com.galtetix.ea.accessserver.resources.Messages;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Properties;

import javax.naming.ldap.Rdn;

public class LDAPConfigurationInfo {

    public final static String   CONFIG_PROPERTIES_FILE          = "ldap.properties"; //$NON-NLS-1$

    // DN templates
    private static final String  AUTH_USER_DN_TEMPLATE           = "{0}={1},{2}";   //$NON-NLS-1$
    /**
     * Takes four arguments: attribute, escaped value, relative search base, and CDC base DN. For
     * example, cn, ds1, ou=datastore and dc=example,dc=com give
     * cn=ds1,ou=datastore,dc=example,dc=com.
     */
    private static final String  CDC_DN_TEMPLATE                 = "{0}={1},{2},{3}";   //$NON-NLS-1$
    /**
     * Joins two DN parts with a comma, so ou=as and dc=example,dc=com give
     * ou=as,dc=example,dc=com.
     */
    public final static  String  SEARCH_BASE_TEMPLATE            = "{0},{1}";   //$NON-NLS-1$
      
    // Configuration file keys
    private static final String  HOSTNAME_KEY                    = "ldapHost"; //$NON-NLS-1$
    /**
     * These property names serve load and save. initialized also places them in the
     * missing-setting message, so renaming one changes both the file format and the text users
     * see.
     */
    private static final String  PORT_KEY                        = "ldapPort"; //$NON-NLS-1$
    private static final String  AUTHENTICATION_METHOD_KEY       = "ldapAuthMeth"; //$NON-NLS-1$
    private static final String  REALM_KEY                       = "ldapRealm"; //$NON-NLS-1$
    private static final String  KERBEROS_KDC                    = "kdc"; //$NON-NLS-1$
    private static final String  USE_TLS                         = "useTLS"; //$NON-NLS-1$
    private static final String  SSL                             = "SSL"; //$NON-NLS-1$
    private static final String  ALLOW_SELF_SIGNED               = "selfSigned"; //$NON-NLS-1$
    private static final String  AUTH_USER_BASE_DN               = "authUserBaseDN"; //$NON-NLS-1$
    private static final String  AUTH_USER_ID_ATTRIBUTE          = "authUserIDAttribute"; //$NON-NLS-1$
    private static final String  CDC_BASE_DN                     = "cdcBaseDN"; //$NON-NLS-1$
    private static final String  USER_SEARCH_BASE                = "userSearchBase"; //$NON-NLS-1$
    private static final String  USER_NAME_ATTRIBUTE             = "userNameAttribute"; //$NON-NLS-1$
    private static final String  USER_ROLE_ATTRIBUTE             = "userRoleAttribute"; //$NON-NLS-1$
    private static final String  DATASTORE_ACCESS_ATTRIBUTE      = "datastoreAccessAttribute"; //$NON-NLS-1$
    private static final String  DATASTORE_SEARCH_BASE           = "datastoreSearchBase"; //$NON-NLS-1$
    private static final String  DATASTORE_NAME_ATTRIBUTE        = "datastoreNameAttribute"; //$NON-NLS-1$
    private static final String  DATASTORE_DEFINITION_ATTRIBUTE  = "datastoreDefinitionAttribute"; //$NON-NLS-1$
    
    /**
     * Each field mirrors one property. load assigns them, and save writes only the ones that are
     * not null.
     */
    private String               hostname;
    /**
     * Zero means unset: save omits the key and initialized rejects it.
     */
    private int                  port;
    private LDAPAuthType         authType;
    private String               realm;
    private String               kdc;
    /**
     * When the key is absent or empty, load leaves the current value of these three flags
     * unchanged rather than resetting it to false.
     */
    private boolean              useTLS;
    private boolean              useSSL;
    private boolean              allowSelfSigned;
    private String               authUserBaseDN;
    private String               authUserIDAttribute;
    private String               cdcBaseDN;
    private String               userSearchBase;
    private String               userNameAttribute;
    private String               userRoleAttribute;
    private String               datastoreSearchBase;
    private String               datastoreNameAttribute;
    private String               datastoreDefinitionAttribute;
    private String               datastoreAccessAttribute;
    
    /**
     * Once true it stays true until load runs or save succeeds, because every setter ORs its
     * change into it.
     */
    private boolean              dirty                           = false;
    
    /**
     * Holds the message from the last failed initialized call. A later successful call does not
     * clear it.
     */
    private String               error;

    public String getHostname() {
        return hostname;
    }

    public void setHostname(final String host) {
        // The first clause catches a change to or from null without calling equals on null. The
        // second compares content, so setting an equal but distinct String does not mark the
        // object dirty. For example, null to "h" and "h" to null are both changes, while "h" to
        // "h" is not.
        dirty = (dirty || 
        			(((hostname == null) || (host == null)) && (hostname != host)) ||
        				(host != null && !host.equals(hostname)));
        hostname = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(final int portNum) {
        dirty = (dirty || port != portNum);
        port = portNum;
    }

    public LDAPAuthType getAuthType() {
        return authType;
    }

    public void setAuthType(final LDAPAuthType authTypeName) {
        // Uses the same null-safe change test as setHostname, applied to the authentication type.
        dirty = (dirty || 
    			(((authType == null) || (authTypeName == null)) && (authType != authTypeName)) ||
    				(authTypeName != null && !authTypeName.equals(authType)));
        authType = authTypeName;
    }

    public String getRealm() {
        return realm;
    }

    /**
     * Same null-safe change test. The realm is required only for the MD5-based and Kerberos types
     * in initialized.
     */
    public void setRealm(final String realmID) {
        dirty = (dirty || 
        			(((realm == null) || (realmID == null)) && (realm != realmID)) ||
        				(realmID != null && !realmID.equals(realm)));
        realm = realmID;
    }

    public String getKdc() {
        return kdc;
    }

    /**
     * Same null-safe change test. The KDC is checked only when the authentication type is
     * Kerberos.
     */
    public void setKdc(final String kdcID) {
        dirty = (dirty ||
        			(((kdc == null) || (kdcID == null)) && (kdc != kdcID)) ||
    					(kdcID != null && !kdcID.equals(kdc)));
        kdc = kdcID;
    }

    public boolean isUseTLS() {
        return useTLS;
    }
    
    public boolean isSSL() {
        return useSSL;
    }

    public boolean isAllowSelfSigned() {
		return allowSelfSigned;
	}

	public void setUseTLS(boolean flag) {
        // TLS is the only one of the three flags that has a setter. SSL and self-signed change
        // only through load.
        dirty = (dirty || useTLS != flag);
        useTLS = flag;
    }
    
    public String getUserSearchBase() {
        return userSearchBase;
    }

    public String getUserNameAttribute() {
        return userNameAttribute;
    }

    public String getUserRoleAttribute() {
        return userRoleAttribute;
    }

    public String getCDCBaseDN() {
        return cdcBaseDN;
    }

    public String getAuthUserBaseDN() {
        return authUserBaseDN;
    }

    public String getAuthUserIDAttribute() {
        return authUserIDAttribute;
    }

    /**
     * Despite the general name, this sets only cdcBaseDN and not authUserBaseDN.
     */
    public void setBaseDN(final String basedn) {
    	dirty = (dirty || 
    			    ((cdcBaseDN == null || basedn == null) && (cdcBaseDN != basedn)) ||
    					(basedn != null && !basedn.equals(cdcBaseDN)));
    	cdcBaseDN = basedn;
    }

    public String getDatastoreSearchBase() {
        return datastoreSearchBase;
    }

    public String getDatastoreNameAttribute() {
        return datastoreNameAttribute;
    }

    public String getDatastoreDefinitionAttribute() {
        return datastoreDefinitionAttribute;
    }
    
    public String getDatastoreAccessAttribute() {
        return datastoreAccessAttribute;
    }
    
    public String getError() {
        return error;
    }
    
    /**
     * Reads every setting from the named file, replacing earlier values except for the three flags
     * when their keys are absent.
     */
    public void load(final String propertiesFile) throws IOException, LDAPException {

        Properties props = new Properties();

        // A missing or unreadable file throws IOException here, before any field changes. The
        // finally block closes the stream even when parsing fails.
        FileInputStream fis = new FileInputStream(propertiesFile);
        try {
            props.load(fis);
        } finally {
            fis.close();
        }

        // Obtain authentication method - must be known before trying to obtain required properties
        String authTypeName = props.getProperty(AUTHENTICATION_METHOD_KEY, ""); //$NON-NLS-1$
        // A missing key reaches typeOf as an empty string. If the type is unknown, authType is
        // left null and the method throws before any other field is read.
        authType = LDAPAuthType.typeOf(authTypeName);
        if (authType == null) {
            throw new LDAPException(LDAPException.Catagory.CONFIG_FILE_EXCEPTION, 
            		MessageFormat.format(Messages.getString("LDAP_CONFIG_INVALID_AUTH_METHOD"), authTypeName)); //$NON-NLS-1$
        }

        hostname = props.getProperty(HOSTNAME_KEY);
        // Integer.parseInt throws NumberFormatException when the key is missing or not numeric.
        // authType and hostname have already been overwritten by then, and dirty is not reset.
        port = Integer.parseInt(props.getProperty(PORT_KEY));
        realm = props.getProperty(REALM_KEY); 
        kdc = props.getProperty(KERBEROS_KDC);
        
        String tls = props.getProperty(USE_TLS);
        if (tls != null && tls.length() > 0) {
        	// Boolean.valueOf gives true only for "true" in any letter case. Any other non-empty
        	// text gives false.
        	useTLS = Boolean.valueOf(tls);
        }

        String ssl = props.getProperty(SSL);
        if (ssl != null && ssl.length() > 0) {
        	useSSL = Boolean.valueOf(ssl);
        }

        String selfsigned = props.getProperty(ALLOW_SELF_SIGNED);
        if (selfsigned != null && selfsigned.length() > 0) {
        	allowSelfSigned = Boolean.valueOf(selfsigned);
        }

        authUserBaseDN = props.getProperty(AUTH_USER_BASE_DN);
        authUserIDAttribute = props.getProperty(AUTH_USER_ID_ATTRIBUTE);
        // There is no default for this value, so a missing cdcBaseDN makes initialized fail.
        cdcBaseDN = props.getProperty(CDC_BASE_DN);
        
        // Set default user search parameter values, if they are not present in the configuration
        userSearchBase = props.getProperty(USER_SEARCH_BASE);        
        // Note default value is done on cdcBaseDN
        if (userSearchBase == null || userSearchBase.trim().length() == 0) {
            // The default is a relative DN that the construct methods append in front of
            // cdcBaseDN. Blank values count as missing, but non-blank values are kept untrimmed.
            userSearchBase = "ou=as"; //$NON-NLS-1$
        }
            
        userNameAttribute = props.getProperty(USER_NAME_ATTRIBUTE);
        if (userNameAttribute == null || userNameAttribute.trim().length() == 0) {
            // Blank or missing values fall back to cn.
            userNameAttribute = "cn"; //$NON-NLS-1$
        }
        
        userRoleAttribute = props.getProperty(USER_ROLE_ATTRIBUTE);
        if (userRoleAttribute == null || userRoleAttribute.trim().length() == 0) {
            // Blank or missing values fall back to sn.
            userRoleAttribute = "sn"; //$NON-NLS-1$
        }

        // Set default datastore search parameters if they are not present in the configuration
        datastoreSearchBase = props.getProperty(DATASTORE_SEARCH_BASE);
        // Note default value is done on cdcBaseDN
        if (datastoreSearchBase == null || datastoreSearchBase.trim().length() == 0) {
            // A relative default, combined with cdcBaseDN by constructDatastoreDN.
            datastoreSearchBase = "ou=datastore"; //$NON-NLS-1$
        }
        
        datastoreNameAttribute = props.getProperty(DATASTORE_NAME_ATTRIBUTE);
        if (datastoreNameAttribute == null || datastoreNameAttribute.trim().length() == 0) {
        	// Blank or missing values fall back to cn.
        	datastoreNameAttribute = "cn"; //$NON-NLS-1$
        }
        
        datastoreDefinitionAttribute = props.getProperty(DATASTORE_DEFINITION_ATTRIBUTE);
        if (datastoreDefinitionAttribute == null || datastoreDefinitionAttribute.trim().length() == 0) {
        	// Blank or missing values fall back to description.
        	datastoreDefinitionAttribute = "description"; //$NON-NLS-1$
        }

        datastoreAccessAttribute = props.getProperty(DATASTORE_ACCESS_ATTRIBUTE);
        if (datastoreAccessAttribute == null || datastoreAccessAttribute.trim().length() == 0) {
            // Shares the description default with the definition attribute, so both read the same
            // attribute unless configured.
            datastoreAccessAttribute = "description"; //$NON-NLS-1$
        }

        // Values just loaded, including filled-in defaults, do not count as changes, so a save
        // right after load writes nothing.
        dirty = false;
    }
    
    public void save(final String propertiesFile) throws IOException {
    	// With nothing changed, no file is opened, so a file that does not exist is not created.
    	if(!dirty) {
    	    	return;
    	    }

    	// A fresh Properties is built from the fields alone. Keys in the existing file that this
    	// class does not know are lost when it is overwritten.
    	Properties props = new Properties();

		if (hostname != null) {
			props.setProperty(HOSTNAME_KEY, hostname); 
		}
		
        // Port zero is treated as unset and left out.
        if (port != 0) {
            props.setProperty(PORT_KEY, Integer.toString(port));
        }
        
        if (authType != null) {
    		// Writes the type under the same key that load reads back through typeOf.
    		props.setProperty(AUTHENTICATION_METHOD_KEY, authType.getName());
        }
        
        if (realm != null) {
        	props.setProperty(REALM_KEY, realm);
        }
        
        if (kdc != null) {
        	props.setProperty(KERBEROS_KDC, kdc);
        }
        
        // These flags are always written, including when they are false.
        props.setProperty(USE_TLS, Boolean.toString(useTLS));
        props.setProperty(SSL, Boolean.toString(useSSL));
        props.setProperty(ALLOW_SELF_SIGNED, Boolean.toString(allowSelfSigned));
        
		if (authUserBaseDN != null) {
			props.setProperty(AUTH_USER_BASE_DN, authUserBaseDN);
    	    }
        
		if (authUserIDAttribute != null) {
			props.setProperty(AUTH_USER_ID_ATTRIBUTE, authUserIDAttribute);
    	    }
        
		if (cdcBaseDN != null) {
			props.setProperty(CDC_BASE_DN, cdcBaseDN);
    	    }
        
	    if (userSearchBase != null) {
	    	props.setProperty(USER_SEARCH_BASE, userSearchBase);
	        }

		if (userNameAttribute != null) {
			props.setProperty(USER_NAME_ATTRIBUTE, userNameAttribute);
		    }
	        
		if (userRoleAttribute != null) {
			props.setProperty(USER_ROLE_ATTRIBUTE, userRoleAttribute);
		    }
        
		if (datastoreSearchBase != null) {
			props.setProperty(DATASTORE_SEARCH_BASE, datastoreSearchBase);
		    }
        
		if (datastoreNameAttribute != null) {
			props.setProperty(DATASTORE_NAME_ATTRIBUTE, datastoreNameAttribute);
		    }
        
		if (datastoreDefinitionAttribute != null) {
			props.setProperty(DATASTORE_DEFINITION_ATTRIBUTE, datastoreDefinitionAttribute);
		}

		if (datastoreAccessAttribute != null) {
			props.setProperty(DATASTORE_ACCESS_ATTRIBUTE, datastoreAccessAttribute);
		}
		
        // Opening the stream truncates the file. If store throws, the stream is still closed and
        // dirty stays true, so a later save tries again.
        FileOutputStream fos = new FileOutputStream(propertiesFile);
        try {
            props.store(fos, ""); //$NON-NLS-1$
        } finally {
            fos.close();
        }
        // Cleared only after the write and close succeed.
        dirty = false;
    }
    
    /**
     * Returns false at the first failed check and records that key in error. If load was never
     * called, the hostname check fails first.
     */
    public boolean initialized() {

        // First check general LDAP config
        if (hostname == null || hostname.length() == 0) {
            error = MessageFormat.format(Messages.getString("LDAP_CONFIG_INFO_MISSING"), HOSTNAME_KEY); //$NON-NLS-1$
            return false;
        }
        
        // A missing port and a missing authentication type both report the port key.
        if (port == 0 || authType == null) {
            error = MessageFormat.format(Messages.getString("LDAP_CONFIG_INFO_MISSING"), PORT_KEY); //$NON-NLS-1$
            return false;
        }

        // CRAM-MD5 and DIGEST-MD5 need a realm.
        if ((authType == LDAPAuthType.CRAM_MD5 || authType == LDAPAuthType.DIGEST_MD5) 
                && (realm == null || realm.length() == 0)) {
            error = MessageFormat.format(Messages.getString("LDAP_CONFIG_INFO_MISSING"), REALM_KEY); //$NON-NLS-1$
            return false;
        }

        // If using Kerberos authentication & the Kdc or realm are missing we're not properly configured
        if (authType == LDAPAuthType.KERBEROS && (kdc == null || kdc.length() == 0 ||
        											realm == null || realm.length() == 0)) {
            // Kerberos needs both the KDC and the realm. The error names the KDC key first if it is missing.
            error = MessageFormat.format(Messages.getString("LDAP_CONFIG_INFO_MISSING"), //$NON-NLS-1$
                    (kdc == null || kdc.length() == 0) ? KERBEROS_KDC : REALM_KEY);
            return false;
        }

        // Every DN built by constructDatastoreDN and constructASUserDN ends with cdcBaseDN, so it
        // is required for every authentication type.
        if (cdcBaseDN == null || cdcBaseDN.length() == 0) {
            error = MessageFormat.format(Messages.getString("LDAP_CONFIG_INFO_MISSING"), CDC_BASE_DN); //$NON-NLS-1$
            return false;
        }
        
        // Check User authentication config
        // Can only authenticate user if authentication has been setup
        // for this LDAP user
        if (authType != LDAPAuthType.CRAM_MD5 && authType != LDAPAuthType.DIGEST_MD5) {
            // The auth-user base DN and the ID attribute are required for every type except
            // CRAM-MD5 and DIGEST-MD5.
            if (authUserBaseDN == null || authUserBaseDN.length() == 0) {
                error = MessageFormat.format(Messages.getString("LDAP_CONFIG_INFO_MISSING"), AUTH_USER_BASE_DN); //$NON-NLS-1$
                return false;
            }
            
            if (authUserIDAttribute == null || authUserIDAttribute.length() == 0) {
                error = MessageFormat.format(Messages.getString("LDAP_CONFIG_INFO_MISSING"), AUTH_USER_ID_ATTRIBUTE); //$NON-NLS-1$
                return false;
            }
        }
        
        // Check User privilege config
        // If user search base is not set no user search is possible
        if (userSearchBase == null || userSearchBase.length() == 0) {
            // After load, this check and those below cannot fail, because load supplies non-blank
            // defaults. They fail only on an object that was never loaded.
            error = MessageFormat.format(Messages.getString("LDAP_CONFIG_INFO_MISSING"), USER_SEARCH_BASE); //$NON-NLS-1$
            return false;
        }

        if (userNameAttribute == null || userNameAttribute.length() == 0) {
            error = MessageFormat.format(Messages.getString("LDAP_CONFIG_INFO_MISSING"), USER_NAME_ATTRIBUTE); //$NON-NLS-1$
            return false;
        }
        
        if (userRoleAttribute == null || userRoleAttribute.length() == 0) {
            error = MessageFormat.format(Messages.getString("LDAP_CONFIG_INFO_MISSING"), USER_ROLE_ATTRIBUTE); //$NON-NLS-1$
            return false;
        }
        
        // Checked before the datastore search settings, so with several of these missing, this key
        // is reported first.
        if (datastoreAccessAttribute == null || datastoreAccessAttribute.length() == 0) {
            error = MessageFormat.format(Messages.getString("LDAP_CONFIG_INFO_MISSING"), DATASTORE_ACCESS_ATTRIBUTE); //$NON-NLS-1$
        	return false;
        }
        
        // Check datastore search config 
        if (datastoreSearchBase == null || datastoreSearchBase.length() == 0) {
            error = MessageFormat.format(Messages.getString("LDAP_CONFIG_INFO_MISSING"), DATASTORE_SEARCH_BASE); //$NON-NLS-1$
            return false;
        }

        if (datastoreNameAttribute == null || datastoreNameAttribute.length() == 0) {
            error = MessageFormat.format(Messages.getString("LDAP_CONFIG_INFO_MISSING"), DATASTORE_NAME_ATTRIBUTE); //$NON-NLS-1$
            return false;
        }

        if (datastoreDefinitionAttribute == null || datastoreDefinitionAttribute.length() == 0) {
            error = MessageFormat.format(Messages.getString("LDAP_CONFIG_INFO_MISSING"), DATASTORE_DEFINITION_ATTRIBUTE); //$NON-NLS-1$
            return false;
        }

        // Every required setting for the current authentication type is present.
        return true;
    }
    
    /**
     * Builds a DN from the auth-user settings. With uid, a user a,b and ou=people,dc=x it returns
     * uid=a\,b,ou=people,dc=x.
     */
    public String constructAuthUserDN(final String userName) throws LDAPException {
        if (!initialized()) {
            throw new LDAPException(LDAPException.Catagory.CONFIG_FILE_EXCEPTION, getError());
        }
        
        // A null userName stays null through escapeDNValue, and MessageFormat then renders it as
        // the text null.
        return MessageFormat.format(AUTH_USER_DN_TEMPLATE, authUserIDAttribute, escapeDNValue(userName), authUserBaseDN);
    }

    /**
     * Builds a DN from the datastore settings and cdcBaseDN. The name is escaped, but the
     * configured bases are inserted as they are.
     */
    public String constructDatastoreDN(final String datastoreName) throws LDAPException {
        if (!initialized()) {
            throw new LDAPException(LDAPException.Catagory.CONFIG_FILE_EXCEPTION, getError());
        }
        
        // For example, name ds1 with the defaults cn and ou=datastore, under dc=x, gives
        // cn=ds1,ou=datastore,dc=x.
        return MessageFormat.format(CDC_DN_TEMPLATE, datastoreNameAttribute, escapeDNValue(datastoreName), datastoreSearchBase, cdcBaseDN);
    }
            
    /**
     * Builds a DN from the user search settings and cdcBaseDN, separate from the auth-user DN.
     */
    public String constructASUserDN(final String userName) throws LDAPException {
        if (!initialized()) {
            throw new LDAPException(LDAPException.Catagory.CONFIG_FILE_EXCEPTION, getError());
        }

        // With the defaults cn and ou=as under dc=x, user bob gives cn=bob,ou=as,dc=x.
        return MessageFormat.format(CDC_DN_TEMPLATE, userNameAttribute, escapeDNValue(userName), userSearchBase, cdcBaseDN);
    }

    /**
     * Rdn.escapeValue backslash-escapes the characters that have special meaning in a DN attribute
     * value, such as commas and plus signs. Without it, a comma in the name would add an extra DN
     * component.
     */
    private static String escapeDNValue(final String value) {
        return value == null ? null : Rdn.escapeValue(value);
    }
}
