// Replacement for outside code: the maker's client API, written from its callers in 002_online.
package com.galtetix.ea.api.subscriber;

import com.galtetix.ea.api.AgentSession;
import com.galtetix.ea.api.ApiException;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A target agent: the publications it receives and the assignment of their tables.
 */
public class Subscriber {

	private final AgentSession agent;

	public Subscriber(AgentSession agent) {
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

	/** Returns the publication of that publisher id (MSG_GET_SYSTEM_IDS), or null. */
	public Publication getPublication(String publisherID) throws ApiException {
		DataInputStream in = agent.request(3001);
		try {
			for (int n = in.readInt(); n > 0; n--) {
				if (in.readUTF().equals(publisherID)) {
					return new Publication(this, publisherID);
				}
			}
			return null;
		} catch (IOException e) {
			throw new ApiException(e.toString());
		}
	}

	public boolean isAssignedTableIndexSupported() {
		return agent.hasFeature(AgentSession.ASSIGNED_TABLE_INDEX);
	}
}
