/*
 * Replacement for the maker's outside comms library (com.galtetix.common.comms.v50), written from
 * the way the access server calls it.
 */
package com.galtetix.common.comms.v50;

/** The thread group that holds the threads of the comms links. */
public class CommsThreadGroup extends ThreadGroup {

	private static final CommsThreadGroup GROUP = new CommsThreadGroup();

	private CommsThreadGroup() {
		super("Comms");
		setDaemon(false);
	}

	public static CommsThreadGroup getThreadGroup() {
		return GROUP;
	}
}
