package com.galtetix.ea.online;

/**
 * Raised when a statement does not start with a known command.
 */
public class UnrecognizedCommandException extends CompilationException
{
	public UnrecognizedCommandException(String message)
	{
		super(message);
	}
}
