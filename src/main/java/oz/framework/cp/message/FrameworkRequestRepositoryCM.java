/*
 * Defines the wire format and payload fields for repository requests, shared with the
 * FrameworkRequestRepository subclass that runs them. read and write must match: the environment,
 * an int type, then a payload only for SET_REPOSITORY_CONFIG, resources sync, and file encryption
 * or decryption by item list or by category. The resources-sync item list and the encryption item
 * list share the one itemIDs field, so both getter and setter pairs act on the same array. Both
 * methods log an IOException and rethrow it.
 */
package oz.framework.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.util.SortProperties;
import oz.version.OZSERVERFRAMEWORKVER;

/*******************************************************************************
 Title	     : OZFrameworkRequest
 Description : Message between Client and Server
 ******************************************************************************/
public class FrameworkRequestRepositoryCM extends OZCPRequestAbstract implements OZFrameworkConst {
	
    /* formatter:off */
    protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".FrameworkRequestRepository");
    /* formatter:on */
    
    protected SortProperties prop;
    
    private String resourcesSyncAlias;
    /**
     * Backs both setResourcesSyncItemIDs and setItemIDs; setting either replaces the other's
     * value.
     */
    private String[] itemIDs;
    private String resourcesSyncComments;
    private String cid;
    private boolean isRecursive;

    /**
     * Constructor
     */

    public FrameworkRequestRepositoryCM() {
        // Names the subclass, not this class, and write sends the name first.
        setClassName("oz.framework.cp.message.FrameworkRequestRepository");
    }
    
    public SortProperties getProperty() {
        return prop;
    }

    public void setProperty(SortProperties prop) {
        this.prop=prop;
    }
    
    public void setResourcesSyncAlias(String item) {
        this.resourcesSyncAlias = item;
    }
    
    public String getResourcesSyncAlias() {
        return resourcesSyncAlias;
    }
    
    public void setResourcesSyncItemIDs(String[] item) {
        this.itemIDs = item;
    }
    
    public String[] getResourcesSyncItemIDs() {
        return itemIDs;
    }
    
    public void setResourcesSyncComments(String item) {
        this.resourcesSyncComments = item;
    }
    
    public String getResourcesSyncComments() {
        return resourcesSyncComments;
    }
    
    public void setItemIDs(String[] itemIDs) {
        this.itemIDs = itemIDs;
    }
    
    public String[] getItemIDs() {
        return itemIDs;
    }

    public void setCID(String cid) {
        this.cid = cid;
    }
    
    public String getCID() {
        return cid;
    }

    public void setIsRecursive(boolean isRecursive) {
        this.isRecursive = isRecursive;
    }
    
    public boolean getIsRecursive() {
        return isRecursive;
    }

    /**
     * Reads a count, then that many strings. A negative count fails with IOException, and 0 gives
     * an empty array, never null. For example, count 2 followed by "x" and "y" yields {"x", "y"}.
     */
    private static String[] readStringArray(OZDataInputStream in) throws IOException {
        int count = in.readInt();
        if (count < 0) {
            throw new IOException("Invalid item count: " + count);
        }
        Vector list = new Vector();
        for (int i = 0; i < count; i++) {
            list.addElement(in.readString());
        }
        String[] result = new String[list.size()];
        list.copyInto(result);
        return result;
    }

    /**
     * Read request from network
     */
    public void read(OZDataInputStream in) throws IOException {
        try {
            env.read(in);
            setType(in.readInt());

            int count = 0;
            int i = 0;

            // Switches on the type field directly, the value setType has just stored.
            switch (type) {
            case SET_REPOSITORY_CONFIG: // save repository properties
            	
                // The summary logs the count read, not the map size, so three pairs with one
                // repeated key log 3 while prop holds 2.
                count = in.readInt();
                prop = new SortProperties();
                for (i = 0; i < count; i++) {
                	prop.put(in.readString(), in.readString());
                }
                serviceParameter.append("RepositoryConfigProperty;Properties::");
                serviceParameter.append(count);                
                break;
            case SET_RESOURCES_SYNC : // resources synchronization
            	this.setResourcesSyncAlias(in.readString());
            	this.itemIDs = readStringArray(in);
                this.setResourcesSyncComments(in.readString());
                break;
            case ENCRYPT_FIlE_ITEM: // encrypt item list
            	itemIDs = readStringArray(in);
                break;
            case ENCRYPT_FIlE_CATEGORY: // encrypt category
            	this.cid = in.readString();
            	// The category ID comes before the recursion flag, and write uses the same order.
            	this.isRecursive = in.readBoolean();
            	break;
            case DECRYPT_FILE_ITEM: // decrypt item list
            	itemIDs = readStringArray(in);
                break;
            case DECRYPT_FILE_CATEGORY: // decrypt category
                this.cid = in.readString();
                this.isRecursive = in.readBoolean();
                break;
            // Any other type has no payload after the type code.
            default: 
                break;
            }
        } catch (IOException e) {
            cat.error("Error occured during reading Message via network", e);
            throw e;
        }
    }

    /**
     * Write request to network
     */
    public void write(OZDataOutputStream out) throws IOException {
        try {
            out.writeString(getClassName());
            env.write(out);
            out.writeInt(getType());

            int count = 0;
            int i = 0;

            switch (type) {
            case SET_REPOSITORY_CONFIG: // save repository properties
            	
                out.writeInt(prop.size());
			    // getProperty with a "" default writes an empty string for any name that has no
			    // value.
			    Vector keys = prop.propertyNames();
                String key = "";
			    for (i = 0; i < keys.size(); i++) {
			    
				    key = (String) keys.elementAt(i);
			
				    out.writeString(key);
				    out.writeString(prop.getProperty(key, ""));
                }
                break;
            case SET_RESOURCES_SYNC : // resources synchronization

            	out.writeString(this.getResourcesSyncAlias());
                
            	// A null list is sent as count 0, which read turns into an empty array, so null
            	// becomes empty after a round trip.
            	if (itemIDs == null) {
    	            out.writeInt(0);
                } else {
    			    count = itemIDs.length;
    		        out.writeInt(count);
    			    for (i = 0; i < count; i++) {
    		            out.writeString(itemIDs[i]);
                    }
                }
                out.writeString(this.getResourcesSyncComments());
    		    break;                
			case ENCRYPT_FIlE_ITEM: // encrypt item list
				if (itemIDs == null) {
					out.writeInt(0);
				} else {
					count = itemIDs.length;
					out.writeInt(count);
					for (i = 0; i < count; i++) {
						out.writeString(itemIDs[i]);
					}
				}
				break;
			case ENCRYPT_FIlE_CATEGORY: // encrypt category
                out.writeString(this.cid);
                out.writeBoolean(this.isRecursive);
			    break;
			case DECRYPT_FILE_ITEM: // decrypt item list
				if (itemIDs == null) {
					out.writeInt(0);
				} else {
					count = itemIDs.length;
					out.writeInt(count);
					for (i = 0; i < count; i++) {
						out.writeString(itemIDs[i]);
					}
				}
				break;
			case DECRYPT_FILE_CATEGORY: // decrypt category
                // This case has no break and falls into default, which breaks, so nothing further
                // is written.
                out.writeString(this.cid);
                out.writeBoolean(this.isRecursive);
            default: 
            	break;
            }
            // The stream is flushed once after the whole payload.
            out.flush();
        } catch (IOException e) {
            cat.error("Error occured in writing Message on network", e);
            throw e;
        }
    }
}
