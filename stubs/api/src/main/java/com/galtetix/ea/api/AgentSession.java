// Replacement for outside code: the maker's client API, written from its callers in 002_online.
package com.galtetix.ea.api;

import com.galtetix.common.util.Encryptor;
import com.galtetix.ea.messaging.Ret1010;
import com.galtetix.ea.messaging.RetStatus;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

/**
 * The session with one agent through the access server, shared by the publisher and the subscriber
 * of that agent. Every agent message goes with the agent's id in its header; each reply starts
 * with a status (0 done, 1 done but the user must accept a consequence, else failed) and its texts.
 */
public class AgentSession {

	/** Feature group and ids (MSG_GET_FEATURES) of what the agent supports. */
	public static final int FEATURES = 1, LIVE_STATUS = 101, RRN_UPDATE = 102, ASSIGNED_TABLE_INDEX = 103;

	private final DataSource dataSource;
	private final int agentID;
	private final String name;
	private boolean connected;
	private Ret1010 features;

	AgentSession(DataSource dataSource, int agentID, String name) {
		this.dataSource = dataSource;
		this.agentID = agentID;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isConnected() {
		return connected && dataSource.isOpen();
	}

	/**
	 * Opens the agent session (1001), connects the agent to its database with the credentials kept
	 * by the access server (1004) and reads the agent's features (1010).
	 */
	public void connect() throws ApiException {
		if (isConnected()) {
			return;
		}
		dataSource.exchange(agentID, 1001, new byte[0]);
		request(1004, "", "", "", (byte) 0, "", 0, (int) Encryptor.DES_ENCRYPTION, "");
		Ret1010 f = new Ret1010();
		try {
			f.recMsg(dataSource.exchange(agentID, 1010, new byte[0]));
		} catch (ApiException e) {
			throw e;
		} catch (Exception e) {
			throw new ApiException(e.toString());
		}
		features = f;
		connected = true;
	}

	/**
	 * Disconnects the agent from its database (1005) and closes the agent session (1002).
	 */
	public void disconnect() {
		connected = false;
		try {
			request(1005);
		} catch (ApiException e) {
			// closed below anyway
		}
		dataSource.post(agentID, 1002);
	}

	public boolean hasFeature(int id) {
		return isConnected() && features.hasFeature(FEATURES, id);
	}

	/**
	 * Sends a message to the agent with the given fields (String as UTF, Integer, Byte, a List of
	 * Strings as a count and the strings) and returns its reply after the status.
	 */
	public DataInputStream request(int type, Object... fields) throws ApiException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream body = new DataOutputStream(bytes);
		RetStatus status;
		DataInputStream reply;
		try {
			for (Object o : fields) {
				if (o instanceof String) {
					body.writeUTF((String) o);
				} else if (o instanceof Integer) {
					body.writeInt((Integer) o);
				} else if (o instanceof Byte) {
					body.writeByte((Byte) o);
				} else {
					List<?> list = (List<?>) o;
					body.writeInt(list.size());
					for (Object s : list) {
						body.writeUTF((String) s);
					}
				}
			}
			reply = dataSource.exchange(agentID, type, bytes.toByteArray());
			status = new RetStatus(reply);
		} catch (ApiException e) {
			throw e;
		} catch (Exception e) {
			throw new ApiException(e.toString());
		}
		if (status.getStatus() == 1) {
			throw new NeedUserResponseException(status.getInfo());
		} else if (status.getStatus() != 0) {
			throw new ApiException(status.getInfo());
		}
		return reply;
	}
}
