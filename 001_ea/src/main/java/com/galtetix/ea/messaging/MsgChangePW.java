/*
 * Carries a password-change request and builds its reply. recMsg reads the username, which it
 * decodes and decrypts, and then the current and new passwords exactly as received.
 * processResponseWithReturn checks the current password against the user's stored one. On a match
 * it updates the password, writes audit records, persists the user and picks status 0 or 1. On a
 * mismatch it returns status 1 with a localized "incorrect" text. The header is then rewritten for
 * a RetChangePW reply. sendMsg writes the three strings in the same order recMsg reads them.
 */
package com.galtetix.ea.messaging;

import com.galtetix.common.util.Encryptor;
import com.galtetix.ea.accessmanager.AuditEventIF;
import com.galtetix.ea.accessmanager.AuditLog;
import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.LocalizedErrorMessage;
import com.galtetix.ea.accessserver.UserPolicyException;
import com.galtetix.ea.accessserver.common.Log;
import com.galtetix.ea.accessserver.common.PasswordUtils;
import com.galtetix.ea.accessserver.common.Utilities;
import com.galtetix.ea.accessserver.persistency.IPersistenceHandler;
import com.galtetix.ea.accessserver.persistency.PersistenceCoordinator;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class MsgChangePW extends Message {

	public String m_UserName, m_CurPW, m_NewPW;

	public MsgChangePW() {

	}

	public MsgChangePW(String strUserName, String strCurPW, String strNewPW)
			throws Exception {

		m_UserName = strUserName;
		m_CurPW = strCurPW;
		m_NewPW = strNewPW;
		// Computes the size only after all three fields are assigned, since the serialized size
		// depends on them.
		try {
			setSize();
		}
		catch (Exception e) {
			Log.write("MsgChangePW:", e);
			throw e;
		}
	}

	public MsgChangePW(DataInputStream dataIn) throws Exception {
		super(dataIn);
	}

	public Message processResponseWithReturn(MsgHeader msgH, User usr)
			throws Exception {
		RetChangePW msgRet = null;

		String strCurrentPW = m_CurPW;
		String strNewPW = m_NewPW;
		String strPW = PasswordUtils.getUserPassword(usr);
		
		// The client application sends the passwords encrypted and encoded.
		// To compare the passwords we need to decrypt and decode the values from the client first.
		if (com.galtetix.common.util.Encryptor.decryptedAndDecodedStringsEqual(strCurrentPW, strPW)) {
			
			try {
				// Copied before the change so that the modify audit record can carry the state
				// both before and after.
				User originalUser = (User)usr.clone();
				// A UserPolicyException thrown here skips the audit, the save and the success
				// reply, and is turned into status 1 below.
				usr.updatePassword(strNewPW);
                AuditLog.write(AuditEventIF.AUDIT_USER_ACCOUNT_MODIFY_PASSWORD,  			
                		Utilities.getOSUserName(),usr.getUsername(), null,
                		AuditEventIF.AUID_USER_PASSWORD_CHANGED, null, null);

				IPersistenceHandler persistenceHandler = PersistenceCoordinator.getInstance().getUserHandler();
				// save the change to persistent data store in realtime
				try{
					// A failed save is not rethrown. It is logged to the audit trail and answered
					// with status 1 and a localized error.
					persistenceHandler.update(usr);
					AuditLog.write(AuditEventIF.AUDIT_USER_ACCOUNT_MODIFY, usr.getUsername(), AuditEventIF.AUID_USER_MODIFIED, originalUser, usr);
				}catch (Exception e) {
					AuditLog.write(AuditEventIF.AUDIT_USER_ACCOUNT_MODIFY, usr.getUsername(), AuditEventIF.AUID_USER_MODIFY_FAILED);
					msgRet = new RetChangePW(1, new LocalizedErrorMessage("ERROR_MODFIY_USER", e.getMessage()).getError(usr));
				}
					
				if (Log.isLoggingEnabled()) {
					Log.write("Constructing return message for MSG_CHANGE_PW "
									+ usr);
				}
				// msgRet is still null only when the save succeeded, so status 0 with empty text
				// signals success.
				if (msgRet == null) msgRet = new RetChangePW(0, "");
			}
			catch (UserPolicyException policyException) {
				LocalizedErrorMessage errorMessage = policyException
						.getErrorMessage();
				msgRet = new RetChangePW(1,
						errorMessage.getError(usr));
			}

		}
		else {
			if (Log.isLoggingEnabled()) {
				Log
						.write("Constructing return message for MSG_CHANGE_PW "
								+ usr);
			}
			LocalizedErrorMessage errorMessage = new LocalizedErrorMessage(
					"PASSWORD_INCORRECT");
			msgRet = new RetChangePW(1, errorMessage
					.getError(usr));
		}

		// The reply length comes from msgRet rather than from this request, and the type is
		// negated so that type t is answered as -t.
		msgH.agentID = 0;
		msgH.msgType = -msgH.msgType;
		msgH.msgLen = msgRet.getSize();
		if (Log.isLoggingEnabled()) {
			Log
					.write("Sending update password status response to client.");
		}
		return msgRet;
	}

	public void recMsg(DataInputStream dataIn) throws Exception {
		try {
			// The client application sends the user name encrypted and encoded,
			// so it is decrypted and decoded here.
			m_UserName = Encryptor.decodeAndDecrypt(dataIn.readUTF());
			// Only the username is decoded. The passwords stay in their received form and are
			// compared later through decryptedAndDecodedStringsEqual.
			m_CurPW = dataIn.readUTF();
			m_NewPW = dataIn.readUTF();
		}
		catch (Exception e) {
			Log.write("MsgChangePW:", e);
			throw e;
		}
	}

	public void sendMsg(DataOutputStream dataOut) throws Exception {
		try {
			// The username is written as it is currently held, which after recMsg is the decoded
			// form.
			dataOut.writeUTF(m_UserName);
			dataOut.writeUTF(m_CurPW);
			dataOut.writeUTF(m_NewPW);
		}
		catch (Exception e) {
			Log.write("MsgChangePW:", e);
			throw e;
		}
	}

}
