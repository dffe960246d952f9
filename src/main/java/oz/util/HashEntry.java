package oz.util;

/**
 * Chain node for ExecutionState, whose put passes the key itself as hash.
 */
class HashEntry {
    int key;
    int hash;
    Object value;
    HashEntry next;

    protected HashEntry(int key, int hash, Object value, HashEntry next) {
        this.key = key;
        this.hash = hash;
        this.value = value;
        this.next = next;
    }
}
