// Replacement for outside code: the maker's client API, written from its callers in 002_online.
package com.galtetix.ea.api;

import java.util.HashMap;
import java.util.Map;

public class DefaultContext implements Context {

	private final Map<String, Object> values = new HashMap<>();

	public void setString(String name, String value) {
		values.put(name, value);
	}

	public void setInt(String name, int value) {
		values.put(name, value);
	}

	public String getString(String name) {
		return (String) values.get(name);
	}

	public int getInt(String name) {
		return (Integer) values.get(name);
	}
}
