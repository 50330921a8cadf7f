/*
 * A system administrator account that is never stored: save, update, delete and exists all return
 * true without doing anything. Its agent list comes from the connection manager by user name
 * rather than from loading each access entry. Access entries can still be added in memory.
 */
package com.galtetix.ea.accessmanager;

import com.galtetix.common.util.Encryptor;
import com.galtetix.ea.accessserver.ConnectionManager;
import com.galtetix.ea.accessserver.LocalizedErrorMessage;
import com.galtetix.ea.accessserver.RoleManager;

public class VirtualUser extends User {
	
	public VirtualUser(String userName,String password) throws Exception
	{	
		// Passes manageAccess as false and manageOwnAgents as true, with an empty access array;
		// the calls below undo the new-account and change-required flags that the User constructor
		// sets.
		super(userName,"",RoleManager.TS_SYSTEM_ADMINISTRATOR,"", password, false, true, new AgentAccess[0]);
		setPasswordChangeRequired(false);
		setPasswordNeverExpires(true);
		setAccountNew(false);
		setAccountDisabled(false);
		setAccountLocked(false);
		encryptionLevel = Encryptor.DES_ENCRYPTION;
	}
    /**
     * Rejects an agent already present (matched ignoring case), otherwise copies the list into an
     * array one slot longer; with two entries, the new one lands at index 2.
     */
    @Override
    public boolean addAgentAccess(String agentName, String database, String dbLogin, String dbPassword)
    {
        if (getAgentAccess(agentName) != null)
        {
            Object[] arguments = {agentName};

            m_Why =
                new LocalizedErrorMessage("ACCESS_ALREADY_EXISTS", arguments);
            return false;
        }
        AgentAccess newAccess = new AgentAccess(agentName, database, dbLogin, dbPassword);
        AgentAccess[] newAccessList = null;

        if (getAgentAccessList() == null)
        {
            newAccessList = new AgentAccess[1];
            newAccessList[0] = newAccess;
        }
        else
        {
            int numAccess = (getAgentAccessList().length + 1);

            newAccessList = new AgentAccess[numAccess];
            System.arraycopy(getAgentAccessList(), 0, newAccessList, 0, numAccess - 1);
            newAccessList[numAccess - 1] = newAccess;
        }
        setAgentAccessList(newAccessList);
        return true;
    }	
    
    @Override
    public Agent[] agentList()
    {
        AgentAccess[] agentAccessList = getAgentAccessList();

        if (agentAccessList == null)
        {
            return null;
        }

        // The access entries matter only for the null check above.
        return ConnectionManager.getInstance().getUserAgents(getUsername());
    }
    
    /**
     * Stores nothing; update, delete and exists below likewise just return true.
     */
    public boolean save()
    {
        return true;
    }
	public boolean update()
	{
	    return true;
	}
	public boolean update(User passedUser)
	{
	    return true;
	}
	public boolean delete()
	{
	    return true;
	}
	public boolean exists()
	{
	    return true;
	}	
}
