/*
 * Parses the binary layout that LogFormat1Writer produces. A header is a magic int and a size int.
 * Each record after it is a one-byte tag, a four-byte size and that many payload bytes. read
 * decodes one record into a DefaultAuditEvent, or returns null for an oversized record so
 * AuditLog.loadLogEvents can drop it and rewrite the file. readEventAndFormat decodes records the
 * same way but returns only the event text. Both work from the stream's current position, so the
 * header must be consumed first.
 */
package com.galtetix.ea.accessmanager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;

public class LogFormat1Reader implements LogReaderIF, LogFormat1IF {

    public LogHeader readHeader(InputStream in) throws IOException {

        DataInputStream din = null;
        if (in instanceof DataInputStream)
            din = (DataInputStream) in;
        else
            din = new DataInputStream(in);

        // A wrong magic means the source is not in this format, and nothing more is read.
        int magic = din.readInt();
        if (magic != MAGIC)
            throw new IOException("The input source is not in proper log file format.");

        int size = din.readInt();
        if (size > 0) {
            throw new IOException("The input source does not have a valid log file header.");
        }
        // LogFormat1Writer always writes a header size of zero, so this normally reads an empty
        // array.
        byte[] content = new byte[size];
        din.readFully(content, 0, size);
        return new LogHeader(magic, content);
    }

    public AuditEventIF read(InputStream in) throws IOException {
        DataInputStream din = null;
        if (in instanceof DataInputStream)
            din = (DataInputStream) in;
        else
            din = new DataInputStream(in);

        // Records with an unknown tag have their payload consumed and are passed over, so the loop
        // moves on to the next record.
        for (;;) {
            // AuditLog.loadLogEvents only calls this while bytes remain, so this exception marks a
            // caller reading past the end.
            if (din.available() == 0)
                throw new IOException("No more events.");

            byte recordTag = din.readByte();
            int size = din.readInt();

            // oversized records are treated as invalid
            if (size > 1000000) {
                // A size of 2,000,000 passes the limit, so all 2,000,000 bytes are skipped and
                // null is returned. The stream then stays aligned on the next record's tag.
                for (int left = size; left > 0; ) {
                    int n = din.skipBytes(left);
                    // skipBytes may return 0 before the end of the stream. Reading one byte forces
                    // progress, or throws EOFException at end of file, which loadLogEvents treats
                    // as corruption.
                    if (n <= 0) {
                        din.readByte();
                        n = 1;
                    }
                    left -= n;
                }
                return null;
            }

            // The whole payload is buffered first, so field parsing below can never read past this
            // record into the next one.
            byte[] bytes = new byte[size];
            din.readFully(bytes, 0, size);

            if (recordTag == RECORD_EVENT || RECORD_EVENT_0 == recordTag) {
                ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
                DataInputStream buf = new DataInputStream(bin);

                int eventID = buf.readInt();
                long timeStamp = buf.readLong();
                String eventSrc = null;
                // Only tag 2 records carry an event source. Tag 1 records go straight from
                // timestamp to OS user.
                if (recordTag == RECORD_EVENT) {
                    eventSrc = buf.readUTF();
                }
                String osUser = buf.readUTF();
                String eaUser = buf.readUTF();
                String agent = buf.readUTF();
                String comment = buf.readUTF();
                AuditImageIF beforeImg = null;
                AuditImageIF afterImg = null;
                try {
                    ObjectInputStream oin = null;

                    // Each image is preceded by a flag byte, and an object stream is opened only
                    // when an image is present.
                    byte hasBefore = buf.readByte();
                    if (hasBefore != 0) {
                        oin = new ObjectInputStream(buf);
                        beforeImg = (AuditImageIF) oin.readObject();
                    } else {
                        beforeImg = null;
                    }
                    byte hasAfter = buf.readByte();
                    if (hasAfter != 0) {
                        // The writer puts one object-stream header before the first image only, so
                        // both images must be read through the same ObjectInputStream.
                        if (oin == null) {
                            oin = new ObjectInputStream(buf);
                        }
                        afterImg = (AuditImageIF) oin.readObject();
                    } else {
                        afterImg = null;
                    }
                } catch (ClassNotFoundException e) {
                    // This IOException is not an EOFException, so in AuditLog.loadLogEvents it
                    // ends the whole load rather than just skipping the record.
                    throw new IOException("Cannot load before/after images: " + e);
                } catch (InvalidClassException e) {

                }

                AuditLogRecord record = new AuditLogRecord(eventID, osUser, eaUser, agent, comment, beforeImg, afterImg);
                // Tag 1 records get the fixed source "NR" in place of the missing field.
                if (recordTag != RECORD_EVENT)
                    eventSrc = "NR";

                return new DefaultAuditEvent(timeStamp, eventSrc, record);
            }
        }
    }

    /* Added for message console interface */
    public String readEventAndFormat(InputStream in) throws IOException {
        DataInputStream din = null;
        if (in instanceof DataInputStream)
            din = (DataInputStream) in;
        else
            din = new DataInputStream(in);

        for (;;) {
            if (din.available() == 0)
                throw new IOException("No more events.");

            byte recordTag = din.readByte();
            int size = din.readInt();
            // Unlike read, there is no size limit here, so the whole declared payload is allocated
            // and read.
            byte[] bytes = new byte[size];
            din.readFully(bytes, 0, size);

            if (recordTag == RECORD_EVENT || RECORD_EVENT_0 == recordTag) {
                ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
                DataInputStream buf = new DataInputStream(bin);

                int eventID = buf.readInt();
                long timeStamp = buf.readLong();
                String eventSrc = null;
                if (recordTag == RECORD_EVENT) {
                    eventSrc = buf.readUTF();
                }
                String osUser = buf.readUTF();
                String eaUser = buf.readUTF();
                String agent = buf.readUTF();
                String comment = buf.readUTF();
                AuditImageIF beforeImg = null;
                AuditImageIF afterImg = null;
                try {
                    ObjectInputStream oin = null;
                    byte hasBefore = buf.readByte();
                    if (hasBefore != 0) {
                        oin = new ObjectInputStream(buf);
                        beforeImg = (AuditImageIF) oin.readObject();
                    } else {
                        beforeImg = null;
                    }
                    byte hasAfter = buf.readByte();
                    if (hasAfter != 0) {
                        if (oin == null) {
                            oin = new ObjectInputStream(buf);
                        }
                        afterImg = (AuditImageIF) oin.readObject();
                    } else {
                        afterImg = null;
                    }
                } catch (ClassNotFoundException e) {
                    throw new IOException("Cannot load before/after images: " + e);
                } catch (InvalidClassException e) {

                }

                AuditLogRecord record = new AuditLogRecord(eventID, osUser, eaUser, agent, comment, beforeImg,
                        afterImg);
                if (recordTag != RECORD_EVENT)
                    eventSrc = "NR";

                DefaultAuditEvent rtn = new DefaultAuditEvent(timeStamp, eventSrc, record);
                // Only the text is returned. For example, event 101 maps to index 101-100-1 = 0 of
                // the user table, giving AUDIT_USER_ACCOUNT_CREATED.
                return rtn.getEventText();
            }
        }
    }

}
