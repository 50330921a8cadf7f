/*
 * Answers a login module's name and password callbacks from two values fixed at construction.
 */
package com.galtetix.ea.accessserver.persistency.ldap;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers the Kerberos login module with the user name and password given.
 */
public class KerberosLoginCallbackHandler implements CallbackHandler {

	private final String user;

	private final String password;

	public KerberosLoginCallbackHandler(String user, String password) {
		this.user = user;
		this.password = password;
	}

	@Override
	public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
		// Callbacks are answered in the order given, and a null password is passed on as null, not
		// as an empty array. Any other callback type throws UnsupportedCallbackException at once,
		// so the callbacks after it go unanswered.
		for (Callback callback : callbacks) {
			if (callback instanceof NameCallback) {
				((NameCallback) callback).setName(user);
			} else if (callback instanceof PasswordCallback) {
				((PasswordCallback) callback).setPassword(password == null ? null : password.toCharArray());
			} else {
				throw new UnsupportedCallbackException(callback);
			}
		}
	}
}
