/*
 * Carries a status code plus a counted list of text lines, written and read as an int, an int
 * count and that many UTF strings. The constructors set the fields and call setSize, and recMsg
 * rebuilds the fields from a stream. getInfo and getInfoList cover the case where there are no
 * entries.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/** Return status parm.
 *
 */
public class RetStatus extends Message
{
	public int m_Status;
	public int m_NStatusInfo;
	public String[] m_StatusInfo;


	public RetStatus()	{
	}

	public RetStatus(int status, String info) throws Exception {
           // Wraps the single text as a one-element list so that the three-argument constructor
           // does all the work.
           this(status,
                1,
                new String [] {info});
	}
	
	public RetStatus(int status, int nInfo, String[] info) throws Exception {
		m_Status= status;
		m_NStatusInfo= nInfo;
		m_StatusInfo= new String[m_NStatusInfo];
		// Copies the first nInfo entries; an info array shorter than nInfo throws
		// ArrayIndexOutOfBoundsException.
		for(int i= 0; i<m_NStatusInfo; i++)
			m_StatusInfo[i]= info[i];
		try {
			setSize();
		}
		catch(Exception e) {
			Log.write("RetStatus:", e);
			throw e;
		}
	}

	public RetStatus(DataInputStream in) throws Exception	{
		super(in);
	}

	public void recMsg(DataInputStream in) throws Exception	{
		try	{
			m_Status= in.readInt();
			m_NStatusInfo= in.readInt();
			// A negative count would otherwise leave the loop silently empty, so it is rejected
			// with an IOException.
			if(m_NStatusInfo < 0)
				throw new IOException("Invalid status info count: "+m_NStatusInfo);
			ArrayList infoList= new ArrayList();
			for(int i= 0; i<m_NStatusInfo; i++)
				infoList.add(in.readUTF());
			m_StatusInfo= (String[])infoList.toArray(new String[infoList.size()]);
		}
		catch(Exception e)	{
			Log.write("RetStatus:", e);
			throw e;
		}
	}

	public void sendMsg(DataOutputStream out) throws Exception	{
		try	{
			out.writeInt(m_Status);
			out.writeInt(m_NStatusInfo);
			for(int i= 0; i<m_NStatusInfo; i++)
				out.writeUTF(m_StatusInfo[i]);
		}
		catch(Exception e)	{
			Log.write("RetStatus:", e);
			throw e;
		}
	}

	public int getStatus() {
		return m_Status;
	}
	
	public int getNStatusinfo() {
		return m_NStatusInfo;
	}
	
	public String[] getStatusInfo() {
		return m_StatusInfo;
	}
	
	public void display(){
	  if(Log.isLoggingEnabled()){

		Log.write("***************"+this.getClass().getName()+"*******************");
		Log.write("m_Status"+m_Status);
		Log.write("m_NStatusInfo: "+m_NStatusInfo);

		Log.write("m_StatusInfo: ");
		for(int i= 0; i<m_NStatusInfo; i++)
			Log.write( m_StatusInfo[i]);
	   }
	}

    public String getInfo()
    {
        // With no entries this returns an empty string without touching the array, which is still
        // null after the no-argument constructor.
        if (m_NStatusInfo == 0)
            return "";

        return m_StatusInfo[0];
    }
    public String[] getInfoList()
    {
        if (m_NStatusInfo == 0)
            return null;
        return m_StatusInfo;
    }
}
