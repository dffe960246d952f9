/*
 * Walks the OZMap's keys array from index 0 up to its count, reading each key while holding the
 * map's monitor; once count is reached, next throws NoSuchElementException.
 */
package oz.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

class OZMapKeyIterator implements Iterator {
    int        index = 0;
    final OZMap map;
    
    OZMapKeyIterator( OZMap map ) {
        this.map = map;
        this.index = 0;
    }

    public boolean hasNext() {
        return index < map.count;
    }

    public Object next() {
        synchronized( map ) {
            if ( index < map.count ) {
                return map.keys[ index++ ];
            }
        }
        
        throw new NoSuchElementException("OZMap Iterator");
    }

    public void remove() { }
}
