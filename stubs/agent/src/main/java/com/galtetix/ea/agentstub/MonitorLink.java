/*
 * Stand-in for the replication agent, an outside server that is not rebuilt here: its monitor
 * link. The access server opens the link to the agent's stored host and port, the same port as
 * its agent messages, so each connection is told apart by its first bytes: the comms transport
 * (stubs/common, framed as an int length and the message) starts with the connect request 57001;
 * anything else goes to a TcpAnswerer. A connection that starts with a TLS handshake, when the
 * stand-in has a key store, is told apart the same way inside TLS. The monitor messages use the
 * access server's own format (monitoragent.CommMsgConverter and CommMsgDefinition); the replies
 * are computed from the stand-in's MonitorState and this link's own counts.
 */
package com.galtetix.ea.agentstub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;

import com.galtetix.ea.accessserver.monitoragent.CommDetail;
import com.galtetix.ea.accessserver.monitoragent.CommMsgConverter;
import com.galtetix.ea.accessserver.monitoragent.CommMsgDefinition;
import com.galtetix.ea.accessserver.monitoragent.CommMsgRequest;
import com.galtetix.ea.agentstub.MonitorState.Subscription;

public class MonitorLink implements Runnable {

	private final Socket socket;
	private final AgentSettings settings;
	private final MonitorState state;
	private final CommMsgConverter converter = new CommMsgConverter(CommMsgDefinition.getInstance());
	private DataOutputStream out;
	private String dbSessionId;
	private String userSessionId;
	private long bytesIn;
	private long bytesOut;
	private long heartbeats;

	public MonitorLink(Socket socket, AgentSettings settings) {
		this.socket = socket;
		this.settings = settings;
		this.state = MonitorState.of(settings);
	}

	@Override
	public void run() {
		Socket s = socket;
		try (Socket plain = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] head = new byte[6];
			in.readFully(head);
			if (head[0] == 0x16 && settings.tls()) { // a TLS handshake record: the connection is in TLS from its start
				s = settings.serverTls(s, head);
				in = new DataInputStream(s.getInputStream());
				in.readFully(head);
			}
			if (((head[4] & 0xff) << 8 | head[5] & 0xff) != CommMsgDefinition.CONNECT_TS_AGENT_REQ_ID) {
				new TcpAnswerer(s, new SequenceInputStream(new ByteArrayInputStream(head), s.getInputStream()), settings).run();
				return;
			}
			state.links.add(s);
			out = new DataOutputStream(s.getOutputStream());
			byte[] message = new byte[ByteBuffer.wrap(head).getInt()];
			message[0] = head[4];
			message[1] = head[5];
			in.readFully(message, 2, message.length - 2);
			while (true) {
				bytesIn += 4 + message.length;
				answer(message);
				message = new byte[in.readInt()];
				in.readFully(message);
			}
		} catch (EOFException | SocketException e) {
			// the access server closed the link
		} catch (Exception e) {
			System.err.println("agent stand-in monitor link: " + e);
		} finally {
			state.links.remove(s);
		}
	}

	private void answer(byte[] message) throws Exception {
		int id = converter.getMsgId(message);
		int correlator = converter.getCorrelator(message);
		int destination = converter.getDestination(message);
		CommDetail q = new CommDetail();
		converter.msgToDetail(message, q);
		CommDetail r = new CommDetail();
		switch (id) {
			case 57001: // connect: a database session for this link
				dbSessionId = Integer.toString(state.nextSession());
				result(r, null).setAttribute(CommMsgDefinition.DB_SESSION_ID, dbSessionId);
				r.setAttribute(CommMsgDefinition.AGENT_CAPABILITY, CommMsgDefinition.ERROR_CAPABILITY); // it keeps error counts
				break;
			case 57005: // authenticate with the database login
				String error = !q.getAttribute(CommMsgDefinition.DB_SESSION_ID).equals(dbSessionId) ? "unknown database session"
						: state.login(q.getAttribute(CommMsgDefinition.AUTH_USER), q.getAttribute(CommMsgDefinition.AUTH_PWD));
				userSessionId = error == null ? Integer.toString(state.nextSession()) : null;
				result(r, error).setAttribute(CommMsgDefinition.USER_SESSION_ID, error == null ? userSessionId : "");
				break;
			case 64001:
				heartbeats++;
				r.setAttribute(CommMsgDefinition.WINDOW_ID, q.getAttribute(CommMsgDefinition.WINDOW_ID));
				r.setAttribute(CommMsgDefinition.HANDLE, q.getAttribute(CommMsgDefinition.HANDLE));
				break;
			case 57007: // unauthenticate
				userSessionId = null;
				result(r, null);
				break;
			case 57003: // disconnect; the access server then closes the link
				dbSessionId = null;
				result(r, null);
				break;
			case 57011:
				performance(q, r);
				break;
			case 57017:
				records(r, "dbSessionId", dbSessionId, "userSessionId", userSessionId, "heartbeats", heartbeats,
						"bytesIn", bytesIn, "bytesOut", bytesOut, "sessions", state.sessions());
				break;
			case 57019:
				Subscription sub = state.find(q.getAttribute(CommMsgDefinition.SUBSCRIPTION_NAME));
				if (sub == null) {
					records(r);
				} else {
					records(r, "requests", sub.requests, "errors", sub.errors, "warnings", sub.warnings,
							"tablesWithStatistics", sub.tables.size(), "historicalStatistics", state.historical() ? "on" : "off");
				}
				break;
			case 57021:
				reset(q);
				send(frame(id + 1, correlator, destination, new byte[0]));
				return;
			case 58003: // 58003 .. 58011: the reply body is the status and the values, in the same field format
			case 58005:
			case 58007:
			case 58009:
			case 58011:
				send(frame(id + 1, correlator, destination, state.messaging(id, q)));
				return;
			default:
				System.err.println("agent stand-in monitor link: unknown message " + id);
				return;
		}
		r.setAttribute(-1, Integer.toString(id + 1));
		r.setAttribute(-2, "1");
		CommMsgRequest request = new CommMsgRequest();
		request.id = destination;
		request.correlator = correlator;
		converter.detailToMsg(request, r);
		send(request.getMsgBuffer());
	}

	private static CommDetail result(CommDetail r, String error) {
		r.setAttribute(CommMsgDefinition.RESULT, error == null ? CommMsgDefinition.DM_SUCCESS : CommMsgDefinition.DM_FAILURE);
		r.setAttribute(CommMsgDefinition.REASON, error == null ? "" : error);
		return r;
	}

	/** Name and value pairs as the snapshot replies carry them. */
	private static void records(CommDetail r, Object... pairs) {
		r.setAttribute(CommMsgDefinition.NUM_RECORDS, Integer.toString(pairs.length / 2));
		for (int i = 0; i < pairs.length; i += 2) {
			r.setAttribute(CommMsgDefinition.FIELD_NAME, pairs[i].toString(), i / 2);
			r.setAttribute(CommMsgDefinition.FIELD_VALUE, String.valueOf(pairs[i + 1]), i / 2);
		}
	}

	/** 57012: the subscription's state and status, its log with the counts, and its latency. */
	private void performance(CommDetail q, CommDetail r) {
		String name = q.getAttribute(CommMsgDefinition.SUBSCRIPTION_NAME);
		Subscription sub = state.find(name);
		long now = System.currentTimeMillis() / 1000;
		long last = sub == null ? now : state.touch(sub, now);
		r.setAttribute(CommMsgDefinition.AGENT_TYPE, q.getAttribute(CommMsgDefinition.AGENT_TYPE));
		r.setAttribute(CommMsgDefinition.SUBSCRIPTION_NAME, name);
		r.setAttribute(CommMsgDefinition.SUBSCRIPTION_STATE, sub == null ? "Unknown" : sub.state);
		r.setAttribute(CommMsgDefinition.SUBSCRIPTION_STATUS, sub == null ? "Not found" : sub.status());
		r.setAttribute(CommMsgDefinition.COMM_RAW_BYTE_COUNT, Long.toString(bytesIn + bytesOut));
		r.setAttribute(CommMsgDefinition.EXPOSURE_THRESHOLD_VALUE, "0");
		r.setAttribute(CommMsgDefinition.USER_NAME, q.getAttribute(CommMsgDefinition.USER_NAME));
		r.setAttribute(CommMsgDefinition.AGENT_NAME, q.getAttribute(CommMsgDefinition.AGENT_NAME));
		r.setAttribute(CommMsgDefinition.NUM_RECORDS, sub == null ? "0" : "1");
		r.setAttribute(CommMsgDefinition.THRESHOLD_ENABLED, "0");
		r.setAttribute(CommMsgDefinition.LATENCY_COUNT, sub == null ? "0" : "1");
		if (sub != null) {
			String log = state.logName();
			int[] fields = { CommMsgDefinition.LOGFILE_NAME, CommMsgDefinition.SCRAPE_APPLY_STATE,
					CommMsgDefinition.SCRAPE_APPLY_STATUS, CommMsgDefinition.SCRAPE_APPLY_TIMESTAMP,
					CommMsgDefinition.LOG_TIMESTAMP, CommMsgDefinition.ERROR_COUNT, CommMsgDefinition.WARNING_COUNT,
					CommMsgDefinition.DELETE_COUNT, CommMsgDefinition.LATENCY_LOGFILE_NAME,
					CommMsgDefinition.LATENCY_VALUE, CommMsgDefinition.THRESHOLD_VALUE, CommMsgDefinition.THRESHOLD_STATE };
			Object[] values = { log, sub.state, sub.status(), now, last, sub.errors, sub.warnings, 0, log, now - last, 0, 0 };
			for (int i = 0; i < fields.length; i++) {
				r.setAttribute(fields[i], values[i].toString(), 0);
			}
		}
	}

	/** 57021: resets the subscription's counts and, for the debug snapshot, this link's. */
	private void reset(CommDetail q) {
		state.reset(q);
		if ("1".equals(q.getAttribute(CommMsgDefinition.DEBUG_SNAPSHOT_RESET))) {
			heartbeats = bytesIn = bytesOut = 0;
		}
	}

	/** A message in the converter's layout: 2-byte id, correlator, proxy id, destination and version. */
	private static byte[] frame(int id, int correlator, int destination, byte[] payload) {
		return ByteBuffer.allocate(12 + payload.length).putShort((short) id).putShort((short) correlator).putInt(0)
				.putShort((short) destination).putShort((short) CommMsgDefinition.MESSAGE_VERSION).put(payload).array();
	}

	/** Writes a zero-terminated field as the converter reads it. */
	static void field(DataOutputStream o, Object value) throws IOException {
		o.writeChars(value.toString());
		o.writeChar(0);
	}

	static byte[] fields(int status, Object... values) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeInt(status);
		if (status == 0) {
			o.writeInt(1);
		} else {
			field(o, 1);
		}
		for (Object value : values) {
			field(o, value);
		}
		return b.toByteArray();
	}

	private void send(byte[] message) throws IOException {
		out.writeInt(message.length);
		out.write(message);
		out.flush();
		bytesOut += 4 + message.length;
	}
}
