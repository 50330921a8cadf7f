package com.galtetix.ea.accessserver;

import com.galtetix.ea.accessmanager.Agent;
import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.common.Log;
import com.galtetix.ea.accessserver.common.Utilities;
import com.galtetix.ea.accessserver.persistency.IPersistenceHandler;
import com.galtetix.ea.accessserver.persistency.PersistenceCoordinator;
import com.galtetix.ea.messaging.UDPAcknowledgement;
import com.galtetix.ea.messaging.UDPConstant;
import com.galtetix.ea.messaging.UDPHeader;
import com.galtetix.ea.messaging.UDPRegisterAgent;
import com.galtetix.ea.messaging.UDPRequestRegister;
import com.galtetix.ea.messaging.UDPinMessage;

import java.io.DataInputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Vector;

/**
 * Handles broadcasting messages and receiving replies from agents and brokers.
 */
public class Broadcaster extends Thread
{
	private int m_Port; //port to listen to
	private DatagramSocket m_InSocket = null;
    private boolean m_BrokerReady[] = new boolean[1];
	private BroadcastDestination m_Destinations[];

    //used in message headers
    private int m_ASInstance;
    private long m_ASTimeStamp;

    private Vector m_AgentList = null;

	private boolean morePackets = true;

    /**
     * Initialize Broadcaster.
     *
     * @param asInstance int     Number to identify this instance of AccessServer
     * @param asTimeStamp long   Number to identify this instance of AccessServer
     * @param port int           UDP Port to receive and send messages with
     * @param destinations BroadcastDestination[]  Network and mask definition
     * @exception Exception
     */
	public Broadcaster(int asInstance, long asTimeStamp, int port, BroadcastDestination[] destinations) throws Exception
	{
		super("Broadcaster:" + port);

		 m_ASInstance = asInstance;
		 m_ASTimeStamp = asTimeStamp;
         m_Destinations = destinations;
         m_Port = port;

		m_InSocket = new DatagramSocket(m_Port);
	}

    /**
     * Start the Broadcaster and broadcast the "registration initiated by access server" message.
     *
     * @throws Exception
     */
    public void init() throws Exception
    {
        // start the broadcaster
        start();
        // check that the broadcaster is ready.  Usually, it is.
        waitForBrokerReady();

        if (Log.isLoggingEnabled()) Log.write("Start Broadcaster on " + m_Port + " successfully.");
        //broadcast message asking Agents and Brokers to register.
        broadcast();

        if (Log.isLoggingEnabled()) Log.write("Broadcast on " + m_Port);
    }

    public void run()
    {
		// we are ready to receive messages
		synchronized(m_BrokerReady)
		{
			m_BrokerReady[0] = true;
			m_BrokerReady.notifyAll();
		}
		while (morePackets)
		{
			// receive UDP message
			UDPinMessage inMsg = new UDPinMessage(m_InSocket);
			// basic processing of message, header
			processIncomingMessage(inMsg);
		}
    }

    /**
     * Check that broadcasting was started successfully.  Usually it is up by the time waitForBrokerReady is called.
     */
    public void waitForBrokerReady()
    {
        // this method is called after the broadcaster is started.  Usually, the broadcaster is up by now.
        synchronized( m_BrokerReady )
        {
            if( !m_BrokerReady[0] )
            {
                try
                {
                    m_BrokerReady.wait();
                }
                catch( InterruptedException e ) {}
            }
        }
    }

    /**
     * Checks the message type received and call appropriate method to process message.
     *
     * @param inMsg UDPinMessage
     */
    void processIncomingMessage(UDPinMessage inMsg)
	{
		UDPRegisterAgent agent2register;
		int msgID;

		msgID = inMsg.getHeader().getMessageID();
		switch(msgID)
		{
		// agent registration info
		case UDPConstant.UDP_REGISTER_AGENT :
			if (Log.isLoggingEnabled()) Log.write("registration initiated by " + ((inMsg.getHeader().getInitiatorType() == 32)?"agent":"broker"));
			// analyze where this REQREGISTER message is coming from
             if (inMsg.getHeader().getInitiatorType() != 32)
            {
                // if not coming from a SS agent, this REQUEST register message should have a AS instance # and TimeStamp
                if ((inMsg.getHeader().getASInstance() != m_ASInstance) || (inMsg.getHeader().getASTimeStamp() != m_ASTimeStamp))
                {
                    // if not correct AS instance # & TimeStamp, ignore message
                    if (Log.isLoggingEnabled()) Log.write("wrong access server instance " + inMsg.getHeader().getASInstance() + " or timestamp " + inMsg.getHeader().getASTimeStamp());
                    break;
                }
            }
            //	update information about agent
            try
            {
                // register the message coming from the agents
			    agent2register = new UDPRegisterAgent(inMsg.getData());
    			agent2register.recMsg(inMsg.getInputStream());
                registerAgent(agent2register);
                sendAcknowledgement(inMsg);
            }
            catch(Exception e)
            {
                Log.write("Exception in Broadcaster.registerAgent:", e);
            }
            break;
    		// agent status update
        case UDPConstant.UDP_UPDATE_AGENT_STATUS:
            updateAgentStatus(inMsg);
    		break;
        default:
			if (Log.isLoggingEnabled()) Log.write("Unknown message ID");
		}
	}

	/**
	 * Find out the UDP port on which registration and deregistration messages can be received at from the
	 * address of the machine where the message was received.
	 */
    private int getUDPPortByAddress(String hostAddress)
    {
		BroadcastDestination dest;
		for (int i = 0; i < m_Destinations.length; i++)
		{
			dest = m_Destinations[i];
			if (dest.getAddress().equals(BroadcastDestinationReader.maskNetAddress(hostAddress, dest.getMask())))
			{
				return dest.getPort();
			}
		}
		return -1;
    }

	/**
	 *  Sends an acknowledgement message back to the server or agent (inMsg.senderAddress)
	 */
	void sendAcknowledgement(UDPinMessage inMsg)
	{
        int port = getUDPPortByAddress(inMsg.getSenderAddress());
        if (port == -1)
        {
            if (Log.isLoggingEnabled()) Log.write("No Acknowledge will be sent. Message was received from an unrecognized machine " + inMsg.getSenderAddress());
            return;
        }
        if (Log.isLoggingEnabled()) Log.write("sending acknowledgment to " + inMsg.getSenderAddress() + " at port " + port);
		UDPAcknowledgement outMsg = new UDPAcknowledgement(
		UDPConstant.MAXIMUM_MESSAGE_SIZE, //uint16 messageLength,
		UDPConstant.HEADER_LENGTH, //uint8 headerLength,
		UDPConstant.HEADR_VERSION, // uint8  headerVersion ,
		UDPConstant.UDP_ACKNOWLEDGEMENT, // uint16 messageID ,
		UDPConstant.ACCESS_BROADCASTER, // uint8 initiatiorType , // server
		this.m_ASInstance, // uint16 ASInstance,
		this.m_ASTimeStamp,	 // uint64 ASTimeStamp
		inMsg.getHeader().getAgentInstance(), // uint16 AgentInstance,
		inMsg.getHeader().getAgentTimeStamp(), // uint64 AgentTimeStamp
		inMsg.getHeader().getEncryptedID(), //uint8 encryptedID[8],
		1, //uint8  status, // indicates normal
		inMsg.getHeader().getMessageID(), //uint16 acknowledgedMsgID,
		"message was received", //string  statusText
		this.m_Port	 //uint16 UDPPort
		);

		try
		{
			outMsg.sendUDP(inMsg.getSenderAddress(), port);
		}
		catch(Exception e)
		{
			Log.write("Broadcaster.sendAcknowledgement exception:", e);
		}
	}

	/* called to update status of agents upon UDP message from them */
	void updateAgentStatus(UDPinMessage inMsg)
	{
		int status = 0;
		DataInputStream in = inMsg.getInputStream();
		String hostname = null;
		int agentPort = 0;
        try
        {
            hostname = in.readUTF();
    		agentPort = in.readInt();
            status = in.readInt();
        }
        catch (Exception e)
        {
            if (hostname != null) Log.write("exception in Broadcaster.updateAgentStatus:", e);
        }
		// 3: unregister, 1/2: on-line/off-line
		if (status == 3)
		{
			deleteAgents(hostname, agentPort);
		}
		else if (status == 1 || status == 2)
		{
			switchOnLineStatus(hostname, agentPort, status);
		}
	}

	/* looks for agents matching given hostname/port, and deletes all agents that are
	 * currently not used in any assignment
	 */
	void deleteAgents(String hostname, int port)
	{
		com.galtetix.ea.accessmanager.Agent agent;
		Vector agentList;
        User[] users = null;
		User user;
		int i;
		int j;
		boolean bFirstTime = true;
		boolean bAgentInUse;
        IPersistenceHandler userHandler = PersistenceCoordinator.getInstance().getUserHandler();
        IPersistenceHandler agentHandler = PersistenceCoordinator.getInstance().getAgentHandler();

		agentList = matchAgent(hostname, port);
		if (agentList == null) return;
		for (i = 0; i<agentList.size(); )
		{
			agent = (com.galtetix.ea.accessmanager.Agent) agentList.elementAt(i);
			bAgentInUse = false;
			/* retrieve all users */
			if (bFirstTime)
			{
                try
                {
                    users = (User[])userHandler.list();
                }
                catch (Exception e)
                {
                    Log.write("Exception in Broadcaster.deleteAgents:", e);
                    return;
                }
                bFirstTime = false;
			}
            if (users != null)
            {
                for (j = 0; j < users.length; ++j)
                {
                    user = users[j];
                    if (user.getAgentAccess(agent.getAgentName()) != null)
                    {
                        /* agent is in use, do not delete */
                        bAgentInUse = true;
                        break;
                    }
                }
            }
			if (!bAgentInUse)
			{
                try
                {
                    agentHandler.delete(agent);
                }
                catch (Exception e)
                {
                    Log.write("Exception in Broadcaster.deleteAgents:", e);
                    ++i;
                    continue;
                }
				agentList.removeElementAt(i);
				m_AgentList.removeElement(agent);
			}
			else
			{
				++i;
			}
		}
	}

	void switchOnLineStatus(String hostname, int port, int status)
	{
		com.galtetix.ea.accessmanager.Agent agent;
		Vector agentList;
		int i;

		agentList = matchAgent(hostname, port);
		if (agentList == null) return;
		for (i = 0; i<agentList.size(); ++i)
		{
			agent = (com.galtetix.ea.accessmanager.Agent) agentList.elementAt(i);
			if (status != agent.getStatus())
			{
				agent.setStatus(status);
                IPersistenceHandler agentHandler = PersistenceCoordinator.getInstance().getAgentHandler();
                try
                {
                    agentHandler.delete(agent);
                    agentHandler.add(agent);
                }
                catch (Exception e)
                {
                    Log.write("Exception in Broadcaster->switchOnLineStatus", e);
                }
			}
		}
	}

	/**
	 * check if agent is recorded already.  If it is, than refresh the information about the agent if it is not
	 * user modified.  If it is a new Agent, than add to the agent list.
	 *
	 * @param agent2register UDPRegisterAgent  the registration message received from the agent
	 */
	void registerAgent(UDPRegisterAgent agent2register)
	{
		Vector agentMatched;
		Agent newAgent;
      IPersistenceHandler agentHandler;
		String hostname = agent2register.getAgentHostName();
		int agentPort = agent2register.getAgentPort();

		/* check if Agent exists already */
		agentMatched = matchAgent(hostname, agentPort);
        String agentName = hostname + '@' + agentPort;
		if (agentMatched == null)
		{
			// save agent in persistant store
			// if an agent not recorded already, put it into the DB
            newAgent = new Agent(agentName, agent2register.getDescription(),
                                 agent2register.getAgentHostName(), agent2register.getAgentPort(),
                                 agent2register.getAgentType(), agent2register.getPlatform(),
                                 agent2register.getDatabaseType(), agent2register.getVersion(),
                                 agent2register.getDatabaseName(), agent2register.getDBLogin(),
                                 agent2register.getEnginePort(), agent2register.getExpiryDate());

            agentHandler = PersistenceCoordinator.getInstance().getAgentHandler();
            try
            {
                agentHandler.add(newAgent);
            }
            catch (Exception e)
            {
                Log.write("Exception in Broadcaster->registerAgent", e);
            }
    		m_AgentList.addElement(newAgent);
		}
		else
		{
			refreshAgents(agentMatched, agent2register);
		}
	}

	/* refresh information about agent, and save to stuff to agent table.
	  * The information of the agent is updated if it is changeable by auto discovery.  Otherwise
	  * the information will be left unchanged.
	  */
	void refreshAgents(Vector  agent2update, UDPRegisterAgent agentRcvd)
	{
        String description = agentRcvd.getDescription();
        byte agentType = agentRcvd.getAgentType();
        String platform = agentRcvd.getPlatform();
        String databaseType = agentRcvd.getDatabaseType();
        String dmVersion = agentRcvd.getVersion();
        String databaseName = agentRcvd.getDatabaseName();
        String dbLogin = agentRcvd.getDBLogin();
        int enginePort = agentRcvd.getEnginePort();
        String expiryDate = agentRcvd.getExpiryDate();
		com.galtetix.ea.accessmanager.Agent agent;
		int i;
        IPersistenceHandler agentHandler = PersistenceCoordinator.getInstance().getAgentHandler();

        for (i = 0; i < agent2update.size(); ++i)
		{
			agent = (com.galtetix.ea.accessmanager.Agent)agent2update.elementAt(i);
			if (agent.getIsChangableByAutoDiscovery())
			{
                try
                {
			    	// delete and add to refresh string fiels
				    agentHandler.delete(agent);
                }
                catch (Exception e)
                {
                    Log.write("Failed to delete Agent in Broadcaster->refreshAgents", e);
                }
                // update variables
                agent.setDescription(description);
                agent.setSourceOrTarget(Utilities.serverTypeIDOf((char)agentType));
                agent.setAgentType(Utilities.platformIDOf(platform));
                agent.setPlatformTypeName(platform);
                agent.setDBTypeName(databaseType);
                agent.setDMVersion(dmVersion);
                agent.setDatabaseID(databaseName);
                agent.setDBLogin(dbLogin);
                agent.setEnginePort(enginePort);
                agent.setExpiryDate(expiryDate);
                agent.setDatabaseType(Utilities.dbPlatformIDOf(databaseType));
                try
                {
                    agentHandler.add(agent);
                }
                catch(Exception e)
                {
                    Log.write("Failed to add Agent in Broadcaster->refreshAgents", e);
                }
			}
		}
	}

	/* returns the agents with the given hostname and port, or null if none match */
	Vector matchAgent(String hostname, int port)
	{
		com.galtetix.ea.accessmanager.Agent agent;
		Vector matchedAgents = null;
		int i;
        IPersistenceHandler agentHandler;

		if (m_AgentList == null) loadAgentList();
		for (i = 0; i < m_AgentList.size(); ++i)
		{
			agent = (com.galtetix.ea.accessmanager.Agent)m_AgentList.elementAt(i);
			if (agent.isInfoStale())
			{
                agentHandler = PersistenceCoordinator.getInstance().getAgentHandler();
                try
                {
                    agent = (Agent)agentHandler.load(agent.getAgentName());
                    m_AgentList.setElementAt(agent, i);
                }
                catch (Exception e) { continue; }
			}
			if (agent.getPort() == port && agent.getHostname().equals(hostname))
			{
				if (matchedAgents == null) matchedAgents = new Vector();
				matchedAgents.addElement(agent);
			}
		}
		return matchedAgents;
	}

	void loadAgentList()
	{
		int i;
        IPersistenceHandler agentHandler;
        Agent[] agents;

		m_AgentList = new Vector();
        agentHandler = PersistenceCoordinator.getInstance().getAgentHandler();
        try
        {
		    agents = (Agent[])agentHandler.list();
            for (i = 0; i < agents.length; ++i)
            {
    			m_AgentList.addElement(agents[i]);
            }
        }
        catch (Exception e)
        {
            Log.write("Exception in Broadcaster.loadAgentList:", e);
        }
    }

	void displayData(UDPinMessage inMsg)
	{
		DataInputStream in;
		UDPHeader header;
		int msgId;

		header = inMsg.getHeader();
		Log.write("*** Header ***");
		Log.write("MsgLen = " + header.getMessageLength());
		Log.write("Header Length = " + header.getHeaderLength());
		Log.write("Header Version = " + header.getHeaderVersion());
		msgId = header.getMessageID();
		Log.write("Message ID = " + msgId);
		in = inMsg.getInputStream();
		try
		{
			if (msgId == UDPConstant.UDP_REGISTER_AGENT)
			{
				Log.write("Description: " + in.readUTF());
				Log.write("hostname=" +in.readUTF());
				Log.write("port=" + in.readInt());
				Log.write("Agent Type: " + in.readByte());
				Log.write("Platform: " + in.readUTF());
				Log.write("Database Type: " + in.readUTF());
				Log.write("Version: " + in.readUTF());
				Log.write("Database Name: " + in.readUTF());
				Log.write("DB Login: " + in.readUTF());
				Log.write("Engine port: " + in.readInt());
				Log.write("Expiry Data: " + in.readUTF());
			}
		}
		catch (Exception e)
		{
			Log.write("exception in Broadcaster.displayData:", e);
		}
	}

    /**
     * Broadcast a REQUEST REGISTER FOR AGENT message
     */
	public void broadcast()
	{
		if (m_Destinations != null)
			for (int i = 0; i < m_Destinations.length; i++)
			{
				try
				{
					if (Log.isLoggingEnabled()) Log.write("broadcasting to " + m_Destinations[i].m_Address + " port = " + m_Destinations[i].m_Port);
					UDPRequestRegister outMsg = new UDPRequestRegister(
						 UDPConstant.MAXIMUM_MESSAGE_SIZE, //uint16 messageLength,
						 UDPConstant.HEADER_LENGTH, //uint8 headerLength,
						 UDPConstant.HEADR_VERSION, // uint8  headerVersion ,
						 UDPConstant.UDP_REQUEST_REGISTER, // uint16 messageID ,
						 UDPConstant.ACCESS_BROADCASTER, // uint8 initiatiorType , // server
						 m_ASInstance, // uint16 ASInstance,
						 m_ASTimeStamp, // uint64 ASTimeStamp
						 0, // uint16 AgentInstance,
						 0L, // uint64 AgentTimeStamp
						  UDPConstant.ENCRYPTED_ID, //uint8 encryptedID[8],
						 InetAddress.getLocalHost().getHostName(), //String hostname, limited
						 m_Port  //int port,
						  );
					outMsg.sendUDP(m_Destinations[i].getAddress(), m_Destinations[i].getPort());
			}
			catch(Exception e)
			{
				Log.write(new StringBuilder("AccessBroadcaster.broadcast broadcast message <")
										 .append(m_Destinations[i].getAddress())
										 .append("> exception:")
										 .toString(), e);
			}
		}
		else if (Log.isLoggingEnabled()) Log.write("AccessBroadcaster: No destination is defined");
	}

}
