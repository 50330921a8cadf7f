/*
 * Replacement for the maker's outside comms library (com.galtetix.common.comms.v50), written from
 * the way the access server calls it.
 */
package com.galtetix.common.comms.v50;

/** Names the application at the end of a link; this replacement's links carry no application data. */
public class AppInfo {

	public AppInfo(String name, String description, String user, String password, boolean control, boolean data) {
	}
}
