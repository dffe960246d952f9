package oz.dm.util;

import java.util.LinkedList;
import java.util.ListIterator;

/** Linked list of the data module's rows and records, handing out its own iterators. */
public class OZLinkedList extends LinkedList {

	public OZLinkedList() {
		super();
	}

	/**
	 * All iterator forms return the wrapping Itr, so callers always get an OZListIterator.
	 */
	public OZListIterator listIterator() {
		return listIterator(0);
	}

	public OZListIterator listIterator(int index) {
		return new Itr(super.listIterator(index));
	}

	public OZIterator iterator() {
		return listIterator(0);
	}

	/**
	 * Delegates every call to the list's own iterator, keeping its fail-fast checks and its remove
	 * and add behaviour.
	 */
	private static class Itr implements OZListIterator {
		private final ListIterator it;

		Itr(ListIterator it) { this.it = it; }

		public boolean hasNext() { return it.hasNext(); }
		public Object next() { return it.next(); }
		public boolean hasPrevious() { return it.hasPrevious(); }
		public Object previous() { return it.previous(); }
		public int nextIndex() { return it.nextIndex(); }
		public int previousIndex() { return it.previousIndex(); }
		public void remove() { it.remove(); }
		public void set(Object o) { it.set(o); }
		public void add(Object o) { it.add(o); }
	}
}
