/*
 * Stores each agent as one Java-serialized file, named by the agent name, in the agent data
 * directory that FileUtil supplies. The public operations are synchronized on the handler. Each
 * one resolves the name to a file through resolveInside, checks whether that file exists, then
 * reads through loadAgent or writes through updateAgent. A file that cannot be deserialized is
 * copied to the same path plus ".invalid" and the original is removed; list skips such names, so a
 * corrupt agent drops out of later listings instead of breaking them. A missing file surfaces as
 * PersistenceHandlerException.
 */
package com.galtetix.ea.accessserver.persistency;

import com.galtetix.ea.accessmanager.Agent;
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

public class AgentFilePersistenceHandler implements IPersistenceHandler {
	
	/**
	 * Cached directory path; set in the constructor and fetched again by getAgentDataDirectory
	 * while it is null.
	 */
	private String agentsDirectory = null;
	
	public AgentFilePersistenceHandler() {
		agentsDirectory = FileUtil.getAgentDataDir();
		
		// A directory that cannot be verified is only logged, so construction still succeeds;
		// getAgentFile later tries again with mkdirs before add or update writes.
		if ( !FileUtil.verifyDirectory(agentsDirectory)) {
			LocalizedErrorMessage message = new LocalizedErrorMessage(
											"CANNOT_CREATE_DIRECTORY", agentsDirectory);
			Log.write("AgentFilePersistenceHandler: " + message.getDefaultError());
		}

	}
	
	/** @see IPersistenceHandler#load(java.lang.String)
	 */
	@Override
	public synchronized Agent load (String agentName) throws Exception {
		// No existence check here: a missing file makes FileInputStream throw
		// FileNotFoundException, which loadAgent turns into PersistenceHandlerException, and a
		// name such as "../other" that leaves the directory raises IllegalArgumentException.
		return loadAgent( resolveInside( getAgentDataDirectory(), agentName ));
	}

	/** @see IPersistenceHandler#add(java.lang.Object)
	 */
	@Override
	public synchronized void add( Object object) throws Exception {
		// An object that is not an Agent fails here with ClassCastException before the file system
		// is touched.
		Agent agent = (Agent)object;
		String agentName = agent.getAgentName();
		// Existence is the presence of the file, so add never overwrites an existing agent;
		// replacing one goes through update.
		if ( isAgentExists(agentName) ) {
			throw new PersistenceHandlerException(new LocalizedErrorMessage(
					"REPLICATION_AGENT_EXIST").getDefaultError());
		}
		else {
			// store the Agent
			agent.addSystemInfo();
			updateAgent( agent, getAgentFile(agentName) );
		}
	}

	/** @see IPersistenceHandler#delete(java.lang.Object)
	*/
	@Override
	public synchronized void delete(Object object) throws Exception {
	   
		Agent agent = (Agent)object;
		String agentName = agent.getAgentName();
		if ( !isAgentExists(agentName) ) {
			LocalizedErrorMessage errorMessage = new LocalizedErrorMessage(
					"REPLICATION_AGENT_NOT_EXIST",  new Object[]{agentName} ); 
			throw new PersistenceHandlerException ( errorMessage.getDefaultError() );
		} else {
			// delete the agent file
			if ( !getAgentFile(agentName).delete() ) {
				throw new PersistenceHandlerException ( "Cannot delete agent file: " + agentName );
			}
		}
	}

	/** @see IPersistenceHandler#update(java.lang.Object)
	 */
	@Override
	public synchronized void update(Object object) throws Exception {
		
		Agent agent = (Agent)object ;
		String agentName = agent.getAgentName();
		if ( !isAgentExists(agentName) ) {
			LocalizedErrorMessage errorMessage = new LocalizedErrorMessage(
					"REPLICATION_AGENT_NOT_EXIST",  new Object[]{agentName} ); 
			Log.write("AgentFilePersistenceHandler->update: " +errorMessage.getDefaultError());
			throw new PersistenceHandlerException ( errorMessage.getDefaultError() );
		} else {
			// update the agent file with refreshed object.
			agent.addSystemInfo();
			// updateAgent rewrites the whole file, replacing the previously serialized agent.
			updateAgent( agent, getAgentFile(agentName) );
		}
	}

	/** @see IPersistenceHandler#list()
	 */
	@Override
	public synchronized Agent[] list() throws Exception {
		String agentsDir = getAgentDataDirectory();
		String fileList[] = new File(agentsDir).list();

		// File.list returns null when the path is not a readable directory, and callers then get
		// null, not an empty array.
		if (fileList == null) {
			return null;
		} else {
		    int atMost = fileList.length;
			Agent[] tmpList = new Agent[atMost] ;
			String name = null;
			int validAgentsCount = 0;
			// Example: files a, b.invalid and c, where c is corrupt, give tmpList a length of 3; a
			// loads, b.invalid is skipped, c throws and loadAgent moves it to c.invalid, so
			// validAgentsCount is 1 and a one-element array is returned.
			for (int j = 0; j < atMost; j++) {
				try {
					name = fileList[j];
					if ( !name.endsWith(".invalid")) {  // skip "invalid" agents.
						// Calling the synchronized load from the synchronized list works because
						// the monitor is reentrant; load also sends the listed name through
						// resolveInside.
						tmpList[ validAgentsCount ] = load( fileList[j] );
						validAgentsCount++;
					}
				} catch (Exception e) {
					// one agent file is invalid, write it into log file, continue
					// with next one.
					Log.write("Exception in AgentFilePersistenceHandler->list: " +name, e);
				}
			}
			
			// Copy data from tmpList to agentList.
	        Agent[] agentList = new Agent[validAgentsCount];
			System.arraycopy( tmpList, 0, agentList, 0, validAgentsCount );
			return agentList;
		}
	}



	/* ========================================================================= */


	private Agent loadAgent(File file) throws Exception {
		FileInputStream fis = null;
		ObjectInputStream ois = null; 
		Agent agent = null;
		try {
			fis = new FileInputStream(file);
			ois = new ObjectInputStream(fis) ;
			agent = (Agent) ois.readObject();
			// Every agent returned by load or list has setAgentID and updateLastRefresh applied
			// after deserialization.
			agent.setAgentID();
			agent.updateLastRefresh();
		} catch (FileNotFoundException e) {
			Log.write("FileNotFoundException in AgentFilePersistenceHandler->loadAgent", e);
			LocalizedErrorMessage errorMessage = new LocalizedErrorMessage(
			        "ERROR_LOCATING_AGENT", new Object[] {file.getName()});
			throw new PersistenceHandlerException ( errorMessage.getDefaultError() );
		} catch ( Exception e ) {
			// Exception occurs. This agent may be corrupted.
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
			// Copy or delete failures are swallowed so that the caller sees the original
			// exception, rethrown below.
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
			// Streams are still non-null here after a successful read, or after a close that
			// failed in the catch block; close errors at this point are only logged.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ex) {
					Log.write( "Exception in AgentFilePersistenceHandler->loadAgent", ex);
				}
			}
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException ex) {
					Log.write( "Exception in AgentFilePersistenceHandler->loadAgent", ex);
				}
			}
		}
		return agent;
	}



	/* Save the Agent into file. */
	private void updateAgent( Agent agent, File file ) throws Exception {
		ObjectOutputStream oos = null;
		try {
			// FileOutputStream replaces any existing content; the refresh time is updated only
			// after the write and flush succeed.
			oos = new ObjectOutputStream( new FileOutputStream(file) );
			oos.writeObject(agent);
			oos.flush();
			agent.updateLastRefresh(); // up date the refresh time.
		} catch (FileNotFoundException e) {
			Log.write( "FileNotFoundException in AgentFilePersistenceHandler->updateAgent", e );
			LocalizedErrorMessage errorMessage = new LocalizedErrorMessage(
		            "ERROR_LOCATING_AGENT", new Object[] {agent.getAgentName()});
			throw new PersistenceHandlerException ( errorMessage.getDefaultError() );
		} catch (Exception ex) {
			Log.write("Exception in AgentFilePersistenceHandler-> updateAgent", ex);
			LocalizedErrorMessage errorMessage = new LocalizedErrorMessage(
					"ERROR_MODIFY_AGENT", new Object[] {ex.toString()});
			throw new Exception( errorMessage.getDefaultError() );
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException ex) {
					Log.write( "Exception in AgentFilePersistenceHandler->close OutputStream", ex);
				}
			}
		}
	}
	
	private File getAgentFile(String agentName) {
		// Creates the directory when it is missing; because isAgentExists also goes through here,
		// an existence check can create the directory as a side effect.
		File agentFolder = new File(getAgentDataDirectory());
		if ( agentFolder.exists() == false ) {
			agentFolder.mkdirs();
		}
		return resolveInside( getAgentDataDirectory(), agentName );
	}

	/**
	 * Rejects names whose canonical path leaves the directory. The base gets a trailing separator
	 * so that a sibling such as /data/agents2/x does not pass a prefix test against /data/agents.
	 * Example: directory /data/agents with name ../users/u resolves to /data/users/u, fails the
	 * check and raises IllegalArgumentException.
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
			throw new IllegalArgumentException("Invalid agent name: " + name, e);
		}
		throw new IllegalArgumentException("Invalid agent name: " + name);
	}
	
	/**
	 * Only the file's presence counts, whatever its contents, so a corrupt file still makes add
	 * refuse the name.
	 */
	private boolean isAgentExists( String agentName ) {
		return getAgentFile( agentName ).exists();
	}

	private String getAgentDataDirectory() {
		
		if (agentsDirectory == null) {
			agentsDirectory = FileUtil.getAgentDataDir();
		}
		return agentsDirectory;
	}
}
