/*
 * An Agent whose save, update and delete calls do nothing; construction passes every argument
 * straight to Agent.
 */
package com.galtetix.ea.accessmanager;

public class VirtualAgent extends Agent 
{
    public VirtualAgent(String agentName, String description, byte agentType,
       byte protocol, String hostname, int port, byte databaseType,  String dmVersion,
       byte sourceOrTarget, byte multiUserConfig)
    {
       super(agentName, description, agentType, protocol, hostname, port, databaseType,
     dmVersion, sourceOrTarget, multiUserConfig);
    }
   
    /**
     * Each override returns true without calling the superclass, so callers see success while
     * nothing is stored.
     */
    public boolean save(boolean doBackup)
    {
        return true;
    }
    public boolean update(boolean doBackup)
    {
        return true;
    }
    public boolean update(Agent passedAgent)
    {
        return true;
    }
    public boolean delete()
    {
        return true;
    }
}
