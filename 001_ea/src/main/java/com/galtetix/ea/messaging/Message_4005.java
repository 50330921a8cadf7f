package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

/***
 * TCPCommands
 * MSG_GET_CHANNEL_STATISTICS - to retrieve the statistics for a table in a channel.
 *
 */

public class Message_4005 extends Message {
  
  private int status;
  private int numInfo;
  private String[] statusInfo;

  private int correlator;
  private byte agentType;
  private byte contextObjectType;
  private String subscriptionName;
  private String tableOwner;
  private String tableName;
  private int numberOfStats;
  private int[] statIds;
  private long beginTime;
  private long endTime;
  private int sampleCount;
  



  /**
   * Requested message
   */

  public void recMsg(java.io.DataInputStream in) throws Exception {
	    try {
	    	correlator = in.readInt();
	    	agentType= in.readByte();
	    	contextObjectType= in.readByte();
	    	subscriptionName = in.readUTF();
	    	tableOwner= in.readUTF();
	    	tableName= in.readUTF();
	    	numberOfStats = in.readInt();
	    	statIds = new int[numberOfStats];
	    	for ( int i=0; i<numberOfStats; i++ ) {
	    		statIds[i] = in.readInt();
	    	}
	    	beginTime = in.readLong();
	    	endTime = in.readLong();
	    	sampleCount = in.readInt();
	    } catch(Exception e) {
	      Log.write("Message_4005:",e);
	      throw(e);
	    }
	    
	  }

public String getSubscriptionName() {
	      return subscriptionName;
	    }

public byte getAgentType() {
	      return agentType;
	    }

public int getCorrelator() {
	      return correlator;
	    }

public byte getContextObjectType() {
	      return contextObjectType;
	    }

public String getTableOwner() {
		return tableOwner;
	}
	
public String getTableName() {
		return tableName;
	}
	
public int getNumberOfStats() {
		return numberOfStats;
	}
	
public int[] getStatIds() {
		return statIds;
	}
	
public long getBeginTime() {
		return beginTime;
	}
	
public long getEndTime() {
		return endTime;
	}
	
public int getSampleCount() {
		return sampleCount;
	}
	

/**
    * Return the info whether the requested Agent tasks succeeded or failed.
    * setSize() exceptions are propagated to the caller.
    *
    * @param status  status value = 0 success; 1 any failure
    * @param info string array with details of processing, usually error message.
    * @throws Exception
    */

   public void setReturnMessage(int status, String[] info) throws Exception {
     this.status = status;
     this.numInfo = info.length;
     this.statusInfo = info;

     try {
       setSize();
     } catch (Exception e) {
       if (Log.isLoggingEnabled()) {
         Log.write("Message_4005:", e);
       }
       throw (e);
     }
   }

 //Response message, to be sent to TCP client
   public void sendMsg(java.io.DataOutputStream out) throws Exception {
     try {
       out.writeInt(status);
       out.writeInt(numInfo);
       for (int i = 0; i < numInfo; i++) {
         out.writeUTF(statusInfo[i]);
       }
     } catch (Exception e) {
       if (Log.isLoggingEnabled()) {
         Log.write("Message_4005:", e);
       }
       throw (e);
     }
   }

}
