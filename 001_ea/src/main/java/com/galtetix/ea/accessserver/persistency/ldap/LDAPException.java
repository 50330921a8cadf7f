package com.galtetix.ea.accessserver.persistency.ldap;

import com.galtetix.ea.accessserver.resources.Messages;

/**
 * This object is an exception thrown by parts of the LDAP integration code.
 *
 *
 */
public class LDAPException extends Exception {
	/**
	 * Definition of the different exception categories.
	 *
	 *
	 */
	public static enum Catagory {
		LDAP_CONFIGURATION_EXCEPTION,
		CONFIG_FILE_EXCEPTION,
		PROGRAM_EXCEPTION,
		CDC_ACCESS_MANAGER
	}

	// Class members.
	private Catagory catagory;

	/**
	 * Constructor - This is the LDAPException constructor.
	 * @param catagory
	 * @param error
	 */
	public LDAPException(Catagory catagory, String error) {
		super(error);
		this.catagory = catagory;
	}

	/**
	 * Accessor - Return the catagory attribute.
	 */
	public Catagory getCatagory() {
		return catagory;
	}


	@Override
	public String getLocalizedMessage() {
		String error = super.getLocalizedMessage();
		String catagory = null;
		switch (this.catagory) {
		case LDAP_CONFIGURATION_EXCEPTION:
			catagory = Messages.getString("LDAP_EXCEPTION_LDAP_CONFIGURATION");
			break;
		case CONFIG_FILE_EXCEPTION:
			catagory = Messages.getString("LDAP_EXCEPTION_CONFIG_FILE");
			break;
		case PROGRAM_EXCEPTION:
			catagory = Messages.getString("LDAP_EXCEPTION_PROGRAMMATIC");
			break;
		case CDC_ACCESS_MANAGER:
			catagory = Messages.getString("LDAP_EXCEPTION_ACCESS_MANAGER");
			break;
		default:
			catagory = "";
			break;
		}
		return catagory + " " + error;
	};
}
