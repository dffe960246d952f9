/*
 * Keeps an ordered list of RepositoryItemImpl objects and serializes it as an int count followed
 * by each item's record. The count field mirrors the vector size and is updated by add and load.
 */
package oz.framework.repository;

import java.io.IOException;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

// OZRepositoryItem List
public class RepositoryItemList {
  private Vector items = new Vector();
  private int count = 0;

  public RepositoryItemList() {}

  public void add(RepositoryItemImpl item) {
    items.addElement(item);
    count++;
  }

  public RepositoryItemImpl get(int index) {
    // An index below 0 or at or beyond count returns null.
    if (index > -1 && index < count) {
      return (RepositoryItemImpl)items.elementAt(index);
    }
    return null;
  }

  public int size() {
    return count;
  }

  /**
   * Returns null, not an empty array, when the list holds no items.
   */
  public OZRepositoryItem[] toArray() {
    OZRepositoryItem [] result = null;
    int size = items.size();
    if (size > 0) {
      result = new OZRepositoryItem[size];
      for (int i = 0; i < size; i++) {
        result[i] = (OZRepositoryItem)items.elementAt(i);
      }
    }
    return result;
  }


  public void load(OZDataInputStream buff) throws IOException {
    // Drops the current items; the leading int decides how many item records are read from the
    // stream.
    count = buff.readInt();
    items = new Vector();
    for (int i = 0; i < count; i++) {
      RepositoryItemImpl repositoryItem = new RepositoryItemImpl();
      repositoryItem.load(buff);
      items.addElement(repositoryItem);
    }
  }

  public void save(OZDataOutputStream buff) throws IOException {
    buff.writeInt(count);
    for (int i = 0; i < count; i++) {
      RepositoryItemImpl repositoryItem = (RepositoryItemImpl)items.elementAt(i);
      repositoryItem.save(buff);
    }
  }
}
