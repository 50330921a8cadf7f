package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.LocalizedException;

import java.io.DataInputStream;

/**
 * Used in outgoing message flow to parse a GroupMsg without actually converting to objects.
 */
public class OutgoingGroupMsg extends GroupMsg {

    @Override
    public void recMsg(DataInputStream in) throws Exception {

        numOfMsgUnit = in.readInt();

        if (numOfMsgUnit < 0)
            throw new LocalizedException("INVALID_MESSAGE_COUNT",
                Integer.toString(numOfMsgUnit));

        msgUnits = new MsgUnit[numOfMsgUnit];
        for (int i = 0; i < numOfMsgUnit; i++) {
            MsgHeader h = new MsgHeader(in);
            msgUnits[i] = new MsgUnit(h, null);

            // skip the message data
            in.skipBytes(h.msgLen);
        }

        initialized = true;
    }
}
