/*
 * Builds a ReportInfo from ODI list XML, acting as a SAX 1.0 handler. The load methods set the FX
 * and data service flags, then parse the stream with this object as handler, close the stream and
 * return the ReportInfo created by an OZODILIST or DATAINFO element. startElement dispatches on
 * element name. Item elements create an OdiEntry and register it, and later child elements attach
 * to the entry held in currentEntry, so document order matters. I/O and parse failures are logged
 * and rethrown as bind exceptions.
 */
package oz.framework.odm;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import oz.dm.OZBindException;
import oz.framework.cp.client.OZDMaker;
import oz.framework.log.OZLogManager;
import oz.framework.policy.ExceptionFactory;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.xml.OZXmlException;
import oz.xml.ParserFactory;

public class OdiListLoader extends HandlerBase {
    
	private static OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".dm.meta.ODI-Loader");    
    private String category;
    private String odiName;
	public OdiListLoader() {
		
	}
	/**
	 * These replace the category and name of OZR entries only.
	 */
	public OdiListLoader(String category, String odiName) {
	    this.category = category;
	    this.odiName = odiName;
	}
	
    /**
     * Not reset between loads. It stays null until an OZODILIST or DATAINFO element appears, so
     * item elements before one fail.
     */
    ReportInfo reportInfo = null;
    OdiEntry currentEntry = null;
    
    private boolean fxEnabled;
    /**
     * Set only by loadWithOptions, so a later load call on the same instance keeps the previous
     * value.
     */
    private boolean dataServiceEnabled = false; 
    
    
    
    /**
     * Needed only for DATASETINFO elements, and set only by load(InputStream, OZDMaker).
     */
    OZDMaker maker = null;
    
    @Override
	public void setDocumentLocator(Locator loc) {}
	@Override
	public void startDocument() throws SAXException {}
	@Override
	public void endDocument() throws SAXException {}
    /**
     * 
     * @param is : InputStream
     * @return ReportInfo
     * @exception OZBindException : Occured I/O error during read a report, Invaild XML or OZ Report, etc ...
     */
	
    public ReportInfo load(InputStream is, OZDMaker ozmaker) throws OZBindException{
        maker = ozmaker;
        return loadWithFx(is, false);
    }

    public ReportInfo load(InputStream is) throws OZBindException  {
        return loadWithFx(is, false);
    }
    
    public ReportInfo loadWithFx(InputStream is, boolean fxEnabled) throws OZBindException {
		try {
		    this.fxEnabled = fxEnabled;
			// The parser calls back into startElement synchronously. A document with neither root
			// element returns whatever ReportInfo an earlier load on this instance left, or null.
			ParserFactory.getSAX10Parser().parse(is, this);
			return reportInfo;
		} catch (IOException ioe) {	    
		    String im = "Occured I/O error during read a report.";
		    log.error(im, ioe);        
	        throw ExceptionFactory.createBindException("ODI List Loader", im, ioe);
		} catch (SAXParseException spe) {		    
		    String im = "["+formatParseError(spe)+"] Invaild XML or OZ Report.";
		    log.error(im, spe);        
	        throw ExceptionFactory.createBindException("ODI List Loader", im, spe);
		} catch (SAXException se) {		    
		    String im = "Invaild XML or OZ Report. ";
		    log.error(im, se);        
	        throw ExceptionFactory.createBindException("ODI List Loader", im, se);
		} catch (OZXmlException ppe) {		    
		    String im = "XML SAX parser error.";
		    // The error code is added to the logged message only, not to the thrown one.
		    log.error(ppe.getErrorCode()+im, ppe);        
	        throw ExceptionFactory.createBindException("ODI List Loader", im, ppe);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {}
			}
		}
	}
    
    /**
     * 
     * @param is
     * @param fxEnabled
     * @param dataServiceEnabled <code>boolean</code> whether to include the data service processing 
     * @return ReportInfo
     * @throws OZBindException
     */
    public ReportInfo loadWithOptions(InputStream is, boolean fxEnabled, boolean dataServiceEnabled) throws OZBindException {
        this.dataServiceEnabled = dataServiceEnabled;
        return loadWithFx(is, fxEnabled);
    }

    private String formatParseError(SAXParseException exception) {
        // Produces text such as "Line :3; Col :14; Msg : ..." for the thrown message.
        return "Line :" + exception.getLineNumber() + 
        "; Col :" + exception.getColumnNumber() + 
        "; Msg : " + exception.getMessage();
    }   
    
    
    
    @Override
	public void startElement(String name, AttributeList attr) throws SAXException {
        // Any Throwable, including a NullPointerException from a missing currentEntry, becomes a
        // SAXException "NAME :: message". loadWithFx then reports it through its SAXException
        // branch.
        try {
            if (name.equals("OZODILIST")) {
                reportInfo = new ReportInfo();
            } else if (name.equals("OZODIITEM") || (fxEnabled && name.equals("OZFXITEM"))
                    || (dataServiceEnabled && name.equals("OZDATASERVICE"))) {
                currentEntry = new OdiEntry();
                currentEntry.setAttr(attr);
                // OZR entries take the category and name given to this loader's constructor.
                if (currentEntry.isOZR()) {
                    currentEntry.setCategoryAndName(category, odiName);
                }
                reportInfo.addODI(currentEntry);              
            } else if (name.equals("OZFORMSET")) { 
                // The USED, EXPORTABLE and MAXROW checks all key their data by the form set's NAME
                // on the current entry.
                if ((attr.getValue("USED") != null) && attr.getValue("USED").equalsIgnoreCase("false"))
                    currentEntry.addName(attr.getValue("NAME"));
                if ((attr.getValue("EXPORTABLE") != null) && attr.getValue("EXPORTABLE").equalsIgnoreCase("false"))
                    currentEntry.setAttribute(attr.getValue("NAME"), "false");
                if (attr.getValue("MAXROW") != null)
                    currentEntry.setProperty(attr.getValue("NAME"), attr.getValue("MAXROW"));
                if (currentEntry != null)
                    currentEntry.addFormSet(attr.getValue("NAME"));
            } else if (name.equals("PARAMFIELD") && (currentEntry != null)) {
                currentEntry.setParamAttr(attr);
            } else if (name.equals("OZFORMPARAM")) {
                // OZFORMPARAM goes to the report-level parameters, not to the current entry.
                reportInfo.setFormParameters(attr);
            } else if (name.equals("DATAINFO")) {
                reportInfo = new ReportInfo();
            } else if (name.equals("DATASETINFO")) {
                currentEntry = new OdiEntry();
                currentEntry.setEQAttr(attr, maker);
                reportInfo.addODI(currentEntry);                       
            } else if (fxEnabled && name.equals("OZFXSET")) {
                currentEntry.addFormSet(attr.getValue("NAME"));
                if ((attr.getValue("EXPORTABLE") != null) && attr.getValue("EXPORTABLE").equalsIgnoreCase("false")) currentEntry.setAttribute(attr.getValue("NAME"), "false");
            } else if (fxEnabled && name.equals("DATAFIELD")) {
                // Field types go into the most recently added form set of the current entry.
                currentEntry.putFormSetAttribute(attr.getValue("FIELDNAME"), attr.getValue("TYPE"));
            } else if (dataServiceEnabled && name.equals("OZCSVSET")) {
                currentEntry.addFormSet(attr.getValue("NAME"));    
                if ((attr.getValue("EXPORTABLE") != null) && attr.getValue("EXPORTABLE").equalsIgnoreCase("false"))
                    currentEntry.setAttribute(attr.getValue("NAME"), "false");
            } else if (dataServiceEnabled && name.equals("CSVDATAFIELD")) {
                currentEntry.putFormSetAttribute(attr.getValue("FIELDNAME"), attr.getValue("TYPE"));    
            } else if(dataServiceEnabled && name.equals("FORMCALCULATEFIELD")) {
            	currentEntry.putFormSetAttribute(attr.getValue("FIELDNAME"), attr.getValue("TYPE"));
            } else if (dataServiceEnabled && name.equals("OZCSVITEM")) {
                // Each VIEWDATA name is kept once, even if repeated.
                currentEntry.addExportName(attr.getValue("VIEWDATA"));
            }
            
        } catch (Throwable ex) {
            throw new SAXException(name+" :: "+ex.getMessage());
        }
    }
    /**
     * Nothing is cleared here, so currentEntry still refers to the last item after its element
     * closes.
     */
    @Override
	public void endElement(String name) throws SAXException {
		
	}
    @Override
	public void characters(char[] ch, int start, int length) throws SAXException {}
    @Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {}
    @Override
	public void processingInstruction(String target, String data) throws SAXException {}
}
