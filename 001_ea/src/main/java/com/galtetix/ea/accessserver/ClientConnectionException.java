package com.galtetix.ea.accessserver;

/**
 * This class contains exception information related to errors during client
 * connection processing.  For example, if it is detected that the client
 * is not available during message processing, an exception is thrown with a
 * reference to the ClientConnectionException exception type.
 */

public class ClientConnectionException extends Exception
{
    public ClientConnectionException(String s)
    {
        super(s);
    }
}
