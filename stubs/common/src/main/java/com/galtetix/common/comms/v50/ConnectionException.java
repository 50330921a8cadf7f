/*
 * Replacement for the maker's outside comms library (com.galtetix.common.comms.v50), written from
 * the way the access server calls it.
 */
package com.galtetix.common.comms.v50;

/** A failure of a comms link; the failure cause tells why. */
public class ConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The peer closed the link or the link broke. */
	public static final int LINK_LOST = 1;
	/** The queue or the link was closed on this side. */
	public static final int LINK_CLOSED = 2;

	private final int failureCause;

	public ConnectionException(String message, int failureCause) {
		super(message);
		this.failureCause = failureCause;
	}

	public int getFailureCause() {
		return failureCause;
	}
}
