package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The request message to toggle the table mapping on or off.
 */

public class Message_4007 extends Message
{
    private int    status;
    private int    numInfo;
    private String[] statusInfo;

    private byte   agentType;
    private String subscriptionName;
    private byte   toggleAction;
    private int    numberOfTables;
    String [] tableOwners;
    String [] tableNames;


    /**
     * Constructor
     */
    public Message_4007 ()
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
            agentType        = inputStream.readByte ();
            subscriptionName = inputStream.readUTF ();
            toggleAction     = inputStream.readByte ();
            numberOfTables   = inputStream.readInt ();

            // A negative count is rejected before anything is allocated. A count of zero is
            // accepted and leaves both table arrays empty rather than null.
            if (numberOfTables < 0) {
                throw new IOException ("Invalid number of tables: " + numberOfTables);
            }

            /* Now read in the table owner and the table name */
            List<String> owners = new ArrayList<String>();
            List<String> names = new ArrayList<String>();
            // For each table the owner comes first and the name second. Reading them in another
            // order would pair each owner with the wrong name.
            for (int i=0; i<numberOfTables ;i++ ) {
                owners.add (inputStream.readUTF ());
                names.add (inputStream.readUTF ());
            }
            // The arrays are built only after every pair has been read. A stream that ends partway
            // leaves the arrays from any earlier read in place, while the scalar fields above are
            // already overwritten.
            tableOwners = owners.toArray (new String[owners.size()]);
            tableNames = names.toArray (new String[names.size()]);
        } catch (Exception exception) {
            // Logged without checking Log.isLoggingEnabled, then rethrown so the caller still sees
            // the failure.
            Log.write ("Message_4007:", exception);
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
        // statusInfo must not be null. Its length fixes how many strings sendMsg writes, and the
        // array is kept by reference, not copied.
        this.numInfo = statusInfo.length;
        this.statusInfo = statusInfo;

        try {
            /* Now find out the length of the message */
            setSize ();
        } catch (Exception exception) {
            if (Log.isLoggingEnabled()) {
                Log.write ("Message_4007:", exception);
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
            // The count goes out before the strings so the client knows how many to read.
            outputStream.writeInt (numInfo);
            for (int i=0; i<numInfo; i++)
            {
                // writeUTF throws on a null element or on a string longer than 65535 bytes once
                // encoded.
                outputStream.writeUTF (statusInfo[i]);
            }
        } catch  (Exception exception) {
            if (Log.isLoggingEnabled()) {
                Log.write ("Message_4007:", exception);
            }

            throw exception;
        }
    }

    public byte getAgentType()
    {
        return agentType;
    }

    public String getSubscriptionName()
    {
        return subscriptionName;
    }

    public byte getToggleAction()
    {
        return toggleAction;
    }

    public int getNumberOfTables()
    {
        // After a complete recMsg this equals the length of both table arrays.
        return numberOfTables;
    }

    public String [] getTableOwners()
    {
        return tableOwners;
    }

    public String [] getTableNames()
    {
        return tableNames;
    }

}
