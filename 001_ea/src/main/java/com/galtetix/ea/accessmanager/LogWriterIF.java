/*
 * Declares how a log header and audit events are written to an output stream; both methods may
 * throw IOException.
 */
package com.galtetix.ea.accessmanager;

import java.io.IOException;
import java.io.OutputStream;

public interface LogWriterIF
{

    public abstract void writeHeader(LogHeader logheader, OutputStream out)  throws IOException;

    public abstract void write(AuditEventIF auditeventif, OutputStream out)  throws IOException;
}
