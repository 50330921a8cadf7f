/*
 * Holds one message's ID, correlator, detail and a byte buffer whose first msgSize bytes are its
 * content.
 */
package com.galtetix.ea.accessserver.monitoragent;

public class CommMsgRequest {

   public int id = 0;
   public int correlator = CommMsgDefinition.UNDEFINED_CORRELATOR;
   public CommDetail detail = null;
   public byte[] msgBuffer = null;
   public int msgSize = 0;

    /**
     * id, msgBuffer and msgSize keep their values.
     */
    public void reset()
    {
        correlator = CommMsgDefinition.UNDEFINED_CORRELATOR;
        detail     = null;
    }

   public byte[] getMsgBuffer() {
       if( msgSize == 0 )
       {
           return null;
       }
       // Copies only the first msgSize bytes, for example 4 of a 16-byte buffer; msgBuffer must be
       // at least that long.
       byte[] tempByte = new byte[msgSize];
       System.arraycopy( msgBuffer, 0, tempByte, 0, msgSize );
       return tempByte;
   }

}
