// Replacement for outside code: the maker's client API, written from its callers in 002_online.
package com.galtetix.ea.api.subscriber;

import com.galtetix.ea.api.ApiException;
import com.galtetix.ea.api.DBPath;
import com.galtetix.ea.api.DBTable;

/**
 * A table of a publication, assigned to a target table of the subscriber's database. An
 * assignment to a target without a key throws NeedUserResponseException; the assignment stands.
 */
public class PublishedTable extends DBTable {

	private final Publication publication;

	PublishedTable(Publication publication, DBPath path, String name) {
		super(path, name);
		this.publication = publication;
	}

	Publication getPublication() {
		return publication;
	}

	/** MSG_ASSIGN_TABLE: to a table of a target database. */
	public void assign(String table, String user, String database) throws ApiException {
		assign(table, user, database, "", "", "");
	}

	/** MSG_ASSIGN_TABLE: to a member of a target table, keyed by an index or by none (null). */
	public void assign(String table, String user, String member, DBTable index) throws ApiException {
		assign(table, user, "", member, index == null ? "" : index.getDBPath().getFullName(),
				index == null ? "" : index.getName());
	}

	/** MSG_ASSIGN_TABLE: to a member of a target table, keyed by the index library.name. */
	public void assign(String table, String user, String member, String indexLibrary, String indexName)
			throws ApiException {
		assign(table, user, "", member, indexLibrary, indexName);
	}

	private void assign(String table, String user, String database, String member, String indexLibrary,
			String indexName) throws ApiException {
		publication.getSubscriber().getAgent().request(3006, publication.getPublisherID(), getDBPath().getFullName(),
				getName(), user, table, database, member, indexLibrary, indexName);
	}

	/** MSG_DEASSIGN_TABLE */
	public void deassign() throws ApiException {
		publication.getSubscriber().getAgent().request(3011, publication.getPublisherID(), getDBPath().getFullName(),
				getName());
	}

	public TableAssignment getTableAssignment() {
		return new TableAssignment(this);
	}
}
