/*
 * Shares pooled connections per manager with reference counting. The first request for a key or
 * alias borrows a connection from the wrapped PoolManager and records it in a StoredPoolEntry;
 * later requests for the same key or alias receive that same connection and raise its use count.
 * Each free lowers the count, and only at zero is the connection returned to its pool or closed
 * and the entry dropped. Entries store both key and alias, so a connection taken by key can be
 * found again by alias. releaseAll returns everything at once and detaches the PoolManager, so it
 * must be the last call.
 */
package oz.framework.db;

import com.ralreto.log4oz.OZLog;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oz.dm.meta.DBConnectionManager;
import oz.framework.license.OZSpecialLicenseException;
import oz.framework.log.OZLogManager;
import oz.system2.LicenseChecker;
import oz.version.OZSERVERFRAMEWORKVER;

public class StoredPoolManager implements DBConnectionManager {
    protected final static OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.StoredPool"); //$NON-NLS-1$

    private PoolManager poolManager = null;

    /**
     * Entries are kept in request order; lookups scan them linearly and return the first match.
     */
    private Vector storedPools = null;

    /**
     * Set only when a new entry is created, so it names the pool most recently borrowed from, not
     * necessarily the pool behind the last connection returned.
     */
    private ConnectionPool currentPool;

    public StoredPoolManager(DBConnectionManager poolManager) {
        // The argument must be a PoolManager; any other DBConnectionManager fails this cast with
        // ClassCastException.
        this.poolManager = (PoolManager) poolManager;
        storedPools = new Vector();
    }

    /**
     * Get connections by using key.
     * @param key
     * @param userid
     * @return
     */
    public OZConnection getConnection(String key, String userid) throws SQLException, OZSpecialLicenseException {
    	// When a license is present, the key is passed to LicenseChecker.confirmConnection under
    	// "DB_PROPERTY" before any lookup, including for reused entries.
    	if(LicenseChecker.hasLicense()) {
    		Hashtable cInfo = new Hashtable();
    		cInfo.put("DB_PROPERTY", key);
    		LicenseChecker.confirmConnection(cInfo);
    	}

        cat.debug("Request for connection has key '" + key + "'"); //$NON-NLS-1$ //$NON-NLS-2$
        OZConnection con = null;
        // find stored pool by key
        StoredPoolEntry pe = findStoredPoolByKey(key);
        // if pool entry is null, create new stored pool
        if (pe == null) {
            // get connection pool
            currentPool = poolManager.getConnectionPoolByKey(key);
            // An unknown key throws SQLException and stores nothing.
            if (currentPool == null) { //There is no connection pool entry. 
                throw new SQLException("There is no key name."); //$NON-NLS-1$
            }
            // create new stored pool entry
            StoredPoolEntry npe = new StoredPoolEntry(this, key, currentPool.getAlias(), currentPool.getConnection());
            // The new entry starts at count 1 and stores the pool's alias, so getConnectionByAlias
            // with that alias will share this same connection.
            storedPools.add(npe);
            con = npe.getConnection();
        } else { // if pool entry exist
            // For example, a third getConnection("k") leaves the count at 3 and returns the same
            // OZConnection; each call needs a matching free.
            pe.incrementUseCount();
            con = pe.getConnection();
            cat.debug("use stored pool [ " + pe.getUseCount() + " ]"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return con;
    }

    public OZConnection getConnectionByAlias(String alias, String userid) throws SQLException, OZSpecialLicenseException {
    	return getConnectionByAlias(alias);
    }

    public OZConnection getConnectionByAlias(String alias) throws SQLException, OZSpecialLicenseException {
    	if(LicenseChecker.hasLicense()) {
    		Hashtable cInfo = new Hashtable();
    		cInfo.put("DB_ALIAS", alias);
    		LicenseChecker.confirmConnection(cInfo);
    	}

        cat.debug("Request for connection has alias '" + alias + "'"); //$NON-NLS-1$ //$NON-NLS-2$
        OZConnection con = null;
        StoredPoolEntry pe = findStoredPoolByAlias(alias);
        if (pe == null) {
            currentPool = poolManager.getConnectionPoolByAlias(alias);
            if (currentPool == null) {
                throw new SQLException("There is no poolAlias name."); //$NON-NLS-1$
            }
            // The entry stores the pool's key, so key-based lookups share this connection too.
            StoredPoolEntry npe = new StoredPoolEntry(this, currentPool.getKey(), alias, currentPool.getConnection());
            storedPools.add(npe);
            con = npe.getConnection();
        } else {
            pe.incrementUseCount();
            con = pe.getConnection();
            cat.debug("use stored pool [ " + pe.getUseCount() + " ]"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return con;
    }

    public ConnectionPoolInfo getConnectionPoolInfo() {
        // Returns null until some request has created a new entry.
        if (currentPool != null)
            return currentPool.getPoolInfo();
        return null;
    }

    /**
     * Free connection
     * @param key
     * @param con
     */
    public void freeConnection(String key, OZConnection con) {
        StoredPoolEntry pe = null;
        pe = findStoredPoolByKey(key);
        if (pe != null) {
            // Only the call that brings the count to zero touches the connection. After two
            // getConnection("k") calls, the first free just lowers the count to 1, and the second
            // releases the connection and removes the entry.
            pe.decrementUseCount();
            if (pe.getUseCount() == 0) {
                ConnectionPool pool = poolManager.getConnectionPoolByKey(key);
                if (pool == null) {
                    // If the manager no longer has a pool for the key, the underlying JDBC
                    // connection is closed directly.
                    closeConnection(con);
                } else if (pool != null && con != null) {
                    // The connection acted on is the con argument, not the one stored in the
                    // entry. It goes back to the pool only if it was created at or after the
                    // pool's start time; older connections are closed through the pool.
                    if (pool.getStartTime() <= con.getCreationTime()) {
                        pool.releaseConnection(con);
                    } else {
                        closePooledConnection(pool, con);
                    }
                }
                // The entry is dropped once its count reaches zero, even when con was null and
                // nothing was released.
                removeStoredPool(pe);
            }
        } else {
            // A free with no matching entry, such as an extra free, is only logged.
            cat.debug("already released.. [ " + key + " ]"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Free connection by using alias
     */
    public void freeConnectionByAlias(String alias, OZConnection con) {
        StoredPoolEntry pe = null;
        pe = findStoredPoolByAlias(alias);
        if (pe != null) {
            pe.decrementUseCount();
            if (pe.getUseCount() == 0) {
                // Same steps as freeConnection, except that the pool is looked up by alias.
                ConnectionPool pool = poolManager.getConnectionPoolByAlias(alias);
                if (pool == null) {
                    closeConnection(con);
                } else if (pool != null && con != null) {
                    if (pool.getStartTime() <= con.getCreationTime()) {
                        pool.releaseConnection(con);
                    } else {
                        closePooledConnection(pool, con);
                    }
                }
                removeStoredPool(pe);
            }
        } else {
            cat.debug("no identical Pool alias \'" + alias + "\'"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    public void releaseAll() {
        // Drains every entry regardless of its use count and hands each connection to the pool
        // found by alias, without the start-time check; if that pool is gone, the connection is
        // left as it is.
        while (storedPools.size() > 0) {
            StoredPoolEntry pe = (StoredPoolEntry) storedPools.remove(0);
            OZConnection con = pe.getConnection();
            ConnectionPool pool = poolManager.getConnectionPoolByAlias(pe.getAlias());
            if (pool != null && con != null) {
                pool.releaseConnection(con);
            }
            pool = null;
        }
        // After this, any later request that has to look up a pool throws NullPointerException.
        poolManager = null;
    }

    private StoredPoolEntry findStoredPoolByKey(String key) {
        StoredPoolEntry pe = null;
        for (Enumeration e = storedPools.elements(); e.hasMoreElements();) {
            pe = (StoredPoolEntry) e.nextElement();
            // pe is reset to null on each miss, so a scan that finds nothing returns null.
            if (key.equals(pe.getKey())) {
                break;
            } else {
                pe = null;
            }
        }
        return pe;
    }

    /**
     * Finds a stored pool entry by alias.
     */
    private StoredPoolEntry findStoredPoolByAlias(String alias) {
        StoredPoolEntry pe = null;
        for (Enumeration e = storedPools.elements(); e.hasMoreElements();) {
            pe = (StoredPoolEntry) e.nextElement();
            if (alias.equals(pe.getAlias())) {
                break;
            } else {
                pe = null;
            }
        }
        return pe;
    }

    /**
     * If stored pool is not in use, it should be removed from stored pool.
     */
    private void removeStoredPool(StoredPoolEntry pe) {
        // Vector.remove uses StoredPoolEntry.equals, so the first entry with the same key and
        // alias is removed.
        storedPools.remove(pe);
        cat.debug("removed item from pool [ size : " + storedPools.size() + " ]"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private void closeConnection(OZConnection con) {
        try {
            // Any failure here, including runtime errors, is logged and not rethrown.
            con.getConnection().close();
            cat.debug("Closed connection"); //$NON-NLS-1$
        } catch (SQLException e) {
            cat.warn("Couldn't close connection", e); //$NON-NLS-1$
        } catch (Throwable e) {
            cat.warn("Couldn't close connection", e); //$NON-NLS-1$
            e.printStackTrace();
        }
    }

    /**
     * Closes a pooled connection immediately.<br>
     * Used for connections created before the pool's start time.
     */
    private void closePooledConnection(ConnectionPool pool, OZConnection con) {
        try {
            // Closing is delegated to the pool with the underlying JDBC connection; failures are
            // logged and not rethrown.
            pool.closeConnection(con.getConnection());
            cat.debug("Closed connection"); //$NON-NLS-1$
        } catch (SQLException e) {
            cat.warn("Couldn't close connection", e); //$NON-NLS-1$
        } catch (Throwable e) {
            cat.warn("Couldn't close connection", e); //$NON-NLS-1$
            e.printStackTrace();
        }

        // The pool stats are built only when debug logging is on.
        if (cat.isDebugEnabled()) {
            cat.debug(pool.getStats());
        }
    }

}
