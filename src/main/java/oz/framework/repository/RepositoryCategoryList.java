/*
 * Keeps an ordered list of RepositoryCategoryImpl objects and serializes it as an int count
 * followed by each category's own record. A separate count field tracks the size, and add, load
 * and save keep it in step with the vector.
 */
package oz.framework.repository;

import java.io.IOException;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

// Repository category List
public class RepositoryCategoryList {
  private Vector items = new Vector();
  private int count = 0;

  public RepositoryCategoryList() {
  }

  public void add(RepositoryCategoryImpl item) {
    items.addElement(item);
    count++;
  }

  public RepositoryCategoryImpl get(int index) {
    // An out-of-range index returns null instead of throwing.
    if (index > -1 && index < count) {
      return (RepositoryCategoryImpl) items.elementAt(index);
    }
    return null;
  }

  public int size() {
    return count;
  }

  /**
   * Returns null, not an empty array, when the list is empty.
   */
  public OZRepositoryCategory[] toArray() {
    OZRepositoryCategory[] categorys = null;
    int size = items.size();
    if (size > 0) {
      categorys = new OZRepositoryCategory[size];
      for (int i = 0; i < size; i++) {
        categorys[i] = (OZRepositoryCategory) items.elementAt(i);
      }
    }
    return categorys;
  }

  public void load(OZDataInputStream buff) throws IOException {
    // Replaces the current contents; the count read first decides how many category records are
    // read after it.
    count = buff.readInt();
    items = new Vector();
    for (int i = 0; i < count; i++) {
      RepositoryCategoryImpl categoryItem = new RepositoryCategoryImpl();
      categoryItem.load(buff);
      items.addElement(categoryItem);
    }
  }

  public void save(OZDataOutputStream buff) throws IOException {
    buff.writeInt(count);
    for (int i = 0; i < count; i++) {
      RepositoryCategoryImpl categoryItem = (RepositoryCategoryImpl) items.elementAt(i);
      categoryItem.save(buff);
    }
  }
}
