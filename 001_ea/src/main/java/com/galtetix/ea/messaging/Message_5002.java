package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/*
 * Client has sent a request to read the latency field.
 */
public class Message_5002 extends Message
{
    private int     status;
    private int     numInfo;
    private String[] statusInfo;

    private String  agentHostName;
    private int     agentPort;
    private boolean isPerformanceData;
    private String  subscriptionName;
    private boolean thresholdEnabled;
    private LatencyRecord[] latencyRecords;

    /**
     * Constructor
     */
    public Message_5002 ()
    {
        super();
    }

    /**
     * Receive a latency request from the client
     * @param inputStream Input data stream
     * @exception Exception
     */
    public void recMsg (DataInputStream inputStream) throws Exception
    {
        /* No parameters are specified */
    }

    public boolean hasLatencyRecords()
    {
        // latencyRecords is null until setReturnMessage has been called, so calling this earlier
        // throws NullPointerException. An empty array gives false.
        if (latencyRecords.length > 0)
            return true;

        return false;
    }

    /**
     * Build the response message.
     * 
     * @param status Status code
     * @param statusInfo Status information
     * @param subscriptionName Name of subscription
     * @param thresholdEnabled Is threshold setting enabled for the subscription
     * @param latencyRecords latency data details
     * @exception Exception
     */
    public void setReturnMessage (int status, String [] statusInfo, String agentHostName, int agentPort,
    		boolean isPerformanceData, String subscriptionName, boolean thresholdEnabled, 
    		LatencyRecord[] latencyRecords) throws Exception
    {
        this.status        = status;
        // statusInfo must not be null. Its length fixes how many strings sendMsg writes.
        this.numInfo       = statusInfo.length;
        this.statusInfo    = statusInfo;
        this.agentHostName = agentHostName;
        this.agentPort     = agentPort;
        this.isPerformanceData = isPerformanceData;
        this.subscriptionName  = subscriptionName;
        this.thresholdEnabled  = thresholdEnabled;
        // The record array is kept by reference, not copied.
        this.latencyRecords    = latencyRecords;

        try {
            /* Now find out the length of the message */
            setSize ();
        } catch (Exception exception) {
            Log.write ("Message_5002:", exception);
            throw exception;
        }
    }

    /**
     * Send a message back to the client
     * 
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
                // The subscription details and records follow only when status is 0. On success,
                // latencyRecords and the strings must be non-null.
                outputStream.writeUTF (agentHostName);
                outputStream.writeInt (agentPort);
                outputStream.writeBoolean (isPerformanceData);
                outputStream.writeUTF (subscriptionName);
                outputStream.writeBoolean (thresholdEnabled);

                //Get the size of latencyRecords
                outputStream.writeInt (latencyRecords.length);

                //Send each record to the client
                for (int i=0; i<latencyRecords.length; i++) {
                    // Each record is written as a UTF file name, three longs of 8 bytes each and
                    // one int of 4 bytes. A 10-character ASCII name therefore takes 2 + 10 + 24 +
                    // 4 = 40 bytes.
                    outputStream.writeUTF (latencyRecords[i].getLatencyLogFileName());
                    outputStream.writeLong (latencyRecords[i].getLatencyValue());
                    outputStream.writeLong (latencyRecords[i].getLatencyApplyTimestamp());
                    outputStream.writeLong (latencyRecords[i].getThresholdValue());
                    outputStream.writeInt  (latencyRecords[i].getThresholdState());
                }
            }
        } catch  (Exception exception) {
            Log.write ("Message_5002:", exception);
            throw exception;
        }
    }
}
