/*
 * Stand-in for the replication agent, an outside server that is not rebuilt here: its replication
 * state, loaded from the data file named by the setting "data" and changed by the shell's commands.
 * A source keeps the tables of its database, its catalog of publishable tables and its
 * subscriptions with their tables and activity; a target keeps the tables of its database and the
 * publications it receives with the assignment of their tables. Data file lines (# comments):
 *   feature liveStatus|rrnUpdate|assignedTableIndex
 *   table <path> <name> <col,..> [<key col,..>]      a table of the database
 *   journal <path> <name>                            a journal of the database
 *   catalog <path> <name> [<col,..>]                 a publishable table, with the definition read
 *                                                    when it was added (default: the table's)
 *   subscription <name> stopped|refresh|mirror|net   a subscription and its activity
 *   subscribed <subscription> <path> <name> <status> mirror|refresh
 *   publication <publisherID>
 *   published <publisherID> <path> <name> [<target user> <target table>]
 * Status names are those of the codes 0-9 below. A rule that is broken is an AgentError.
 */
package com.galtetix.ea.agentstub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReplicationState {

	/** A request the state refuses; status -1 with the text, or 1 when the change was made but needs the user's consent. */
	public static class AgentError extends Exception {
		public final int status;

		AgentError(int status, String text) {
			super(text);
			this.status = status;
		}

		AgentError(String text) {
			this(-1, text);
		}
	}

	public static final List<String> FEATURES = Arrays.asList("liveStatus", "rrnUpdate", "assignedTableIndex");
	/** Replication status names by code. */
	public static final List<String> STATUSES = Arrays.asList("idle", "refresh", "active", "active", "activeIgnore",
			"memberLevel", "noMember", "fixup", "fixupWithLog", "fixupLogOnly");
	/** Activities: stopped 1, refresh 3, mirror 4, net change 5; status: stopped 1, running 3. */
	public static final byte STOPPED = 1, REFRESH = 3, MIRROR = 4, NET_CHANGE = 5, RUNNING = 3;
	static final byte M_MIRROR = 1, M_REFRESH = 2, M_KEY = 4, M_RRN = 8;
	static final byte IDLE = 0, FLAGGED = 1, ACTIVE = 2;

	static class Table {
		List<String> columns, key;
		boolean journaled;
	}

	static class Subscribed {
		String path, name, journal = "";
		byte status, method;
		boolean refreshing;
	}

	static class Subscription {
		byte activity = STOPPED;
		final Map<String, Subscribed> tables = new LinkedHashMap<>();
	}

	static class Assignment {
		String user, table, database, member, indexLibrary, indexName;
		int indexMode;
		List<String> indexColumns = Collections.emptyList();
	}

	final List<String> features = new ArrayList<>();
	final Map<String, Table> tables = new LinkedHashMap<>();
	final List<String> journals = new ArrayList<>();
	/** path.name to the definition read when the table was added */
	final Map<String, List<String>> catalog = new LinkedHashMap<>();
	final Map<String, Subscription> subscriptions = new LinkedHashMap<>();
	/** publisher id to its tables (path.name) and their assignment or null */
	final Map<String, Map<String, Assignment>> publications = new LinkedHashMap<>();

	/** An empty state, or the state of the data file. */
	public ReplicationState(String dataFile) throws IOException {
		if (dataFile == null) {
			return;
		}
		int n = 0;
		for (String line : Files.readAllLines(Paths.get(dataFile))) {
			n++;
			String[] w = line.trim().split("\\s+");
			if (w[0].isEmpty() || w[0].startsWith("#")) {
				continue;
			}
			try {
				load(w);
			} catch (RuntimeException | AgentError e) {
				throw new IllegalArgumentException(dataFile + " line " + n + ": " + e.getMessage());
			}
		}
	}

	private void load(String[] w) throws AgentError {
		switch (w[0]) {
			case "feature":
				if (!FEATURES.contains(w[1])) {
					throw new AgentError("unknown feature " + w[1]);
				}
				features.add(w[1]);
				break;
			case "table":
				Table t = new Table();
				t.columns = Arrays.asList(w[3].split(","));
				t.key = w.length > 4 ? Arrays.asList(w[4].split(",")) : Collections.emptyList();
				tables.put(w[1] + "." + w[2], t);
				break;
			case "journal":
				journals.add(w[1] + "." + w[2]);
				break;
			case "catalog":
				addTable(w[1], w[2]);
				if (w.length > 3) {
					catalog.put(w[1] + "." + w[2], Arrays.asList(w[3].split(",")));
				}
				break;
			case "subscription":
				Subscription s = new Subscription();
				s.activity = (byte) Arrays.asList("", "stopped", "", "refresh", "mirror", "net").indexOf(w[2]);
				if (s.activity < STOPPED) {
					throw new AgentError("unknown activity " + w[2]);
				}
				subscriptions.put(w[1], s);
				break;
			case "subscribed":
				inCatalog(w[2], w[3]);
				if (STATUSES.indexOf(w[4]) < 0 || !w[5].matches("mirror|refresh")) {
					throw new AgentError("unknown status or method");
				}
				Subscribed st = add(subscription(w[1], false), w[2], w[3], (byte) STATUSES.indexOf(w[4]),
						(byte) ((w[5].equals("mirror") ? M_MIRROR : M_REFRESH) | M_KEY));
				st.refreshing = subscriptions.get(w[1]).activity == REFRESH && st.status == FLAGGED;
				break;
			case "publication":
				publications.put(w[1], new LinkedHashMap<>());
				break;
			case "published":
				publication(w[1]).put(w[2] + "." + w[3], null);
				try {
					if (w.length > 5) {
						assign(w[1], w[2], w[3], w[4], w[5], "", "", "", "");
					}
				} catch (AgentError e) {
					if (e.status != 1) {
						throw e;
					}
				}
				break;
			default:
				throw new AgentError("unknown line " + w[0]);
		}
	}

	// ---- source: catalog

	public synchronized List<String> catalogTables() {
		return new ArrayList<>(catalog.keySet());
	}

	public synchronized void addTable(String path, String name) throws AgentError {
		Table t = table(path, name);
		if (catalog.containsKey(path + "." + name)) {
			throw new AgentError("Table '" + path + "." + name + "' is already in the catalog.");
		}
		catalog.put(path + "." + name, t.columns);
		t.journaled = true;
	}

	/** Reads the table's definition again; subscribed copies of a changed table need a refresh. */
	public synchronized void readdTable(String path, String name) throws AgentError {
		Table t = table(path, name);
		inCatalog(path, name);
		List<String> old = catalog.put(path + "." + name, t.columns);
		if (!old.equals(t.columns)) {
			for (Subscription s : subscriptions.values()) {
				Subscribed st = s.tables.get(path + "." + name);
				if (st != null && st.status != IDLE) {
					st.status = FLAGGED;
				}
			}
		}
	}

	public synchronized void removeTable(String path, String name, boolean endJournaling) throws AgentError {
		inCatalog(path, name);
		for (Map.Entry<String, Subscription> s : subscriptions.entrySet()) {
			if (s.getValue().tables.containsKey(path + "." + name)) {
				throw new AgentError("Table '" + path + "." + name + "' is subscribed to '" + s.getKey() + "'.");
			}
		}
		catalog.remove(path + "." + name);
		if (endJournaling) {
			tables.get(path + "." + name).journaled = false;
		}
	}

	private Table table(String path, String name) throws AgentError {
		Table t = tables.get(path + "." + name);
		if (t == null) {
			throw new AgentError("Table '" + path + "." + name + "' does not exist in the database.");
		}
		return t;
	}

	private void inCatalog(String path, String name) throws AgentError {
		if (!catalog.containsKey(path + "." + name)) {
			throw new AgentError("Table '" + path + "." + name + "' is not in the catalog.");
		}
	}

	// ---- source: subscriptions

	public synchronized List<String> subscriptionNames() {
		return new ArrayList<>(subscriptions.keySet());
	}

	private Subscription subscription(String name, boolean stopped) throws AgentError {
		Subscription s = subscriptions.get(name);
		if (s == null) {
			throw new AgentError("Subscription '" + name + "' does not exist.");
		}
		if (stopped && s.activity != STOPPED) {
			throw new AgentError("Subscription '" + name + "' is active.");
		}
		return s;
	}

	private Subscribed subscribed(String sub, String path, String name) throws AgentError {
		Subscribed t = subscription(sub, false).tables.get(path + "." + name);
		if (t == null) {
			throw new AgentError("Table '" + path + "." + name + "' is not subscribed to '" + sub + "'.");
		}
		return t;
	}

	/** The subscribed tables with their status. */
	public synchronized List<Subscribed> subscribedTables(String sub) throws AgentError {
		return new ArrayList<>(subscription(sub, false).tables.values());
	}

	/** A new subscribed table is mirrored by key and flagged for refresh. */
	public synchronized void subscribe(String sub, String path, String name) throws AgentError {
		Subscription s = subscription(sub, true);
		inCatalog(path, name);
		if (s.tables.containsKey(path + "." + name)) {
			throw new AgentError("Table '" + path + "." + name + "' is already subscribed to '" + sub + "'.");
		}
		add(s, path, name, FLAGGED, (byte) (M_MIRROR | M_KEY));
	}

	private static Subscribed add(Subscription s, String path, String name, byte status, byte method) {
		Subscribed t = new Subscribed();
		t.path = path;
		t.name = name;
		t.status = status;
		t.method = method;
		s.tables.put(path + "." + name, t);
		return t;
	}

	public synchronized void unsubscribe(String sub, String path, String name) throws AgentError {
		subscription(sub, true);
		subscribed(sub, path, name);
		subscriptions.get(sub).tables.remove(path + "." + name);
	}

	public synchronized void setStatus(String sub, String path, String name, byte status) throws AgentError {
		Subscribed t = subscribed(sub, path, name);
		if (status < IDLE || status > 9 || (status > ACTIVE && status < 7)) {
			throw new AgentError("Invalid replication status " + status + ".");
		}
		t.status = status;
	}

	/** A table that changes to mirroring is flagged for refresh. */
	public synchronized void setMethod(String sub, String path, String name, byte method, String journal)
			throws AgentError {
		subscription(sub, true);
		Subscribed t = subscribed(sub, path, name);
		int kind = method & (M_MIRROR | M_REFRESH), mode = method & (M_KEY | M_RRN);
		if (method != (kind | mode) || kind == (M_MIRROR | M_REFRESH) || kind == 0 || mode == (M_KEY | M_RRN) || mode == 0) {
			throw new AgentError("Invalid replication method " + method + ".");
		}
		if (mode == M_RRN && !features.contains("rrnUpdate")) {
			throw new AgentError("RRN update is not supported.");
		}
		if (!journal.isEmpty() && !journals.contains(journal)) {
			throw new AgentError("Journal '" + journal + "' does not exist.");
		}
		if (kind == M_MIRROR && (t.method & M_MIRROR) == 0 && t.status != IDLE) {
			t.status = FLAGGED;
		}
		t.method = method;
		t.journal = journal;
	}

	public synchronized void describe(String sub) throws AgentError {
		if (subscription(sub, true).tables.isEmpty()) {
			throw new AgentError("Subscription '" + sub + "' has no tables.");
		}
	}

	/** activity and status */
	public synchronized byte[] activity(String sub) throws AgentError {
		byte a = subscription(sub, false).activity;
		return new byte[] { a, a == STOPPED ? STOPPED : RUNNING };
	}

	/**
	 * Mirroring (continuous or net change) first refreshes the mirrored tables flagged for refresh.
	 * A refresh takes the flagged tables, or with all every table that is not idle.
	 */
	public synchronized void start(String sub, byte activity, boolean option) throws AgentError {
		Subscription s = subscription(sub, false);
		if (s.activity != STOPPED) {
			throw new AgentError("Subscription '" + sub + "' is already active.");
		} else if (activity != MIRROR && activity != REFRESH) {
			throw new AgentError("Invalid activity " + activity + ".");
		}
		List<Subscribed> chosen = new ArrayList<>();
		for (Subscribed t : s.tables.values()) {
			if (t.status != IDLE && (activity == MIRROR ? (t.method & M_MIRROR) != 0 : option || t.status == FLAGGED)) {
				chosen.add(t);
			}
		}
		if (chosen.isEmpty()) {
			throw new AgentError("Subscription '" + sub + "' has no tables to " + (activity == MIRROR ? "mirror." : "refresh."));
		}
		for (Subscribed t : chosen) {
			t.status = activity == MIRROR ? ACTIVE : FLAGGED;
			t.refreshing = activity == REFRESH;
		}
		s.activity = activity == REFRESH ? REFRESH : option ? MIRROR : NET_CHANGE;
	}

	/**
	 * A controlled stop of a refresh finishes it: the refreshed tables become active. A stopped
	 * subscription stays as it is.
	 */
	public synchronized void stop(String sub, byte activity, boolean immediate) throws AgentError {
		Subscription s = subscription(sub, false);
		if (s.activity != STOPPED && (activity == REFRESH) != (s.activity == REFRESH)) {
			throw new AgentError("Subscription '" + sub + "' is not " + (activity == REFRESH ? "refreshing." : "mirroring."));
		}
		stop(s, immediate);
	}

	private void stop(Subscription s, boolean immediate) {
		for (Subscribed t : s.tables.values()) {
			if (t.refreshing && !immediate) {
				t.status = ACTIVE;
			}
			t.refreshing = false;
		}
		s.activity = STOPPED;
	}

	/** Stops every subscription at once. */
	public synchronized void stopAll() {
		for (Subscription s : subscriptions.values()) {
			stop(s, true);
		}
	}

	// ---- target: publications

	public synchronized List<String> publicationIds() {
		return new ArrayList<>(publications.keySet());
	}

	public synchronized List<String> publishedTables(String id) throws AgentError {
		return new ArrayList<>(publication(id).keySet());
	}

	private Map<String, Assignment> publication(String id) throws AgentError {
		Map<String, Assignment> p = publications.get(id);
		if (p == null) {
			throw new AgentError("Publication '" + id + "' does not exist.");
		}
		return p;
	}

	private Map<String, Assignment> published(String id, String path, String name) throws AgentError {
		Map<String, Assignment> p = publication(id);
		if (!p.containsKey(path + "." + name)) {
			throw new AgentError("Table '" + path + "." + name + "' is not published by '" + id + "'.");
		}
		return p;
	}

	/** The assignment stands; to a target table without a key or index it needs the user's consent (status 1). */
	public synchronized void assign(String id, String path, String name, String user, String table, String database,
			String member, String indexLibrary, String indexName) throws AgentError {
		Map<String, Assignment> p = published(id, path, name);
		Assignment a = p.get(path + "." + name);
		if (a != null) {
			throw new AgentError("Table '" + path + "." + name + "' is already assigned to '" + a.user + "." + a.table + "'.");
		}
		Table t = table(user, table);
		a = new Assignment();
		a.user = user;
		a.table = table;
		a.database = database;
		a.member = member;
		a.indexLibrary = indexLibrary;
		a.indexName = indexName;
		p.put(path + "." + name, a);
		if (t.key.isEmpty() && indexName.isEmpty()) {
			throw new AgentError(1, "Target table '" + user + "." + table + "' has no unique index.");
		}
	}

	public synchronized void deassign(String id, String path, String name) throws AgentError {
		if (published(id, path, name).put(path + "." + name, null) == null) {
			throw new AgentError("Table '" + path + "." + name + "' is not assigned.");
		}
	}

	public synchronized void setIndex(String id, String path, String name, int mode, String indexLibrary,
			String indexName, List<String> columns) throws AgentError {
		Assignment a = published(id, path, name).get(path + "." + name);
		if (!features.contains("assignedTableIndex")) {
			throw new AgentError("Assigned table index is not supported.");
		} else if (a == null) {
			throw new AgentError("Table '" + path + "." + name + "' is not assigned.");
		}
		for (String c : columns) {
			if (!tables.get(a.user + "." + a.table).columns.contains(c)) {
				throw new AgentError("Column '" + c + "' does not exist in '" + a.user + "." + a.table + "'.");
			}
		}
		a.indexMode = mode;
		a.indexLibrary = indexLibrary;
		a.indexName = indexName;
		a.indexColumns = columns;
	}
}
