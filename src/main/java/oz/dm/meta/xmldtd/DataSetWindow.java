/*
 * Holds one named data set's field entries, along with its links to a master set and to detail
 * sets. Each link is resolved by name through the shared group. Renaming and changing the master
 * keep both sides of a link in step: the master's detail-name list and each detail's master name.
 * Entries are written to and read from DATAFIELD child elements of a set element. Validation asks
 * DSWStrategy whether entries fit against the master set and, in turn, against each detail set.
 */
package oz.dm.meta.xmldtd;

import oz.dm.util.OZLinkedList;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DataSetWindow
{
  /**
   * Key the group matches in GetDataSetWindow and checkDSWDuplicate; an empty string means the
   * window has no name yet.
   */
  private String name = "";
  /**
   * An empty string means no master; most code tests equals("") rather than null.
   */
  private String masterSetName = "";
  private OZLinkedList nodeEntries = null;
  private DataSetWindowGrp dswGroup = null;
  /**
   * Names of the detail sets whose master is this window. It stays null until the first detail is
   * added, so readers check for null first. DataSetWindowGrp.Remove also edits it directly.
   */
  public OZLinkedList dswNames = null;

  public DataSetWindow(DataSetWindowGrp dswGroup)
  {
    this.dswGroup = dswGroup;

    nodeEntries = new OZLinkedList();

  }

  public OZLinkedList getNodeList()
  {
    return nodeEntries;
  }

  /**
   * Returns true with no change when the name is unchanged, and false for an empty name or one
   * already used in the group. On success it renames this window in its master's detail list and
   * points each detail's master at the new name. The name field is stored last because the
   * master-list match compares against the old name; for example, renaming A to B where master M
   * lists A leaves M listing B.
   */
  public boolean SetName(String newName)
  {
    if (newName.equals(this.name) == false) {
      if (newName == null || newName.equals("") ||
          dswGroup.checkDSWDuplicate(newName) == true) {
        return false;
      }

      DataSetWindow dsw;

      if (this.masterSetName != null && this.masterSetName.equals("") == false) {
        dsw = dswGroup.GetDataSetWindow(this.masterSetName);
        for (int i = 0; i < dsw.dswNames.size(); i++) {
          if (((String) dsw.dswNames.get(i)).equals(this.name) == true) {
            dsw.dswNames.set(i, newName);
          }
        }
      }

      if (dswNames != null && dswNames.size() > 0) {
        for (int i = 0; i < dswNames.size(); i++) {
          dsw = dswGroup.GetDataSetWindow((String) dswNames.get(i));
          dsw.masterSetName = newName;
        }
      }

      this.name = newName;
    }

    return true;
  }

  public String GetName()
  {
    return this.name;
  }

  public String GetMasterSetName()
  {
    return this.masterSetName;
  }

  /**
   * Sets only this window's master name and touches no detail list; copyMe relies on this because
   * it copies the detail lists separately.
   */
  public void SetOnlyMasterSetName(String newMasterSetName) {
    this.masterSetName = newMasterSetName;
  }

  /**
   * Unlinks from the old master only once the new master is accepted, so a rejected new master
   * leaves the links as they were.
   */
  public boolean SetMasterSetName(String newMasterSetName)
  {
    // An empty name detaches the window. Any other name must be an existing window that accepts
    // this window's entries through CheckValidationAll; otherwise nothing changes and false is
    // returned.
    DataSetWindow d = this.dswGroup.GetDataSetWindow(newMasterSetName);

    if (newMasterSetName.equals("")) {
    }
    else if (d != null && CheckValidationAll(d) == true) {
    }
    else {
      return false;
    }

    if (this.masterSetName != null &&
        this.masterSetName.equals("") == false) {
      DataSetWindow old = this.dswGroup.GetDataSetWindow(this.masterSetName);
      if (old != null) {
        old.delDetailSetName(this.name);
      }
    }

    this.masterSetName = newMasterSetName;

    // d is non-null here, because a non-empty name only reaches this point after the lookup and
    // check above succeeded.
    if (newMasterSetName.equals("") == false) {
      d.AddDetailSetName(this.name);
    }

   return true;
  }

  public DataSetWindowGrp getDSWG() {
    return dswGroup;
  }

  /**
   * Appends without a duplicate check, so the same name can be listed twice.
   */
  public void AddDetailSetName(String detailSetName) {
    if (this.dswNames == null) {
      this.dswNames = new OZLinkedList();
    }

    this.dswNames.addLast(detailSetName);
  }

  /**
   * Removes the first detail name equal to detailSetName.
   */
  public void delDetailSetName(String detailSetName) {
    if (this.dswNames != null) {
      for (int i = 0; i < this.dswNames.size(); i++) {
        if (((String) this.dswNames.get(i)).equals(detailSetName)) {
          this.dswNames.remove(i);
          break;
        }
      }
    }
  }

  /**
   * Has the same effect as AddDetailSetName.
   */
  public void SetChildName(String childName)
  {
    if (this.dswNames == null) {
      this.dswNames = new OZLinkedList();
    }

    this.dswNames.addLast(childName);

  }

  public void add(NodeEntry node)
  {
    nodeEntries.addLast(node);
  }

  public void add(String cName)
  {
    add(NodeEntry.valueOf(cName));
  }

  public void remove(int index)
  {
    nodeEntries.remove(index);
  }

  public void remove(NodeEntry ne)
  {
    nodeEntries.remove(ne);
  }

  /**
   * Removes only the first entry whose uniqueName matches; with no match, the list is unchanged.
   */
  public void remove(String uniqueName)
  {
    NodeEntry ne = null;

    for (int i = 0; i < nodeEntries.size(); i++) {
      ne = (NodeEntry) nodeEntries.get(i);
      if (ne.uniqueName.equals(uniqueName)) {
        nodeEntries.remove(i);
        break;
      }
    }
  }

  public void clear()
  {
    nodeEntries.clear();
  }

  public NodeEntry get(int index)
  {
    return (NodeEntry) nodeEntries.get(index);
  }

  public int size()
  {
    return nodeEntries.size();
  }

  /**
   * Appends this window's entries to the given list, then recurses depth first into each detail
   * set in list order. For example, A with details B and C yields A's entries, then B's whole
   * subtree, then C's.
   */
  public void MergeNodeEntry(OZLinkedList arrNodeEntry)
  {
    arrNodeEntry.addAll(this.nodeEntries);

    if (this.dswNames == null) {
      return;
    }

    DataSetWindow d = null;
    for (int i = 0; i < this.dswNames.size(); i++) {
      d = dswGroup.GetDataSetWindow((String) this.dswNames.get(i));
      d.MergeNodeEntry(arrNodeEntry);
    }

  }

  /**
   * Writes one DATAFIELD per entry in list order. EDITFIELDTYPE is always "false", and the numeric
   * fields are written as decimal strings that Read parses back.
   */
  public void Write(Document doc, Element parent)
  {
    NodeEntry node = null;
    Element ele = null;

    for (int i = 0; i < this.nodeEntries.size(); i++) {
      node = (NodeEntry) this.nodeEntries.get(i);
      ele = doc.createElement("DATAFIELD");
      ele.setAttribute("NAME", node.name);
      ele.setAttribute("TYPE", new Integer(node.dataType).toString());
      ele.setAttribute("TYPENAME", node.dataTypeName);
      ele.setAttribute("EDITFIELDTYPE", "false");
      ele.setAttribute("FIELDUNIQUENAME", node.uniqueName);
      ele.setAttribute("NODETYPE", new Integer(node.nodeType).toString());
      ele.setAttribute("DEPTH", new Integer(node.depth).toString());
      parent.appendChild(ele);
    }

  }

  /**
   * Takes NAME and MASTERSET from the set element, then appends one NodeEntry per valid child
   * element. Existing entries are kept rather than replaced, and a missing attribute leaves that
   * NodeEntry field at its default. A TYPE, NODETYPE or DEPTH value that is not a number throws
   * NumberFormatException.
   */
  public void Read(Node node)
  {
    Node child = null;

    Attr      attr = null;
    NodeEntry nodeEntry = null;

    NamedNodeMap map = node.getAttributes();

    attr = (Attr) map.getNamedItem("NAME");
    if (attr != null) {
      this.name = attr.getNodeValue();
    }

    attr = (Attr) map.getNamedItem("MASTERSET");
    if (attr != null ) {
      this.masterSetName = attr.getNodeValue();
    }

    child = node.getFirstChild();
    while (child != null) {
      if (XMLUtil.IsValidElement(child)) {
        nodeEntry = new NodeEntry();
        map = child.getAttributes();

        attr = (Attr) map.getNamedItem("NAME");
        if (attr != null) {
          nodeEntry.name = attr.getNodeValue();
        }

        attr = (Attr) map.getNamedItem("TYPE");
        if (attr != null) {
          nodeEntry.dataType = Integer.parseInt(attr.getNodeValue());
        }

        attr = (Attr) map.getNamedItem("TYPENAME");
        if (attr != null) {
          nodeEntry.dataTypeName = attr.getNodeValue();
        }

        attr = (Attr) map.getNamedItem("FIELDUNIQUENAME");
        if (attr != null) {
          nodeEntry.uniqueName = attr.getNodeValue();
        }

        attr = (Attr) map.getNamedItem("NODETYPE");
        if (attr != null) {
          nodeEntry.nodeType = Integer.parseInt(attr.getNodeValue());
        }

        attr = (Attr) map.getNamedItem("DEPTH");
        if (attr != null) {
          nodeEntry.depth = Short.parseShort(attr.getNodeValue());
        }

        this.nodeEntries.addLast(nodeEntry);
      }

      child = child.getNextSibling();
    }
  }

  /**
   * First checks the candidate against the master through DSWStrategy.Strategy, reading the result
   * back from node.visible. If it still passes and this window has details, each detail set checks
   * against this window, and the checks stop at the first failure.
   */
  public boolean CheckValidation(NodeEntry node)
  {
    boolean bRet = true;

    if (!this.masterSetName.equals("")) {
      DSWStrategy.Strategy(1, node,
                           dswGroup.GetDataSetWindow(this.masterSetName));

      bRet = node.visible;
    }

    if (bRet == true && dswNames != null && dswNames.size() > 0) {
      // the entry is added only for the duration of the detail set checks
      nodeEntries.addLast(node);

      for (int i = 0; i < dswNames.size(); i++) {
        bRet = dswGroup.GetDataSetWindow((String) dswNames.get(i)).
            CheckValidationAll(this);

        if (bRet == false) {
          break;
        }
      }

      // Runs on both the pass and the fail path, so the entry list ends as it began.
      nodeEntries.remove(node);

      return bRet;
    }
    else {
      return bRet;
    }
  }

  /**
   * Passes this window's own entries to DSWStrategy.Strategys, to be checked against dsw.
   */
  public boolean CheckValidationAll(DataSetWindow dsw) {
    return DSWStrategy.Strategys(1, this.nodeEntries, dsw);
  }


  /**
   * Builds a copy in the target group. SetName runs while the copy's master name is still empty
   * and its detail list is null, so it rewrites no other window. It still rejects a name the
   * target group already holds, leaving the copy unnamed. Entries are copied through
   * GetNodeEntryInfo.
   */
  public DataSetWindow copyMe(DataSetWindowGrp dswGroup) {
    DataSetWindow dsw = new DataSetWindow(dswGroup);

    dsw.SetName(this.GetName());
    dsw.SetOnlyMasterSetName(this.GetMasterSetName());

    if (this.dswNames != null) {
      for (int i = 0; i < this.dswNames.size(); i++) {
        dsw.AddDetailSetName((String)this.dswNames.get(i));
      }
    }
    
		for (int i=0;i<this.getNodeList().size();i++) {
			NodeEntry nodeEntry = (NodeEntry)this.getNodeList().get(i);

      dsw.add(nodeEntry.GetNodeEntryInfo());
		}

    return dsw;
  }

  @Override
  public String toString() {
    return this.GetName();
  }

  public void PrintInfo()
  {

    System.out.println();
    System.out.println("<< --- Data Set Window --- >>");
    System.out.println("name       : " + this.name);
    System.out.println("master set : " + this.masterSetName);
    for (int i = 0; i < this.nodeEntries.size(); i++) {
      ( (NodeEntry) this.nodeEntries.get(i)).PrintInfo();
    }

    if (dswNames != null) {
      System.out.println("<< --- dsw child names --- >>");
      for (int i = 0; i < dswNames.size(); i++) {
        System.out.println("\t child set name : " + (String) dswNames.get(i));
      }
    }

    System.out.println();
  }

}
