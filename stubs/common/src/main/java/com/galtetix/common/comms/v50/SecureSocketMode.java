/*
 * Replacement for the maker's outside comms library (com.galtetix.common.comms.v50), written from
 * the way the access server calls it.
 */
package com.galtetix.common.comms.v50;

/** How sockets to agents are secured. */
public enum SecureSocketMode {
	/** No TLS. */
	DISABLED,
	/** TLS is offered and agreed with the peer. */
	ENABLED,
	/** Every socket to an agent uses TLS. */
	ALWAYS;

	/** True when TLS is agreed with the peer rather than always or never used. */
	public boolean isNegotiated() {
		return this == ENABLED;
	}
}
