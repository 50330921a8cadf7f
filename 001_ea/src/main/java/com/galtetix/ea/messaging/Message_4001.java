package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

public class Message_4001 extends Message {
  
  private int status;
  private int numInfo;
  private String[] statusInfo;

  private String subscriptionName;
  private String agentType;



  /**
   * Requested message
   */

  public void recMsg(java.io.DataInputStream in) throws Exception {
	    try {
	      subscriptionName = in.readUTF();
	      agentType = in.readUTF();

	    } catch(Exception e) {
	      Log.write("Message_4001:",e);
	      throw(e);
	    }
	    
	  }

  public String getSubscriptionName() {
	      return subscriptionName;
	    }

  public String getAgentType() {
	      return agentType;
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
       Log.write("Message_4001:", e);
       throw (e);
     }
   }

   public void sendMsg(java.io.DataOutputStream out) throws Exception {
     try {
       out.writeInt(status);
       out.writeInt(numInfo);
       for (int i = 0; i < numInfo; i++) {
         out.writeUTF(statusInfo[i]);
       }
     } catch (Exception e) {
       Log.write("Message_4001:", e);
       throw (e);
     }
   }

}
