package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Client has sent a request to read the snapshot statistics field.
 */
public class Message_5003 extends Message
{
    private int    status;
    private int    numInfo;
    private String[] statusInfo;

    private String agentHostName;
    private int    agentPort;
    private String agentType;
    private String subscriptionName;
    private String logName;
    private MonitorAgentRecord[] snapshotRecords;

    /**
     * Constructor
     */
    public Message_5003 ()
    {
        super();
    }

    /**
     * Receive a snapshot request from the client
     * @param inputStream Input data stream
     * @exception Exception
     */
    public void recMsg (DataInputStream inputStream) throws Exception
    {
    	/* No parameters are specified */
    }

    public boolean hasSnapshotRecords ()
    {
    	// snapshotRecords is null until setReturnMessage has been called, so calling this earlier
    	// throws NullPointerException. An empty array gives false.
    	if (snapshotRecords.length > 0) {
    		return true;
    	}

    	return false;
    }

    /**
     * setReturnMessage assigns this field again, so a value set here survives only if the same
     * value is passed there.
     */
    public void setSubscriptionName (String subscriptionName)
    {
    	this.subscriptionName = subscriptionName;
    }
    
    /**
     * setReturnMessage assigns this field again, so a value set here survives only if the same
     * value is passed there.
     */
    public void setLogName (String logName)
    {
    	this.logName = logName;
    }

    /**
     * Build the response message.
     * @param status     Status code
     * @param statusInfo Status information
     * @exception Exception
     */
    public void setReturnMessage (int status, String [] statusInfo, String agentHostName,
			int agentPort, String agentType, String subscriptionName, String logName,
			MonitorAgentRecord[] snapshotRecords) throws Exception
    {
        this.status = status;
        // statusInfo must not be null. Its length fixes how many strings sendMsg writes.
        this.numInfo = statusInfo.length;
        this.statusInfo = statusInfo;
        this.agentHostName = agentHostName;
        this.agentPort = agentPort;
        this.agentType = agentType;
        this.subscriptionName = subscriptionName;
        this.logName = logName;
        this.snapshotRecords = snapshotRecords;
        
        try {
            /* Now find out the length of the message */
            setSize ();
        } catch (Exception exception) {
            Log.write ("Message_5003:", exception);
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
            outputStream.writeInt (numInfo);
            for (int i=0; i<numInfo; i++) {
                outputStream.writeUTF (statusInfo[i]);
            }

			/* If we have a success response then add the subscription details */
			if (status == 0) {
				// These fields follow only when status is 0. Host comes before port, and the
				// record count comes last, just before the pairs.
				outputStream.writeUTF (agentHostName);
				outputStream.writeInt (agentPort);
				outputStream.writeUTF (agentType);
				outputStream.writeUTF (subscriptionName);
				outputStream.writeUTF (logName);
				outputStream.writeInt (snapshotRecords.length);

                /* Add all the snapshot statistics */
                for (int i=0; i<snapshotRecords.length; i++) {
                    // Each record goes out as a name followed by a value. writeUTF throws if
                    // either is null.
                    outputStream.writeUTF (snapshotRecords[i].getFieldName ());
                    outputStream.writeUTF (snapshotRecords[i].getFieldValue ());
                }
			}
		} catch  (Exception exception) {
            Log.write ("Message_5003:", exception);
            throw exception;
        }
    }
}
