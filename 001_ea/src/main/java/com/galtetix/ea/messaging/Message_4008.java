package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The request message carrying a set of statistic ids for a subscription table.
 */

public class Message_4008 extends Message
{
    private int    status;
    private int    numInfo;
    private String[] statusInfo;

    private byte   agentType;
    private byte   contextObjectType;
    private String subscriptionName;
    private String tableOwner;
    private String tableName;
    private int    numberOfStats;
    private int [] statIds;

    /**
     * Constructor
     */
    public Message_4008 ()
    {
        super();
    }

    /**
     * Receive the message from the client
     * @param inputStream Input data stream
     * @exception Exception
     */
    public void recMsg (DataInputStream inputStream) throws Exception
    {
        try {

            /* First read in the different components of the message */

            agentType         = inputStream.readByte ();
            // Wire order is agent type, context object type, subscription, owner, name, then the
            // stat count. The client must send the fields in exactly this order.
            contextObjectType = inputStream.readByte ();
            subscriptionName  = inputStream.readUTF ();
            tableOwner        = inputStream.readUTF ();
            tableName         = inputStream.readUTF ();
            numberOfStats     = inputStream.readInt ();

            // A negative count is rejected before any ids are read. Zero is accepted and yields an
            // empty, non-null statIds array.
            if (numberOfStats < 0) {
                throw new IOException ("Invalid number of stats: " + numberOfStats);
            }

            /* Now read in the stat ids */
            List<Integer> ids = new ArrayList<Integer>();
            // The ids are collected in a list first, so a stream that ends partway never replaces
            // the previous statIds.
            for (int i=0; i<numberOfStats ;i++ ) {
                ids.add (Integer.valueOf (inputStream.readInt ()));
            }
            // The array is sized from the list. Once the loop finishes, its length equals
            // numberOfStats.
            statIds = new int[ids.size()];
            for (int i=0; i<statIds.length ;i++ ) {
                statIds[i] = ids.get (i).intValue ();
            }
        } catch (Exception exception) {
            // Logged without checking Log.isLoggingEnabled, then rethrown to the caller.
            Log.write ("Message_4008:", exception);
            throw exception;
        }
    }

    /**
     * Return the subscription name
     * 
     * @return subscription name
     */
    public String getSubscriptionName()
    {
        return subscriptionName;
    }

    /**
     * Return the agent type
     * 
     * @return agent type
     */
    public byte getAgentType()
    {
        return agentType;
    }

    /**
     * Return the context object type
     * 
     * @return context object type
     */
    public byte getContextObjectType()
    {
        return contextObjectType;
    }

        /**
     * Return the table owner
     * 
     * @return table owner
     */
    public String getTableOwner()
    {
        return tableOwner;
    }

    /**
     * Return the table name
     * 
     * @return table name
     */
    public String getTableName()
    {
        return tableName;
    }

    /**
     * Return the number of stat ids in the list
     * 
     * @return number of stat ids
     */
    public int getNumberOfStats()
    {
        return numberOfStats;
    }

    /**
     * Return the stat ids
     * 
     * @return stat ids
     */
    public int [] getStatIds()
    {
        // This is the internal array itself. Changes made by a caller are visible through this
        // message.
        return statIds;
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
                Log.write ("Message_4008:", exception);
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
            // The count precedes the strings so the client knows how many follow.
            outputStream.writeInt (numInfo);
            for (int i=0; i<numInfo; i++)
            {
                outputStream.writeUTF (statusInfo[i]);
            }
        } catch  (Exception exception) {
            if (Log.isLoggingEnabled()) {
                Log.write ("Message_4008:", exception);
            }

            throw exception;
        }
    }
}
