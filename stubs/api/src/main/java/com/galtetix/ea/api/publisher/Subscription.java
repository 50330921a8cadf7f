// Replacement for outside code: the maker's client API, written from its callers in 002_online.
package com.galtetix.ea.api.publisher;

import com.galtetix.ea.api.AgentSession;
import com.galtetix.ea.api.ApiException;
import com.galtetix.ea.api.DBPath;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A subscription of a publisher. Its tables and activity are read from the agent on each call.
 * Activities: 3 refresh, 4 mirror.
 */
public class Subscription {

	private static final byte REFRESH = 3, MIRROR = 4;

	private final Publisher publisher;
	private final String name;

	Subscription(Publisher publisher, String name) {
		this.publisher = publisher;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	AgentSession getAgent() {
		return publisher.getAgent();
	}

	/** MSG_DESCRIBE_TARGET */
	public void describe() throws ApiException {
		getAgent().request(2024, name);
	}

	/** MSG_START_REPLICATION: continuous mirroring, or net change. */
	public void startMirror(boolean continuous) throws ApiException {
		getAgent().request(2025, name, MIRROR, (byte) (continuous ? 1 : 0));
	}

	/** MSG_END_REPLICATION */
	public void stopMirror(boolean immediate) throws ApiException {
		getAgent().request(2026, name, MIRROR, (byte) (immediate ? 1 : 0));
	}

	/** MSG_START_REPLICATION: every table, or the tables flagged for refresh. */
	public void startRefresh(boolean allTables) throws ApiException {
		getAgent().request(2025, name, REFRESH, (byte) (allTables ? 1 : 0));
	}

	/** MSG_END_REPLICATION */
	public void stopRefresh(boolean immediate) throws ApiException {
		getAgent().request(2026, name, REFRESH, (byte) (immediate ? 1 : 0));
	}

	/** MSG_ADD_TARGET_TABLES */
	public void addTable(PublishableTable table) throws ApiException {
		getAgent().request(2007, name, table.getDBPath().getFullName(), table.getName());
	}

	/** MSG_DELETE_TARGET_TABLES */
	public void removeTable(SubscribedTable table) throws ApiException {
		getAgent().request(2008, name, table.getDBPath().getFullName(), table.getName());
	}

	/** The subscribed tables (MSG_GET_TARGET_TABLES). */
	private List<SubscribedTable> tables() throws ApiException {
		DataInputStream in = getAgent().request(2019, name);
		List<SubscribedTable> list = new ArrayList<>();
		try {
			for (int n = in.readInt(); n > 0; n--) {
				list.add(new SubscribedTable(this, new DBPath(in.readUTF()), in.readUTF(), in.readByte()));
			}
		} catch (IOException e) {
			throw new ApiException(e.toString());
		}
		return list;
	}

	/** The paths of the subscribed tables, in the order of their first table. */
	public DBPath[] getSubscribedTableDBPaths() throws ApiException {
		List<String> names = new ArrayList<>();
		List<DBPath> paths = new ArrayList<>();
		for (SubscribedTable t : tables()) {
			if (!names.contains(t.getDBPath().getFullName())) {
				names.add(t.getDBPath().getFullName());
				paths.add(t.getDBPath());
			}
		}
		return paths.toArray(new DBPath[0]);
	}

	public SubscribedTable[] getSubscribedTables(DBPath path) throws ApiException {
		List<SubscribedTable> list = new ArrayList<>();
		for (SubscribedTable t : tables()) {
			if (t.getDBPath().getFullName().equals(path.getFullName())) {
				list.add(t);
			}
		}
		return list.toArray(new SubscribedTable[0]);
	}

	/** Returns the subscribed table of that path and name, or null. */
	public SubscribedTable getSubscribedTable(DBPath path, String table) throws ApiException {
		for (SubscribedTable t : getSubscribedTables(path)) {
			if (t.getName().equals(table)) {
				return t;
			}
		}
		return null;
	}

	public boolean isLiveStatusSupported() {
		return getAgent().hasFeature(AgentSession.LIVE_STATUS);
	}

	/** The activity and the status of the subscription (MSG_GET_TARGET_STATUS). */
	public byte[] getLiveActivityStatus() throws ApiException {
		DataInputStream in = getAgent().request(2031, name);
		try {
			return new byte[] { in.readByte(), in.readByte() };
		} catch (IOException e) {
			throw new ApiException(e.toString());
		}
	}
}
