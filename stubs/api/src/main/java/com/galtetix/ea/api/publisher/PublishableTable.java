// Replacement for outside code: the maker's client API, written from its callers in 002_online.
package com.galtetix.ea.api.publisher;

import com.galtetix.ea.api.DBPath;
import com.galtetix.ea.api.DBTable;

/**
 * A table of a publisher's catalog.
 */
public class PublishableTable extends DBTable {

	PublishableTable(DBPath path, String name) {
		super(path, name);
	}
}
