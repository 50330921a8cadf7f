/*
 * Extends the base login reply with a failed-attempt count, a last-login time, a server version
 * text and a string-to-string property map, carried on the stream after the base fields. Values
 * arrive either through the full constructor or through recMsg, and sendMsg writes them in the
 * same order recMsg reads them. display adds the count and the time to the base log output.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

public class RetLoginRec2Extended extends RetLoginRec 
{
    public int failedTimes;
    public long lastLoginTimeStamp;
    public String accessServerVersion = "";
    /**
     * Keys and values must both be Strings, because sendMsg casts each one; any other type fails
     * with a ClassCastException while writing.
     */
    public HashMap propertyValues = new HashMap();

    public RetLoginRec2Extended() {
    }

    public RetLoginRec2Extended(int status, String statusInfo, int itemNum, AgentRec[] items,
            int failedTimes, long lastLoginTimeStamp, String asVersion, HashMap properties) throws Exception
    {
        assert properties != null : "Property values cannot be null";
        this.status= status;
        this.statusInfo = statusInfo;
        this.itemNum= itemNum;
        // Only the first itemNum agents are copied into a new array, so an items array shorter
        // than itemNum throws ArrayIndexOutOfBoundsException.
        this.items= new AgentRec[itemNum];
        for (int i = 0; i<itemNum; i++) {
            this.items[i] = items[i];
        }
        this.failedTimes = failedTimes;
        this.lastLoginTimeStamp = lastLoginTimeStamp;
        this.accessServerVersion = asVersion;
        this.propertyValues = properties;
        setSize();
    }

    public RetLoginRec2Extended(DataInputStream in) throws Exception {
        // Reads after the field initializers, which would reset what super(in) read.
        recMsg(in);
    }

    /** Receive message.
    *
    * @param in    Input message stream.
    */
    public void recMsg(DataInputStream in) throws Exception {
        // After the base fields this reads failedTimes, lastLoginTimeStamp, the version, the
        // property count and the property pairs, in the order sendMsg writes them.
        try {
            super.recMsg(in);
            this.failedTimes = in.readInt();
            this.lastLoginTimeStamp = in.readLong();
            this.accessServerVersion = in.readUTF();
            int propertyCount = in.readInt();
            // A fresh map is built on each read, so earlier properties are dropped, and a key
            // repeated in the stream keeps its last value.
            this.propertyValues = new HashMap();
            for(int i=0; i<propertyCount; ++i) {
               String key = in.readUTF();
               this.propertyValues.put(key, in.readUTF());
            }
        } catch(Exception e) {
            Log.write("RegLoginRec:", e);
            throw e;
        }
    }

    /** Send message.
    *
    * @param out   Output message stream.
    */
    public void sendMsg(DataOutputStream out) throws Exception {
        try {
            super.sendMsg(out);
            out.writeInt(this.failedTimes);
            out.writeLong(this.lastLoginTimeStamp);
            out.writeUTF(this.accessServerVersion);
            // The count goes out before the pairs so that recMsg knows how many to read. The pairs
            // follow in the map's key-set order, which need not match insertion order.
            out.writeInt(this.propertyValues.size());
            Set keySet = this.propertyValues.keySet();
            Object[] keys = keySet.toArray();
            for(int i=0; i<keys.length; ++i) { 
               out.writeUTF((String)keys[i]);
               out.writeUTF((String)(this.propertyValues.get(keys[i])));
            }
        } catch(Exception e) {
            Log.write("RegLoginRec:", e);
            throw e;
        }
    }

    public void display() {
        super.display();
        if(Log.isLoggingEnabled()) {
            Log.write("Failed times: " + String.valueOf(this.failedTimes));
            // The stamp is read as milliseconds since the epoch, as java.util.Date expects.
            Log.write("Last successful login time: " + (new Date(this.lastLoginTimeStamp)).toString());
        }
    }
}
