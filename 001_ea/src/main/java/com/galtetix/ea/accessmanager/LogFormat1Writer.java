/*
 * Serializes audit events into the layout LogFormat1Reader parses. writeHeader emits the magic and
 * a zero header size. write encodes each event into a memory buffer through streamEvent, then
 * writeRecord prefixes it with tag 2 and the buffer length.
 */
package com.galtetix.ea.accessmanager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class LogFormat1Writer implements LogWriterIF, LogFormat1IF {

    public void writeHeader(LogHeader header, OutputStream out) throws IOException {
        int magic = header.getMagic();
        // The magic is written high byte first, matching DataInputStream.readInt in the reader.
        // Only the magic is taken from the header.
        out.write(magic >>> 24 & 0xFF);
        out.write(magic >>> 16 & 0xFF);
        out.write(magic >>> 8 & 0xFF);
        out.write(magic >>> 0 & 0xFF);
        // A zero header content size.
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(0);
    }

    public void write(AuditEventIF event, OutputStream out) throws IOException {

        // Buffering the payload in memory lets its exact length be written before it.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        streamEvent(event, new DataOutputStream(bout));
        writeRecord(RECORD_EVENT, bout, out);
    }

    // 1-byte record ID
    // 4-byte int: content size
    // content
    protected void writeRecord(int recordID, ByteArrayOutputStream src, OutputStream dest) throws IOException {
        dest.write(recordID);
        int size = src.size();
        // A payload of 300 bytes gives the size bytes 00 00 01 2C.
        dest.write(size >>> 24 & 0xFF);
        dest.write(size >>> 16 & 0xFF);
        dest.write(size >>> 8 & 0xFF);
        dest.write(size >>> 0 & 0xFF);
        src.writeTo(dest);
    }

    protected void streamEvent(AuditEventIF event, DataOutputStream out) throws IOException {
        ObjectOutputStream oout = null;

        out.writeInt(event.getEventID());
        out.writeLong(event.getTimeStamp());
        // The source is always written because every record gets tag 2. writeUTF rejects strings
        // encoding to more than 65535 bytes.
        out.writeUTF(event.getEventSource());
        out.writeUTF(event.getOSUserID());
        out.writeUTF(event.getEAUserID());
        out.writeUTF(event.getAgentName());
        out.writeUTF(event.getComment());

        AuditImageIF img = event.getBeforeImage();
        out.writeByte((byte) ((img != null) ? 1 : 0));
        if (img != null) {
            // The object stream is created lazily and reused for the after image, which the reader
            // mirrors.
            oout = new ObjectOutputStream(out);
            oout.writeObject(img);
        }

        img = event.getAfterImage();
        out.writeByte((byte) ((img != null) ? 1 : 0));
        if (img != null) {
            if (oout == null)
                oout = new ObjectOutputStream(out);
            oout.writeObject(img);
        }
    }

}
