package com.galtetix.ea.accessserver.persistency.ldap;

/**
 * The authorization methods supported.
 * 
 */
public enum LDAPAuthType {
	/**
	 * The second argument is the SASL mechanism name, not the constant name, so typeOf("GSSAPI")
	 * gives KERBEROS. DIGEST_MD5 and CRAM_MD5 share value 3, so getValue does not tell them apart.
	 */
	SIMPLE   (0, "SIMPLE"),
	KERBEROS (1, "GSSAPI"),
	EXTERNAL (2, "EXTERNAL"), 
	DIGEST_MD5 (3, "DIGEST-MD5"),
	CRAM_MD5 (3, "CRAM-MD5");

	/** Number representing an authtype */
	private int value;
	/** Name of the authType */
	private String name;
	
	/**
	 * Internal constructor for authorization type.
	 * Use {@link #typeOf(String) } to get an instance of a type.
	 * 
	 * @param value		ID of the authType
	 * @param name		String representation of the authType
	 */
	LDAPAuthType(int value, String name) {
		this.value = value;
		this.name = name;
	}
	
	/**
	 * Get the ID of the authType.
	 * @return int auth type ID
	 */
	public int getValue() {
		return value;
	}
	
	/**
	 * Get the name of the authType.
	 * 
	 * @return String authType
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the AuthType instance for the given authtype.
	 * If no authType can be found a null reference will be returned.
	 * 
	 * @param  authTypeName 	name of the protocol to be mapped
	 * @return {@link LDAPAuthType} a ldap protocol instance, null if protocol cannot be found
	 */
	public static LDAPAuthType typeOf(String authTypeName) {
		LDAPAuthType authType = null;
		
		// Exact, case-sensitive match. A null name throws NullPointerException, and "EXTERNAL" or
		// any unknown text returns null.
		if (authTypeName.equals(LDAPAuthType.KERBEROS.getName()) )
			authType = KERBEROS;
		else if (authTypeName.equals(LDAPAuthType.SIMPLE.getName()))
			authType = SIMPLE;
		else if (authTypeName.equals(LDAPAuthType.DIGEST_MD5.getName()))
			authType = DIGEST_MD5;
		else if (authTypeName.equals(LDAPAuthType.CRAM_MD5.getName()))
			authType = CRAM_MD5;
		
		return authType;
	}
}
