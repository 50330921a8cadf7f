/*
 * Supplies a JAAS login configuration with one entry: the JDK Kerberos login module, marked
 * REQUIRED, with its principal option set to the user given to the constructor.
 */
package com.galtetix.ea.accessserver.persistency.ldap;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * Login configuration that logs the given user in with the Kerberos login module.
 */
public class KerberosConfiguration extends Configuration {

	private final String user;

	public KerberosConfiguration(String user) {
		this.user = user;
	}

	/**
	 * The name is ignored, so every application name gets this same entry; a new map and array are
	 * built on each call.
	 */
	@Override
	public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
		Map<String, String> options = new HashMap<String, String>();
		options.put("principal", user);
		return new AppConfigurationEntry[] { new AppConfigurationEntry(
				"com.sun.security.auth.module.Krb5LoginModule",
				AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
	}
}
