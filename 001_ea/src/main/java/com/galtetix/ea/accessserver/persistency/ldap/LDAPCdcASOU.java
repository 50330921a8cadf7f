package com.galtetix.ea.accessserver.persistency.ldap;

/**
 * LDAP entry for the "as" organizational unit.
 * 
 */
public class LDAPCdcASOU extends LDAPBaseEntry {
	
	/**
	 * Construct a LDAP entry that represents the "as" organizational unit. 
	 * 
	 * @param dn  String, suffix of the LDAP entity
	 * @param ci  LDAPConfigurationInfo, contains the configuration information for CDCAS
	 * @throws LDAPException 
	 */
	public LDAPCdcASOU (String dn, LDAPConfigurationInfo ci) throws LDAPException {
		// The dn is stored as given. Only the fixed "ou" value "as" and the two object classes are
		// set here.
		this.dn = dn;
		
	    // create an attribute set with the correct objectClass
	    oc.add("organizationalUnit");
	    oc.add("top");
	    myAttrs.put(oc);
	    
		myAttrs.put("ou", "as");
	}

}
