package com.galtetix.ea.online;

/**
 * Raised when a statement cannot be parsed against its command syntax.
 */
public class CompilationException extends OnlineException
{
	public CompilationException(String message)
	{
		super(message);
	}
}
