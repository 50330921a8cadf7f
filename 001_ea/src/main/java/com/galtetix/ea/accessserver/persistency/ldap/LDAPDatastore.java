package com.galtetix.ea.accessserver.persistency.ldap;

import com.galtetix.ea.accessmanager.Agent;

/**
 * Define the LDAP attributes for a data store entry.
 *
 *
 *
 */
public class LDAPDatastore extends LDAPBaseEntry {

	/**
	 * Constructor - Set all the attributes for an LDAP data store entry.
	 * @param dn
	 * @param agent
	 * @param configInfo
	 * @throws LDAPException
	 */
	public LDAPDatastore(String dn,
						 Agent agent,
						 LDAPConfigurationInfo configInfo) throws LDAPException {
		this.dn = dn;

		// Define the object class entries.
		// For simplicity reasons, assume that the "inetOrgPerson", "orgUnit",
		// and "organization" are not needed.
		oc.add("organizationalPerson"); //$NON-NLS-1$
		oc.add("person"); //$NON-NLS-1$
		oc.add("top"); //$NON-NLS-1$
		myAttrs.put(oc);

		// =======================================================
		// Object Class: organizationalPerson
		// =======================================================
		//   All the attributes are optional for organizationalPerson.

		// =======================================================
		// Object Class: person
		// =======================================================
		// Required attributes are:
		//   - cn
		//   - sn

		String name = agent.getAgentName();
		String nameAttr = configInfo.getDatastoreNameAttribute();
		// Put the datastore name into an attribute.
		myAttrs.put(nameAttr, name);

		// Insert the detailed information about the datastore in an
		// expanding attribute.
		String detailsAttr = configInfo.getDatastoreDefinitionAttribute();
		String definition = null;
		try {
			definition = LDAPAttributeFormater.getDatastoreDefinitionXMLString(agent);
		} catch (Exception e) {
			throw new LDAPException(LDAPException.Catagory.CDC_ACCESS_MANAGER, e.getMessage());
		}
		myAttrs.put(detailsAttr, definition);

		// Check the "cn" and "sn" attributes, and verify whether or not they
		// have been set. They may also be present in the "nameAttr" or the
		// "detailsAttr". If so, don't overwrite them. Not very likely; however,
		// there is no point taking a chance.
		boolean hasCN = false;
		String cn="cn"; //$NON-NLS-1$
		String sn="sn"; //$NON-NLS-1$
		
		if (nameAttr.equalsIgnoreCase(cn) || detailsAttr.equalsIgnoreCase(cn)) {
			hasCN = true;
		}
		boolean hasSN = false;
		if (nameAttr.equalsIgnoreCase(sn) || detailsAttr.equalsIgnoreCase(sn)) {
			hasSN = true;
		}

		if (!hasCN) {
			// Set the "cn".  This is just the datastore name.
			myAttrs.put(cn, name);
		}
		if (!hasSN) {
			// Set the "sn".  This is also just the datastore name.
			myAttrs.put(sn, name);
		}
	}
}
