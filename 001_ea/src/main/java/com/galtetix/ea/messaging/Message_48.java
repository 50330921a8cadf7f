package com.galtetix.ea.messaging;

import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.common.Debug;
import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Message_48 extends Message
{
	private int      status;
	private int      numInfo;
	private String []statusInfo;
	
	private byte     debugFlag;
	private String []debugOptions;
	
	public Message_48 (DataInputStream inputStream) throws Exception
	{
		super(inputStream);
	}

	/**
	 * Process a debug message from a client
	 * @param messageHeader Message header received from client
	 * @param user Connected user
	 * @exception Exception
	 */
	public void processResponse (MsgHeader messageHeader, User user) 
    throws Exception
	{
        // Nothing in this method assigns errorMessage. The reply therefore always carries status 0
        // and one empty string.
        String errorMessage = null;

        /* Enable or disable debugging in the access server */
        byte flag = getDebugFlag ();
        // Bit 0x01 controls debugging and bit 0x02 controls logging. Each bit is tested on its
        // own: 0x03 turns both on, 0x00 turns both off, and any other bits are ignored.
        if ((flag & 0x01) == 0x01) {
            Debug.startDebugging (false);
        } else {
            Debug.stopDebugging ();
        }

        /* Enable or disable logging in the access server */
        if ((flag & 0x02) == 0x02) {
            Log.startLogging (false);
        } else {
            Log.stopLogging ();
        }

        /* If the request failed then return the error message */
        if (errorMessage != null) {
            setReturnMessage (1, new String [] {errorMessage});
        } else {
            setReturnMessage (0, new String [] {""});
        }

        // The reply goes out with the negated request type. msgLen must be read after
        // setReturnMessage, because only then has setSize run for the reply fields.
        messageHeader.msgType = -messageHeader.msgType;
		messageHeader.msgLen = getSize();
    }
    
   /**
    * Receive a debug setting message from the client
    * @param inputStream Input data stream
    * @exception Exception
    */
	public void recMsg (DataInputStream inputStream) throws Exception
	{
		try {
            /* Read in the trace flag */
            debugFlag = inputStream.readByte ();
            
            /* Read in the number of trace options that follow */
	        int numTraceOptions = inputStream.readInt ();

            // A negative count is rejected. Zero is accepted and yields an empty options array.
            if (numTraceOptions < 0) {
                throw new IOException ("Invalid number of trace options: " + numTraceOptions);
            }

            /* Read in the debug options */
            List<String> options = new ArrayList<String>();
            for (int i=0; i<numTraceOptions; i++)
            {
                options.add (inputStream.readUTF ());
            }

            /* Store the debug options in an array */
            debugOptions = options.toArray (new String [options.size()]);
        } catch (Exception exception) {
            // Logged without checking Log.isLoggingEnabled, then rethrown to the caller.
            Log.write ("Message_48:", exception);
            throw exception;
        }
	}

	/**
	 * Build the response message.
	 * @param status     Status code
	 * @param statusInfo Status information
	 * @exception Exception
	 */
	public void setReturnMessage (int status, String [] statusInfo) throws Exception
	{
        this.status = status;
        // statusInfo must not be null. Its length fixes how many strings sendMsg writes.
        this.numInfo = statusInfo.length;
        this.statusInfo = statusInfo;

        try {
            /* Now find out the length of the message */
            setSize ();
        } catch (Exception exception) {
            Log.write ("Message_48:", exception);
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
            // The count precedes the strings so the client knows how many to read.
            outputStream.writeInt (numInfo);
            for (int i=0; i<numInfo; i++)
            {
          	outputStream.writeUTF (statusInfo[i]);
            }
		} catch (Exception exception) {
			Log.write ("Message_48:", exception);
		    throw exception;
		}
	}
	
	/**
	 * Return the debug flag
	 */
	public byte getDebugFlag ()
	{
		return debugFlag;
	}	
	
	/**
	 * Return the debug options
	 */
	public String [] getOptions ()
	{
		// processResponse acts only on the flag. The options read by recMsg are only reachable
		// through this getter.
		return debugOptions;
	}
}
