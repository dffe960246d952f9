/*
 * Data store for XML data described by a DTD, built from the OZDTDSet data sets that register
 * themselves through addDataSet. getDSWG builds a DataSetWindowGrp once, with one DataSetWindow
 * per registered set and one NodeEntry per field, so sets must be added before its first call. At
 * run time, initialize copies that group, resolves dynamic values in its XML URIs and DTD path,
 * prepares a FormWrite on it and passes it to the OZDTDImplement created by createObject. For
 * design tools, initDesignTimeEnvironment parses the DTD into a DOC, which getNodeEntries then
 * walks.
 */
package oz.dm.meta;

import java.io.InputStream;
import java.util.Vector;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.xml.sax.AttributeList;
import org.xml.sax.InputSource;

import oz.Helper;
import oz.dm.OZBindException;
import oz.dm.meta.param._ParamterHandler;
import oz.dm.meta.xmldtd.DOC;
import oz.dm.meta.xmldtd.DOCFactory;
import oz.dm.meta.xmldtd.DataSetWindow;
import oz.dm.meta.xmldtd.DataSetWindowGrp;
import oz.dm.meta.xmldtd.FormWrite;
import oz.dm.meta.xmldtd.NodeEntry;
import oz.dm.meta.xmldtd.XMLUtil;
import oz.framework.policy.ExceptionFactory;
import oz.uds.OZMultiSetDataStore;
import oz.uds.OZUserDataStoreException;
import oz.util.StringUtil2;
import oz.xml.OZXmlInputReader;

/**
 * [OZ]
 * XML DTD で定義された DataStore クラスです。
 */
public class OZDTDStore extends OZMSIDataStore
{
	/**
	 * Created during field initialization, so it is given whatever name getName() returns at that
	 * point.
	 */
	private _ParamterHandler paramHandler = new _ParamterHandler(getName());
	
	protected void createObject()
	{
		// The implementation is built in design-time mode when the data module reports design
		// time.
		store = new OZDTDImplement(getDataModule().isDesignTime());
	}

	public OZMultiSetDataStore getMSDS()
	{
		return null;
	}

	public OZDTDImplement getDTDImplement()
	{
		return (OZDTDImplement)store;
	}

	protected void initialize() throws OZBindException
	{
		try
		{
			// Values are resolved on a copy, so the cached group keeps the unresolved ones; the
			// design-time DTD path is copied without resolving.
			DataSetWindowGrp dswg = getDSWG().copyMe();
			dswg.setXMLURI(getDynamicValue(dswg.getXMLURI()));
			dswg.setDesignTimeXMLURI(getDynamicValue(dswg.getDesignTimeXMLURI()));
			dswg.setDTDPath(getDynamicValue(dswg.getDTDPath()));

			// FormWrite receives the resolved group, and SetDocument runs before the
			// implementation is initialised with that same group.
			FormWrite fw = new FormWrite();
			fw.SetDataSetWindowGrp(dswg);
			fw.SetDocument();

			((OZDTDImplement)store).init(dswg);
		}
		catch (OZUserDataStoreException ex)
		{
			// The failure is logged under message id 10110006 with the ODI file name, store name
			// and unresolved XML URL, then rethrown as a bind exception with the same id.
			cat.error(Helper.msg(10110006, "Occured Exception for invocating init() method.", getDataModule().getODIFilename(), this.getName(), xmlUrl), ex);
			throw ExceptionFactory.createBindException(10110006, this.getName(), ex.getMessage(), ex);
		}
	}
	
	private Vector dataSets = new Vector();

	public void addDataSet(OZDTDSet dataSet)
	{
		dataSets.addElement(dataSet);
	}

	private DataSetWindowGrp dswGrp;
	public DataSetWindowGrp getDSWG()
	{
		if(dswGrp==null)
		{
			makeDSWG();
		}
		
		return dswGrp; 
	}

	public void makeDSWG()
	{
		// Each call replaces the group, so sets added after a build appear only if makeDSWG runs
		// again.
		dswGrp = new DataSetWindowGrp();
		dswGrp.setXMLURI(xmlUrl);
		dswGrp.setDesignTimeXMLURI(designTimeXmlUrl);
		dswGrp.setDTDPath(dtdPath);
		dswGrp.setDesignTimeDTDPath(designTimeDtdPath);

		for(int i=0; i<dataSets.size(); i++)
		{
			OZDTDSet ds = (OZDTDSet)dataSets.elementAt(i);

			DataSetWindow dsw = new DataSetWindow(dswGrp);
			dsw.SetName(ds.getName());
			dsw.SetMasterSetName(ds.getMasterName());

			OZField[] fs = ds.getDataFields();
			for(int j=0; j<fs.length; j++)
			{
				// Every field of a registered set must be an OZDTDField; each becomes a NodeEntry
				// marked movable, carrying its name, types, unique name, node type and depth.
				OZDTDField dtdField = (OZDTDField)fs[j];
				NodeEntry ne = new NodeEntry();
				ne.name = dtdField.getFieldName();
				ne.dataTypeName = dtdField.getTypeName();
				ne.dataType = dtdField.getType();
				ne.uniqueName = dtdField.getFieldUniqueName();
				ne.nodeType = dtdField.getNodeType();
				ne.depth = (short)dtdField.getDepth();
				ne.isMovable = true;
				
				dsw.add(ne);
			}

			dswGrp.Add(dsw);
		}
	}

	private String dynamicSource;

	protected final String getDynamicValue(String value) throws OZBindException
	{
		// setup is expected to leave dynamicSource unchanged; if it was changed during parsing,
		// this is an internal error. An attribute left out (null) stays empty, as the group's
		// defaults are.
		if(value == null)
			return "";
		dynamicSource = value;
		paramHandler.setup(getDataModule(), value);

		if(!value.equals(dynamicSource))
		{
			throw new RuntimeException("[OZ Internal Error] Parsing String is invalid");
		}
		return paramHandler.getParsedString();
	}	
	
	private String xmlUrl;
	private String dtdPath;

	public String getXmlUrl()
	{
		return xmlUrl;
	}

	public void setXmlUrl(String value)
	{
		xmlUrl = value;
	}

	public String getDtdPath()
	{
		return dtdPath;
	}

	public void setDtdPath(String value)
	{
		dtdPath = value;
	}

	private String designTimeXmlUrl;
	private String designTimeDtdPath;

	public String getDesignTimeXmlUrl()
	{
		return designTimeXmlUrl;
	}

	public void setDesignTimeXmlUrl(String value)
	{
		designTimeXmlUrl = value;
	}

	public String getDesignTimeDTDPATH()
	{
		return designTimeDtdPath;
	}

	public void setDesignTimeDTDPATH(String value)
	{
		designTimeDtdPath = value;
	}

	public int getJavaScriptEventID()
	{
		return 0;
	}

	public void setAttr(AttributeList atts)
	{
		super.setAttr(atts);

		xmlUrl = atts.getValue("XMLURL");
		designTimeXmlUrl = atts.getValue("DESIGNTIMEXMLURL");
		dtdPath = atts.getValue("DTDPATH");
		designTimeDtdPath = atts.getValue("DESIGNTIMEDTDPATH");
	}

	private DOC doc = null;

	private int classId;

	public OZDTDStore(int classId)
	{
		this.classId = classId;
	}

	public int getODI_ClassID()
	{
		return classId;
	}

	public void initDesignTimeEnvironment() throws Exception
	{
		String targetDtd = dtdPath;
		// The design-time DTD path wins when it is non-empty; otherwise the run-time path is
		// resolved and fetched.
		if(StringUtil2.isNullOrEmpty(designTimeDtdPath) == false)
			targetDtd = designTimeDtdPath;

		paramHandler.setup(getDataModule(), targetDtd);
		
		String dtdUrl = paramHandler.getParsedString();
		InputStream is = XMLUtil.GetContent2(dtdUrl);
		DOMParser parser = new DOMParser();
		parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", true);
		parser.setFeature("http://apache.org/xml/features/continue-after-fatal-error",true);
		parser.setFeature("http://apache.org/xml/features/dom/include-ignorable-whitespace",true);
		// Validation and the loading of the external DTD and external entities are turned off, so
		// only the fetched content itself is parsed into the DOM.
		parser.setFeature("http://xml.org/sax/features/validation", false);
		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser.parse(new InputSource(new OZXmlInputReader(is)));

		Document dom = null;
		dom = parser.getDocument();

		int type = -1;
		if(classId == 106)
			type = 1;
		else
			type = 2;

		doc = DOCFactory.GetInstance(type);
		doc.SetExtraInfo(dtdUrl, dom.getDocumentElement().getNodeName());
		doc.DoParse();
	}

	public NodeEntry getNodeEntries() throws Exception
	{
		// doc is set only by initDesignTimeEnvironment, which must run first.
		NodeEntry ne_root = doc.GetRootNode();
		int[] startIndex = new int[1];
		exploreNodes(ne_root, startIndex);
		return ne_root;
	}

	private void exploreNodes(NodeEntry ne, int[] seed)
	{
		ne.SetDOC(doc);
		if(ne.isLeaf() == false)
		{
			if(ne.isExplored() == false)
				ne.explore();

			int _seed = ne.getChildCount();
			// seed[0] sums child counts over the whole tree, so a root with two children, one of
			// which has three leaf children, ends at 5; getNodeEntries discards the total.
			seed[0] += _seed;
			for(int i=0; i<_seed; i++)
			{
				exploreNodes((NodeEntry)ne.getChildAt(i), seed);
			}
		}
	}
}
