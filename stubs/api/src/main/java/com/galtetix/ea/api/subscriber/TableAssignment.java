// Replacement for outside code: the maker's client API, written from its callers in 002_online.
package com.galtetix.ea.api.subscriber;

import com.galtetix.ea.api.ApiException;

import java.util.List;

/**
 * The assignment of a published table.
 */
public class TableAssignment {

	private final PublishedTable table;

	TableAssignment(PublishedTable table) {
		this.table = table;
	}

	/** MSG_SET_ASSIGNED_TABLE_INDEX: the index mode, the index library and name, and its columns. */
	public void setAssignedTableIndex(int mode, String indexLibrary, String indexName, List columns)
			throws ApiException {
		Publication p = table.getPublication();
		p.getSubscriber().getAgent().request(3049, p.getPublisherID(), table.getDBPath().getFullName(),
				table.getName(), mode, indexLibrary, indexName, columns);
	}
}
