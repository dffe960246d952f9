package oz.dm.ra;

import java.util.Hashtable;

/** The data sets that a real-time read agent has made, by set id. */
public class RaHashtable {

	/**
	 * Hashtable is synchronized; a null key or value throws NullPointerException.
	 */
	private final Hashtable table = new Hashtable();

	public void Put(Object key, Object value) {
		table.put(key, value);
	}

	public Object Get(Object key) {
		return table.get(key);
	}
}
