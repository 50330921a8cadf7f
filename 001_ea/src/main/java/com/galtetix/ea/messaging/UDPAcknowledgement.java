/*
 * Builds an outgoing acknowledgement datagram as fourteen named parameters: the header values and
 * the ID bytes, then the ack type, the ID of the message received, a details text and a port.
 */
package com.galtetix.ea.messaging;

public class UDPAcknowledgement extends UDPoutMessage
{
    public UDPAcknowledgement(int msgLen,
                           int headerLen, 
                           int headerVersion, 
                           int msgID, 
                           int initiatorType,
                           int asInstance,
                           long asTimeStamp,
                           int agentInstance,
                           long agentTimeStamp,
                           byte[] encryptedID,
                           int ackType,
                           int msgIdReceived,
                           String details,
                           int port) {
           super("p1 p2 p3 p4 p5 p6 p7 p8 p9 p10 p11 p12 p13 p14");
           setParameter("p1", msgLen);
           setParameter("p2", headerLen);
           setParameter("p3", headerVersion);
           setParameter("p4", msgID);
           setParameter("p5", initiatorType);
           setParameter("p6", asInstance);
           setParameter("p7", asTimeStamp);           
           setParameter("p8", agentInstance);
           setParameter("p9", agentTimeStamp);
           // Each ID byte is wrapped as its own element so the array can be stored as one
           // parameter; a null encryptedID throws NullPointerException.
           MsgElement[] ids = new MsgByteElement[encryptedID.length];
           for (int i = 0; i < ids.length; ++i) {
               ids[i] = new MsgByteElement(encryptedID[i]);
           }
           setParameter("p10", ids);
           setParameter("p11", ackType);
           setParameter("p12", msgIdReceived);
           setParameter("p13", details);
           setParameter("p14", port);
           
           // p1 is overwritten with getSize() only after every other parameter is set, so the
           // msgLen argument holds only until this point.
           setParameter("p1", getSize());   
    }
}
