package oz.dm.meta.xmldtd;

import oz.dm.util.OZLinkedList;

/**
 * The grammar of an XML data source (a DTD or an XML schema), read as a tree of NodeEntry:
 * the root element, then the attributes and child elements of each element.
 */
public abstract class DOC {

  /** Prints what the grammar is read into. */
  protected static boolean DEBUG = false;

  /** Where the grammar is and which element is its root; DoParse reads it. */
  public abstract void SetExtraInfo(String fullname, String rootTag);

  public abstract void DoParse() throws Exception;

  public abstract NodeEntry GetRootNode();

  /** The attributes and child elements of the element at that path. */
  public abstract OZLinkedList GetChildrenNodeEntries(String uniquePath);

  /** An attribute, or an element without attributes and children. */
  public boolean IsLeaf(NodeEntry entry) {
    // nodeType 0 counts as a leaf at once, without asking the grammar for children.
    if (entry.nodeType == 0)
      return true;
    // Looked up by uniqueName, the path form GetChildrenNodeEntries takes; a null and an empty
    // list both mean no children.
    OZLinkedList children = GetChildrenNodeEntries(entry.uniqueName);
    return children == null || children.size() == 0;
  }

  public void PrintOneLevelInfo(OZLinkedList entries) {
    // A null list prints a marker instead of failing.
    if (entries == null) {
      System.out.println("<< no entries >>");
      return;
    }
    for (int i = 0; i < entries.size(); i++)
      ((NodeEntry) entries.get(i)).PrintInfo();
  }
}
