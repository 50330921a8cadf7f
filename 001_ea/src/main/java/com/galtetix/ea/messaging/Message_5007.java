package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Message carrying the lock details of a subscription.
 */
public class Message_5007 extends Message
{
    private int    status;
    private int    numInfo;
    private String[] statusInfo;

    private String agentType;
    private String agentHostName;
    private int    agentPort;
    private String subscriptionName;
    private String lockUserName;
    private byte   lockState;

    /**
     * Constructor
     */
    public Message_5007 ()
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
    public void setReturnMessage (int status, String [] statusInfo, String agentType,
			String agentHostName, int agentPort, String subscriptionName,
			String lockUserName, byte lockState) throws Exception
    {
        this.status = status;
        // statusInfo must not be null. Its length fixes how many strings sendMsg writes.
        this.numInfo = statusInfo.length;
        this.statusInfo = statusInfo;
        this.agentType = agentType;
        this.agentHostName = agentHostName;
        this.agentPort = agentPort;
        this.subscriptionName = subscriptionName;
        this.lockUserName = lockUserName;
        this.lockState = lockState;
        
        try {
            /* Now find out the length of the message */
            setSize ();
        } catch (Exception exception) {
            Log.write ("Message_5007:", exception);
            throw exception;
        }
    }

	/* (non-Javadoc)
	 * @see com.galtetix.ea.messaging.Message#sendMsg(java.io.DataOutputStream)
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

            /* If we have a success response then add the subscription lock details */
			if (status == 0) {
			    // Unlike Message_5003 to Message_5005, agent type is written before host and port
			    // here.
			    outputStream.writeUTF (agentType);
			    outputStream.writeUTF (agentHostName);
			    outputStream.writeInt (agentPort);
			    outputStream.writeUTF (subscriptionName);
			    outputStream.writeUTF (lockUserName);
			    // write(int) sends only the low 8 bits, so this is one byte on the wire. A
			    // lockState of -1 goes out as 0xFF.
			    outputStream.write (lockState);
			}
		} catch  (Exception exception) {
            Log.write ("Message_5007:", exception);
            throw exception;
        }
    }
}
