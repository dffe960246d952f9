/*
 * Keeps an ordered list of RepositoryGroupImpl objects and serializes it as an int count followed
 * by each group's record. The count field must stay equal to the vector size, which add, load and
 * save maintain.
 */
package oz.framework.repository;

import java.io.IOException;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

public class RepositoryGroupList {
  private Vector items = new Vector();
  private int count = 0;

  public RepositoryGroupList() {
  }

  public void add(RepositoryGroupImpl item) {
    items.addElement(item);
    count++;
  }

  public RepositoryGroupImpl get(int index) {
    // Any index outside 0 to count-1 returns null.
    if (index > -1 && index < count) {
      return (RepositoryGroupImpl) items.elementAt(index);
    }
    return null;
  }

  public int size() {
    return count;
  }

  /**
   * Returns null rather than an empty array when no groups are held.
   */
  public OZRepositoryGroup[] toArray() {
    OZRepositoryGroup[] groups = null;
    int size = items.size();
    if (size > 0) {
      groups = new OZRepositoryGroup[size];
      for (int i = 0; i < size; i++) {
        groups[i] = (OZRepositoryGroup) items.elementAt(i);
      }
    }
    return groups;
  }

  public void load(OZDataInputStream buff) throws IOException {
    // Discards the current groups; the leading count sets how many group records follow in the
    // stream.
    count = buff.readInt();
    items = new Vector();
    for (int i = 0; i < count; i++) {
      RepositoryGroupImpl group = new RepositoryGroupImpl();
      group.load(buff);
      items.addElement(group);
    }
  }

  public void save(OZDataOutputStream buff) throws IOException {
    buff.writeInt(count);
    for (int i = 0; i < count; i++) {
      RepositoryGroupImpl group = (RepositoryGroupImpl) items.elementAt(i);
      group.save(buff);
    }
  }
}
