package com.galtetix.ea.accessserver.persistency.ldap;

import com.galtetix.common.util.EncryptedDataException;
import com.galtetix.common.util.Encryptor;
import com.galtetix.ea.accessserver.common.Log;

import java.io.IOException;
import java.security.PrivilegedAction;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;
import javax.net.ssl.SSLSession;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * The connection to LDAP contains information for different scenarios. At a
 * minimum must be the hostname and port. TLS or SSL could be used to encrypt
 * the connection. KERBEROS authentication will require a successfully kinit to
 * obtain a TGT from a KDC.
 *
 *
 */
public class LDAPConnection {
	// LDAP provider URL format: ldap://<hostname>:<port>
	public static String LDAP_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory"; //$NON-NLS-1$
	public static String LDAP_URI_FORMAT = "ldap://{0}:{1}"; //$NON-NLS-1$
	public static String LDAP_VERSION = "java.naming.ldap.version"; //$NON-NLS-1$

	// Class members.
	private StartTlsResponse tlsResponse;
	private SSLSession sslSession;
	private LdapContext ldapContext;
	private String hostname;
	private int port;
	private String connectionURI;
	private LDAPAuthType authType;
	private String user;
	private String realm;
	private boolean useTLS;
	private boolean useSSL;
	private boolean allowSelfSignedCertificates;
	private String kdc;
	private LDAPConfigurationInfo configInfo = null;
	private boolean authenticated;

	/**
	 * Constructor
	 * @param ldapServerHostname
	 * @param ldapServerPort
	 * @param useTLS
	 * @param allowSelfSigned
	 * @param user
	 * @param adminPassword
	 * @param authenticationRealm
	 * @param authType
	 */
	public LDAPConnection(String ldapServerHostname, int ldapServerPort, boolean useTLS, boolean allowSelfSigned, String user,
						  String adminPassword, String authenticationRealm, LDAPAuthType authType) throws NamingException,
																									  IOException, LDAPException {
		allowSelfSignedCertificates = true;
		configInfo = null;
		authenticated = false;
		hostname = ldapServerHostname;
		port = ldapServerPort;
		connectionURI = MessageFormat.format(LDAP_URI_FORMAT, hostname, Integer.toString(port));
		tlsResponse = null;
		sslSession = null;

		// Save information for future reference.
		this.user = user;
		this.realm = authenticationRealm;

		// Login.
		this.authType = authType;
		// the connection is during the configuration phase. It might be the
		// accessmanager is not running. So the LDAP connection is not connected
		// to the CDC's LDAP.
		boolean connected = false;
		try {
			establishAnonymousConnection();

			if (useTLS == true) {
				secureAnonymousConnection(allowSelfSigned);
			}

			// Authenticate if the username and password were not empty. For some
			// SASL mechanisms, the username and password are not known until all
			// negotiation is finished.
			if ((this.user != null) && (!this.user.isEmpty())) {
				this.authType = authType;
				authenticate(authType, adminPassword);
				// If there was no error thrown from authenticate, then we are all
				// right. No need to any further.
				authenticated = true;
			}
			connected = true;
		} finally {
			if (!connected) {
				try {
					close();
				} catch (Exception ce) {
					//ignore, the original error is reported
				}
			}
		}
	}

	/**
	 * establish anonymous connection, which allows the search operation. There
	 * is different LDAP configuration for: 1. during the configuration time,
	 * query or listLDIF. Here the CDC access server is not started,
	 * configuration is still in the preparation phase. The LDAPconnection is
	 * constructed with hostname, port, etc. So the LDAPConnection is not
	 * connected to CDC-started LDAP server. 2. during running time, query or
	 * listLDIF. The access server are started, so the LDAPConnection is
	 * connected to CDC's LDAP server.
	 *
	 *
	 */
	private void establishAnonymousConnection() throws NamingException, IOException, LDAPException {
		Hashtable<String, String> env;

		// Define the bind protocol configuration.
		env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CONTEXT_FACTORY);
		env.put(LDAP_VERSION, "3"); //$NON-NLS-1$
		env.put(Context.PROVIDER_URL, connectionURI);

		if (useSSL) {
			// The SSL protocol will be used.
			env.put(Context.SECURITY_PROTOCOL, "ssl"); //$NON-NLS-1$
		}

		// Establish the anonymous connection to the LDAP server.
		ldapContext = new InitialLdapContext(env, null);
		// SASL mechanisms are checked against the server; SIMPLE needs no check.
		if (!authType.equals(LDAPAuthType.SIMPLE)) {
			try {
				boolean verified = verifySASLMechanism(authType);
				if (verified == false) {
					throw new LDAPException(LDAPException.Catagory.LDAP_CONFIGURATION_EXCEPTION, MessageFormat.format("LDAP_EXCEPTION_UNSUPPROTED_AUTH_METHOD", authType.getName())); //$NON-NLS-1$
				}
				// The user and adminPassword are usually not needed until after
				// the reconnect has occurred. This is usually done in the
				// authenticate method; however, during search scenario, this
				// method is not called.
				ldapContext.addToEnvironment("java.naming.security.authentication", authType.getName()); //$NON-NLS-1$
			} catch (NamingException ne) {
				// verification failed because of unknown reason. Just use this authType.
				if (Log.isLoggingEnabled()) {
					Log.write("verifySASLMechanism() failed to verify.", ne); //$NON-NLS-1$
				}
				ldapContext.addToEnvironment("java.naming.security.authentication", authType.getName()); //$NON-NLS-1$
			}
		}
	}

	/**
	 * secureAnonymousConnection
	 * @param allowSelfSigned
	 * @throws NamingException
	 * @throws IOException
	 */
	private void secureAnonymousConnection(boolean allowSelfSigned) throws NamingException, IOException {
		// 1. Establish Start TLS extended operation to secure the channel.
		tlsResponse = (StartTlsResponse) ldapContext.extendedOperation(new StartTlsRequest());
		// 2. If allow self signed certificate. Otherwise, the default server's
		// authentication will be used in
		// tlsResponse.negotiate().
		if (allowSelfSigned) {
			sslSession = tlsResponse.negotiate(LDAPSSLSocketFactory.getDefault());
		} else {
			sslSession = tlsResponse.negotiate();
		}

	}

	/**
	 * authenticate when the username and password are known, assign the
	 * authentication type. If the username or password is changed, the user
	 * adds it and re-connect.
	 *
	 * @param authType
	 * @param adminPassword
	 * @throws AuthenticationException
	 * @throws NamingException
	 * @throws IOException
	 *
	 *
	 */
	private void authenticate(LDAPAuthType authType, String adminPassword) throws AuthenticationException, NamingException,
																				  IOException {
		ldapContext.addToEnvironment("java.naming.security.authentication", authType.getName()); //$NON-NLS-1$
		if (user != null) {
			ldapContext.addToEnvironment("java.naming.security.principal", user); //$NON-NLS-1$
			// NULL or "", when login anonymously
			if (adminPassword != null) {
				String password;
				//try to decode the password, if it's base64 encoded
				//it the next clause fails, the password is in the plain text.
				try {
					password = Encryptor.decodeAndDecrypt(adminPassword);
				} catch (EncryptedDataException e) {
					//the adminPassword might be in the clear text
					password = adminPassword;
				}
				ldapContext.addToEnvironment("java.naming.security.credentials", password); //$NON-NLS-1$
			}

			if ((authType.equals(LDAPAuthType.DIGEST_MD5)) &&
				((realm != null) && (realm.length() != 0))) {
				ldapContext.addToEnvironment("java.naming.security.sasl.realm", realm); //$NON-NLS-1$
			}
			// Connect using the authentication information.
			ldapContext.reconnect(null);
		}
	}

	/**
	 * Close the connection with the LDAP server.
	 *
	 * @throws IOException
	 * @throws NamingException
	 *
	 *
	 */
	public void close() throws IOException, NamingException {
		// Delete the start TLS response and close the associated SSL session.
		if (tlsResponse != null) {
			tlsResponse.close();
			tlsResponse = null;
		}
		if (sslSession != null) {
			sslSession.invalidate();
			sslSession = null;
		}

		// Close the LDAP Context.
		if (ldapContext != null) {
			ldapContext.close();
			ldapContext = null;
		}
	}

	/**
	 * Check whether the LDAP server supports the given SASL mechanism. If the
	 * authentication is SIMPLE, it won't call this method.
	 *
	 * @param authType
	 * @return boolean
	 * @throws NamingException
	 *
	 *
	 */
	private boolean verifySASLMechanism(LDAPAuthType authType) throws NamingException {
		// Read the supportedSASLMechanisms attribute in the root DSE of the
		// LDAP.
		Attributes attrs = ldapContext.getAttributes(connectionURI, new String[] { "supportedSASLMechanisms" }); //$NON-NLS-1$
		// List all the supported authentication mechanism.
		NamingEnumeration<?> en = attrs.getAll();
		// There should be at least one, but make sure.
		if (en.hasMore() == false) {
			return false;
		}

		// Loop through the list of supported authentication mechanisms.
		while (en.hasMore()) {
			Attribute attr = (Attribute) en.next();
			// The SASL enumerations are usually values and not names.
			Enumeration vals = attr.getAll();
			while (vals.hasMoreElements()) {
				String mechanism = (String) vals.nextElement();
				if (mechanism.equals(authType.getName())) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Return ldapContext
	 * @return ldapContext
	 * @throws LDAPException
	 */
	public LdapContext getLdapContext() throws LDAPException {
		if (authType == null) {
			throw new LDAPException(LDAPException.Catagory.PROGRAM_EXCEPTION, "LDAP_EXCEPTION_LDAPCONN_NOT_INITIALIZED"); //$NON-NLS-1$
		} else if (authType == LDAPAuthType.KERBEROS) {
			throw new LDAPException(LDAPException.Catagory.PROGRAM_EXCEPTION, MessageFormat.format("LDAP_EXCEPTION_INVOKE_FOR_KERBEROS",
																								   "getLdapContext")); //$NON-NLS-1$ 
		}

		if (ldapContext == null) {
			throw new LDAPException(LDAPException.Catagory.PROGRAM_EXCEPTION, "LDAP_EXCEPTION_LDAPCONTEXT_NOT_INITIALIZED"); //$NON-NLS-1$
		}
		if (authenticated == false) {
			throw new LDAPException(LDAPException.Catagory.PROGRAM_EXCEPTION, "LDAP_EXCEPTION_NOT_AUTHENTICATED");//$NON-NLS-1$
		}

		return ldapContext;
	}

	/**
	 * Return connectionURI
	 * @return URI
	 */
	public String getConnectionURI() {
		return connectionURI;
	}

	/**
	 * Return authType
	 * @return authType
	 */
	public LDAPAuthType getAuthType() {
		return authType;
	}
	
	/**
	 * Return configInfo
	 * @return configInfo
	 */
	public LDAPConfigurationInfo getConfigInfo(){
		return configInfo;
	}

	/**
	 * constructor
	 * @param config
	 * @throws LDAPException
	 * @throws NamingException
	 * @throws IOException
	 */
	public LDAPConnection(LDAPConfigurationInfo config) throws LDAPException, NamingException, IOException {
		if (config == null) {
			throw new LDAPException(LDAPException.Catagory.CONFIG_FILE_EXCEPTION, "LDAP_CONFIG_FILE_MISSING"); //$NON-NLS-1$
		} else if (!config.initialized()) {
			// error config file.
			throw new LDAPException(LDAPException.Catagory.LDAP_CONFIGURATION_EXCEPTION, config.getError());
		}

		allowSelfSignedCertificates = true;
		tlsResponse = null;
		sslSession = null;
		this.configInfo = config;
		this.authType = configInfo.getAuthType();
		this.hostname = configInfo.getHostname();
		this.port = configInfo.getPort();
		this.useTLS = configInfo.isUseTLS();
		this.useSSL = configInfo.isSSL();
		this.allowSelfSignedCertificates = configInfo.isAllowSelfSigned();
		this.kdc = configInfo.getKdc();
		this.realm = configInfo.getRealm();

		// Get the LDAP connection URI.
		connectionURI = MessageFormat.format(LDAP_URI_FORMAT, hostname, Integer.toString(port));
	}

	/**
	 * simpleAuthenticate
	 * @param user
	 * @param password
	 * @throws AuthenticationException
	 * @throws NamingException
	 * @throws IOException
	 * @throws LDAPException
	 */
	public void simpleAuthenticate(String user, String password) throws AuthenticationException, NamingException, IOException,
																		LDAPException {
		if (user == null || user.length() == 0) {
			throw new LDAPException(LDAPException.Catagory.PROGRAM_EXCEPTION, "LDAP_EXCEPTION_INVALID_USER_NAME");//$NON-NLS-1$
		}

		String adminPassword = null;
		if (password != null) {
			//try to decode the password, if it's base64 encoded
			//it the next clause fails, the password is in the plain text.
			try {
				adminPassword = Encryptor.decodeAndDecrypt(password);
			} catch (EncryptedDataException e) {
				//the adminPassword might be in the clear text
				adminPassword = password;
			}
		}

		if ((adminPassword == null) || ((adminPassword != null) && (adminPassword.trim()).length() == 0)) {
			throw new LDAPException(LDAPException.Catagory.CDC_ACCESS_MANAGER, "LDAP_EXCEPTION_EMPTY_USER_PASSWORD"); //$NON-NLS-1$
		}

		if (!(authType == LDAPAuthType.SIMPLE || authType == LDAPAuthType.CRAM_MD5 || authType == LDAPAuthType.DIGEST_MD5)) {
			throw new LDAPException(LDAPException.Catagory.PROGRAM_EXCEPTION, MessageFormat.format("LDAP_EXCEPTION_INVOKE_FOR_KERBEROS",
																								   "simpleAuthenticate")); //$NON-NLS-1$ 
		}

		// return the connection to an anonymous connection
		establishAnonymousConnection();
		if (useSSL == false) {
			if (useTLS == true) {
				secureAnonymousConnection(allowSelfSignedCertificates);
			}
		}

		String bindDN = user;
		if (authType == LDAPAuthType.SIMPLE) {
			// The user name provided is the UID. The bind DN must be
			// retrieved from the configuration. Scenario: connect for
			// search, but with username
			bindDN = configInfo.constructAuthUserDN(user);
		}
		ldapContext.addToEnvironment("java.naming.security.principal", bindDN); //$NON-NLS-1$
		if (adminPassword != null) {
			ldapContext.addToEnvironment("java.naming.security.credentials", adminPassword); //$NON-NLS-1$
		}

		if ((authType.equals(LDAPAuthType.DIGEST_MD5)) &&
			((realm != null) && (realm.length() != 0))) {
			ldapContext.addToEnvironment("java.naming.security.sasl.realm", realm); //$NON-NLS-1$
		}

		// Attempt to connect using the authentication information.
		try {
			ldapContext.reconnect(null);
		} catch (NamingException e) {
			close();
			throw e;
		}
		authenticated = true;
	}

	/**
	 * authenticateAndSearch
	 * @param user
	 * @param password
	 * @return accessData
	 * @throws AuthenticationException
	 * @throws NamingException
	 * @throws IOException
	 * @throws LDAPException
	 */
	public LDAPAccessDataModel authenticateAndSearch(String user, String password) throws AuthenticationException,
																						  NamingException, IOException,
																						  com.galtetix.ea.accessserver.persistency.ldap.LDAPException {
		if (user == null || user.length() == 0) {
			throw new LDAPException(LDAPException.Catagory.PROGRAM_EXCEPTION, "LDAP_EXCEPTION_INVALID_USER_NAME");//$NON-NLS-1$
		}

		LDAPAccessDataModel accessData = null;
		String adminPassword = null;
		if (password != null) {
			//try to decode the password, if it's base64 encoded
			//it the next clause fails, the password is in the plain text.
			try {
				adminPassword = Encryptor.decodeAndDecrypt(password);
			} catch (EncryptedDataException e) {
				//the adminPassword might be in the clear text
				adminPassword = password;
			}
		}

		if (authType == LDAPAuthType.SIMPLE || authType == LDAPAuthType.CRAM_MD5 || authType == LDAPAuthType.DIGEST_MD5) {
			// verify the username and password.
			simpleAuthenticate(user, adminPassword);
			accessData = LDAPAccessDataModel.searchWithLdapContext(ldapContext, configInfo, user, adminPassword);
		} else if (authType == LDAPAuthType.KERBEROS) {
			// kinit first and do kerberos authentication
			accessData = kerberosAuthenticateAndLdapSearch(user, adminPassword);
		}

		return accessData;
	}

	/**
	 * kerberosAuthenticateAndLdapSearch
	 * @param userName
	 * @param adminPassword
	 * @return accessData
	 */
	private LDAPAccessDataModel kerberosAuthenticateAndLdapSearch(String userName, String adminPassword) {
		System.setProperty("java.security.krb5.realm", realm); //$NON-NLS-1$
		System.setProperty("java.security.krb5.kdc", kdc); //$NON-NLS-1$
		System.setProperty("javax.security.auth.useSubjectCredsOnly", "false"); //$NON-NLS-1$ //$NON-NLS-2$

		// Authenticate.
		LoginContext lc = null;
		KerberosLoginCallbackHandler handler = new KerberosLoginCallbackHandler(userName, adminPassword);
		try {
			lc = new LoginContext("", new Subject(), handler, new KerberosConfiguration(userName)); //$NON-NLS-1$
			lc.login();
		} catch (LoginException le) {
			System.err.println(new StringBuilder("Authentication attempt failed: ").append(le).toString()); //$NON-NLS-1$
			le.printStackTrace();
			return null;
		}

		// doAs privileged
		LDAPAccessDataModel accessData = (LDAPAccessDataModel) Subject.doAs(lc.getSubject(),
																			new LookupPrivilegedAction(userName, adminPassword));
		return accessData;
	}

	/**
	 * The PrivilegedAction is nested so that it can access variables of the
	 * enclosing class.
	 *
	 *
	 */
	private class LookupPrivilegedAction implements PrivilegedAction {

		private String userName;
		private String password;

		/**
		 * constructor of LookupPrivilegedAction
		 * @param username
		 * @param adminPassword
		 */
		public LookupPrivilegedAction(String username, String adminPassword) {
			super();
			this.userName = username;
			this.password = adminPassword;
		}

		/**
		 *  run
		 */
		@Override
		public Object run() {
			LDAPAccessDataModel accessData;
			
			try {
				// return the connection to an anonymous connection
				establishAnonymousConnection();
				if (useSSL == false && useTLS == true) {
					secureAnonymousConnection(allowSelfSignedCertificates);
				}
				accessData = LDAPAccessDataModel.searchWithLdapContext(ldapContext, configInfo, userName, password);
			} catch (Exception e) {
				accessData = null;
				e.printStackTrace();
			} finally {
				try {
					close();
				} catch (Exception e) {
					//ignore
				}
			}
			
			return accessData;
		}

	}// end LookupPrivilegedAction

}
