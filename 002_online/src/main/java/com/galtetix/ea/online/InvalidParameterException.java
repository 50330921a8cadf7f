package com.galtetix.ea.online;

/**
 * Raised when a token does not match the syntax item expected at its place.
 */
public class InvalidParameterException extends CompilationException
{
	public InvalidParameterException(String message)
	{
		super(message);
	}
}
