/*
 * Stand-in for the replication agent, an outside server that is not rebuilt here: its settings.
 * They come from an optional properties file and from key=value command-line arguments (the
 * arguments win). Later parts of the stand-in read their own keys through get(). With keyStore (a
 * key store file, as keytool makes it) and keyStorePassword (of the store and its key) the
 * stand-in accepts TLS as a server.
 */
package com.galtetix.ea.agentstub;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class AgentSettings {

	private final Properties values = new Properties();
	private final SSLSocketFactory tls; // null without a key store

	/** Each argument is either key=value or the path of a properties file. */
	public AgentSettings(String... args) throws IOException {
		for (String arg : args) {
			int eq = arg.indexOf('=');
			if (eq > 0) {
				values.setProperty(arg.substring(0, eq).trim(), arg.substring(eq + 1).trim());
			} else {
				Properties file = new Properties();
				try (Reader in = new FileReader(arg)) {
					file.load(in);
				}
				file.forEach((k, v) -> values.putIfAbsent(k, v));
			}
		}
		if (role() == 0 || format() < 2 || format() > 3 || port() <= 0) {
			throw new IllegalArgumentException("port=<n> is needed; role is source, target or both; format is 2 or 3");
		}
		tls = get("keyStore", "").isEmpty() ? null : serverTls(get("keyStore", ""), get("keyStorePassword", "").toCharArray());
	}

	private static SSLSocketFactory serverTls(String keyStore, char[] password) throws IOException {
		try {
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(KeyStore.getInstance(new File(keyStore), password), password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			return context.getSocketFactory();
		} catch (GeneralSecurityException e) {
			throw new IOException("key store " + keyStore + ": " + e, e);
		}
	}

	/** True when the stand-in accepts TLS. */
	public boolean tls() {
		return tls != null;
	}

	/** The connection in TLS with the stand-in as its server; consumed: bytes already read from it, or null. */
	public Socket serverTls(Socket plain, byte[] consumed) throws IOException {
		return tls.createSocket(plain, consumed == null ? null : new ByteArrayInputStream(consumed), true);
	}

	public String get(String key, String dflt) {
		return values.getProperty(key, dflt);
	}

	/** TCP port on 127.0.0.1 for the access server's connections. */
	public int port() {
		return Integer.parseInt(get("port", "0"));
	}

	/** S, T or D (source, target or both) as the version tag writes it; 0 for an unknown role. */
	public char role() {
		switch (get("role", "source").toLowerCase()) {
			case "source": return 'S';
			case "target": return 'T';
			case "both": return 'D';
			default: return 0;
		}
	}

	/** Message format version, 2 or 3. */
	public int format() {
		return Integer.parseInt(get("format", "3"));
	}

	/** platform.dbType.S|T|D.version */
	public String versionTag() {
		return get("platform", "Linux") + "." + get("dbType", "ORACLE") + "." + role() + "." + get("version", "1");
	}

	public String dbUser() {
		return get("dbUser", "");
	}

	public String dbPassword() {
		return get("dbPassword", "");
	}
}
