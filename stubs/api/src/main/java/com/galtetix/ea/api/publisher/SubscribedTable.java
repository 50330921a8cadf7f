// Replacement for outside code: the maker's client API, written from its callers in 002_online.
package com.galtetix.ea.api.publisher;

import com.galtetix.ea.api.ApiException;
import com.galtetix.ea.api.DBPath;
import com.galtetix.ea.api.DBTable;

/**
 * A table of a subscription with its replication status as read from the agent.
 */
public class SubscribedTable extends DBTable {

	private final Subscription subscription;
	private final byte status;

	SubscribedTable(Subscription subscription, DBPath path, String name, byte status) {
		super(path, name);
		this.subscription = subscription;
		this.status = status;
	}

	public byte getReplicationStatus() {
		return status;
	}

	/** MSG_SET_REPLICATION_STATUS */
	public void setReplicationStatus(byte status) throws ApiException {
		subscription.getAgent().request(2023, subscription.getName(), getDBPath().getFullName(), getName(), status);
	}

	/**
	 * MSG_SET_REPLICATION_TYPE: method bits (1 mirror, 2 refresh, 4 key, 8 rrn), the journal or
	 * null, and an option byte passed on to the agent.
	 */
	public void setReplicationMethod(byte method, DBTable journal, byte option) throws ApiException {
		subscription.getAgent().request(2022, subscription.getName(), getDBPath().getFullName(), getName(), method,
				journal == null ? "" : journal.getFullName(), option);
	}
}
