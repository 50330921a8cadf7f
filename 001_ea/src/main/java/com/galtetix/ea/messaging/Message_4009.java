package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The request message carrying a toggle action.
 */

public class Message_4009 extends Message
{
    private int    status;
    private int    numInfo;
    private String[] statusInfo;

    private String toggleAction;

    /**
     * Constructor
     */
    public Message_4009 ()
    {
        super();
    }

    /**
     * Receive a toggle message from the client
     * @param inputStream Input data stream
     * @exception Exception
     */
    public void recMsg (DataInputStream inputStream) throws Exception
    {
        try {
            // The toggle action arrives as a length-prefixed modified UTF-8 string, not as a
            // single byte.
            toggleAction     = inputStream.readUTF ();
        } catch (Exception exception) {
            // Logged without checking Log.isLoggingEnabled, then rethrown to the caller.
            Log.write ("Message_4009:", exception);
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
            if (Log.isLoggingEnabled()) {
                Log.write ("Message_4009:", exception);
            }
            throw exception;
        }
    }

	/**
	 * Send a message back to the client
	 * @param outputStream Output data stream
	 * @exception Exception
	 */
	public void sendMsg (DataOutputStream outputStream) throws Exception
    {
        try {
            /* Write out the contents of the message according to the Message Descriptor */
            outputStream.writeInt (status);
            // The count precedes the strings so the client knows how many to read.
            outputStream.writeInt (numInfo);
            for (int i=0; i<numInfo; i++)
            {
                // writeUTF throws on a null element.
                outputStream.writeUTF (statusInfo[i]);
            }
        } catch  (Exception exception) {
            if (Log.isLoggingEnabled()) {
                Log.write ("Message_4009:", exception);
            }

            throw exception;
        }
    }

    public String getToggleAction()
    {
        return toggleAction;
    }

}
