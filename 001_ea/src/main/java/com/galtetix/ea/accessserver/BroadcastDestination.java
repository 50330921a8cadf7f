/*
 * Holds one broadcast target exactly as given to the constructor: a dotted address, a mask string
 * such as "ffffff00", and a port.
 */
package com.galtetix.ea.accessserver;

public class BroadcastDestination {
    String m_Address;
    String m_Mask;
    int m_Port;

    
    public BroadcastDestination(String addr, String mask, int port) {
        m_Address = addr;
        m_Mask = mask;
        m_Port = port;
    }
    
    public String getAddress() {
        return m_Address;
    }
    
    public String getMask() {
        return m_Mask;
    }
    
    public int getPort() {
        return m_Port;
    }
}
