/*
 * Same walk as the key iterator, but over the OZMap's values array: next returns the values in
 * slot order under the map's monitor.
 */
package oz.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

class OZMapValueIterator implements Iterator {
	int index = 0;
	final OZMap map;
		
	OZMapValueIterator(OZMap map) {
		this.map = map;
		this.index = 0;
	}

	public boolean hasNext() {
		return index < map.count;
	}

	public Object next() {
		synchronized(map) {
			if ( index < map.count) {
				return map.values[ index++ ];
			}
		}
		throw new NoSuchElementException("OZMap Iterator");
	}

	public void remove() { }
}
