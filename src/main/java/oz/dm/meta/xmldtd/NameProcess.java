package oz.dm.meta.xmldtd;

import java.util.Vector;

/**
 * Splits an absolute path of the XML tree, such as "/order/item/@id": its elements
 * ("order", "item") and, when it ends in one, its attribute ("id").
 */
public class NameProcess {

  private final String path;
  private final Vector elements = new Vector();
  private String attribute = null;

  public NameProcess(String absPath) {
    // A null path reads like "/": no elements and no attribute.
    this.path = absPath == null ? "" : absPath;
    // Empty parts from a leading, trailing or doubled '/' are skipped, so "order//item/" reads
    // like "/order/item".
    String[] parts = this.path.split("/");
    for (int i = 0; i < parts.length; i++) {
      if (parts[i].length() == 0)
        continue;
      // Only the last part can be an attribute; an '@' part in the middle is kept as an element
      // name.
      if (parts[i].startsWith("@") && i == parts.length - 1)
        attribute = parts[i].substring(1);
      else
        elements.addElement(parts[i]);
    }
  }

  /** Count of elements in the path ("/" has none). */
  public short GetDepth() {
    return (short) elements.size();
  }

  /** Element at index (0 is the root), or null out of range. */
  public String GetElementAt(int index) {
    if (index < 0 || index >= elements.size())
      return null;
    return (String) elements.elementAt(index);
  }

  /** The last element of the path, "" for "/". */
  public String GetLastElement() {
    return elements.isEmpty() ? "" : (String) elements.lastElement();
  }

  /** The last part of the path: the attribute's name when it ends in one, else the last element. */
  public String GetLastContent() {
    return attribute != null ? attribute : GetLastElement();
  }

  /** A copy of the path. */
  public String CloneABSPath() {
    // A distinct String equal to the path; "" when it was made from null.
    return new String(path);
  }

  /** The path of the elements only, without a trailing attribute. */
  public String GetContentExceptLastAttr() {
    return join(elements.size());
  }

  /** The path of the parent element: "/order" for "/order/item" or "/order/item/@id", "/" at the top. */
  public String AncestorABSPath() {
    return join(Math.max(elements.size() - 1, 0));
  }

  private String join(int count) {
    // No elements gives "/", both for the path itself and for its parent.
    if (count == 0)
      return "/";
    StringBuffer sb = new StringBuffer();
    // With elements {"order", "item"}, join(1) gives "/order" and join(2) gives "/order/item".
    for (int i = 0; i < count; i++)
      sb.append('/').append(elements.elementAt(i));
    return sb.toString();
  }
}
