// Replacement for outside code: the maker's client API, written from its callers in 002_online.
package com.galtetix.ea.api;

/**
 * Named connection settings.
 */
public interface Context {

	void setString(String name, String value);

	void setInt(String name, int value);

	String getString(String name);

	int getInt(String name);
}
