/*
 * Carries a single UTF string in both directions. The string constructor stores it and calls
 * setSize, and the stream constructor defers to the Message superclass. recMsg and sendMsg read
 * and write that one string in the same layout.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class MsgGetUserInfo extends Message 
{
	public String m_DummyString;
	
	public MsgGetUserInfo()
	  {}
	  
	public MsgGetUserInfo(String dummyParam) throws Exception
    {
    	m_DummyString = dummyParam;
    	try  
    	{ 
    		setSize();
    	}
    	catch (Exception e)
    	{
    		Log.write("MsgGetUserInfo:", e);
    		throw e;
    	}
    }

    public MsgGetUserInfo(DataInputStream dataIn) throws Exception
    {
    	super(dataIn);
    }
    
    public void recMsg(DataInputStream dataIn)
    	throws Exception
    {
    	try
    	{
    		// The whole payload is this one length-prefixed string.
    		m_DummyString = dataIn.readUTF();
    	}
    	catch (Exception e)
    	{
    		Log.write("MsgGetUserInfo:", e);
    		throw e;
    	}
    }
    
    public void sendMsg(DataOutputStream dataOut)
    	throws Exception
    {
    	try
    	{
    		dataOut.writeUTF(m_DummyString);
    	}
    	catch (Exception e)
    	{
    		Log.write("MsgGetUserInfo:", e);
    		throw e;
    	}
    }  
}
