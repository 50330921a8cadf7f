/*
 * Builds an outgoing register-request datagram as twelve named parameters: the header values and
 * the ID bytes, then a host name and a port.
 */
package com.galtetix.ea.messaging;

public class UDPRequestRegister extends UDPoutMessage
{
    public UDPRequestRegister(int msgLen,
                           int headerLen, 
                           int headerVersion, 
                           int msgID, 
                           int initiatorType,
                           int asInstance,
                           long asTimeStamp,
                           int agentInstance,
                           long agentTimeStamp,
                           byte[] encryptedID,
                           String host,
                           int port) {
           super("p1 p2 p3 p4 p5 p6 p7 p8 p9 p10 p11 p12");
           setParameter("p1", msgLen);
           setParameter("p2", headerLen);
           setParameter("p3", headerVersion);
           setParameter("p4", msgID);
           setParameter("p5", initiatorType);
           setParameter("p6", asInstance);
           setParameter("p7", asTimeStamp);           
           setParameter("p8", agentInstance);
           setParameter("p9", agentTimeStamp);
           // Each ID byte becomes its own element so the whole array fits in one parameter.
           MsgElement[] ids = new MsgByteElement[encryptedID.length];
           for (int i = 0; i < ids.length; ++i) {
               ids[i] = new MsgByteElement(encryptedID[i]);
           }
           setParameter("p10", ids);
           setParameter("p11", host);
           setParameter("p12", port);

           // p1 is reset from getSize() after all twelve parameters are set, which replaces the
           // msgLen argument passed in.
           setParameter("p1", getSize());   
    }
}
