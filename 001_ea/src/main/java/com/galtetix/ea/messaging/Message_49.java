package com.galtetix.ea.messaging;

import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.common.Debug;
import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Message_49 extends Message
{
	private int      status;
	private int      numInfo;
	private String []statusInfo;
	
	private byte     debugFlag;
	
	public Message_49 (DataInputStream inputStream) throws Exception
	{
		super(inputStream);
	}

	/**
	 * Process a debug status request from a client
	 * @param messageHeader Message header received from client
	 * @param user Connected user
	 * @exception Exception
	 */
	public void processResponse (MsgHeader messageHeader, User user) 
    throws Exception
	{
        // Nothing here assigns errorMessage, so the reply always carries status 0.
        String errorMessage = null;
		// This local hides the field. It starts at 0 and gains the same bits that Message_48
		// reads: 0x01 when debugging is on and 0x02 when logging is on. With both on it is 0x03.
		byte   debugFlag    = 0x00;

        /* Get the current status of debugging */
        if (Debug.isDebugging()) {
        	debugFlag |= 0x01;
        }
        
        /* Get the current status of logging */
        if (Log.isLoggingEnabled()) {
        	debugFlag |= 0x02;
        }
        
        /* If the request failed then return the error message */
        if (errorMessage != null) {
            setReturnMessage (1, new String [] {errorMessage}, debugFlag);
        } else {
            setReturnMessage (0, new String [] {""}, debugFlag);
        }

        // msgLen must be read after setReturnMessage, because only then has setSize run for the
        // reply fields.
        messageHeader.msgType = -messageHeader.msgType;
		messageHeader.msgLen = getSize();
    }
    
   /**
    * Receive a debug status request from the client
    * @param inputStream Input data stream
    * @exception Exception
    */
	public void recMsg (DataInputStream inputStream) throws Exception
	{
		/* No additional parameters to read */
	}

	/**
	 * Build the response message.
	 * @param status     Status code
	 * @param statusInfo Status information
	 * @param debugFlag  Current debugging and logging state
	 * @exception Exception
	 */
	public void setReturnMessage (int status, String [] statusInfo, byte debugFlag) throws Exception
	{
        this.status = status;
        // statusInfo must not be null. Its length fixes how many strings sendMsg writes.
        this.numInfo = statusInfo.length;
        this.statusInfo = statusInfo;
        this.debugFlag = debugFlag;

        try {
            /* Now find out the length of the message */
            setSize ();
        } catch (Exception exception) {
            Log.write ("Message_49:", exception);
            throw exception;
        }
    }
        
	/* (non-Javadoc)
	 * @see com.galtetix.ea.messaging.Message#sendMsg(java.io.DataOutputStream)
	 */
	public void sendMsg (DataOutputStream outputStream) throws Exception
	{
		/* Write out the contents of the message according to the Message Descriptor */
      try {
            outputStream.writeInt (status);
            outputStream.writeInt (numInfo);
            for (int i=0; i<numInfo; i++)
            {
          	    outputStream.writeUTF (statusInfo[i]);
            }
            
            // The flag byte is written after the status strings, so the client reads it only after
            // reading numInfo strings.
            outputStream.writeByte (debugFlag);
            
		} catch (Exception exception) {
			Log.write ("Message_49:", exception);
		    throw exception;
		}
	}
}
