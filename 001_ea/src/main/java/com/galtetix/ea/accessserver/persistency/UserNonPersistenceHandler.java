/*
 * Serves user lookups and lists straight from the ConnectionManager singleton and keeps no data of
 * its own; add, delete and update have empty bodies, so no change is ever stored.
 */
package com.galtetix.ea.accessserver.persistency;

import com.galtetix.ea.accessserver.ConnectionManager;

public class UserNonPersistenceHandler implements IPersistenceHandler {

    public UserNonPersistenceHandler() {
    }

    @Override
    public Object load(String name) throws Exception {
        ConnectionManager manager = ConnectionManager.getInstance();
        return manager.getUser(name);
    }

    @Override
    public void add(Object object) throws Exception {
    }

    @Override
    public void delete(Object object) throws Exception {
    }

    @Override
    public Object[] list() throws Exception {
        ConnectionManager manager = ConnectionManager.getInstance();
        return manager.getUsers();
    }
    
    @Override
    public void update(Object object) throws Exception {
    }
}
