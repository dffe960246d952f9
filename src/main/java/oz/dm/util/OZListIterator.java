package oz.dm.util;

import java.util.ListIterator;

/** List iterator over an OZLinkedList. */
public interface OZListIterator extends ListIterator, OZIterator {
}
