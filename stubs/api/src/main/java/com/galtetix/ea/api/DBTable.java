// Replacement for outside code: the maker's client API, written from its callers in 002_online.
package com.galtetix.ea.api;

/**
 * A table of a database, named by its path and its name.
 */
public class DBTable {

	private final DBPath path;
	private final String name;

	public DBTable(DBPath path, String name) {
		this.path = path;
		this.name = name;
	}

	public DBPath getDBPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	public String getFullName() {
		return path.getFullName() + "." + name;
	}
}
