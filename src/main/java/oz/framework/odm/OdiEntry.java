/*
 * Describes one ODI entry of a report list. It is filled either by the three-argument constructor
 * or, during parsing, by setAttr for item elements and setEQAttr for DATASETINFO elements. The
 * loader then attaches unused form set names, exportable flags, row limits, form sets with field
 * types, export names and parameters to it. Equality uses only the full path, which ReportInfo
 * also uses as its key. readFrom and writeTo stream full path, category, group and ODI name in
 * that order, so the two must stay in step.
 */
package oz.framework.odm;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.AttributeList;

import oz.dm.Parameter;
import oz.framework.cp.OZCPException;
import oz.framework.cp.client.OZDMaker;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.util.OZAttributeList;
import oz.util.StringUtil2;

public class OdiEntry  {
    private String fullPath;
    private String group = "";
    private String category = "";
    private String odiName = "";
    private String url = "";
    private boolean urlPresent = false;
    private boolean unusedFlag = false;
    private boolean isDataService = false;
    private boolean isOZR = false;

    private Vector names = new Vector();
    private Vector formSets = new Vector();
    private Hashtable properties = new Hashtable();
    private Hashtable attributes = new Hashtable();
    private Vector exportNames = new Vector();

    public OdiEntry() {
        super();
    }

    /**
     * @param group
     * @param category
     * @param odiName
     */
    public OdiEntry(String group, String category, String odiName) {
        super();
        this.group = group;
        this.category = category;
        this.odiName = odiName;        
        // fullPath is built from the untrimmed name before the suffix is added. Category "sales"
        // with name "orders" gives fullPath "sales/orders" and odiName "orders.odi". A null or
        // empty category leaves fullPath as the bare name.
        if ((category == null) || (category.length() < 1)) {
        	fullPath = odiName;
        } else {
        	fullPath = category + "/" + odiName;
        }
       	if(this.odiName != null) {
       		if(this.odiName.trim().endsWith(".odi"))
       			this.odiName = this.odiName.trim();
       		else
       			this.odiName = this.odiName.trim() + ".odi";
       	}
    }

    @Override
    public boolean equals(Object obj) {
        // Compares full paths only, and throws NullPointerException when this entry's full path
        // was never set.
        if (obj instanceof OdiEntry) {
            return getFullPath().equals(((OdiEntry) obj).getFullPath());
        } else {
            return false;
        }
    }

    /**
     * Changes neither fullPath nor the ".odi" suffix. The loader uses it to override OZR entries.
     */
    public void setCategoryAndName(String category, String odiname) {
        this.category = category;
        this.odiName = odiname;
    }

    public String getFullPath() {
        return fullPath;
    }
    
    public void setFullPath(String name) {
    	// Trims the name, and throws NullPointerException on null.
    	fullPath = name.trim();
    }

    public String getGroup() {
        // A null group or category reads as "/", the same value writeTo emits.
        return (group == null) ? "/" : group;
    }

    public String getCategory() {
        return (category == null) ? "/" : category;
    }

    public String getODIName() {
        return odiName;
    }

    /**
     * Set only by setAttr from the URL attribute, so setUrl does not change it.
     */
    public boolean hasUrl() {
        return urlPresent;
    }

    public void setUrl(String url) {
        this.url = url;
    }
    
    public String getUrl() {
        return this.url;
    }

    private String label = "";

    /**
     * Sets the Label for representing the receiver in a user interface.
     *
     * @param label The user interface label
     * @see #getLabel()
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Gets the user interface label describing the receiver. This method returns the last label which
     * was specified using setLabel().
     *
     * @return The user interface label.
     * @see #setLabel(String)
     */
    public String getLabel() {
        return this.label;
    }

    /**
     * The loader adds form set names here whose USED attribute is "false".
     */
    public void addName(String name) {
        names.add(name);
    }
    
    public String[] getNames() {
        String[] result = new String[names.size()];
        for (int j = 0; j < result.length; j++) {
            result[j] = (String) names.elementAt(j);
        }
        return result;
    }

    /**
     * The loader stores each form set's MAXROW value here, keyed by form set name.
     */
    public void setProperty(String name, String propery) {
        properties.put(name, propery);
    }

    public String getProperty(String name) {
        return (String) properties.get(name);
    }

    /**
     * The loader sets "false" here, keyed by form set name, when EXPORTABLE is "false".
     */
    public void setAttribute(String name, String attribute) {
        attributes.put(name, attribute);
    }

    public String getAttribute(String name) {
        return (String) attributes.get(name);
    }
    
    /**
     * It returns whether this odi is a data service odi.
     * @return <code>boolean</code>
     */
    public boolean isDataService() {    
    	return isDataService;
    }
    
    /**
     * It returns whether this odi is a ozr odi.
     * @return <code>boolean</code>
     */
    public boolean isOZR() {
        return isOZR;
    }
    

    /**
     * 
     * It adds an export name unless it is already present.
     * 
     * @param name
     */
    public void addExportName(String name) {
        if (!exportNames.contains(name))exportNames.add(name);
    }

    /**
     * 
     * It returns the export names.
     * 
     * @return <code>String[]</code>
     */
    public String[] getExportNames() {
        String[] result = new String[exportNames.size()];
        exportNames.copyInto(result);

        return result;
    }

    /**
     * 
     * It clears the exportNames vector.
     */
    public void clearExportNames() {
        exportNames.removeAllElements();
        exportNames.clear();
    }
    
    private Parameter[] parameters = new Parameter[0];
    public void setParameters(Parameter[] params) {
       parameters = params;
    }

    public Parameter[] getParameters() {
        return parameters;
    }

    private Vector formParameters = new Vector();
    
    /**
     * A missing or non-numeric TYPE falls back to 12, so TYPE="abc" gives type 12. A missing
     * description becomes "". This is the same rule as ReportInfo.setFormParameters.
     */
    protected void setParamAttr(AttributeList attr) {
        String fieldName = attr.getValue("FIELDNAME");
        int type = 12;
        try {
            type = Integer.parseInt(attr.getValue("TYPE"));
        } catch (Exception pe) {
            type = 12;
        }
        String value = attr.getValue("VALUE");
        String desc = attr.getValue("DESCRIPTION");
        OZParameter param = new OZParameter(fieldName, type, value, (desc == null) ? "" : desc);
        formParameters.add(param);
    }


    public OZParameter[] getFormParameters() {
        OZParameter[] parameters = new OZParameter[formParameters.size()];
        formParameters.copyInto(parameters);

        return parameters;
    }

    /**
     * Copies name, type, value and description field by field. A null array returns null.
     */
    static public OZParameter[] convertParameters(Parameter[] params) {
        if (params != null) {
            OZParameter[] parameters = new OZParameter[params.length];

            for (int p = 0; p < params.length; p++) {
                parameters[p] = new OZParameter(
                    params[p].name,
                    params[p].type,
                    params[p].value,
                    params[p].desc);
            }
            return parameters;
        }

        return null;
    }

    /**
     * Each form set is a two-element array: its name, then an OZAttributeList mapping field name
     * to type string.
     */
    public void addFormSet(String name) {
        formSets.add(new Object[] { name, new OZAttributeList() });
    }

    /**
     * Puts a field type into the most recently added form set; an empty type becomes "12".
     */
    public void putFormSetAttribute(String name, String type) {
    	// A form set must be added first, because on an empty vector lastElement throws
    	// NoSuchElementException.
    	if(StringUtil2.isNullOrEmpty(type)) type = "12";
        ((OZAttributeList) ((Object[]) formSets.lastElement())[1]).put(name, type);
    }

    /**
     * Returns the live vector, so changes made by the caller change this entry.
     */
    public Vector getFormSets() {
        return formSets;
    }
    
    protected boolean setAttr(AttributeList attr) {
    	// NAME takes precedence over ODINAME for the full path.
    	setFullPath((attr.getValue("NAME") == null) ? attr.getValue("ODINAME") : attr.getValue("NAME"));
        group = attr.getValue("GROUP");
        category = attr.getValue("CATEGORY");
        odiName = attr.getValue("ODINAME");
        url = attr.getValue("URL");
        urlPresent = ((null != url) && (0 != url.length()));
        if(odiName != null && odiName.equalsIgnoreCase("DataService"))
            isDataService = true;
        if(odiName != null && odiName.equalsIgnoreCase("OZR"))
            isOZR = true;
        // Only plain ODIs get the suffix. "orders" becomes "orders.odi", while an entry with a
        // URL, or named DataService or OZR, keeps its name unchanged.
        if(!urlPresent && !isDataService && !isOZR && odiName != null) {
            if(odiName.trim().endsWith(".odi"))
                odiName = odiName.trim();
            else
                odiName = odiName.trim() + ".odi"; 
        }
        return true;
    }
    
    protected boolean setEQAttr(AttributeList attr, OZDMaker ozmaker) throws OZCPException {
        setFullPath(attr.getValue("NAME"));
        category = attr.getValue("ODICategoryPath");
        // ODICategoryPath must be present, since endsWith is called on it. A trailing slash is
        // stripped, so "/reports/" becomes "/reports".
        if(category.endsWith("/")) {
        	category = category.substring(0, category.length()-1);
        }
        odiName = attr.getValue("ODIDocName");
        if(odiName != null) {        	
       		if(odiName.trim().endsWith(".odi"))
       			odiName = odiName.trim();
       		else
       			odiName = odiName.trim() + ".odi";
       	}
        
    	// The parameters are fetched from ozmaker using the normalized category and ".odi" name,
    	// so ozmaker must not be null.
    	OZParameter[] params = ozmaker.getODIParameter(category, odiName);
    	for(int p = 0 ; p < params.length ; p++) formParameters.add(params[p]);
        return true;
    }    
    
    public void readFrom(OZDataInputStream in) throws IOException {
        fullPath = in.readString();
        category = in.readString();
        group = in.readString();
        odiName = in.readString();
    }

    /**
     * Null category or group is written as "/", so a round trip through readFrom turns null into
     * "/".
     */
    public void writeTo(OZDataOutputStream out) throws IOException {
        out.writeString(fullPath);
        out.writeString((category == null) ? "/" : category);
        out.writeString((group == null) ? "/" : group);
        out.writeString(odiName);
    }
}
