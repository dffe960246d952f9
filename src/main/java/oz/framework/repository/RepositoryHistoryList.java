/*
 * Keeps an ordered list of RepositoryHistoryImpl records and serializes it as an int count
 * followed by each record. The separate count field is kept equal to the vector size by add, load
 * and save.
 */
package oz.framework.repository;

import java.io.IOException;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

// OZRepositoryHistory List
public class RepositoryHistoryList {
  private Vector items = new Vector();
  private int count = 0;

  public RepositoryHistoryList() {}

  public void add(RepositoryHistoryImpl item) {
    items.addElement(item);
    count++;
  }

  public RepositoryHistoryImpl get(int index) {
    // Any index outside 0 to count-1 yields null instead of an exception.
    if (index > -1 && index < count) {
      return (RepositoryHistoryImpl)items.elementAt(index);
    }
    return null;
  }

  public int size() {
    return count;
  }

  /**
   * Gives null, not an empty array, when no history records are held.
   */
  public OZRepositoryHistory[] toArray() {
    OZRepositoryHistory [] historys = null;
    int size = items.size();
    if (size > 0) {
      historys = new OZRepositoryHistory[size];
      for (int i = 0; i < size; i++) {
        historys[i] = (OZRepositoryHistory)items.elementAt(i);
      }
    }
    return historys;
  }


  public void load(OZDataInputStream buff) throws IOException {
    // Replaces the existing records; the count read first decides how many history records are
    // read after it.
    count = buff.readInt();
    items = new Vector();
    for (int i = 0; i < count; i++) {
      RepositoryHistoryImpl historyItem = new RepositoryHistoryImpl();
      historyItem.load(buff);
      items.addElement(historyItem);
    }
  }

  public void save(OZDataOutputStream buff) throws IOException {
    buff.writeInt(count);
    for (int i = 0; i < count; i++) {
      RepositoryHistoryImpl historyItem = (RepositoryHistoryImpl)items.elementAt(i);
      historyItem.save(buff);
    }
  }
}
