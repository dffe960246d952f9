/*
 * Collects ODI entries keyed by full path, keeping their first-seen order in a separate name list,
 * plus report-level form parameters. getODIs rebuilds the ordered array from both structures.
 * toReportParameter wraps the object for public access.
 */
package oz.framework.odm;

import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.AttributeList;

public class ReportInfo {
    private Hashtable odiMap = new Hashtable();
    private Vector odiNames = new Vector();
    private Vector formParameters = new Vector();

    public ReportInfo() {
        super();
    }

	public void addODI(OdiEntry od) {
		// A repeated full path keeps the earlier entry, so the name list and the map stay the same size.
		if (odiMap.containsKey(od.getFullPath())) {
			return;
		}
		odiNames.add(od.getFullPath());
		odiMap.put(od.getFullPath(), od);
	}
	public OdiEntry[] getODIs() {
		// The array is sized from the map, which matches the name count because addODI keeps both
		// in step. Adding "a", "b", "a" returns the first "a" entry, then "b".
		OdiEntry[] odis = new OdiEntry[odiMap.values().size()];
		OdiEntry vd = null;
		String name = null;
		for(int i=0 ; i<odiNames.size() ; i++) {
			name = (String)odiNames.elementAt(i);
			vd = (OdiEntry)odiMap.get(name);
			odis[i] = vd;
		}
		return odis;
	}
    public OZParameter[] getFormParameters() {
        OZParameter[] parameters = new OZParameter[formParameters.size()];
        formParameters.copyInto(parameters);

        return parameters;
    }

    /**
     * A missing or non-numeric TYPE becomes 12, and a missing description becomes "". Each call
     * appends one parameter in document order.
     */
    protected void setFormParameters(AttributeList attr) {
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
    
    public OZReportParameter toReportParameter() {
        return new OZReportParameter(this);
    }
}
