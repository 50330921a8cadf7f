package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

public class Message_4006 extends Message {
  
  private int status;
  private int numInfo;
  private String[] statusInfo;

  private int correlator;
  private byte agentType;
  private String subscriptionName;


  /**
   * Requested message
   */

  public void recMsg(java.io.DataInputStream in) throws Exception {
	    try {
	    	correlator = in.readInt();
	    	agentType= in.readByte();
	    	subscriptionName = in.readUTF();
	    } catch(Exception e) {
	      Log.write("Message_4006:",e);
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
         Log.write("Message_4006:", e);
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
         Log.write("Message_4006:", e);
       }
       throw (e);
     }
   }

}
