// Replacement for outside code: the maker's client API, written from its callers in 002_online.
package com.galtetix.ea.api;

import com.galtetix.common.util.Encryptor;
import com.galtetix.ea.api.publisher.Publisher;
import com.galtetix.ea.api.subscriber.Subscriber;
import com.galtetix.ea.messaging.AgentRec;
import com.galtetix.ea.messaging.MsgHeader;
import com.galtetix.ea.messaging.MsgUserAccessLocale;
import com.galtetix.ea.messaging.RetLoginRec2Extended;
import com.galtetix.ea.messaging.RetStatus;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A connection to the access server: logs the user in (19), lists the user's agents (18) and
 * carries the agent messages of the user's agent sessions, one request and its reply at a time.
 */
public class DataSource {

	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;
	private Publisher[] publishers = new Publisher[0];
	private Subscriber[] subscribers = new Subscriber[0];

	/**
	 * Connects to "hostname" at "port" and logs in as "user" with "password".
	 */
	public synchronized void connect(Context context) throws ApiException {
		close();
		try {
			socket = new Socket(context.getString("hostname"), context.getInt("port"));
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
			Locale l = Locale.getDefault();
			byte[] login = new MsgUserAccessLocale(Encryptor.encryptAndEncode(context.getString("user")),
					Encryptor.encryptAndEncode(context.getString("password")), l.getLanguage(), l.getCountry(),
					l.getVariant()).setSize();
			DataInputStream reply = exchange(0, 19, login);
			reply.mark(4);
			if (reply.readInt() != 0) {
				reply.reset();
				throw new ApiException(new RetStatus(reply).getInfo());
			}
			reply = exchange(0, 18, login);
			RetLoginRec2Extended list = new RetLoginRec2Extended(reply);
			List<Publisher> p = new ArrayList<>();
			List<Subscriber> s = new ArrayList<>();
			for (AgentRec rec : list.items) {
				AgentSession agent = new AgentSession(this, rec.agentID, rec.agentName);
				if (rec.sourceOrTarget != 1) {
					p.add(new Publisher(agent));
				}
				if (rec.sourceOrTarget != 0) {
					s.add(new Subscriber(agent));
				}
			}
			publishers = p.toArray(new Publisher[0]);
			subscribers = s.toArray(new Subscriber[0]);
		} catch (ApiException e) {
			close();
			throw e;
		} catch (Exception e) {
			close();
			throw new ApiException("Cannot connect to the access server: " + e);
		}
	}

	public synchronized boolean isOpen() {
		return socket != null;
	}

	public Publisher[] getPublishers() {
		return publishers;
	}

	public Subscriber[] getSubscribers() {
		return subscribers;
	}

	/**
	 * Returns the publisher of that name, or null.
	 */
	public Publisher getPublisher(String name) {
		for (Publisher p : publishers) {
			if (p.getName().equals(name)) {
				return p;
			}
		}
		return null;
	}

	/**
	 * Returns the subscriber of that name, or null.
	 */
	public Subscriber getSubscriber(String name) {
		for (Subscriber s : subscribers) {
			if (s.getName().equals(name)) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Sends one message and returns the body of its reply. An error reported by the access server
	 * (reply type 1) is thrown; on an agent timeout (status -15) the server is told to wait on.
	 */
	synchronized DataInputStream exchange(int agentID, int type, byte[] body) throws ApiException {
		if (socket == null) {
			throw new ApiException("No connection to access server");
		}
		try {
			send(agentID, type, body);
			while (true) {
				MsgHeader h = new MsgHeader(in);
				byte[] data = new byte[h.msgLen];
				in.readFully(data);
				DataInputStream reply = new DataInputStream(new ByteArrayInputStream(data));
				if (h.msgType != 1) {
					return reply;
				}
				RetStatus error = new RetStatus(reply);
				if (error.getStatus() != -15) {
					throw new ApiException(error.getInfo());
				}
				send(agentID, 7000, new byte[0]);
			}
		} catch (ApiException e) {
			throw e;
		} catch (Exception e) {
			close();
			throw new ApiException("Lost the connection to the access server: " + e);
		}
	}

	/**
	 * Sends a message that gets no reply.
	 */
	synchronized void post(int agentID, int type) {
		try {
			if (socket != null) {
				send(agentID, type, new byte[0]);
			}
		} catch (Exception e) {
			close();
		}
	}

	private void send(int agentID, int type, byte[] body) throws Exception {
		new MsgHeader(agentID, type, body.length).sendMsgHeader(out);
		out.write(body);
		out.flush();
	}

	private void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// closing anyway
			}
			socket = null;
		}
		publishers = new Publisher[0];
		subscribers = new Subscriber[0];
	}
}
