/*
 * Extends the user access message so that language, country and variant also go on the wire, each
 * as a UTF string after the name and password. The read and write orders must match the peer's
 * exactly. The constructor stores the locale parts unchanged, and sendMsg needs all three to be
 * non-null because writeUTF rejects null.
 */
package com.galtetix.ea.messaging;

import com.galtetix.common.util.Encryptor;
import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class MsgUserAccessLocale extends MsgUserAccess {
    
    public MsgUserAccessLocale(String usr, String pass, String language, String country, String variant) throws Exception {
        super(usr, pass, language, country, variant);
    }
    
    public MsgUserAccessLocale(DataInputStream in) throws Exception {
        super(in);
    }
    
    @Override
    public void recMsg(DataInputStream in) throws Exception
    {
        try {
            // Decodes the name the same way as the parent, then reads the three locale strings in
            // a fixed order.
            userName = Encryptor.decodeAndDecrypt(in.readUTF());
            passwd = in.readUTF();				
            language = in.readUTF();
            country = in.readUTF();
            variant = in.readUTF();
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
            out.writeUTF(language);
            out.writeUTF(country);
            out.writeUTF(variant);
        }
        catch (Exception e) {
            Log.write("MsgUserAccess:", e);
            throw e;
        }
    }
}
