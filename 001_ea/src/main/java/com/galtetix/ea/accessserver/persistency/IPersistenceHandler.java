package com.galtetix.ea.accessserver.persistency;

/**
 * Storage contract shared by user and agent handlers. Objects are identified by name, and add,
 * delete and update signal a duplicate or missing object with PersistenceHandlerException.
 */
public interface IPersistenceHandler {

	/* This method return a Object that matches with input object name.
	 * 
	 */	
	public Object load(String objectName) throws Exception;
	
	/* This method add the given object into underlying persistence system, if
	 * the object's name is unique. Otherwise a PersistenceHandlerException
	 * will be thrown.
	 */	
	public void add(Object object) throws Exception;
	
	/* This method delete the object from underlying persistence system, if the
	 * object exists. Otherwise a PersistenceHandlerException will be thrown.
	 */	
	public void delete(Object Object) throws Exception;
	/* This method update the current object in underlying persistence system, 
	 * to the new given object, as long as the object is already exists the 
	 * persistence system. Otherwise a PersistenceHandlerException will be thrown.
	 */
	public void update(Object object) throws Exception;
	
	/*
	 * This method returns a array of Objects that can be either Agents or Users.
	 */
	public Object[] list() throws Exception;
}
