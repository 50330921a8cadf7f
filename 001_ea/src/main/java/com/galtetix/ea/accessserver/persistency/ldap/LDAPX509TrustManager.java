package com.galtetix.ea.accessserver.persistency.ldap;

import com.galtetix.ea.accessserver.common.Log;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A special X509TrustManager used to verify identities during secure LDAP connections.
 * 
 * 
 */

public class LDAPX509TrustManager implements X509TrustManager {
	
	private X509TrustManager ldapTrustManager;
	
	public LDAPX509TrustManager()  throws KeyStoreException, 
	   		NoSuchAlgorithmException, KeyManagementException, NoSuchProviderException {
		
		// Set up other trust managers.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("IbmX509", "IBMJSSE2");
		tmf.init((KeyStore) null);
	
		TrustManager[] tmList = tmf.getTrustManagers();
		for (int i = 0; i < tmList.length; i++) {
			TrustManager nextTm = tmList[i];
			if (nextTm instanceof X509TrustManager) {
				ldapTrustManager = (X509TrustManager)nextTm;
				return;
			}
		}
		
		// If we make it here, we have failed to find a suitable X509TrustManager.
		throw new KeyManagementException("Couldn't initialize X509TrustManager");
	}
	
	/*
	 * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[], java.lang.String)
	 */
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)	throws CertificateException {
		try {
			ldapTrustManager.checkClientTrusted(chain, authType);
		} catch (CertificateException e) {
			// No action required, this is Accessserver acting as a client.
		}
	}
	
	/*
	 * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[], java.lang.String)
	 */
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		try {
			ldapTrustManager.checkServerTrusted(chain, authType);
		} catch (CertificateException e) {
				Log.write("TrustManager: checkServerTrusted LDAP Server.");
		}
	}
	
	/*
	 * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
	 */
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return ldapTrustManager.getAcceptedIssuers();
	}
}
