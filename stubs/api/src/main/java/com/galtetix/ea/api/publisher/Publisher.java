// Replacement for outside code: the maker's client API, written from its callers in 002_online.
package com.galtetix.ea.api.publisher;

import com.galtetix.ea.api.AgentSession;
import com.galtetix.ea.api.ApiException;
import com.galtetix.ea.api.DBPath;
import com.galtetix.ea.api.DBTable;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A source agent: its catalog of publishable tables and its subscriptions.
 */
public class Publisher {

	private final AgentSession agent;

	public Publisher(AgentSession agent) {
		this.agent = agent;
	}

	public String getName() {
		return agent.getName();
	}

	public boolean isConnected() {
		return agent.isConnected();
	}

	public void connect() throws ApiException {
		agent.connect();
	}

	public void disconnect() {
		agent.disconnect();
	}

	AgentSession getAgent() {
		return agent;
	}

	/** Lists the subscriptions (MSG_GET_TARGETS). */
	public String[] getSubscriptionNames() throws ApiException {
		DataInputStream in = agent.request(2016);
		try {
			String[] names = new String[in.readInt()];
			for (int i = 0; i < names.length; i++) {
				names[i] = in.readUTF();
			}
			return names;
		} catch (IOException e) {
			throw new ApiException(e.toString());
		}
	}

	/** Returns the subscription of that name, or null. */
	public Subscription getSubscription(String name) throws ApiException {
		for (String s : getSubscriptionNames()) {
			if (s.equals(name)) {
				return new Subscription(this, name);
			}
		}
		return null;
	}

	/** Stops every activity of every subscription (MSG_SHUTDOWN_EXECUTIVE). */
	public void stopAllActivity() throws ApiException {
		agent.request(2032);
	}

	public Catalog getCatalog() {
		return new Catalog(this);
	}

	public DBPath getDBPath(String name) {
		return new DBPath(name);
	}

	public DBTable getTable(DBPath path, String name) {
		return new DBTable(path, name);
	}

	/** Names a journal as "path.name". */
	public DBTable createJrnPath(String fullName) {
		int dot = fullName.lastIndexOf('.');
		return new DBTable(new DBPath(fullName.substring(0, dot)), fullName.substring(dot + 1));
	}

	public boolean isRRNUpdateSupported() {
		return agent.hasFeature(AgentSession.RRN_UPDATE);
	}
}
