/*
 * Replacement for the maker's outside comms library (com.galtetix.common.comms.v50), written from
 * the way the access server calls it.
 */
package com.galtetix.common.comms.v50;

/**
 * A failure of a comms link; the failure cause tells why. The access server's monitor reader
 * shuts its link down for causes 1 and 2 (this side ended it) and reconnects for any other cause,
 * so a link that the peer closed or that broke gives LINK_LOST, 3.
 */
public class ConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The link was disconnected on this side. */
	public static final int LINK_DISCONNECTED = 1;
	/** The queue was closed on this side. */
	public static final int LINK_CLOSED = 2;
	/** The peer closed the link or the link broke. */
	public static final int LINK_LOST = 3;

	private final int failureCause;

	public ConnectionException(String message, int failureCause) {
		super(message);
		this.failureCause = failureCause;
	}

	public int getFailureCause() {
		return failureCause;
	}
}
