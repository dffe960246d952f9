/*
 * Owns the ordered list of data set windows that every window resolves names against. It also
 * holds the design-time and run-time XML and DTD locations. Lookup and duplicate checks match
 * windows by exact name and take the first match. Write emits one OZDTDSTATEMENT followed by one
 * OZDTDSET per window, all as siblings under the parent. After loading, the windows carry master
 * names only, and ConstructRelation rebuilds the detail lists from those names.
 */
package oz.dm.meta.xmldtd;

import oz.dm.util.OZIterator;
import oz.dm.util.OZLinkedList;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DataSetWindowGrp
{
  private OZLinkedList windows;

  private String designTimeXMLURI = "";
  private String xmlURI = "";
  private String designTimeDTDPath = "";
  private String dtdPath = "";

  public DataSetWindowGrp()
  {
    windows = new OZLinkedList();
  }

  public String getDesignTimeXMLURI() {
    return designTimeXMLURI;
  }

  public void setDesignTimeXMLURI(String designTimeXMLURI) {
    this.designTimeXMLURI = designTimeXMLURI;
  }

  public String getDesignTimeDTDPath() {
    return designTimeDTDPath;
  }

  public void setDesignTimeDTDPath(String designTimeDTDPath) {
    this.designTimeDTDPath = designTimeDTDPath;
  }

  /**
   * Returns the design-time URI when it is non-empty, otherwise the run-time URI. For example, a
   * design-time value of "" and an XML URI of a.xml gives a.xml.
   */
  public String getQDXMLURI() {
    if(this.designTimeXMLURI.length()!=0){
      return this.designTimeXMLURI;
    }
    else{
      return this.xmlURI;
    }
  }

  public String getXMLURI()
  {
    return this.xmlURI;
  }

  public void setXMLURI(String xmxlURI)
  {
    this.xmlURI = xmxlURI;
  }

  public String getDTDPath()
  {
    return this.dtdPath;
  }

  public void setDTDPath(String dtdPath)
  {
    this.dtdPath = dtdPath;
  }

  /**
   * Adds no duplicate check of its own; checkDSWDuplicate is the separate test for a name already
   * in use.
   */
  public void Add(DataSetWindow dsw)
  {
    windows.addLast(dsw);
  }

  /**
   * Clears links from every other window to the removed name before removing it. If no window
   * matches, no window is removed.
   */
  public void Remove(String dswName) {
    DataSetWindow dsw = null;

    int rIdx = -1;
    for (int i = 0; i < this.windows.size(); i++) {
      dsw = (DataSetWindow) this.windows.get(i);

      // A match only records the index, and removal waits until the loop ends so the indexes of
      // the remaining windows stay valid. If several windows share the name, the last one found is
      // removed.
      if (dswName.equals(dsw.GetName())) {
        rIdx = i;
      }
      else {
        if (dsw.GetMasterSetName().equals(dswName)) {
          // SetMasterSetName("") also calls delDetailSetName on the removed window, so that
          // window's own detail list is edited as well.
          dsw.SetMasterSetName("");
        }

        if (dsw.dswNames != null) {
          for (OZIterator iter = dsw.dswNames.iterator(); iter.hasNext(); ) {
            if (((String) iter.next()).equals(dswName) == true) {
              // Removing through the iterator deletes every occurrence of the name, whereas
              // delDetailSetName removes only the first.
              iter.remove();
            }
          }
        }
      }
    }

    if (rIdx >= 0) {
      this.windows.remove(rIdx);
    }
  }

  /**
   * Returns the first window with that name, or null when none matches.
   */
  public DataSetWindow GetDataSetWindow(String dswName)
  {
    DataSetWindow d = null;

    for (int i = 0; i < windows.size(); i++) {
      d = (DataSetWindow) windows.get(i);
      if (dswName.equals(d.GetName())) {
        return d;
      }
    }

    return null;
  }

  public DataSetWindow GetDataSetWindow(int index)
  {
    return (DataSetWindow) windows.get(index);
  }

  /**
   * Returns the group's own list, so changes made through it change the group.
   */
  public OZLinkedList GetDataSetWindowList()
  {
    return this.windows;
  }

  public int size()
  {
    return windows.size();
  }

  public boolean CheckDuplicate(NodeEntry node)
  {
    return false;
  }

  public boolean checkDSWDuplicate(String name) {
    for (int i = 0; i < this.windows.size(); i++) {
      if (name.equals(((DataSetWindow) this.windows.get(i)).GetName())) {
        return true;
      }
    }

    return false;
  }

  /**
   * The statement element carries the four locations. Each set element carries NAME and MASTERSET,
   * and the window's Write adds its fields.
   */
  public void Write(Document doc, Element parent)
  {
    DataSetWindow dsw = null;
    Element dswele = null;
    Element ele = doc.createElement("OZDTDSTATEMENT");
    parent.appendChild(ele);

    ele.setAttribute("DESIGNTIMEXMLURL", designTimeXMLURI);
    ele.setAttribute("XMLURL", xmlURI);
    ele.setAttribute("DESIGNTIMEDTDPATH", designTimeDTDPath);
    ele.setAttribute("DTDPATH", dtdPath);

    for (int i = 0; i < this.windows.size(); i++) {
      dsw = (DataSetWindow) this.windows.get(i);
      dswele = doc.createElement("OZDTDSET");
      parent.appendChild(dswele);
      dswele.setAttribute("NAME", dsw.GetName());
      dswele.setAttribute("MASTERSET", dsw.GetMasterSetName());
      dsw.Write(doc, dswele);
    }

  }

  /**
   * Reapplies each stored master name through SetMasterSetName, which validates the master and
   * adds the window to its detail list. Because the old and new master are the same, an existing
   * entry is removed before it is re-added, so a repeat call does not duplicate it. A master that
   * is missing or fails validation returns false; its name stays but no link is made.
   */
  public void ConstructRelation()
  {
    DataSetWindow dsw = null;

    for (int i = 0; i < this.windows.size(); i++) {
      dsw = (DataSetWindow) this.windows.get(i);
      if (!dsw.GetMasterSetName().equals("")) {
        dsw.SetMasterSetName(dsw.GetMasterSetName());
      }
    }
  }


  /**
   * Copies the four locations, then copies each window in order and adds it at once. Each copy's
   * duplicate-name check therefore sees only the copies made before it.
   */
  public DataSetWindowGrp copyMe() {
    DataSetWindowGrp dswGroup = new DataSetWindowGrp();

		dswGroup.setDesignTimeXMLURI(this.getDesignTimeXMLURI());
		dswGroup.setXMLURI(this.getXMLURI());
		dswGroup.setDesignTimeDTDPath(this.getDesignTimeDTDPath());
		dswGroup.setDTDPath(this.getDTDPath());

		for (int i=0; i<this.GetDataSetWindowList().size();i++) {
			DataSetWindow dsw = this.GetDataSetWindow(i);
			dswGroup.Add(dsw.copyMe(dswGroup));
		}

		return dswGroup;
  }

  public void PrintInfo()
  {
    DataSetWindow dsw = null;

    System.out.println();
    System.out.println("<< ----- Data Set Window Group Informaton ----- >>");
    System.out.println("design time xml file name :  " + this.designTimeXMLURI);
    System.out.println("xml file name :  " + this.xmlURI);
    System.out.println("design dtd file name :  " + this.designTimeDTDPath);
    System.out.println("dtd file name :  " + this.dtdPath);
    for (int i = 0; i < windows.size(); i++) {
      dsw = (DataSetWindow) windows.get(i);
      dsw.PrintInfo();
    }
    System.out.println();
  }

}
