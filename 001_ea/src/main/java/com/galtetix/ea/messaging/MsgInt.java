/*
 * Message whose payload is a single int. The int constructor stores the value and sizes the
 * message with setSize. recMsg reads and sendMsg writes exactly four big-endian bytes. Errors are
 * logged under the object's toString() and then rethrown.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class MsgInt extends Message {
	
	public int m_Int;
	
	public MsgInt()
	  {}
	  
	public MsgInt(int msgFormatVersion) throws Exception
    {
    	m_Int = msgFormatVersion;
    	try  
    	{ 
    		setSize();
    	}
    	catch (Exception e)
    	{
    		// toString() is taken from the object, so the log prefix depends on the Message
    		// superclass.
    		Log.write(toString()+":", e);
    		throw e;
    	}
    }

    public MsgInt(DataInputStream dataIn) throws Exception
    {
    	super(dataIn);
    }
    
    public void recMsg(DataInputStream dataIn)
    	throws Exception
    {
    	try
    	{
    		m_Int = dataIn.readInt();
    	}
    	catch (Exception e)
    	{
    		Log.write(toString()+":", e);
    		throw e;
    	}
    }
    
    public void sendMsg(DataOutputStream dataOut)
    	throws Exception
    {
    	try
    	{
    		dataOut.writeInt(m_Int);
    	}
    	catch (Exception e)
    	{
    		Log.write(toString()+":", e);
    		throw e;
    	}
    }    
}
