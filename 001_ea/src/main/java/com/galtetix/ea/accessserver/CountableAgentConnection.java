/*
 * Reference-counts opens and database connects so that several clients share one agent connection.
 * While already connected, repeat opens, database connects and settings are answered locally with
 * a synthesized reply; only the close or database disconnect that brings its count to zero reaches
 * AgentConnection. Any real close resets both counters.
 */
package com.galtetix.ea.accessserver;

import com.galtetix.ea.accessserver.common.Log;
import com.galtetix.ea.messaging.Message;
import com.galtetix.ea.messaging.MsgConst;
import com.galtetix.ea.messaging.MsgHeader;
import com.galtetix.ea.messaging.MsgInt;
import com.galtetix.ea.messaging.RetStatus;

public class CountableAgentConnection extends AgentConnection {
	
	private int connectCount = 0;
	private int dbCount = 0;

	public CountableAgentConnection(String agentName, ClientSession clientSession) {
		super(agentName, clientSession);
	}

	@Override
	public void openConnection(MsgHeader msgH, byte[] data) {
		if (!isConnected()){
			super.openConnection(msgH, data);
		} else {
			try{
				MsgInt reply = new MsgInt(getAgentMsgFormatVersion());
				// A reply reuses the request header, with the message type negated and the length
				// set to the reply's size.
				msgH.msgType = -msgH.msgType;
				msgH.msgLen = reply.getSize();
				doFakeReply(msgH, reply);
			} catch (Exception e){
				Log.write("Exception in CountableAgentConnection->openConnection:", e);
			}
		}
		// Counted on both paths, so every open needs a matching close.
		connectCount ++;
	}

	@Override
	public void closeConnection(MsgHeader msgH, byte[] data) {
		// At zero already, nothing is sent. Example: after two opens, the first close leaves 1 and
		// gets no reply; the second reaches 0 and is forwarded.
		if (connectCount > 0 && --connectCount == 0){
			dbCount = 0;
			super.closeConnection(msgH, data);
		}
	}

	@Override
	protected void _closeImpl() {
		connectCount = 0;
		dbCount = 0;
		super._closeImpl();
	}

	@Override
	public void forceCloseConnection() {
		if (isConnected()){
			connectCount = 0;
			dbCount = 0;
			// Calling the superclass methods bypasses the counting overrides, so the disconnect
			// and shutdown do go out.
			super.disconnectDB(new MsgHeader(1, MsgConst.MSG_DISCONNECT_DB, 0), new byte[0]);
			super.closeConnection(new MsgHeader(1, MsgConst.MSG_SHUTDOWN, 0), new byte[0]);
		}
	}

	@Override
	public void setLocale(MsgHeader msgH, byte[] data) {
		if (isConnected() && isDBConnected()){
			try{
				RetStatus reply = new RetStatus(0, "");
				msgH.msgType = -msgH.msgType;
				msgH.msgLen = reply.getSize();
				doFakeReply(msgH, reply);
			} catch (Exception e){
				Log.write("Exception in CountableAgentConnection->setLocale: ", e);
			}
		} else {
			super.setLocale(msgH, data);
		}
	}

	@Override
	public void setUiFeatures(MsgHeader msgH, byte[] data) {
		if (isConnected() && isDBConnected()){
			try{
				RetStatus reply = new RetStatus(0, "");
				msgH.msgType = -msgH.msgType;
				msgH.msgLen = reply.getSize();
				doFakeReply(msgH, reply);
			} catch (Exception e){
				Log.write("Exception in CountableAgentConnection->setUiFeatures: ", e);
			}
		} else {
			super.setUiFeatures(msgH, data);
		}
	}

	@Override
	public void connectDB(MsgHeader msgH, byte[] data) {
		if (isConnected() && isDBConnected()){
			try{
				RetStatus reply = new RetStatus(0, "");
				msgH.msgType = -msgH.msgType;
				msgH.msgLen = reply.getSize();
				dbCount ++;
				doFakeReply(msgH, reply);
			} catch (Exception e){
				Log.write("Exception in CountableAgentConnection->connectDB: ", e);
			}
		} else {
			super.connectDB(msgH, data);
		}
	}

	@Override
	public void disconnectDB(MsgHeader msgH, byte[] data) {
		// Reads as !connected || (dbCount > 0 && --dbCount == 0): after two database connects the
		// first disconnect leaves 1 and is faked, the second is forwarded; at 0 while connected it
		// is faked.
		if (!isConnected() || dbCount > 0 && --dbCount == 0){
			super.disconnectDB(msgH, data);
		} else {
			try{
				RetStatus reply = new RetStatus(0, "");
				msgH.msgType = -msgH.msgType;
				msgH.msgLen = reply.getSize();
				doFakeReply(msgH, reply);
			} catch (Exception e){
				Log.write("Exception in CountableAgentConnection->disconnectDB:", e);
			}
		}
	}
	
	private void doFakeReply(MsgHeader h, Message reply) throws Exception{
		sendToClient(h, reply);
	}

	@Override
	protected void postConnectDB(RetStatus retMsg) {
		// Only status 0, the one the synthesized replies carry, counts a real connect.
		if (retMsg.getStatus() == 0){
			dbCount ++;
		}
		super.postConnectDB(retMsg);
	}

}
