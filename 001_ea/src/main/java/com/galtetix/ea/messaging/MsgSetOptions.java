/*
 * Carries a list of per-agent options on the wire as a count followed by that many AgentOptions
 * records. sendMsg writes them, and both the stream constructor and recMsg read them back through
 * readAgentOptions. nAgents and agentOptions are public and must agree, because sendMsg and
 * display index the array from 0 up to nAgents. The no-arg constructor leaves the array null with
 * a count of zero.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.LocalizedException;
import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MsgSetOptions extends Message {

	public int	nAgents = 0;
	public AgentOptions agentOptions[] = null;

	/*
	 *       CONSTRUCTOR
	 */
	public MsgSetOptions() {
	}
	/**
	 * A null array keeps the defaults, so nAgents stays 0 and sendMsg writes only the count.
	 */
	public MsgSetOptions( AgentOptions[] agentOptions ) {
		if ( agentOptions != null) {
			this.agentOptions = agentOptions;
			nAgents = agentOptions.length;
		}
	}
	public MsgSetOptions(DataInputStream in) throws Exception {
		nAgents = in.readInt();
		agentOptions = readAgentOptions(in, nAgents);
	}

	/**
	 * Rejects a negative count with a LocalizedException before reading any record. A count of
	 * zero gives an empty array, not null.
	 */
	private static AgentOptions[] readAgentOptions(DataInputStream in, int count) throws Exception {
		if (count < 0)
			throw new LocalizedException("INVALID_MESSAGE_COUNT",
				Integer.toString(count));
		List<AgentOptions> list = new ArrayList<>();
		for (int i=0; i<count; i++) {
			list.add(new AgentOptions(in));
		}
		return list.toArray(new AgentOptions[list.size()]);
	}

	@Override
	public void recMsg(DataInputStream in) throws Exception
	{
		try {
			nAgents = in.readInt();
			agentOptions = readAgentOptions(in, nAgents);
		}
		catch (Exception e) {
			Log.write("MsgSetOptions:", e);
			throw e;
		}
	}
	@Override
	public void sendMsg(DataOutputStream out) throws Exception
	{
		try {
			out.writeInt(nAgents);
			for (int i=0; i<nAgents; i++) {
				agentOptions[i].sendMsg(out);
			}
		}
		catch (Exception e) {
			Log.write("MsgSetOptions:", e);
			throw e;
		}
	}
	@Override
	public void display() {
		if (Log.isLoggingEnabled()) {
			Log.write("Num of Agents="+nAgents);
			int i;
			for (i=0; i<nAgents; i++) {
				Log.write("agentName/timeout = "
						+agentOptions[i].agentName+"/"+agentOptions[i].timeoutValue);
			}
		}
	}
} // MsgSetOptions
