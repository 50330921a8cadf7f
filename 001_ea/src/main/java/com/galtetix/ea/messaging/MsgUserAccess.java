/*
 * Holds a user name and a password, plus locale parts that stay in memory only: sendMsg and recMsg
 * move just the name and the password. On receipt the name passes through
 * Encryptor.decodeAndDecrypt, while sendMsg writes the stored name unchanged. getLocale falls back
 * to the JVM default locale when any locale part is missing.
 */
package com.galtetix.ea.messaging;

import com.galtetix.common.util.Encryptor;
import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Locale;

public class MsgUserAccess extends Message {
	
	String userName;
	String passwd;
	String language;
	String country;
	String variant;
	
	public MsgUserAccess( String usr, String pass, String language, String country, String variant) throws Exception {
		try {
			userName = usr;
			passwd = pass;
			this.language = language;
			this.country = country;
			this.variant = variant;
			setSize();			
		}
		catch (Exception e) {
			Log.write("MsgUserAccess:", e);
			throw e;
		}
	}
	public MsgUserAccess(DataInputStream in) throws Exception {
            super(in);
	}

	@Override
	public void recMsg(DataInputStream in) throws Exception
	{
		try {
			userName = Encryptor.decodeAndDecrypt(in.readUTF());
			passwd = in.readUTF();						
		}
		catch (Exception e) {
			Log.write("MsgUserAccess:", e);
			throw e;
		}
	}
	@Override
	public void sendMsg(DataOutputStream out) throws Exception
	{
		try {
			out.writeUTF(userName);
			out.writeUTF(passwd);
		}
		catch (Exception e) {
			Log.write("MsgUserAccess:", e);
			throw e;
		}
	}

	public String getUserName() {
		return userName;
	}
	
	public String getPasswd() {
		return passwd;
	}
	
	/**
	 * If any one part is null, all three are replaced by the default locale's parts. The
	 * replacement is stored, so later calls keep it even if the default locale changes.
	 */
	public Locale getLocale() {
	    if(this.language == null
	            || this.country == null
	            || this.variant == null) {
	        Locale locale = Locale.getDefault();
	        this.language = locale.getLanguage();
	        this.country = locale.getCountry();
	        this.variant = locale.getVariant();
	    }
	    
        return new Locale(this.language, this.country, this.variant);
    }
}
