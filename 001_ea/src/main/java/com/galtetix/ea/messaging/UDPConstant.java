/*
 * Shared values for the datagram messages: a receive buffer size, header values, initiator types,
 * message IDs, an ack type, a default port and an ID byte array.
 */
package com.galtetix.ea.messaging;

public class UDPConstant 
{
    public static int MAXIMUM_MESSAGE_SIZE  = 1036;
    /**
     * Matches the bytes UDPHeader reads, which are seven ints, two longs and sixteen ID bytes: 28
     * + 16 + 16 = 60.
     */
    public static final int HEADER_LENGTH = 60;
    public static final int HEADR_VERSION = 2;
    //initiator type
    public static final int ACCESS_BROADCASTER = 16;
    public static final int REPLICATION_AGENT = 17;
    
    // Message ID
    public static final int UDP_REQUEST_REGISTER = 4001;
    public static final int UDP_REGISTER_AGENT = 4101;
    public static final int UDP_UPDATE_AGENT_STATUS = 4103;
    public static final int UDP_ACKNOWLEDGEMENT = 4301;


    public static final int UDP_RECEIVED_ACK = 1;

    public static final int DEFAULT_AGENT_LISTENER_PORT = 2222;

    public static final byte[] ENCRYPTED_ID = {0, (byte)'D', 0, (byte)'A', 0, (byte)'T', 0, (byte)'A', 0, (byte)'M', 0, (byte)'I', 0, (byte)'R', 0, (byte)'R'};
}
