/*
 * Declares how a log header and audit events are read from an input stream, both possibly throwing
 * IOException.
 */
package com.galtetix.ea.accessmanager;

import java.io.IOException;
import java.io.InputStream;

public interface LogReaderIF
{

    public abstract LogHeader readHeader(InputStream in) throws IOException;

    public abstract AuditEventIF read(InputStream in) throws IOException;
}
