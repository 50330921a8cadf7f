/*
 * Stores each user as one Java-serialized file, named by the username, in the user data directory
 * that FileUtil supplies. The public operations are synchronized on the handler; they resolve
 * names through resolveInside, test whether the file exists, then read with loadUser or write with
 * updateUser. loadUser fills in defaults for a missing password history or role. When the history
 * flags are unset it clears the history, sets the flag and writes the user straight back, so
 * loading can modify the file. Unreadable files are copied to a ".invalid" name and removed, and
 * list skips those names.
 */
package com.galtetix.ea.accessserver.persistency;

import com.galtetix.ea.accessmanager.AuditEventIF;
import com.galtetix.ea.accessmanager.AuditLog;
import com.galtetix.ea.accessmanager.User;
import com.galtetix.ea.accessserver.LocalizedErrorMessage;
import com.galtetix.ea.accessserver.common.FileUtil;
import com.galtetix.ea.accessserver.common.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class UserFilePersistenceHandler implements IPersistenceHandler {

	/**
	 * Cached directory path, fetched again by getUserDataDirectory while it is null.
	 */
	private String usersDirectory = null;
	
	public UserFilePersistenceHandler(){
		usersDirectory = FileUtil.getUserDataDir();
		
		// check whether user directory exists, otherwise, create it.
		if ( !FileUtil.verifyDirectory(usersDirectory)) {
			// Failure is only logged; unlike the agent handler, getUserFile never creates the
			// directory, so later writes into a missing directory fail with ERROR_LOCATING_USER.
			LocalizedErrorMessage message = new LocalizedErrorMessage(
														"CANNOT_CREATE_DIRECTORY",
														usersDirectory);
			Log.write("UserFilePersistenceHandler: " + message.getDefaultError());
		}
	}
	
	/** @see IPersistenceHandler#load(java.lang.String)
	 */
	@Override
	public synchronized User load(String userName) throws Exception {
		// A missing file raises PersistenceHandlerException from loadUser; a name that leaves the
		// directory raises IllegalArgumentException.
		return loadUser( resolveInside( getUserDataDirectory(), userName ));
	}

	/** @see IPersistenceHandler#add(java.lang.Object)
	 */
	@Override
	public synchronized void add(Object object) throws Exception {
		User user = (User)object;
		String userName = user.getUsername();
		// Unlike update, add writes the user without calling addSystemInfo first.
		if ( isUserExists(userName) ) {
			LocalizedErrorMessage errorMessage = new LocalizedErrorMessage(
					"USER_EXIST");
			throw new PersistenceHandlerException ( errorMessage.getDefaultError() );
		} else {
			// store the user in file
			updateUser( user, getUserFile(userName) );
		}
	}

	/** @see IPersistenceHandler#delete(java.lang.Object)
	 */
	@Override
	public synchronized void delete(Object object) throws Exception {
		
		User user = (User)object;
		String userName = user.getUsername();
		if ( !isUserExists(userName) ) {
			LocalizedErrorMessage errorMessage = new LocalizedErrorMessage(
					"USER_NOT_EXIST",  new Object[]{userName} ); 
			throw new PersistenceHandlerException ( errorMessage.getDefaultError() );
		} else {
			// delete user
			if ( !getUserFile(userName).delete() ) {
				// File.delete signals failure by returning false, and that result becomes this
				// exception.
				throw new PersistenceHandlerException ( "Cannot delete user file: " + userName );
			}
		}
	}

	/** @see IPersistenceHandler#update(java.lang.Object)
	 */
	@Override
	public synchronized void update(Object object) throws Exception {
		
		User user = (User)object ;
		String userName = user.getUsername();
		if ( !isUserExists(userName) ) {
			LocalizedErrorMessage errorMessage = new LocalizedErrorMessage(
					"USER_NOT_EXIST",  new Object[]{userName} ); 
			Log.write("UserFilePersistenceHandler->update: " +errorMessage.getDefaultError());
			throw new PersistenceHandlerException ( errorMessage.getDefaultError() );
		} else {
			// addSystemInfo runs before the write so that the saved file includes its result.
			user.addSystemInfo();
			updateUser( user, getUserFile(userName));
		}
	}

	/** @see IPersistenceHandler#list()
	 */
	@Override
	public synchronized User[] list() throws Exception {

		String usersDir = getUserDataDirectory();
		String fileList[] = new File(usersDir).list();

		if (fileList == null) {
			return null;
		} else {
		    int atMost = fileList.length;
			User[] tmpList = new User[atMost] ;
			String name = null;
			int validUsersCount = 0;
			for (int j = 0; j < atMost; j++) {
				try {
					name = fileList[j];
					// Files are opened directly with new File(usersDir, name), bypassing
					// resolveInside; the names come from the directory's own listing.
					if ( !name.endsWith(".invalid")) {   // avoid "invalid" user files.
						File userFile = new File(usersDir, fileList[j]);
						tmpList[ validUsersCount ] = loadUser( userFile );
						validUsersCount++;
					}
				} catch (Exception e) {
					// one user file is invalid, write it into log file, continue
					// with next one.
					Log.write("Exception in UserFilePersistenceHandler->listUsers: " + name, e);
				}
			}
			
			// Copy data from tmpList to UserList.
	        User[] userList = new User[validUsersCount];
			// Example: entries u1, u2.invalid and u3, with u3 unreadable, leave validUsersCount at
			// 1, so one user is returned and u3 has become u3.invalid.
			System.arraycopy( tmpList, 0, userList, 0, validUsersCount );
			return userList;
		}
	}


	/* ========================================================================= */


	private User loadUser( File file ) throws Exception {

		FileInputStream fis = null;
		ObjectInputStream ois = null; 
		User user = null;
		try {
			fis = new FileInputStream( file );
			ois = new ObjectInputStream( fis );
			// A stream that is not serialization data, or an object that is not a User, lands in
			// the generic catch below and quarantines the file.
			user = (User) ois.readObject();
			
			// If the password History is missing, create a new one. 
			if (user.getPasswordHistory() == null) {
				// The null check lets later code, such as getPasswordHistory().size() below, work
				// on users whose history was never set; the new Vector starts with capacity 5.
				user.setPasswordHistory(new Vector<>(5));
			}

			// If the role has never been assigned, assign it to the default one.
			if ( user.getRole() == null ) {
				// The default role name comes from the role manager reached through User.
				user.setRole( User.getRoleManager().getDefaultRoleName() );
			}
		} catch (FileNotFoundException e) {
			Log.write("FileNotFoundException in UserFilePersistenceHandler->loadUser", e);
			LocalizedErrorMessage errorMessage = new LocalizedErrorMessage(
			        "ERROR_LOCATING_USER", new Object[] {file.getName()});
			throw new PersistenceHandlerException ( errorMessage.getDefaultError() );
		} catch ( Exception e ) {
			// The user file could not be read.
			// make a copy of user, then delete the original user file.
			String origin = file.getAbsolutePath();
			String destination = origin + ".invalid";
			boolean deferDelete = false;
			if (fis != null) {
				try {
					fis.close();
					fis = null;
				} catch (IOException e1) {
					deferDelete = true;
				}
			}
			if (ois != null) {
				try {
					ois.close();
					ois = null;
				} catch (IOException e1) {
					deferDelete = true;
				}
			}
			try {
				FileUtil.copy( origin, destination );
				
				if ( deferDelete == true ) {
					// a stream could not be closed, so delete the file on exit.
					new File(origin).deleteOnExit();
				}
				else {
					new File(origin).delete();
				}
			} catch ( Exception e1 ) {
			}
			throw e;
		} finally {
			// Only streams that are still non-null reach here: after a successful read, or after a
			// close that failed in the catch block.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ex) {
					Log.write( "Exception in UserFilePersistenceHandler->load", ex);
				}
			}
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException ex) {
					Log.write( "Exception in UserFilePersistenceHandler->load", ex);
				}
			}
		}
        
    /**
     * If the password history is not marked as encrypted, clear it and save
     * the user; on failure an audit log entry is written.
     */
    	if ( user != null && user.encryptedHistory == false ) {
    		// This runs after the finally block has closed the input streams, so updateUser can
    		// rewrite the same file. A failed save is audited but not thrown, and the user is
    		// returned with the flag already set in memory.
    		user.clearPasswordHistory();
    		user.encryptedHistory = true;
	        try {
		        updateUser( user, file );
	        }
	        catch ( Exception e ) {
	        	AuditLog.write(AuditEventIF.AUDIT_USER_ACCOUNT_MODIFY, user.getUsername(), "", AuditEventIF.AUID_USER_MODIFY_FAILED);
	        }
    	}

    /**
     * If the password history is not marked as hashed and is not empty,
     * clear it and save the user; on failure an audit log entry is written.
     */     
        if ( user != null && user.historyHashed == false ) {
            // historyHashed is set only when the history is non-empty, so a user with an empty
            // history keeps the flag false and this check runs again on every load. Example:
            // encryptedHistory true, historyHashed false and two entries: the history is cleared,
            // the flag set and the user saved, so the next load skips this block.
            if ( user.getPasswordHistory().size() > 0) {
        		user.clearPasswordHistory();
	            user.historyHashed = true;
	            try {
			        updateUser( user, file );
		        }
		        catch ( Exception e ) {
		        	AuditLog.write(AuditEventIF.AUDIT_USER_ACCOUNT_MODIFY, user.getUsername(), "", AuditEventIF.AUID_USER_MODIFY_FAILED);
		        }
            }
        }

        return user;
    }

    /* Save the user into file. */
	private void updateUser( User user, File file ) throws Exception {
		ObjectOutputStream oos = null;
		try {
			// FileOutputStream replaces any previous content of the file.
			oos = new ObjectOutputStream( new FileOutputStream(file) );
			oos.writeObject(user);
			oos.flush();
		} catch (FileNotFoundException e) {
			Log.write( "FileNotFoundException in UserFilePersistenceHandler->updateUser", e );
			LocalizedErrorMessage errorMessage = new LocalizedErrorMessage(
		            "ERROR_LOCATING_USER", new Object[] {user.getUsername()});
			throw new PersistenceHandlerException ( errorMessage.getDefaultError() );
		} catch (Exception ex) {
			Log.write("Exception in UserFilePersistenceHandler-> updateUser", ex);
			LocalizedErrorMessage errorMessage = new LocalizedErrorMessage(
					"ERROR_MODFIY_USER", new Object[] {ex.toString()});
			throw new Exception( errorMessage.getDefaultError() );
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException ex) {
					Log.write( "Exception in UserFilePersistenceHandler->update", ex);
				}
			}
		}
	}
	
	private File getUserFile(String userName) {
		// Unlike the agent handler, this does not create a missing directory.
		return resolveInside( getUserDataDirectory(), userName );
	}

	/**
	 * Same containment check as the agent handler: the canonical path must start with the
	 * directory's canonical path plus a separator. Example: name ../agents/a under /data/users
	 * resolves to /data/agents/a and raises IllegalArgumentException.
	 */
	private static File resolveInside(String directory, String name) {
		File file = new File(directory, name);
		try {
			String basePath = new File(directory, ".").getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			if (file.getCanonicalPath().startsWith(basePath)) {
				return file;
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid user name: " + name, e);
		}
		throw new IllegalArgumentException("Invalid user name: " + name);
	}
	
	private boolean isUserExists( String userName ) {
		return getUserFile( userName ).exists();
	}
	
	private String getUserDataDirectory() {
		
		if (usersDirectory == null) {
			usersDirectory = FileUtil.getUserDataDir();
		}
		return usersDirectory;
	}
}
