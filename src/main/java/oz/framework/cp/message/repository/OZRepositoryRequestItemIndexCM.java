/*
 * Holds an item index string and an item ID with plain accessors. read and write have empty
 * bodies, so no field, environment, type or class name is taken from or put on the stream.
 * itemIndex stays null unless a setter is called.
 */
package oz.framework.cp.message.repository;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class OZRepositoryRequestItemIndexCM extends OZCPRequestAbstract  implements OZRepositoryConst {
    //******************************************************************************************
    // Static Variables
    //******************************************************************************************
    protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+ ".OZRepositoryRequestItemIndex");
  
  //******************************************************************************************
  // Instance Variables
  //******************************************************************************************
  protected String itemIndex;
  /**
   * Stays -1 until setItemId is called, since read sets nothing.
   */
  protected int itemId = -1;

  //******************************************************************************************
  // Constructors
  //******************************************************************************************
    public OZRepositoryRequestItemIndexCM() {
        super();
        // Names OZRepositoryRequestItemIndex, the subclass that holds fetchMessage, rather than
        // this class.
        setClassName("oz.framework.cp.message.repository.OZRepositoryRequestItemIndex");
    }
  
  //******************************************************************************************
  // Accessors
  //******************************************************************************************
  public String getItemIndex(){
    return itemIndex;
  }
  
  public void setItemIndex(String itemIndex){
    this.itemIndex = itemIndex;
  }

  public int getItemId() {
    return itemId;
  }

  /**
   * The argument is named categoryId but is stored as the item ID.
   */
  public void setItemId(int categoryId) {
    this.itemId = categoryId;
  } 
  //******************************************************************************************
  // Method : read
  //******************************************************************************************
  public void read(OZDataInputStream reader) throws IOException {
  }
  //******************************************************************************************
  // Method : write
  //******************************************************************************************
  public void write(OZDataOutputStream writer) throws IOException{
    }

  
}
