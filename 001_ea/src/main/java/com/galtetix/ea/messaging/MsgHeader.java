package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MsgHeader extends Message implements Cloneable{
    public int	agentID;
    public int msgType;
    public int msgLen;
    
    public MsgHeader(int id, int type, int leng) {
    	agentID = id;
    	msgType = type;
    	msgLen = leng;
    }
    public MsgHeader(DataInputStream dataIn) throws Exception {
        super(dataIn);
    }
    
    public void recMsg(DataInputStream dataIn) throws Exception {
        try {
        	agentID = dataIn.readInt();
            msgType = dataIn.readInt();
            msgLen = dataIn.readInt();
        }catch (IOException e) {
			Log.write("Socket read exception: " + e.getMessage());
			throw e;
		}
    }
    
    public void sendMsg(DataOutputStream dataOut) throws Exception {
    	sendMsgHeader(dataOut);
    	dataOut.flush();
    }
    
    public void sendMsgHeader(DataOutputStream dataOut) throws Exception {
    	try{
    		byte [] serializeByte = new byte[12];
    		
    		// Convert agent ID to a byte array by inserting the bytes one by one into the array
    		serializeByte[0] = (byte)((agentID >> 24) & 0xFF);
    		serializeByte[1] = (byte)((agentID >> 16) & 0xFF);
    		serializeByte[2] = (byte)((agentID >> 8) & 0xFF);
    		serializeByte[3] = (byte)(agentID & 0xFF);
    		
    		// Convert message type to a byte array by inserting the bytes one by one into the array
    		serializeByte[4] = (byte)((msgType >> 24) & 0xFF);
    		serializeByte[5] = (byte)((msgType >> 16) & 0xFF);
    		serializeByte[6] = (byte)((msgType >> 8) & 0xFF);
    		serializeByte[7] = (byte)(msgType & 0xFF);
    		
    		// Convert message length to a byte array by inserting the bytes one by one into the array
    		serializeByte[8] = (byte)((msgLen >> 24) & 0xFF);
    		serializeByte[9] = (byte)((msgLen >> 16) & 0xFF);
    		serializeByte[10] = (byte)((msgLen >> 8) & 0xFF);
    		serializeByte[11] = (byte)(msgLen & 0xFF);
    		
    		// Send the message header
    		dataOut.write(serializeByte);
    	}catch (IOException e) {
            Log.write("Socket write exception: " + e.getMessage());
            throw e;
        }
    }
    
    public int getAgentID(){
    	return agentID;
    }
    
    public void display() {
        if (Log.isLoggingEnabled())
            Log.write("MsgHeader: Agent ID = " +agentID+", Type = " +msgType +
            		", Length = "+msgLen+".");
    }
    
    public Object clone(){
        try{
            return super.clone();
        } catch (CloneNotSupportedException e){
            return null;  
        }        
    }
}
