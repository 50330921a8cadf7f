package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Client has sent a request to start a new MONITOR connection.
 */

public class Message_5001 extends Message
{
    private int    status;
    private int    numInfo;
    private String[] statusInfo;

    private String agentHostName;
    private int    agentPort;
    private boolean isPerformanceData;
    private String subscriptionName;
    private String subscriptionState;
    private String subscriptionStatus;

    /**
     * Constructor
     */
    public Message_5001 ()
    {
        super();
    }

    /**
     * Receive a start connection message from the client
     * @param inputStream Input data stream
     * @exception Exception
     */
    public void recMsg (DataInputStream inputStream) throws Exception
    {
		/* Connect to a MONITOR agent so no parameters are specified */
    }

    /**
     * Build the response message.
     * @param status     Status code
     * @param statusInfo Status information
     * @exception Exception
     */
    public void setReturnMessage (int status, String [] statusInfo, String agentHostName, int agentPort,
    		boolean isPerformanceData, String subscriptionName, String subscriptionState, String subscriptionStatus) throws Exception
    {
        this.status = status;
        // statusInfo must not be null. The subscription details are stored for every status, but
        // sendMsg writes them only when status is 0.
        this.numInfo = statusInfo.length;
        this.statusInfo = statusInfo;
        this.agentHostName = agentHostName;
        this.agentPort = agentPort;
        this.isPerformanceData = isPerformanceData;
        this.subscriptionName = subscriptionName;
        this.subscriptionState = subscriptionState;
        this.subscriptionStatus = subscriptionStatus;

        try {
            /* Now find out the length of the message */
            setSize ();
        } catch (Exception exception) {
            Log.write ("Message_5001:", exception);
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
				// These fields follow only when status is 0. On any other status the reply ends
				// after the info strings, so the client must check status before reading further.
				// On success, all four strings must be non-null or writeUTF throws.
				outputStream.writeUTF (agentHostName);
				outputStream.writeInt (agentPort);
				// The boolean takes one byte on the wire.
				outputStream.writeBoolean (isPerformanceData);
				outputStream.writeUTF (subscriptionName);
				outputStream.writeUTF (subscriptionState);
				outputStream.writeUTF (subscriptionStatus);
			}
		}
        catch  (Exception exception) {
            Log.write ("Message_5001:", exception);
            throw exception;
        }
    }
}
