// Replacement for outside code: the maker's client API, written from its callers in 002_online.
package com.galtetix.ea.api.publisher;

import com.galtetix.ea.api.ApiException;
import com.galtetix.ea.api.DBPath;
import com.galtetix.ea.api.DBTable;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The publishable tables of a publisher.
 */
public class Catalog {

	private final Publisher publisher;

	Catalog(Publisher publisher) {
		this.publisher = publisher;
	}

	/** Adds a database table (MSG_ADD_TABLES). */
	public void addTable(DBTable table) throws ApiException {
		publisher.getAgent().request(2005, table.getDBPath().getFullName(), table.getName());
	}

	/** Reads the table's definition from the database again (MSG_READD_TABLES). */
	public void reAddTable(PublishableTable table) throws ApiException {
		publisher.getAgent().request(2033, table.getDBPath().getFullName(), table.getName());
	}

	/** Removes a table, ending its journaling if asked (MSG_DELETE_TABLES). */
	public void removeTable(PublishableTable table, boolean endJournaling) throws ApiException {
		publisher.getAgent().request(2006, table.getDBPath().getFullName(), table.getName(),
				(byte) (endJournaling ? 1 : 0));
	}

	/** Returns the catalog's table of that path and name (MSG_GET_PUB_TABLES), or null. */
	public PublishableTable getPublishableTable(String path, String name) throws ApiException {
		DataInputStream in = publisher.getAgent().request(2018);
		try {
			for (int n = in.readInt(); n > 0; n--) {
				String p = in.readUTF();
				String t = in.readUTF();
				if (p.equals(path) && t.equals(name)) {
					return new PublishableTable(new DBPath(p), t);
				}
			}
			return null;
		} catch (IOException e) {
			throw new ApiException(e.toString());
		}
	}
}
