/*
 * Serves an audit-log query. recMsg reads a start time, an end time and a report type.
 * processResponse enumerates the current AuditLog over that range and keeps only events whose type
 * equals the report type. sendMsg writes each kept event's fixed fields, then flattens its before
 * and after images into string key/value maps. A switch on the event ID picks the helper that
 * builds each map: user, agent access, agent or user policy. The call order is recMsg, then
 * processResponse, then sendMsg, which relies on the events array that setReturnMessage stores.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessmanager.Agent;
import com.galtetix.ea.accessmanager.AgentAccess;
import com.galtetix.ea.accessmanager.AuditEventIF;
import com.galtetix.ea.accessmanager.AuditImageIF;
import com.galtetix.ea.accessmanager.AuditLog;
import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.LocalizedErrorMessage;
import com.galtetix.ea.accessserver.UserPolicy;
import com.galtetix.ea.accessserver.UserPolicySetting;
import com.galtetix.ea.accessserver.common.Constants;
import com.galtetix.ea.accessserver.common.Log;
import com.galtetix.ea.accessserver.common.Utilities;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;

public class Message_921   extends Message
{
	private int            status;
	private int            numInfo;
	private String[]       statusInfo;
	private long           startTime;
	private long           endTime;
	private int            reportType;
	/**
	 * Events chosen by processResponse; it is never null, because it starts as an empty array.
	 */
	private AuditEventIF[] events;


	public Message_921(DataInputStream msgIn)
	throws Exception
	{
		super(msgIn);
	}

	public void processResponse(MsgHeader msgH, User user)
	throws Exception
	{
		String         failureReason = null;
		// This empty default means sendMsg writes a count of 0, instead of failing, when the log
		// is empty or nothing matches.
		AuditEventIF[] events = new AuditEventIF[0];

		try
		{
			AuditLog    currentLog    = AuditLog.getCurrentLog();
			long        startingDate  = this.getStartTime();
			long        endDate       = this.getEndTime();
			int         reportType    = this.getReportType();
			Enumeration logEnum       = currentLog.enumerate(startingDate, endDate, false);

			// The events are skipped when there is no enumeration or when the log's first event
			// time is 0, so the empty array is kept.
			if (   (logEnum != null)
			    && (currentLog.getFirstEventTime() != 0) )
			{
				ArrayList eventList = new ArrayList();

				while (logEnum.hasMoreElements())
				{
					AuditEventIF ev = (AuditEventIF) logEnum.nextElement();

					// Filtering is by exact type equality. With reportType 3, an event of type 3
					// is kept and one of type 4 is dropped.
					if (ev.getEventType() == reportType)
					{
						eventList.add(ev);
					}
				}

				int numEvents = eventList.size();

				if (numEvents > 0)
				{
					events = new AuditEventIF[numEvents];

					// The copy keeps the enumeration order, and sendMsg writes events in that same
					// order.
					for (int i = 0; i < numEvents; i++)
					{
						events[i] = (AuditEventIF) eventList.get(i);
					}
				}

			} // if (   (logEnum != null)
			  //     && (currentLog.getFirstEventTime() != 0) )

		} // try
		catch (Exception e)
		{
			Log.write("Exception in Message_921->processResponse:", e);

			String error = e.getMessage();

			if (error == null)
			{
				error = new LocalizedErrorMessage("UNKNOWN").getError(user);
			}

			LocalizedErrorMessage message = new LocalizedErrorMessage("ERROR_GET_LOG_EVENTS", error);

			failureReason = message.getError(user);
		}

		if (failureReason != null)
		{
			// A failure reply still carries the events array, but sendMsg writes it only for
			// status 0.
			setReturnMessage(1, new String[] { failureReason }, events);
		}
		else
		{
			setReturnMessage(0, new String[] { "" }, events);
		}

		msgH.msgType = -msgH.msgType;
		msgH.msgLen  = this.getSize();
	}


	public void recMsg(DataInputStream msgIn)
	throws Exception
	{
		try
		{
			// These reads must follow the client's write order: two longs and then an int, 20
			// bytes in all.
			startTime  = msgIn.readLong();
			endTime    = msgIn.readLong();
			reportType = msgIn.readInt();
		}
		catch (Exception e)
		{
			Log.write("Message_921:", e);
			throw e;
		}
	}


	public void setReturnMessage(int            status,
	                             String[]       statusInfo,
	                             AuditEventIF[] events)
	throws Exception
	{
		this.status     = status;
		this.numInfo    = statusInfo.length;
		this.statusInfo = statusInfo;
		this.events     = events;

		// Compute the size of this message
		//
		try
		{
			this.setSize();
		}
		catch (Exception e)
		{
			Log.write("Message_921:", e);
			throw e;
		}
	}


	public void sendMsg(DataOutputStream msgOut)
	throws Exception
	{
		try
		{
			msgOut.writeInt(status);
			msgOut.writeInt(numInfo);

			for (int i = 0; i < numInfo; i++)
			{
				msgOut.writeUTF(statusInfo[i]);
			}

			if (status == 0)
			{
				// Each event is written as two ints, a long and six UTF strings, followed by the
				// before map and then the after map, each as a count and its pairs.
				msgOut.writeInt(events.length);
				for (int i = 0; i < events.length; i++)
				{
					msgOut.writeInt (events[i].getEventID());
					msgOut.writeInt (events[i].getEventType());
					msgOut.writeLong(events[i].getTimeStamp());
					msgOut.writeUTF (events[i].getEventSource());
					msgOut.writeUTF (events[i].getOSUserID());
					msgOut.writeUTF (events[i].getEAUserID());
					msgOut.writeUTF (events[i].getEventText());
					msgOut.writeUTF (events[i].getAgentName());
					msgOut.writeUTF (events[i].getComment());

					// Get the property objects for the 'before' and 'after' images
					//
					HashMap beforeProperties = new HashMap();
					HashMap afterProperties  = new HashMap();
					AuditImageIF before = events[i].getBeforeImage();
					AuditImageIF after  = events[i].getAfterImage();

					// The switch uses the event ID, not the event type that the filter above used.
					switch (events[i].getEventID())
					{

					case AuditEventIF.AUDIT_USER_ACCOUNT_CREATE:
						if (after != null)
						{
							// The image is cast to the type implied by the event ID. A mismatch
							// throws ClassCastException, which the outer catch logs and rethrows.
							afterProperties = getUserPropertyHashMap( (User) after);
						}
						break;

					case AuditEventIF.AUDIT_USER_ACCOUNT_DELETE:
						if (before != null)
						{
							beforeProperties = getUserPropertyHashMap( (User) before);
						}
						break;

					case AuditEventIF.AUDIT_USER_ACCOUNT_MODIFY:
						if (before != null)
						{
							beforeProperties = getUserPropertyHashMap( (User) before);
						}
						if (after != null)
						{
							afterProperties = getUserPropertyHashMap( (User) after);
							// AGENT_ACCESS_CHANGED is added only when both images exist, because
							// the comparison needs both.
							if (before != null)
							{
								afterProperties.put("AGENT_ACCESS_CHANGED",
								                    Boolean.toString(isAgentAccessChanged( (User) before,
								                                                            (User) after)));
							}
						}
						break;

					case AuditEventIF.AUDIT_USER_ACCOUNT_ADD_AGENT_ACCESS:
					// Adding and deleting agent access fall through to the same handling, so both
					// images are flattened as whole users.
					case AuditEventIF.AUDIT_USER_ACCOUNT_DELETE_AGENT_ACCESS:
						if (before != null)
						{
							beforeProperties = getUserPropertyHashMap( (User) before);
						}
						if (after != null)
						{
							afterProperties = getUserPropertyHashMap( (User) after);
						}
						break;

					case AuditEventIF.AUDIT_USER_ACCOUNT_MODIFY_AGENT_ACCESS:
						// Agent access of the event's agent, with a password-changed flag on the 'after' image
						String agentName = events[i].getAgentName();
						// This stays null when there is no before image or no access entry for
						// that agent, so the after map then has no PASSWORD_CHANGED key.
						String oldDatabasePassword = null;
						if (before != null)
						{
							beforeProperties = getAgentAccessPropertyHashMap( (User) before,
							                                                  agentName,
							                                                  null);
							AgentAccess beforeAccess = ( (User) before).getAgentAccess(agentName);
							if (beforeAccess != null)
							{
								oldDatabasePassword = beforeAccess.getDBPassword();
							}
						}
						if (after != null)
						{
							afterProperties = getAgentAccessPropertyHashMap( (User) after,
							                                                 agentName,
							                                                 oldDatabasePassword);
						}
						break;

					case AuditEventIF.AUDIT_AGENT_MODIFY:
						if (before != null)
						{
							beforeProperties = getAgentPropertyHashMap( (Agent) before);
						}
						if (after != null)
						{
							afterProperties = getAgentPropertyHashMap( (Agent) after);
						}
						break;

					case AuditEventIF.AUDIT_POLICY_MODIFY_LOG_OPTION:
					// Both policy events flatten the images as UserPolicy settings.
					case AuditEventIF.AUDIT_POLICY_SECURITY_CHANGED:
						if (before != null)
						{
							beforeProperties = getUserPolicyPropertyHashMap( (UserPolicy) before);
						}
						if (after != null)
						{
							afterProperties = getUserPolicyPropertyHashMap( (UserPolicy) after);
						}
						break;

					}

					// Write the property count and key/value pairs of each image
					//
					msgOut.writeInt(beforeProperties.size());
					// Pairs come out in HashMap iteration order, which is not the insertion order,
					// so the receiver must match values by key rather than by position.
					if (beforeProperties.size() > 0)
					{
						// Write the 'before image' property data out
						Set    beforeKeySet = beforeProperties.keySet();
						// Keys and values are cast to String; the helper methods fill the maps
						// only through String keys and string conversions.
						Object[] beforeKeys = beforeKeySet.toArray();
						for (int j = 0; j < beforeKeys.length; j++)
						{
							msgOut.writeUTF( (String) beforeKeys[j]);
							msgOut.writeUTF( (String) beforeProperties.get(beforeKeys[j]));
						}
					}

					msgOut.writeInt(afterProperties.size());
					if (afterProperties.size() > 0)
					{
						// Write the 'after image' property data out
						Set    afterKeySet = afterProperties.keySet();
						Object[] afterKeys = afterKeySet.toArray();
						for (int j = 0; j < afterKeys.length; j++)
						{
							msgOut.writeUTF( (String) afterKeys[j]);
							msgOut.writeUTF( (String) afterProperties.get(afterKeys[j]));
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.write("Message_921:", e);
			throw e;
		}
	}


	/**
	 * Flattens an agent into 14 string entries, with numeric fields written as decimal text.
	 */
	public HashMap getAgentPropertyHashMap(Agent agent)
	{
		HashMap map = new HashMap();

		map.put("AGENT_NAME"               , agent.getAgentName());
		map.put("DESCRIPTION"              , agent.getDescription());
		map.put("HOST_NAME"                , agent.getHostname());
		map.put("PORT"                     , Integer.toString(agent.getPort()));
		map.put("SOURCE_OR_TARGET"         , Utilities.serverTypeNameOf(agent.getSourceOrTarget()));
		map.put("AGENT_TYPE"               , Byte.toString(agent.getAgentType()));
		map.put("PLATFORM_NAME"            , agent.getPlatformName());
		map.put("DATABASE_TYPE"            , Integer.toString(agent.getDatabaseType()));
		map.put("DATABASE_TYPE_NAME"       , agent.getDatabaseTypeName());
		map.put("AGENT_VERSION"            , agent.getDMVersion());
		map.put("DEFAULT_DATABASE"         , agent.getDefaultDatabase());
		map.put("DEFAULT_DATABASE_LOGIN"   , agent.getDefaultDatabaseLogin());
		map.put("DEFAULT_DATABASE_PASSWORD", agent.getDefaultDatabasePassword());

		// Only a value of exactly 1 becomes "true"; 0, 2 or any other value becomes "false".
		if (agent.getConcurrentConfiguration() == 1)
		{
			map.put("CONCURRENT_CONFIGURATION", "true");
		}
		else
		{
			map.put("CONCURRENT_CONFIGURATION", "false");
		}

		return map;
	}


	/**
	 * Flattens a user into 12 string entries. Counts and the last-login time are written as
	 * decimal text.
	 */
	private HashMap getUserPropertyHashMap(User user)
	{
		HashMap map = new HashMap();

		map.put("USER_NAME"                , user.getUsername());
		map.put("FULL_NAME"                , user.getFullName());
		map.put("ROLE"                     , user.getRole());
		map.put("DESCRIPTION"              , user.getDescription());
		// ACCOUNT_ENABLED is the negation of the disabled flag, so a disabled account gives
		// "false".
		map.put("ACCOUNT_ENABLED"          , Boolean.toString( ! user.isAccountDisabled()));
		map.put("ACCOUNT_LOCKED"           , Boolean.toString(user.isAccountLocked()));
		map.put("ACCOUNT_NEW"              , Boolean.toString(user.isAccountNew()));
		map.put("PASSWORD_CHANGE_REQUIRED" , Boolean.toString(user.isPasswordChangeRequired()));
		map.put("PASSWORD_NEVER_EXPIRES"   , Boolean.toString(user.isPasswordNeverExpires()));
		map.put("LOGIN_FAILURES"           , Integer.toString(user.getNumLoginFailures()));
		map.put("LAST_LOGIN"               , Long.toString(user.getTimeLastLogin()));
		map.put("ACCESS_MANAGER"           , Boolean.toString(user.isManageAccess()));

		return map;
	}


	/**
	 * Returns an empty map when the user has no access entry for agentName, and the caller then
	 * writes a count of 0.
	 */
	public HashMap getAgentAccessPropertyHashMap(User         user,
	                                             String       agentName,
	                                             String       oldDatabasePassword)
	{
		HashMap     map    = new HashMap();
		AgentAccess access = user.getAgentAccess(agentName);

		if (access != null)
		{
			map.put("USER_NAME"                , user.getUsername());
			map.put("AGENT_NAME"               , access.getAgentName());
			map.put("DATABASE"                 , access.getDatabase());
			map.put("DATABASE_LOGIN"           , access.getDBLogin());

			// PASSWORD_CHANGED appears only when an old password is given. Old "a" with current
			// "b" gives "true", and equal values give "false".
			if (oldDatabasePassword != null)
			{
				map.put("PASSWORD_CHANGED", Boolean.toString((!oldDatabasePassword.equals(access.getDBPassword()))));
			}
			map.put("TIMEOUT"                  , Integer.toString(access.getTimeoutValue()));
			map.put("ENTER_PASSWORD_REQUIRED"  , Boolean.toString(access.isEnterPasswordRequired()));
			map.put("SHOW_PARAMETERS"          , Boolean.toString(access.isShowParametersAllowed()));
			// Both flags are the negation of the "disallowed" getters, so each key reads as the
			// permission itself.
			map.put("EDIT_PARAMETERS"          , Boolean.toString(! access.isEditParametersDisallowed()));
			map.put("SAVE_PARAMETERS"          , Boolean.toString(! access.isSaveParametersDisallowed()));
		}
		return map;
	}


	/**
	 * Reads settings 0 through 18. Every index must give a non-null setting, and POLICY_NAMES must
	 * have at least 19 entries. Settings of a type other than 0 or 1 are left out of the map.
	 */
	public HashMap getUserPolicyPropertyHashMap(UserPolicy userPolicy)
	{
		HashMap              map     = new HashMap();
		UserPolicySetting    setting = null;

		for (byte i = 0; i < 19; i++)
		{
			setting = userPolicy.getSetting(i);
			// Type 0 is a boolean setting, type 1 an integer setting
			switch (setting.getType())
			{
			case 0:
				map.put(Constants.POLICY_NAMES[i], Boolean.toString(setting.getBoolValue()));
				break;
			case 1:
				map.put(Constants.POLICY_NAMES[i], Integer.toString(setting.getIntValue()));
				break;
			}
		}

		return map;
	}


	/**
	 * Null lists count as empty. Lists of different lengths count as changed. Otherwise the
	 * entries are compared position by position with equals, so [A, B] against [B, A] also counts
	 * as changed.
	 */
	private boolean isAgentAccessChanged(User userBefore, User userAfter)
	{
		AgentAccess[] beforeAgentAccessList = userBefore.getAgentAccessList();
		AgentAccess[] afterAgentAccessList  = userAfter.getAgentAccessList();

		if (beforeAgentAccessList == null)
		{
			beforeAgentAccessList = new AgentAccess[0];
		}

		if (afterAgentAccessList == null)
		{
			afterAgentAccessList = new AgentAccess[0];
		}

		if (beforeAgentAccessList.length != afterAgentAccessList.length)
		{
			return true;
		}

		for (int i = 0; i < beforeAgentAccessList.length; i++)
		{
			if ( !beforeAgentAccessList[i].equals(afterAgentAccessList[i]))
			{
				return true;
			}
		}
		return false;
	}


	public long getStartTime()
	{
		return startTime;
	}


	public long getEndTime()
	{
		return endTime;
	}


	public int getReportType()
	{
		return reportType;
	}
}
