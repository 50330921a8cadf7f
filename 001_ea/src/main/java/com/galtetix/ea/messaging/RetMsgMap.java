package com.galtetix.ea.messaging;

/** Find return parm class according to message ID.
 *
 */
class RetMsgMap
{
	/**
	 * Pairs a message ID with the class used for its return parameters.
	 */
	public int msgID;
	public Class msgClass;

	public RetMsgMap(int theMsgID, Class cl)
	{
		msgID= theMsgID;
		msgClass= cl;
	}

	public String toString()
	{
		return msgID+" "+msgClass.getName();
	}
}
