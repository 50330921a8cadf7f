package com.galtetix.ea.online;

/**
 * Base of the online console exceptions. An exception that requires an exit ends the session;
 * the others are reported and the session goes on.
 */
public class OnlineException extends Exception
{
	/**
	 * When set, every online exception ends the session (used by the compile mode).
	 */
	private static boolean s_ExitFlag = false;

	private boolean m_Exit;

	public OnlineException(String message)
	{
		this(message, false);
	}

	public OnlineException(String message, boolean exit)
	{
		super(message);
		m_Exit = exit;
	}

	public static void setExitFlag(boolean exit)
	{
		s_ExitFlag = exit;
	}

	/**
	 * Return true when the session must end after this exception.
	 */
	public boolean isExit()
	{
		return m_Exit || s_ExitFlag;
	}
}
