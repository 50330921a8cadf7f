package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Client has sent a request to read the error and warning count statistics field.
 */
public class Message_5005 extends Message
{
    private int    status;
    private int    numInfo;
    private String[] statusInfo;

    private String agentHostName;
    private int    agentPort;
    private String agentType;
    private String subscriptionName;
	private int	   errorCount;
	private int	   warningCount;

    /**
     * Constructor
     */
    public Message_5005 ()
    {
        super();
    }

    /**
     * Receive an error and warning count request from the client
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
			int agentPort, String agentType, String subscriptionName,
			int errorCount, int warningCount) throws Exception
    {
        this.status = status;
        // statusInfo must not be null. Its length fixes how many strings sendMsg writes.
        this.numInfo = statusInfo.length;
        this.statusInfo = statusInfo;
        this.agentHostName = agentHostName;
        this.agentPort = agentPort;
        this.agentType = agentType;
        this.subscriptionName = subscriptionName;
        this.errorCount = errorCount;
        this.warningCount = warningCount;
        
        try {
            /* Now find out the length of the message */
            setSize ();
        } catch (Exception exception) {
            Log.write ("Message_5005:", exception);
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

			/* If we have a success response then add the subscription details */
			if (status == 0) {
				// These fields follow only when status is 0. On success, the three strings must be
				// non-null or writeUTF throws.
				outputStream.writeUTF (agentHostName);
				outputStream.writeInt (agentPort);
				outputStream.writeUTF (agentType);
				outputStream.writeUTF (subscriptionName);
				// Both counts go out as 4-byte ints, errors before warnings.
				outputStream.writeInt (errorCount);
				outputStream.writeInt (warningCount);
			}
		} catch  (Exception exception) {
            Log.write ("Message_5005:", exception);
            throw exception;
        }
    }
}
