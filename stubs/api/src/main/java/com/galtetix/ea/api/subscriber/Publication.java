// Replacement for outside code: the maker's client API, written from its callers in 002_online.
package com.galtetix.ea.api.subscriber;

import com.galtetix.ea.api.ApiException;
import com.galtetix.ea.api.DBPath;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The tables a subscriber receives from one publisher, read from the agent on each call.
 */
public class Publication {

	private final Subscriber subscriber;
	private final String publisherID;

	Publication(Subscriber subscriber, String publisherID) {
		this.subscriber = subscriber;
		this.publisherID = publisherID;
	}

	Subscriber getSubscriber() {
		return subscriber;
	}

	String getPublisherID() {
		return publisherID;
	}

	/** The published tables (MSG_GET_SRC_TABLES). */
	private List<PublishedTable> tables() throws ApiException {
		DataInputStream in = subscriber.getAgent().request(3004, publisherID);
		List<PublishedTable> list = new ArrayList<>();
		try {
			for (int n = in.readInt(); n > 0; n--) {
				list.add(new PublishedTable(this, new DBPath(in.readUTF()), in.readUTF()));
			}
		} catch (IOException e) {
			throw new ApiException(e.toString());
		}
		return list;
	}

	/** The paths of the published tables, in the order of their first table. */
	public DBPath[] getDBPaths() throws ApiException {
		List<String> names = new ArrayList<>();
		List<DBPath> paths = new ArrayList<>();
		for (PublishedTable t : tables()) {
			if (!names.contains(t.getDBPath().getFullName())) {
				names.add(t.getDBPath().getFullName());
				paths.add(t.getDBPath());
			}
		}
		return paths.toArray(new DBPath[0]);
	}

	/** Returns the published table of that path and name, or null. */
	public PublishedTable getPublishedTable(DBPath path, String name) throws ApiException {
		for (PublishedTable t : tables()) {
			if (t.getDBPath().getFullName().equals(path.getFullName()) && t.getName().equals(name)) {
				return t;
			}
		}
		return null;
	}
}
