// Replacement for outside code: the maker's client API, written from its callers in 002_online.
package com.galtetix.ea.api;

/**
 * A path (owner, library or schema) of a database.
 */
public class DBPath {

	private final String name;

	public DBPath(String name) {
		this.name = name;
	}

	public String getFullName() {
		return name;
	}
}
