/*
 * Replacement for the maker's outside comms library (com.galtetix.common.comms.v50), written from
 * the way the access server calls it.
 */
package com.galtetix.common.comms.v50;

/** Describes a link: its name names the link's threads. */
public class LinkInfo {

	private final String name;

	public LinkInfo(String name, boolean control, boolean reliable, int timeout, int retries, int flags) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
