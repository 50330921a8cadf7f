package com.galtetix.ea.accessserver.tls;

import com.galtetix.ea.accessserver.common.FileUtil;
import com.galtetix.ea.accessserver.common.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import javax.xml.bind.DatatypeConverter;

/**
 * Loads in the TLS properties for the access server from the tls.properties
 * file, falling back to defaults for entries that are not provided
 */
public class AccessServerSecureSocketProperties {

	/**
	 * Resolved against FileUtil.getWorkingDir(). If the file is absent, every entry takes its
	 * default.
	 */
	private static final String TLS_PROPERTIES_FILE = "tls.properties";

	/**
	 * Used only when encodedStorePassword is true. It goes through decodeKeyStorePassword like any
	 * configured value.
	 */
	private static final String DEFAULT_BASE64_PASSWORD_CHANGEIT = "Y2hhbmdlaXQ=";
	/**
	 * Used only when encodedStorePassword is absent or not true.
	 */
	private static final String DEFAULT_PASSWORD = "changeit";

	// Set this to true when you want the access server to listen securely for
	// all data source connections
	private final boolean enableTls;

	// Set this to true when you want to require to use TLS when working with Data
	// Sources
	private final boolean datastoresAlwaysTls;

	// Path to the keystore (JKS) contain the server's private keys
	private final String privateKeyStorePath;

	// Password for the keystore that stores the server's private keys
	private final String privateKeyStorePassword;

	// Type of store that we are loading from
	private final String privateKeyStoreType;

	// Path to the trust store (JKS) containing trusted certificates
	private final String trustStorePath;

	// Password for the trust store
	private final String trustStorePassword;

	// Type of store that we are loading from
	private final String trustStoreType;

	// Default constructor for the class
	// We do not verify the keystore information here
	public AccessServerSecureSocketProperties() {
		Properties props;

		try {
			props = loadProperties();
		}
		catch (IOException e) {
			// Any read failure is logged and replaced by an empty Properties. Every field then
			// takes its default, so construction never fails here.
			if (Log.isLoggingEnabled()) {
				Log.write("Failed to load tls.properties. " + e.toString());
			}

			props = new Properties();
		}

		// parseBoolean yields true only for "true" in any letter case, so values such as "yes" or
		// "1" give false.
		this.enableTls = Boolean.parseBoolean(props.getProperty("enableTLS", "false"));
		this.datastoresAlwaysTls = Boolean.parseBoolean(props.getProperty("datastoresAlwaysTLS", "false"));
		// Empty by default, so a context built without this entry fails to open the key store.
		this.privateKeyStorePath = props.getProperty("privateKeyStorePath", "");
		this.privateKeyStoreType = props.getProperty("privateKeyStoreType", "JKS");

		// Append the path to the cacerts file of the Java runtime so that we can load from it
		String trustStoreFilename = new StringBuilder(String.valueOf(System.getProperty("java.home")))
				.append("/lib/security/cacerts".replace('/', File.separatorChar))
				.toString();
		// The default is java.home plus lib/security/cacerts with the platform separator, e.g.
		// /opt/jre/lib/security/cacerts on Unix.
		this.trustStorePath = props.getProperty("trustStorePath", trustStoreFilename);
		this.trustStoreType = props.getProperty("trustStoreType", "JKS");
		String privateKeyStorePasswd;
		String trustStorePasswd;
		// Only an explicit true selects Base64 decoding. Both passwords are then decoded, and the
		// trust store default switches to its encoded form.
		if (props.containsKey("encodedStorePassword")
				&& Boolean.parseBoolean(props.getProperty("encodedStorePassword"))) {
			privateKeyStorePasswd = props.getProperty("privateKeyStorePassword", "");
			trustStorePasswd = props.getProperty("trustStorePassword", DEFAULT_BASE64_PASSWORD_CHANGEIT);
			this.privateKeyStorePassword = decodeKeyStorePassword(privateKeyStorePasswd);
			this.trustStorePassword = decodeKeyStorePassword(trustStorePasswd);
		}
		else {
			// Plain values are used exactly as written.
			this.privateKeyStorePassword = props.getProperty("privateKeyStorePassword", "");
			this.trustStorePassword = props.getProperty("trustStorePassword", DEFAULT_PASSWORD);
		}
	}

	// Decodes a Base64-encoded keystore password
	private static String decodeKeyStorePassword(String password) {
		byte[] bytePassword = DatatypeConverter.parseBase64Binary(password);
		// The bytes are turned into characters with the platform default charset, so non-ASCII
		// passwords depend on it.
		return new String(bytePassword);
	}

	/**
	 * Loads the tls.properties file into a Java Properties class for access
	 * 
	 * @return Properties instance containing the properties from the properties file
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private Properties loadProperties() throws FileNotFoundException, IOException {

		// Load the properties file from the working directory
		File dataDir = FileUtil.getWorkingDir();
		String configFilename = new StringBuilder(dataDir.getAbsolutePath())
				.append(File.separator)
				.append(TLS_PROPERTIES_FILE)
				.toString();

		File configFile = new File(configFilename);

		Properties props = new Properties();

		// A missing file is not an error. The empty Properties returned gives all defaults.
		if (configFile.exists()) {
			FileInputStream fis = null;

			try {
				fis = new FileInputStream(configFile);
				props.load(fis);
			}
			finally {
				if (fis != null) {
					// Closing in finally releases the file even when load throws.
					fis.close();
				}
			}
		}

		return props;
	}

	/**
	 * Returns a flag that indicates whether TLS is enabled for the server or not
	 * 
	 * @return - <code>true</code> if so and <code>false</code> otherwise
	 */
	public boolean isEnableTls() {
		return this.enableTls;
	}

	/**
	 * Returns a flag that indicates whether TLS should be used to connect to each
	 * data source regardless of the value specified in the data source properties
	 * file. If this value is set to <code>false</code> then the data sources will
	 * be connected to with TLS if the appropriate "enableTLS" entry is present in
	 * their data source properties file
	 * 
	 * @return boolean
	 */
	public boolean isDatastoresAlwaysTls() {
		return datastoresAlwaysTls;
	}

	/**
	 * Returns the full path to the keystore containing the server's private keys.
	 * This value is set using the "privateKeyStorePath" entry in the tls.properties
	 * file
	 * 
	 * @return String
	 */
	public String getPrivateKeyStorePath() {
		return privateKeyStorePath;
	}

	/**
	 * Returns the password for the keystore containing the server's private keys.
	 * This value is set using the "privateKeyStorePassword" entry in the
	 * tls.properties file
	 * 
	 * @return String
	 */
	public String getPrivateKeyStorePassword() {
		return privateKeyStorePassword;
	}

	/**
	 * Returns the type of the private keystore. This value is set using the
	 * "privateKeyStoreType" entry in the tls.properties file. This defaults to the
	 * java keystore type
	 * 
	 * @return String
	 */
	public String getPrivateKeyStoreType() {
		return privateKeyStoreType;
	}

	/**
	 * Returns the full path to the truststore containing the public keys of the
	 * systems we will connect to. This value is set using the "trustStorePath"
	 * entry in the tls.properties file
	 * 
	 * @return String
	 */
	public String getTrustStorePath() {
		return trustStorePath;
	}

	/**
	 * Returns the password for the truststore containing the public keys of the
	 * systems we will connect to. This value is set using the "trustStorePassword"
	 * entry in the tls.properties file
	 * 
	 * @return String
	 */
	public String getTrustStorePassword() {
		return trustStorePassword;
	}

	/**
	 * Returns the type of the truststore. This value is set using the
	 * "trustStoreType" entry in the tls.properties file. This defaults to the java
	 * keystore type
	 * 
	 * @return String
	 */
	public String getTrustStoreType() {
		return trustStoreType;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AccessServerSecureSocketProperties [enableTls=");
		builder.append(enableTls);
		builder.append(", privateKeyStorePath=");
		builder.append(privateKeyStorePath);
		builder.append(", privateKeyStorePassword=");
		builder.append("********");
		builder.append(", privateKeyStoreType=");
		builder.append(privateKeyStoreType);
		builder.append(", trustStorePath=");
		builder.append(trustStorePath);
		builder.append(", trustStorePassword=");
		builder.append("********");
		builder.append(", trustStoreType=");
		builder.append(trustStoreType);
		builder.append("]");

		return builder.toString();
	}

}
