/*
 * Stand-in for the replication agent, an outside server that is not rebuilt here: the messages of
 * the replication commands, answered from the ReplicationState of the stand-in (one per stand-in
 * started with the setting "data", loaded from that file). Every reply is a status (0 done, 1 done but
 * needs the user's consent, -1 refused) with its text, then the values asked for. Bodies (UTF
 * strings unless said otherwise):
 *   1010 features            -> count, then group 1, id (101 liveStatus, 102 rrnUpdate,
 *                               103 assignedTableIndex), value "1"
 *   2016 subscriptions       -> count, names
 *   2018 catalog             -> count, path and name of each table
 *   2005/2033 add/readd      path, name
 *   2006 remove              path, name, byte end journaling
 *   2007/2008 (un)subscribe  subscription, path, name
 *   2019 subscribed tables   subscription -> count, path, name, byte status of each
 *   2023 set status          subscription, path, name, byte status
 *   2022 set method          subscription, path, name, byte method, journal path.name or "", byte option
 *   2024 describe            subscription
 *   2025/2026 start/stop     subscription, byte activity (3 refresh, 4 mirror), byte option
 *                            (start: continuous mirror or all tables; stop: immediate)
 *   2031 activity            subscription -> byte activity, byte status
 *   2032 stop all
 *   3001 publications        -> count, publisher ids
 *   3004 published tables    publisher id -> count, path and name of each
 *   3006 assign              publisher id, path, name, target user, table, database, member,
 *                            index library, index name
 *   3011 deassign            publisher id, path, name
 *   3049 set index           publisher id, path, name, int mode, index library, index name,
 *                            count and columns
 */
package com.galtetix.ea.agentstub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.galtetix.ea.agentstub.ReplicationState.AgentError;
import com.galtetix.ea.messaging.Message;
import com.galtetix.ea.messaging.RetStatus;

public class ReplicationMessages {

	private static final Map<AgentSettings, ReplicationState> STATES = new ConcurrentHashMap<>();

	/** Writes the values of a reply after its status. */
	private interface Values {
		void write(DataOutputStream out) throws IOException;
	}

	/** One message: reads its request from the body and returns the values of its reply, or null. */
	private interface Handler {
		Values handle(ReplicationState state, DataInputStream in) throws IOException, AgentError;
	}

	/**
	 * Loads the state of a stand-in started with a data file and registers the messages at the
	 * dispatch point; a stand-in without one does not know them.
	 */
	public static void install(AgentSettings settings) throws IOException {
		if (settings.get("data", null) == null) {
			return;
		}
		STATES.put(settings, new ReplicationState(settings.get("data", null)));
		on(1010, (s, in) -> out -> {
			out.writeInt(s.features.size());
			for (String f : s.features) {
				out.writeInt(1);
				out.writeInt(101 + ReplicationState.FEATURES.indexOf(f));
				out.writeUTF("1");
			}
		});
		on(2016, (s, in) -> names(s.subscriptionNames()));
		on(2018, (s, in) -> pairs(s.catalogTables()));
		on(2005, (s, in) -> {
			s.addTable(in.readUTF(), in.readUTF());
			return null;
		});
		on(2033, (s, in) -> {
			s.readdTable(in.readUTF(), in.readUTF());
			return null;
		});
		on(2006, (s, in) -> {
			s.removeTable(in.readUTF(), in.readUTF(), in.readByte() != 0);
			return null;
		});
		on(2007, (s, in) -> {
			s.subscribe(in.readUTF(), in.readUTF(), in.readUTF());
			return null;
		});
		on(2008, (s, in) -> {
			s.unsubscribe(in.readUTF(), in.readUTF(), in.readUTF());
			return null;
		});
		on(2019, (s, in) -> {
			List<ReplicationState.Subscribed> tables = s.subscribedTables(in.readUTF());
			return out -> {
				out.writeInt(tables.size());
				for (ReplicationState.Subscribed t : tables) {
					out.writeUTF(t.path);
					out.writeUTF(t.name);
					out.writeByte(t.status);
				}
			};
		});
		on(2023, (s, in) -> {
			s.setStatus(in.readUTF(), in.readUTF(), in.readUTF(), in.readByte());
			return null;
		});
		on(2022, (s, in) -> {
			s.setMethod(in.readUTF(), in.readUTF(), in.readUTF(), in.readByte(), in.readUTF());
			return null;
		});
		on(2024, (s, in) -> {
			s.describe(in.readUTF());
			return null;
		});
		on(2025, (s, in) -> {
			s.start(in.readUTF(), in.readByte(), in.readByte() != 0);
			return null;
		});
		on(2026, (s, in) -> {
			s.stop(in.readUTF(), in.readByte(), in.readByte() != 0);
			return null;
		});
		on(2031, (s, in) -> {
			byte[] a = s.activity(in.readUTF());
			return out -> out.write(a);
		});
		on(2032, (s, in) -> {
			s.stopAll();
			return null;
		});
		on(3001, (s, in) -> names(s.publicationIds()));
		on(3004, (s, in) -> pairs(s.publishedTables(in.readUTF())));
		on(3006, (s, in) -> {
			s.assign(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(),
					in.readUTF(), in.readUTF());
			return null;
		});
		on(3011, (s, in) -> {
			s.deassign(in.readUTF(), in.readUTF(), in.readUTF());
			return null;
		});
		on(3049, (s, in) -> {
			String id = in.readUTF(), path = in.readUTF(), name = in.readUTF();
			int mode = in.readInt();
			String library = in.readUTF(), index = in.readUTF();
			List<String> columns = new ArrayList<>();
			for (int n = in.readInt(); n > 0; n--) {
				columns.add(in.readUTF());
			}
			s.setIndex(id, path, name, mode, library, index, columns);
			return null;
		});
	}

	private static void on(int id, Handler handler) {
		TcpAnswerer.register(id, (session, header, body) -> {
			ReplicationState state = STATES.get(session.settings());
			if (state == null) {
				return reply(2, "unknown message " + id, null);
			}
			try {
				return reply(0, "", handler.handle(state, body));
			} catch (AgentError e) {
				return reply(e.status, e.getMessage(), null);
			} catch (IOException e) {
				return reply(-1, "invalid message " + id + ": " + e, null);
			}
		});
	}

	private static Message reply(int status, String text, Values values) {
		RetStatus r = new RetStatus() {
			@Override
			public void sendMsg(DataOutputStream out) throws Exception {
				super.sendMsg(out);
				if (values != null) {
					values.write(out);
				}
			}
		};
		r.m_Status = status;
		r.m_NStatusInfo = 1;
		r.m_StatusInfo = new String[] { text };
		return r;
	}

	/** A count and the strings. */
	private static Values names(List<String> names) {
		return out -> {
			out.writeInt(names.size());
			for (String n : names) {
				out.writeUTF(n);
			}
		};
	}

	/** A count and the path and name of each "path.name". */
	private static Values pairs(List<String> fullNames) {
		return out -> {
			out.writeInt(fullNames.size());
			for (String f : fullNames) {
				out.writeUTF(f.substring(0, f.lastIndexOf('.')));
				out.writeUTF(f.substring(f.lastIndexOf('.') + 1));
			}
		};
	}
}
