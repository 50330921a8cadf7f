package com.galtetix.ea.accessserver.persistency.ldap;

/**
 * LDAP entry for the "datastore" organizational unit.
 * 
 */
public class LDAPCdcDatastoreOU extends LDAPBaseEntry {

	/**
	 * Construct a LDAP entry that represents the "datastore" organizational unit. 
	 * 
	 * @param dn  String, suffix of the LDAP entity
	 * @param ci  LDAPConfigurationInfo, contains the configuration information for CDCAS
	 * @throws LDAPException
	 */
	public LDAPCdcDatastoreOU (String dn, LDAPConfigurationInfo ci) throws LDAPException {
		// The dn is stored as given and is not checked against the fixed "ou" value "datastore"
		// set below.
		this.dn = dn;

	    // create an attribute set with the correct objectClass
	    oc.add("organizationalUnit");
	    oc.add("top");
	    myAttrs.put(oc);

		myAttrs.put("ou", "datastore");
	}
}
