package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Message reporting a connection error to the client.
 */
public class Message_5006 extends Message
{
	/* Error codes */	
	public static int AGENT_CONNECTION_LOST = 1;
	/**
	 * These are candidate values for the errorCode argument. They are static but not final, so
	 * they are read at each use rather than fixed at compile time.
	 */
	public static int SERVER_CONNECTION_LOST = 2;
	
    private int    status;
    private int    numInfo;
    private String[] statusInfo;

    private String agentHostName;
    private int    agentPort;
    private int	   errorCode;
    private String errorText;

    /**
     * Constructor
     */
    public Message_5006 ()
    {
        super();
    }

    /**
     * Receive a message from the client
     * @param inputStream Input data stream
     * @exception Exception
     */
    public void recMsg (DataInputStream inputStream) throws Exception
    {
    	/* No parameters are specified */
    }

    /**
     * Build the response message.
     * @param status     Status code
     * @param statusInfo Status information
     * @exception Exception
     */
    public void setReturnMessage (int status, String [] statusInfo, String agentHostName,
			int agentPort, int errorCode, String errorText) throws Exception
    {
        this.status = status;
        // statusInfo must not be null. Its length fixes how many strings sendMsg writes.
        this.numInfo = statusInfo.length;
        this.statusInfo = statusInfo;
        this.agentHostName = agentHostName;
        this.agentPort = agentPort;
        this.errorCode = errorCode;
        this.errorText = errorText;
        
        try {
            /* Now find out the length of the message */
            setSize ();
        } catch (Exception exception) {
            Log.write ("Message_5006:", exception);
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
            /* Write the parts of the message according to the Message Descriptor */
            outputStream.writeInt (status);
            // The count precedes the strings so the client knows how many to read.
            outputStream.writeInt (numInfo);
            for (int i=0; i<numInfo; i++) {
                outputStream.writeUTF (statusInfo[i]);
            }

			/* If we have a success response then add the error details */
			if (status == 0) {
				// The error details are sent only with status 0, so a connection error is reported
				// as a success status carrying an error code and text. On any other status the
				// client receives neither.
				outputStream.writeUTF (agentHostName);
				outputStream.writeInt (agentPort);
				outputStream.writeInt (errorCode);
				outputStream.writeUTF (errorText);
			}
		} catch  (Exception exception) {
            Log.write ("Message_5006:", exception);
            throw exception;
        }
    }
}
