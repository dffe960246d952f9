package oz.util;

import java.util.Iterator;

/**
 * This class implements a Map which grows dynamically as necessary. It
 * provides lookup and insertion to a set of Objects. The lookup and
 * insertion are O(n), but the performance is adequate for most cases.
 * Keys and values are kept in insertion order.
 */
public class OZMap {
  /**
   * Where the keys and values are set.
   */
  Object values[], keys[];
  /**
   * The number of keys/values in the object.
   */
  int count;



  /**
   * The amount by which the capacity grows when necessary. If zero or
   * negative, the capacity is doubled instead.
   */
  protected int capacityIncrement;


 /**
   * The modCount records how many times the Map has been changed.
   * It is called mod count to match Vector. (even if it is a Map)
   */
  protected transient int modCount;




  /**
   * Constructs a new OZMap with the specified initial capacity.
   *
   * @param initialCapacity the size of the new Map
   * @param capacityIncrement where the size of the Map is incremented by
   *        when necessary
   * @exception IllegalArgumentException if the specified initial
   *            capacity is less than zero
   */
  public OZMap(int initialCapacity, int capacityIncrement) {
    if (initialCapacity < 0)
      throw new IllegalArgumentException("Illegal Capacity: "+initialCapacity);
    this.keys = new Object[initialCapacity];
    this.values = new Object[initialCapacity];
    this.capacityIncrement = capacityIncrement;
  }

  /**
   * Constructs a new OZMap with the specified initial capacity
   * and the capacity is doubled every time it needs to be increased.
   *
   * @param initialCapacity the size of the new Map
   * @exception IllegalArgumentException if the specified initial
   *            capacity is less than zero
   */
  public OZMap(int initialCapacity) {
    this(initialCapacity, 0);
  }

  /**
   * Constructs an empty OZMap with the capacity of 10,
   * and the capacity is doubled every time it needs to be increased.
   */
  public OZMap() {
    this(10);
  }

  /**
   * Removes all elements from the Map.
   */
  public synchronized void clear() {
    int i=0;
    // Only live slots are nulled; the capacity stays as it is.
    for (; i<this.count; i++) {
      this.keys[i] = null;
      this.values[i] = null;
    }
    this.count = 0;
  }

  /**
   * Tests if this object contains a given key.
   *
   * @param key the key to check for
   * @return true if the key is in the Map, false otherwise
   */
  public synchronized boolean containsKey(Object key) {
    return indexOfKey(key, 0) >= 0;
  }

  /**
   * Tests if this object contains a given value.
   *
   * @param value the value to check for
   * @return true if the value is in the Map, false otherwise
   */
  public boolean containsValue(Object value) {
    // Unlike containsKey this is not synchronized, so it can see a map in the middle of a change.
    return indexOfValue(value, 0) >= 0;
  }

  /**
   * Returns an iterator over the values in the Map.
   *
   * @return an iterator over the values of the Map
   * @see java.util.Iterator
   */
  public Iterator elements() {
    return new OZMapValueIterator(this);
  }

  /**
   * Returns the value at a given key.
   *
   * @param key the key to look up
   * @return the value of that key or null
   */
  public synchronized Object get(Object key) {
    // Lookup is a linear scan from the start, so get costs O(count).
    int i = indexOfKey(key, 0);
    if (i < 0)
      return null;
    return this.values[i];
  }

  /**
   * Returns true when there are no elements in this Map.
   *
   * @return boolean indicating if size is equal to zero
   */
  public boolean isEmpty() {
    return this.count == 0;
  }

  /**
   * Returns an iterator over the keys in the Map.
   *
   * @return an iterator over the keys of the Map
   * @see java.util.Iterator
   */
  public Iterator keys() {
    return new OZMapKeyIterator(this);
  }

  /**
   * Associates the value with the key. A new key is added at the end of
   * the Map; an existing key gets its value replaced.
   *
   * @param key the key of the value to put in the Map
   * @param value the value associated with the key
   * @exception IllegalArgumentException when <code>key</code> is null
   */
  public synchronized void put(Object key, Object value) throws IllegalArgumentException {
    // Null keys are refused here, so indexOfKey's null branch can only match through remove or
    // containsKey, and it finds nothing.
    if(key == null)
      throw new IllegalArgumentException("key is null");
    int i = indexOfKey(key, 0);
    if (i < 0) {
      ++modCount;
      ensureCapacity(this.count+1);
  	  // The new pair goes at index count, which keeps keys and values in insertion order.
  	  this.keys[this.count] = key;
      this.values[this.count] = value;
      this.count++;
    } else {
      this.values[i] = value;
    }
  }

  /**
   * Deletes an object from the Map.
   *
   * @param key the key of the value to remove from the Map
   * @return the previous value associated with key, or null if it didn't exist
   */
  public synchronized Object remove(Object key) {
    // modCount goes up even when the key is absent, and removeAt adds one more, so one removal can
    // count twice.
    ++modCount;
    int i = indexOfKey(key, 0);
    if (i >= 0)
      return removeAt(i);
    else
      return null;
  }

  /**
   * Returns the number of elements in this Map.
   *
   * @return the number of elements in the Map
   */
  public int size() {
    return this.count;
  }


  /**
   * Returns "[(key0,value0),(key1,value1),...]".
   * @return String
   */
  public String toString() {
	  StringBuffer sb = new StringBuffer();
	  sb.append("[");
	  for(int i = 0; i < this.count; i ++) {
		  sb.append("(" + keys[i] + "," + values[i] + ")");
	  }
	  sb.append("]");
	  return sb.toString();
  }


  /**
   * Ensures that <code>minCapacity</code> elements can fit into this Map.
   * If it cannot, the internal storage is increased to satisfy the request.
   * The value of <code>capacityIncrement</code> is honored if
   * <code>ensureCapacity</code> must increase the Map's capacity.
   *
   * @param minCapacity the minimum number of elements this Map must hold
   */
  private void ensureCapacity(int minCapacity) {
    int oldCapacity = keys.length;
    if (minCapacity > oldCapacity) {
      Object oldKeys[] = keys;
      Object oldValues[] = values;
      // With capacityIncrement <= 0 the size doubles, e.g. 10 becomes 20; with an increment of 5,
      // 10 becomes 15. An initial capacity of 0 doubles to 0, so the check below then raises it to
      // minCapacity.
      int newCapacity = (capacityIncrement <= 0 ? oldCapacity * 2 :
			 (oldCapacity + capacityIncrement));
      if (newCapacity < minCapacity)
	newCapacity = minCapacity;
      keys = new Object[newCapacity];
      // Only the first count slots are live, so only those are copied.
      System.arraycopy(oldKeys, 0, keys, 0, count);
      values = new Object[newCapacity];
      System.arraycopy(oldValues, 0, values, 0, count);
    }
  }

  /**
   * Searches for the first occurence of the given key.
   *
   * @param key the key to look for
   * @return the index of the first occurrence, or -1 if it was not found
   */
  private int indexOfKey(Object key, int start) {
    if (key == null) {
      for (int i = start; i < this.count; i++)
        if (this.keys[i] == null)
          return i;
    } else {
      for (int i = start; i < this.count; i++)
        if (key.equals(this.keys[i]))
          return i;
    }
    return -1;
  }

  /**
   * Searches for the first occurence of the given value.
   *
   * @param value the value to look for
   * @return the index of the first occurrence, or -1 if it was not found
   */
  private int indexOfValue(Object value, int start) {
    if (value == null) {
      for (int i = start; i < this.count; i++)
        if (this.values[i] == null)
          return i;
    } else {
      for (int i = start; i < this.count; i++)
        if (value.equals(this.values[i]))
          return i;
    }
    return -1;
  }

  /**
   * Removes the element at the specified index.
   *
   * @param i the index of the element to remove
   * @return the previous value associated with key, or null if it didn't exist
   * @throws ArrayIndexOutOfBoundsException if index < 0 || index >= size()
   */
  private Object removeAt(int i) {
    ++modCount;
    if (i >= this.count)
      throw new
        ArrayIndexOutOfBoundsException(i + " >= " + this.count);
    else if (i < 0)
      throw new
        ArrayIndexOutOfBoundsException(i);
    Object removed = this.values[i];
    // j counts the entries after i; e.g. count 5, i 1 gives 3 entries shifted left by one.
    int j = this.count - i - 1;
    if (j > 0) {
    	System.arraycopy(this.keys, i + 1, this.keys, i, j);
    	System.arraycopy(this.values, i + 1, this.values, i, j);
    }
    --this.count;
    // The freed tail slot is cleared so it holds no reference to the removed key or value.
    this.keys[this.count] = null;
    this.values[this.count] = null;

    return removed;
  }


  /**
   * Eleven puts go past the default capacity of 10, which exercises the growth path.
   */
  public static void main(String[] args) {

    OZMap m = new OZMap();
    for (int i=0; i<11; i++) {
      m.put("KEY" + i, "VALUE" + i);
    }
    System.out.println("map.size()    :" + m.size());
    System.out.println("map.isEmpty() :" + m.isEmpty());
    m.put("KEY3", "UPDATED VALUE");
    System.out.println("map.remove(KEY5) : " + m.remove("KEY5"));
    System.out.println("map.size() : " + m.size());
    System.out.println("map.containsKey(KEY2) : " + m.containsKey("KEY2"));
    System.out.println("map.containsKey(KEY22) : " + m.containsKey("KEY22"));
    System.out.println("map.containsValue(VALUE4) : " + m.containsValue("VALUE4"));
    System.out.println("map.containsValue(VALUE44) : " + m.containsValue("VALUE44"));

    System.out.println(m);
    m.clear();
    System.out.println("map.size()    :" + m.size());
    System.out.println("map.isEmpty() :" + m.isEmpty());

  }

}
