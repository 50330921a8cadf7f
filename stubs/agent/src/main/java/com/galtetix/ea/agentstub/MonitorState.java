/*
 * Stand-in for the replication agent, an outside server that is not rebuilt here: the state its
 * monitor links report, one per stand-in. The subscriptions come from the setting subscriptions
 * (name or name:state, comma-separated; the state defaults to Idle). Their counts change with the
 * requests the links serve: each request naming a subscription counts, a refused request is an
 * error, an unknown statistic id a warning; the status follows from the counts.
 */
package com.galtetix.ea.agentstub;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import com.galtetix.ea.accessserver.monitoragent.CommDetail;
import com.galtetix.ea.accessserver.monitoragent.CommMsgDefinition;

public class MonitorState {

	private static final Map<AgentSettings, MonitorState> STATES = new HashMap<>();

	/** Statistic ids of 58003 and 58009. */
	static final int REQUESTS = 1, ERRORS = 2, WARNINGS = 3, TABLES = 4;

	private final AgentSettings settings;
	private final Map<String, Subscription> subscriptions = new LinkedHashMap<>();
	private int sessions;
	private boolean historical;
	/** the open monitor links */
	final Set<Socket> links = ConcurrentHashMap.newKeySet();

	public static synchronized MonitorState of(AgentSettings settings) {
		return STATES.computeIfAbsent(settings, MonitorState::new);
	}

	private MonitorState(AgentSettings settings) {
		this.settings = settings;
		for (String s : settings.get("subscriptions", "").split(",")) {
			String[] nameState = s.trim().split(":", 2);
			if (!nameState[0].isEmpty()) {
				subscriptions.put(nameState[0], new Subscription(nameState[0], nameState.length > 1 ? nameState[1] : "Idle"));
			}
		}
	}

	public static class Subscription {
		final String name;
		final String state;
		long requests;
		long lastRequest;
		int errors;
		int warnings;
		/** owner.table of the tables whose statistics are collected */
		final Set<String> tables = new TreeSet<>();
		final Map<Integer, Long> max = new HashMap<>();

		Subscription(String name, String state) {
			this.name = name;
			this.state = state;
			this.lastRequest = System.currentTimeMillis() / 1000;
		}

		String status() {
			return errors > 0 ? "Error" : warnings > 0 ? "Warning" : "OK";
		}

		/** The value of a statistic, or null for an id the stand-in does not keep. */
		Long stat(int id) {
			switch (id) {
				case REQUESTS: return requests;
				case ERRORS: return (long) errors;
				case WARNINGS: return (long) warnings;
				case TABLES: return (long) tables.size();
				default: return null;
			}
		}
	}

	/** Ends the open monitor links, as stopping the stand-in does, while it goes on listening. */
	public void endLinks() throws IOException {
		for (Socket link : links) {
			link.close();
		}
	}

	synchronized int nextSession() {
		return ++sessions;
	}

	synchronized int sessions() {
		return sessions;
	}

	synchronized boolean historical() {
		return historical;
	}

	/** The log the subscriptions read, named after the database type. */
	String logName() {
		return settings.get("dbType", "ORACLE").toLowerCase() + ".log";
	}

	/** The error of a database login (57005), or null when it is accepted. */
	String login(String user, String password) {
		// the access server sends no login for agents it keeps at the current encryption level
		if (user.isEmpty() && password.isEmpty()
				|| user.equals(settings.dbUser()) && password.equals(settings.dbPassword())) {
			return null;
		}
		return "invalid database user or password";
	}

	/** Records a performance request at now (seconds) and returns the time of the one before. */
	synchronized long touch(Subscription sub, long now) {
		long last = sub.lastRequest;
		sub.lastRequest = now;
		return last;
	}

	/** 57021: resets the counts of the subscription named. */
	synchronized void reset(CommDetail q) {
		Subscription sub = find(q.getAttribute(CommMsgDefinition.SUBSCRIPTION_NAME));
		if (sub != null && "1".equals(q.getAttribute(CommMsgDefinition.ERROR_WARNING_RESET))) {
			sub.errors = sub.warnings = 0;
		}
		if (sub != null && "1".equals(q.getAttribute(CommMsgDefinition.STATISTICS_RESET))) {
			sub.requests = 0;
			sub.max.clear();
		}
	}

	/** Finds a subscription named in a request and counts the request. */
	synchronized Subscription find(String name) {
		Subscription sub = subscriptions.get(name);
		if (sub != null) {
			sub.requests++;
		}
		return sub;
	}

	/** The reply body of 58003 .. 58011: status, info and values (see MonitorLink.fields). */
	synchronized byte[] messaging(int id, CommDetail q) throws Exception {
		if (id == CommMsgDefinition.MSG_TOOGLE_HISTORICAL_STATS_REQ_ID) {
			historical = "1".equals(q.getAttribute(CommMsgDefinition.TOGGLE_HISTORICAL_STATS_ACTION));
			return MonitorLink.fields(0, "", historical ? 1 : 0);
		}
		String name = q.getAttribute(CommMsgDefinition.SUBSCRIPTION_NAME);
		Subscription sub = find(name);
		if (sub == null) {
			return MonitorLink.fields(1, "unknown subscription " + name);
		}
		if (id == CommMsgDefinition.MSG_SUBSCRIPTION_STATUS_REQ_ID) {
			return MonitorLink.fields(0, "", sub.name, sub.state, sub.status());
		}
		int n = Integer.parseInt(q.getAttribute(CommMsgDefinition.NUM_RECORDS));
		if (id == CommMsgDefinition.MSG_TOGGLE_TABLE_STATS_REQ_ID) {
			boolean on = "1".equals(q.getAttribute(CommMsgDefinition.TOGGLE_TABLE_STATS_ACTION));
			for (int i = 0; i < n; i++) {
				String table = q.getAttribute(CommMsgDefinition.TABLE_OWNER, i) + "." + q.getAttribute(CommMsgDefinition.TABLE_NAME, i);
				if (on ? !sub.tables.add(table) : !sub.tables.remove(table)) {
					sub.warnings++; // already on or off
				}
			}
			return MonitorLink.fields(0, "", sub.tables.size());
		}
		String table = q.getAttribute(CommMsgDefinition.TABLE_OWNER) + "." + q.getAttribute(CommMsgDefinition.TABLE_NAME);
		if (!table.equals(".") && !sub.tables.contains(table)) {
			sub.errors++;
			return MonitorLink.fields(1, "statistics are off for " + table);
		}
		// 58003 gives each statistic's value and highest value; 58009 sets the highest to the value
		Object[] values = new Object[1 + 3 * n];
		values[0] = "";
		for (int i = 0; i < n; i++) {
			int stat = Integer.parseInt(q.getAttribute(CommMsgDefinition.STAT_ID, i));
			Long value = sub.stat(stat);
			if (value == null) {
				sub.warnings++;
				value = -1L;
			} else if (id == CommMsgDefinition.MSG_RESET_STAT_MAX_VALUES_REQ_ID) {
				sub.max.put(stat, value);
			} else {
				sub.max.merge(stat, value, Math::max);
			}
			values[1 + 3 * i] = stat;
			values[2 + 3 * i] = value;
			values[3 + 3 * i] = sub.max.getOrDefault(stat, value);
		}
		return MonitorLink.fields(0, values);
	}
}
