/*
 * Records one connection shared through StoredPoolManager, together with the key and alias it was
 * requested under and a count of current holders; the manager raises and lowers that count and
 * drops the entry when it reaches zero.
 */
package oz.framework.db;

class StoredPoolEntry {
    final StoredPoolManager owner;

    private String key;

    private String alias;

    private int useCount;

    private OZConnection connection;

    public StoredPoolEntry(StoredPoolManager sPoolManager, String key, String alias, OZConnection connection) {// Constructor
        this.owner = sPoolManager;
        this.key = key;
        this.alias = alias;
        // The count starts at 1 because an entry is created only for the request that first takes
        // the connection.
        this.useCount = 1;
        this.connection = connection;
    }

    public OZConnection getConnection() {
        return connection;
    }

    public String getKey() {
        return key;
    }

    public String getAlias() {
        return alias;
    }

    public int getUseCount() {
        return useCount;
    }

    public void incrementUseCount() {
        this.useCount++;
    }

    public void decrementUseCount() {
        this.useCount--;
    }

    /**
     * Equality compares key and alias only, never the connection or the count; StoredPoolManager
     * relies on this when removing an entry from its Vector.
     */
    public boolean equals(Object o) {
        if ((o instanceof StoredPoolEntry) == false) {
            return false;
        }
        StoredPoolEntry pe = (StoredPoolEntry) o;
        if (key.equals(pe.getKey()) == true && alias.equals(pe.getAlias())) {
            return true;
        }
        return false;
    }

    /**
     * For debugging purpose
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[KEY:" + key); //$NON-NLS-1$
        sb.append(",ALIAS:" + alias); //$NON-NLS-1$
        sb.append(",{" + this.useCount); //$NON-NLS-1$
        sb.append("},{" + this.connection.getConnection().toString()); //$NON-NLS-1$
        sb.append("," + this.connection.getSessionID() + "}]");//$NON-NLS-1$ //$NON-NLS-2$

        return sb.toString();
    }
}
