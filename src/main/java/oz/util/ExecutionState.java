package oz.util;

/**
 * Hash map keyed by primitive int (an id for each repository name, the recipients of each mail
 * recipient type...), with chained buckets. Keys are compared with ==, so no hashing
 * beyond the bucket index.
 */
public class ExecutionState {
    private transient HashEntry table[];
    private transient int           count;
    private int                   threshold;
    private float               loadFactor;

    public ExecutionState() {
        // The default capacity is 20 and the default load factor is 0.75.
        this( 20, 0.75f );
    }

    public ExecutionState( int initialCapacity, float loadFactor ) {
        if ( initialCapacity < 0 ) throw new IllegalArgumentException( "Illegal Capacity: " + initialCapacity );
        if ( loadFactor <= 0 )     throw new IllegalArgumentException( "Illegal Load: " + loadFactor );
        // A capacity of 0 becomes 1 so the modulo in the bucket index never divides by zero.
        if ( initialCapacity == 0 ) initialCapacity = 1;

        this.loadFactor = loadFactor;
        table = new HashEntry[initialCapacity];
        // With the defaults, 20 * 0.75 gives a threshold of 15, so adding the 16th distinct key
        // triggers a rehash.
        threshold = (int) (initialCapacity * loadFactor);
    }

    public int size() {
        return count;
    }

    /**
     * Unlike get, this tells a key that maps to null from a key that is absent.
     */
    public boolean containsKey( int key ) {
        HashEntry tab[] = table;
        int k = key;
        // The sign bit is masked so negative keys still give a non-negative index, e.g. key -1
        // gives 0x7fffffff % 20 = 7.
        for ( HashEntry e = tab[ (k & 0x7fffffff) % tab.length ]; e != null; e = e.next ) {
            if (e.key == k ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the key of the first entry holding the given value,
     * or Integer.MIN_VALUE if there is none.
     */
    public int keyOf( Object value ) {
        if ( value == null ) throw new NullPointerException();

        HashEntry       tab[] = table;
        int               l = tab.length;
        // Buckets are scanned from the last one down, so for equal values the key found depends on
        // the bucket layout, not on insertion order.
        while ( l-- > 0 ) {
            for ( HashEntry e = tab[l]; e != null; e = e.next ) {
                if ( e.value.equals( value ) ) {
                    return e.key;
                }
            }
        }
        // A stored key equal to Integer.MIN_VALUE cannot be told apart from "not found".
        return Integer.MIN_VALUE;
    }

    public Object get( int key ) {
        HashEntry   tab[] = table;
        int         k = key;
        for ( HashEntry e = tab[ (k & 0x7fffffff) % tab.length ]; e != null; e = e.next ) {
            if ( e.key == k ) {
                return e.value;
            }
        }
        return null;
    }

    protected void rehash() {
        int         oldCapacity = table.length;
        HashEntry[] oldTable = table;

        // Capacity grows as 2n+1, e.g. 20 becomes 41 with a threshold of 30.
        int         newCapacity = oldCapacity * 2 + 1;
        HashEntry[] newTable = new HashEntry[newCapacity];
        threshold = (int) (newCapacity * loadFactor);
        table = newTable;

        // Existing entries are relinked at the head of their new bucket, not copied, so chain
        // order within a bucket reverses.
        for ( int i = oldCapacity; i-- > 0; ) {
            for ( HashEntry old = oldTable[i]; old != null; ) {
                HashEntry e = old;
                old = old.next;

                // The index formula stays the same; only the modulus changes.
                int index = ( e.key & 0x7fffffff) % newCapacity;
                e.next = newTable[index];
                newTable[index] = e;
            }
        }
    }

    /**
     * This returns the previous value, or null if the key was new or held null.
     */
    public Object  put( int key, Object value ) {
        HashEntry tab[] = table;
        int k = key;
        int index = (k & 0x7fffffff) % tab.length;
        for ( HashEntry e = tab[index]; e != null; e = e.next ) {
            if ( e.key == k ) {
                Object old = e.value;
                e.value = value;
                return old;
            }
        }

        // A rehash happens only when adding a new key, never on overwrite. The index is recomputed
        // because the table length changed.
        if ( count >= threshold) {
            // Rehash the table if the threshold is exceeded
            rehash();

            tab = table;
            index = (k & 0x7fffffff) % tab.length;
        }

        // Creates the new entry.
        tab[index] = new HashEntry(k, key, value, tab[index]);
        // The count is of distinct keys, because an overwrite returns before this point.
        ++count;
        return null;
    }

    /**
     * Appends the value to the list kept under the key, comma separated; e.g. add(1, "a@x") and
     * add(1, "b@y") keep "a@x,b@y".
     */
    public void add( int key, Object value ) {
        // The first value is stored as given; from the second on, the stored value is a String
        // built from the toString forms.
        Object old = get( key );
        put( key, old == null ? value : old + "," + value );
    }

}
