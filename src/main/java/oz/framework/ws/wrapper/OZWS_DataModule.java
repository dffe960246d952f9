/*
 * Turns the OZDATA part of a SOAP request body into a data module request by reading required and
 * optional text children, filling defaults and setting fixed codes on the
 * FrameworkRequestDataModule passed in. read drives the work and calls the private parse helpers,
 * each of which reads one optional child block of OZDATA and returns an empty array when that
 * block is absent. The FETCHUNIT value picks between two request shapes: per data set, which needs
 * DATASET/NAME and takes master parameters, or the whole item, which takes an invalid-set list
 * instead. Any failure, including the helpers' own parse errors, reaches the caller as an
 * OZWebServiceException with code 22001030.
 */
package oz.framework.ws.wrapper;

import com.ralreto.log4oz.OZLog;

import org.apache.soap.Envelope;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import oz.dm.MasterParamList;
import oz.dm.MaxRowsOfSet;
import oz.dm.Parameter;
import oz.framework.cp.message.FrameworkRequestDataModule;
import oz.framework.cp.message.OZFrameworkConst;
import oz.framework.log.OZLogManager;
import oz.framework.ws.OZWebServiceException;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

public class OZWS_DataModule implements OZFrameworkConst
{
	private final static OZLog logger = OZLogManager.getLogger((OZSERVERFRAMEWORKVER.LOG_VERSION+".OZWS_DataModule"));
	
	/**
	 * Only compared with "requestDataService" to choose the label in read's debug log; the caller
	 * sets it before calling read.
	 */
	public String _serviceName = "";
	
	/**
	 *  a constructor.
	 */
	public OZWS_DataModule() {}
	
	/**
	 * A null _serviceName fails inside the try, so it is wrapped like any other error rather than
	 * escaping as a NullPointerException.
	 */
	public void read(FrameworkRequestDataModule dmRequest, Envelope requestEnvelope) throws OZWebServiceException
	{
		try
		{
			String theSVCType = null;
			if (_serviceName.equalsIgnoreCase("requestDataService"))
				theSVCType = "OZ Dataservice";
			else
				theSVCType = "WebService";
				
			logger.debug("start " + theSVCType + " read.");
			
			// Only the first body entry is used; an empty body makes nextElement throw
			// NoSuchElementException, which the catch below wraps.
			Element requestElement = WrapperUtil.getChildElement((Element)requestEnvelope.getBody().getBodyEntries().elements().nextElement(), "OZDATA"); // get DATA Element
			
			// For a text-only element the first child is its Text node; an empty element such as
			// <ODINAME/> gives item(0) == null, and a first child that is not text fails the cast
			// with ClassCastException. The same pattern repeats for every field below.
			Element element = WrapperUtil.getChildElement(requestElement, "ODINAME");
			Text textODIName = null;
			if(element != null)
				textODIName = element.getChildNodes() != null ? (Text)element.getChildNodes().item(0) : null;
			String ODIName = "";
			// ODINAME is the one field read requires in every request shape, so a missing or empty
			// element stops here.
			if(textODIName == null)
				throw new OZWebServiceException(22001030, "ODI name is null.");
			
			dmRequest.setItemName(textODIName.getData());
			dmRequest.setItemType(10000);
			dmRequest.setCompress(false);
			dmRequest.setFetchMode(17);
				
			element = WrapperUtil.getChildElement(requestElement, "CATEGORY");
			Text textCate = null;
			if(element != null)
				textCate = element.getChildNodes() != null ?  (Text)element.getChildNodes().item(0) : null;
			// A missing or empty CATEGORY falls back to the root "/".
			String CATEGORY = "/";
			if(textCate!= null)
				CATEGORY = textCate.getData();
			dmRequest.setCategoryName(CATEGORY);
					
			element = WrapperUtil.getChildElement(requestElement, "REFRESH");
			Text textRefresh = null;
			if(element != null)
				textRefresh = element.getChildNodes() != null ? (Text)element.getChildNodes().item(0) : null;
			// Refresh defaults to true, so a request without REFRESH forces a refresh; any text
			// present goes through StringUtil2.isTrue.
			String sRefresh = "true";
			if(textRefresh != null)	
				sRefresh = textRefresh.getData();
			dmRequest.setForceRefresh(StringUtil2.isTrue(sRefresh));
			
			element = WrapperUtil.getChildElement(requestElement, "CACHEDMTYPE");
			Text textCachedMType = null;
			if(element != null)
			{	textCachedMType = element.getChildNodes() != null ? (Text)element.getChildNodes().item(0) : null;
			}
			String sCacheType = "MEMORY";
			if(textCachedMType != null)	
				sCacheType = textCachedMType.getData();
			// Only "FILE", in any letter case, selects 33; "MEMORY", a missing element or any
			// other text selects 32.
			if("FILE".equalsIgnoreCase(sCacheType))
						dmRequest.setCachedDMType(33);
			else
				dmRequest.setCachedDMType(32);
							
			dmRequest.setDmType(1);
				
			element = WrapperUtil.getChildElement(requestElement, "FETCHUNIT");
			Text textFetchUnit = null;
			if(element != null)
				textFetchUnit = element.getChildNodes() != null ? (Text)element.getChildNodes().item(0) : null;
			// Anything but PER_DATASET, including a missing FETCHUNIT, takes the else branch with
			// type 380.
			if(textFetchUnit != null && "PER_DATASET".equalsIgnoreCase(textFetchUnit.getData()))
			{
				dmRequest.setType(383);
			
				// per data set
				element = WrapperUtil.getChildElement(requestElement, "DATASET");
				// NAME is looked up inside DATASET, not directly under OZDATA.
				element = WrapperUtil.getChildElement(element, "NAME");
				Text textSetname = null;
				if(element != null)
					textSetname = element.getChildNodes() != null ? (Text)element.getChildNodes().item(0) : null;
				if(textSetname == null)
				{
					throw new OZWebServiceException(22001030, "Data Set Name is null.");
				}
				dmRequest.setDataSetName(textSetname.getData());
				// A single data set is requested, so its number is fixed at 1.
				dmRequest.setDataSetNo(1);
									
				// Every parse helper receives OZDATA itself and finds its own block under it.
				dmRequest.setParameters(parseParameters(requestElement));
				dmRequest.setMasterParamList(parseMasterParamList(requestElement));
				dmRequest.setMaxRows(parseMaxRowsOfSet(requestElement));
			}
			else
			{
				dmRequest.setType(380);
				dmRequest.setParameters(parseParameters(requestElement));
				// Only the whole-item request carries an invalid-set list, and only the
				// per-data-set request carries master parameters.
				dmRequest.setInvalidDataSetList(parseInvalidSetList(requestElement));
				dmRequest.setMaxRows(parseMaxRowsOfSet(requestElement));
			}
			logger.debug("End " + theSVCType + " read.");
		}
		catch(Exception e)
		{	
			// Errors thrown above keep their own message here, but all leave with code 22001030
			// whatever the cause.
			throw new OZWebServiceException(22001030, e.getMessage());
		}
	}
	
	/**
	 * Builds one MasterParamList per element child of MASTERPARAMETERLIST. Non-element children
	 * are skipped, and the returned array holds only the built lists.
	 */
	private MasterParamList[] parseMasterParamList(Element masterParameterListElement) throws DOMException, Exception
	{
		Element masterParametersE = WrapperUtil.getChildElement(masterParameterListElement, "MASTERPARAMETERLIST"); // get MasterParameterList Element
		if(masterParametersE == null) return new MasterParamList[0];
		
		NodeList masterList = masterParametersE.getChildNodes();
		int masterListCount = masterList.getLength();
		Element eMasterList = null;
		// Sized for every child node, text nodes included; realIndex counts only the element
		// children and becomes the returned length.
		MasterParamList[] masterParamList = new MasterParamList[masterListCount];
		int realIndex = 0;
		for(int i=0; i<masterListCount; i++)
		{
			if(!(masterList.item(i) instanceof Element)) continue;
			masterParamList[realIndex] = new MasterParamList();
			eMasterList = (Element)masterList.item(i);
				
			NodeList masterList2 = eMasterList.getChildNodes();
			int masterList2Count = masterList2.getLength();
		
			// Each element child of one list is a field whose own NAME, TYPE and VALUE children
			// are read.
			for (int j=0; j<masterList2Count; j++)
			{
				if(!(masterList2.item(j) instanceof Element)) continue;
				Element e = (Element)masterList2.item(j);
				Element element = WrapperUtil.getChildElement(e, "NAME");
				String name = "";
				Text text = null;
				if(element != null)
					text = element.getChildNodes() != null ? (Text)element.getChildNodes().item(0) :null;
				// A field without NAME text aborts the whole request through read's catch.
				if(text == null) throw new Exception("Master Parameter FieldName is null.");
				name = text.getData();

				String type = "";
				element = WrapperUtil.getChildElement(e, "TYPE");
				Text textType = null;
				if(element != null)
					textType = element.getChildNodes() != null ? (Text)element.getChildNodes().item(0) :null;
				if(textType != null)
					type = textType.getData();
							
				element = WrapperUtil.getChildElement(e, "VALUE");
				Text textVal = null;
				if(element != null)
					textVal = element.getChildNodes() != null ? (Text)element.getChildNodes().item(0) : null;
				String value = null;
				if(textVal != null)
					value = textVal.getData();
				
				// TYPE text, "" when missing, is mapped to a type code by WrapperUtil.getDataType;
				// VALUE stays null when absent.
				masterParamList[realIndex].Add(name, value, WrapperUtil.getDataType(type));
			}
			realIndex++;
		}
		// For example, children [text, LIST, text, LIST, text] give an array of length 5 above and
		// a returned array of length 2.
		return java.util.Arrays.copyOf(masterParamList, realIndex);
	}
			
	/**
	 * Reads one entry per element child of MAXROWSOFSET, each with a required NAME and an optional
	 * integer MAXROW.
	 */
	private MaxRowsOfSet[] parseMaxRowsOfSet(Element maxRowsE) throws Exception
	{
		Element maxRowsOfSetE = WrapperUtil.getChildElement(maxRowsE, "MAXROWSOFSET"); // get MaxRowsOfSet Element
		if(maxRowsOfSetE == null) return new MaxRowsOfSet[0];
		
		NodeList maxList = maxRowsOfSetE.getChildNodes();	
		int maxListCount = maxList.getLength();
		MaxRowsOfSet[] maxRowsOfSet = new MaxRowsOfSet[maxListCount];
		
		Element eMaxList = null;
		int realIndex = 0;
		for (int i=0; i<maxListCount; i++)
		{
			Node node = maxList.item(i);
			if(!(node instanceof Element)) continue;
			maxRowsOfSet[realIndex] = new MaxRowsOfSet();
			eMaxList = (Element)maxList.item(i);
					
			Element element = WrapperUtil.getChildElement(eMaxList, "NAME");
			String name = "";
			Text text = null;
			if(element != null)
				text = element.getChildNodes() != null ? (Text)element.getChildNodes().item(0) : null;
			if(text == null) throw new Exception("MaxRow of Set name is null.");
			name = text.getData();
			maxRowsOfSet[realIndex].SetSetName(name);
					
			element = WrapperUtil.getChildElement(eMaxList, "MAXROW");
			Text textMaxRow = null;
			if(element != null)
				textMaxRow = element.getChildNodes() != null ? (Text)element.getChildNodes().item(0) : null;
			try
			{
				// A missing MAXROW gives 0, and text that Integer.parseInt rejects, such as "abc"
				// or " 10" with a space, is caught below and also gives 0.
				maxRowsOfSet[realIndex].SetMaxRow(textMaxRow != null ? Integer.parseInt(textMaxRow.getData()) : 0);
			}
			catch(Exception e2)
			{
				maxRowsOfSet[realIndex].SetMaxRow(0);
			}
			realIndex ++;
		}
		return maxRowsOfSet;
	}
	
	/**
	 * Collects the NAME text of each element child of INVALIDSET; a child without NAME text
	 * throws, which read turns into a 22001030 error.
	 */
	private String[] parseInvalidSetList(Element invalidSetListE) throws DOMException, Exception
	{
		Element invalidSetsE = WrapperUtil.getChildElement(invalidSetListE, "INVALIDSET"); // get InvalidSets Element
		if(invalidSetsE == null) return new String[0];
		
		NodeList invalidList = invalidSetsE.getChildNodes();	
				
		int invalidListCount = invalidList.getLength();
		String[] invalidSetList = new String[invalidListCount]; 
			
		Element eInvalidList = null;
		int realIndex = 0;
		for(int i=0; i<invalidListCount; i++)
		{			
			Node node = invalidList.item(i);
			if(!(node instanceof Element)) continue;
			eInvalidList = (Element)invalidList.item(i);
			Element element = WrapperUtil.getChildElement(eInvalidList, "NAME");
			String name = "";
			Text text = null;
			if(element != null)
				text = element.getChildNodes() != null ? (Text)element.getChildNodes().item(0) : null;
			if(text == null) throw new Exception("Invalid set name is null.");
			name = text.getData();
			invalidSetList[realIndex] = name;
			realIndex++;
		}
		return invalidSetList;
	}	
	
	/**
	 * VALUE defaults to "" here, while master parameters default to null. Non-element nodes are
	 * skipped, and the returned array holds only the built parameters.
	 */
	private Parameter[] parseParameters(Element dataElement) throws DOMException, Exception
	{
		Element parametersE = WrapperUtil.getChildElement(dataElement, "OZPARAMS"); // get Parameters Element
		if(parametersE == null) return new Parameter[0];
		
		NodeList paramList = parametersE.getChildNodes();	
		int paramListCount = paramList.getLength();
		Parameter[] parameters = new Parameter[paramListCount];
		
		Element eParamList = null;
		int realIndex = 0;
			
		for(int i=0; i<paramListCount; i++)
		{
			Node node = paramList.item(i);
			if(!(node instanceof Element)) continue;
			parameters[realIndex] = new Parameter();
			
			eParamList = (Element)paramList.item(i);	
			Element element = WrapperUtil.getChildElement(eParamList, "NAME");
			String name = "";
			Text nameText = null;
			if(element != null)
				nameText = element.getChildNodes() != null ? (Text)element.getChildNodes().item(0) : null;
			if(nameText == null) throw new Exception("Parameter Name is null.");	
			// Fields are set directly on the Parameter; name is required, so a parameter element
			// without NAME text stops parsing.
			parameters[realIndex].name = nameText.getData();
			
			String value = "";
			element = WrapperUtil.getChildElement(eParamList, "VALUE");
			Text valueText = null;
			if(element != null)
				valueText = element.getChildNodes() != null ? (Text)element.getChildNodes().item(0) : null;
			if(valueText != null)
				value = valueText.getData();
			
			parameters[realIndex].value = value;
			realIndex ++;
		}
		// Trimmed to realIndex like the master list, so whitespace between parameter elements
		// leaves no empty slots.
		return java.util.Arrays.copyOf(parameters, realIndex);	
	}
}
