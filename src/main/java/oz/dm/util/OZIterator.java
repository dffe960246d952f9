package oz.dm.util;

import java.util.Iterator;

/** Iterator over an OZLinkedList. */
public interface OZIterator extends Iterator {
}
