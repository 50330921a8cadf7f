package com.galtetix.ea.online;

/**
 * Raised when an online action cannot go on; it ends the session.
 */
public class ExecutionException extends OnlineException
{
	public ExecutionException(String message)
	{
		super(message, true);
	}
}
