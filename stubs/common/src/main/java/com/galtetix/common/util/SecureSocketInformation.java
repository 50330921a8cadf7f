/*
 * Replacement for the maker's outside library class com.galtetix.common.util.SecureSocketInformation,
 * written from the way the access server calls it: the TLS context, protocols and cipher suites to use.
 */
package com.galtetix.common.util;

public class SecureSocketInformation {

	public String getContextName() {
		return "TLS";
	}

	public String[] getSupportedProtocols() {
		return new String[] { "TLSv1.3", "TLSv1.2" };
	}

	public String[] getSupportedCipherSuites() {
		return new String[] {
				"TLS_AES_256_GCM_SHA384",
				"TLS_AES_128_GCM_SHA256",
				"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
				"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
				"TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
				"TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256" };
	}
}
