/*
 * Turns audit event group IDs into their member event IDs and compares a user's agent access lists
 * before and after an edit to build audit records. The group tables are fixed static arrays read
 * by the two lookup methods, while the diff method matches accesses by agent name only and emits a
 * delete or modify record while walking the before list, then an add record while walking the
 * after list.
 */
package com.galtetix.ea.accessmanager;

import com.galtetix.ea.accessserver.common.Utilities;

import java.util.ArrayList;

public class AuditHelper
{
	/**
	 * Members of AUDIT_USER_GROUP; the group ID itself is not listed, so isGroupID is the way to
	 * tell groups from events.
	 */
	private static int[] s_UserGroupIDs =
	{	
		AuditEventIF.AUDIT_USER_ACCOUNT_CREATE,
		AuditEventIF.AUDIT_USER_ACCOUNT_DELETE,
		AuditEventIF.AUDIT_USER_ACCOUNT_MODIFY,
		AuditEventIF.AUDIT_USER_ACCOUNT_MODIFY_PASSWORD,
		AuditEventIF.AUDIT_USER_ACCOUNT_ENABLE,
		AuditEventIF.AUDIT_USER_ACCOUNT_DISABLE,
		AuditEventIF.AUDIT_USER_ACCOUNT_LOCK,
		AuditEventIF.AUDIT_USER_ACCOUNT_UNLOCK,
		AuditEventIF.AUDIT_USER_ACCOUNT_ADD_AGENT_ACCESS,
		AuditEventIF.AUDIT_USER_ACCOUNT_DELETE_AGENT_ACCESS,
		AuditEventIF.AUDIT_USER_ACCOUNT_MODIFY_AGENT_ACCESS,
		AuditEventIF.AUDIT_USER_LOGIN_SUCCEED,
		AuditEventIF.AUDIT_USER_LOGIN_FAILED,
		AuditEventIF.AUDIT_USER_LOGOUT
	};
	
	private static int[] s_AgentGroupIDs =
	{
		AuditEventIF.AUDIT_AGENT_CREATE,
		AuditEventIF.AUDIT_AGENT_DELETE,
		AuditEventIF.AUDIT_AGENT_MODIFY,
		AuditEventIF.AUDIT_AGENT_CONNECT,
		AuditEventIF.AUDIT_AGENT_DISCONNECT,
		AuditEventIF.AUDIT_AGENT_DB_CONNECTION_FAILED
	};

	private static int[] s_PolicyGroupIDs =
	{
		AuditEventIF.AUDIT_POLICY_LOGGING_ON,
		AuditEventIF.AUDIT_POLICY_LOGGING_OFF,
		AuditEventIF.AUDIT_POLICY_MODIFY_LOG_OPTION,
		AuditEventIF.AUDIT_POLICY_SECURITY_CHANGED
	};

	private static int[] s_ComponentGroupIDs =
	{
		AuditEventIF.AUDIT_ACCESS_MANAGER_START,
		AuditEventIF.AUDIT_ACCESS_MANAGER_STOP,
		AuditEventIF.AUDIT_ACCESS_SERVER_START,
		AuditEventIF.AUDIT_ACCESS_SERVER_STOP,
		AuditEventIF.AUDIT_REPORT_GENERATE
	};

	/**
	 * True only for the four group IDs 100, 200, 300 and 400; an event ID such as 101 returns
	 * false.
	 */
	public static boolean isGroupID(int id)
	{
		if(id != AuditEventIF.AUDIT_USER_GROUP 
		   && id != AuditEventIF.AUDIT_AGENT_GROUP
		   && id != AuditEventIF.AUDIT_POLICY_GROUP
		   && id != AuditEventIF.AUDIT_COMPONENT_GROUP)
			return false;
		else
			return true;
	}

	/**
	 * Returns the shared static array itself, not a copy, so a caller writing into it changes what
	 * every later lookup sees.
	 */
	public static int[] getEventIDsByGroup(int groupID)
	{
		if(groupID == AuditEventIF.AUDIT_USER_GROUP)
			return s_UserGroupIDs;

		if(groupID == AuditEventIF.AUDIT_AGENT_GROUP)
			return s_AgentGroupIDs;

		if(groupID == AuditEventIF.AUDIT_POLICY_GROUP)
			return s_PolicyGroupIDs;

		if(groupID == AuditEventIF.AUDIT_COMPONENT_GROUP)
			return s_ComponentGroupIDs;
		
		// Any ID other than the four group IDs, including an event ID, yields null, so callers
		// must check before iterating.
		return null;
	}

	/**
	 * Create modify agent access log records by doing the diff against 2 user
	 * images.
	 * 
	 * @param clientUsername -
	 *            client operation user name.
	 * @param userBefore -
	 *            before image of the user.
	 * @param userAfter -
	 *            after modification image of the user.
	 * @return ArrayList - contains a list of AuditLogRecord.
	 */
	public static ArrayList<AuditLogRecord> getAuditRecordsAccessChanged( String clientUsername, User userBefore, User userAfter )
	{
		ArrayList<AuditLogRecord> list = new ArrayList<AuditLogRecord>();
		// A null user counts as having no accesses, so a null before image reports every after
		// access as added and a null after image reports every before access as removed.
		AgentAccess[] beforeAgentAccessList = (userBefore != null) ? userBefore.getAgentAccessList() : new AgentAccess[0];
		AgentAccess[] afterAgentAccessList = (userAfter != null) ? userAfter.getAgentAccessList() : new AgentAccess[0];
		boolean found;

		// check all before access, those not found in after access need to be
		// removed:
		for( int i = 0; i < beforeAgentAccessList.length; i++ )
		{
			if( beforeAgentAccessList[i] == null ) continue;
			found = false;
			int k = 0;
			for( int j = 0; j < afterAgentAccessList.length; j++ )
			{
				// Only the first after entry with the same agent name is paired; other fields
				// never decide the match.
				if( afterAgentAccessList[j] != null && beforeAgentAccessList[i].getAgentName().equals( afterAgentAccessList[j].getAgentName() ) )
				{
					found = true;
					k = j;
					break;
				}
			}
			if( found )
			{
				// AgentAccess.equals calls getDBLogin and getDBPassword, which can rewrite the
				// stored credentials of either object when its encryptionLevel is EA_ENCRYPTION.
				if( !beforeAgentAccessList[i].equals( afterAgentAccessList[k] ) ) // changed
				{
					list.add( new AuditLogRecord(
						AuditEventIF.AUDIT_USER_ACCOUNT_MODIFY_AGENT_ACCESS,
						Utilities.getOSUserName(),
						clientUsername,
						beforeAgentAccessList[i].getAgentName(),
						AuditEventIF.AUID_AGENT_ACCESS_PARAMETERS_MODIFIED,
						userBefore,
						userAfter ) );
				}
			} else
			{
				// removed:
				list.add( new AuditLogRecord( AuditEventIF.AUDIT_USER_ACCOUNT_DELETE_AGENT_ACCESS,
											  Utilities.getOSUserName(),
											  clientUsername,
											  beforeAgentAccessList[i].getAgentName(),
											  AuditEventIF.AUID_AGENT_ACCESS_REMOVED,
											  userBefore,
											  userAfter ) );
			}
		}
		// now we check those may be added:
		for( int i = 0; i < afterAgentAccessList.length; i++ )
		{
			// Entries whose name matched in the first pass are skipped here, so each name gets at
			// most one record. Example: before {A, B}, after {B changed, C} gives delete A, modify
			// B, add C in that order.
			if( afterAgentAccessList[i] == null ) continue;
			found = false;
			for( int j = 0; j < beforeAgentAccessList.length; j++ )
			{
				if( beforeAgentAccessList[j] != null && afterAgentAccessList[i].getAgentName().equals( beforeAgentAccessList[j].getAgentName() ) )
				{
					found = true;
					break;
				}
			}
			if( !found )
			{
				// added:
				list.add( new AuditLogRecord( AuditEventIF.AUDIT_USER_ACCOUNT_ADD_AGENT_ACCESS,
											  Utilities.getOSUserName(),
											  clientUsername,
											  afterAgentAccessList[i].getAgentName(),
											  AuditEventIF.AUID_AGENT_ACCESS_ADDED,
											  userBefore,
											  userAfter ) );
			}
		}

		// The list is empty when both lists hold the same names and every matched pair is equal.
		return list;
	}

}
