/*
 * Turns the SOAP body of a data-action web-service call into framework request objects. read walks
 * the OZDATA element of the first body entry and fills the data-module request with the item name,
 * category, refresh flag, cache type and OZPARAMS parameters. It also builds a DACInfo whose items
 * come from the children of OZDATAACTIONS. Each SOURCE and DESTINATION field has its VALUE text
 * converted by toTypedValue, using the code that WrapperUtil.getDataType returns for its TYPE
 * text. The finished DACInfo goes to the DAC request through setTransaction, and any failure
 * reaches the caller as an OZWebServiceException.
 */
package oz.framework.ws.wrapper;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.zip.GZIPInputStream;

import org.apache.soap.Body;
import org.apache.soap.Envelope;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import oz.dm.MasterParamList;
import oz.dm.MaxRowsOfSet;
import oz.dm.Parameter;
import oz.dm.meta.xmldtd.Base64;
import oz.framework.cp.message.FrameworkRequestDAC;
import oz.framework.cp.message.FrameworkRequestDataModule;
import oz.framework.dac.OZDACData;
import oz.framework.dac.OZDACItem;
import oz.framework.dac.DACInfo;
import oz.framework.log.OZLogManager;
import oz.framework.ws.OZWebServiceException;
import oz.util.OZAttributeList;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Keeps no request state between calls apart from the three formatters; each read call fills only
 * the objects passed to it.
 */
public class OZWS_DataActionEx {
	
	/**
	 * Patterns used by toTypedValue for DATE, TIME and TIMESTAMP values. They are instance fields,
	 * so every toTypedValue call on one object uses the same three formatters. Text that does not
	 * match, such as a date written with slashes, makes parse throw ParseException, which read
	 * reports as a web-service error.
	 */
	private SimpleDateFormat dateFormat	= new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat timeFormat	= new SimpleDateFormat("HH:mm:ss");
	private SimpleDateFormat dateTimeFormat	= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	
	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION+".OZWS_DataActionEx");

	public OZWS_DataActionEx() {
		super();
	}

	public String getOperationName() {
		return "requestDAC2";
	}
	
	/**
	 * Reads the required ODINAME first, then the optional CATEGORY, REFRESH, CACHEDMTYPE and
	 * OZPARAMS, then the required OZDATAACTIONS. Every exception, including DOM cast failures and
	 * number parse errors, is caught at the end and rethrown as OZWebServiceException with code
	 * 22001030. Only the message is passed on, so the original exception and its stack trace are
	 * not kept.
	 */
	public void read(FrameworkRequestDAC dacRequest, FrameworkRequestDataModule oz_dm_request, Envelope requestEnvelope) throws OZWebServiceException {
		try {
			log.debug("start DataActionEx WebService read.");
			
			dacRequest.m_DACMethod = 1;
			DACInfo dacInfo = new DACInfo();
		
			Body body =  requestEnvelope.getBody();
			
			// Only the first body entry is read and any further entries are ignored. An empty body
			// makes nextElement throw NoSuchElementException, which is reported as a web-service
			// error.
			Element requestElement  = (Element)body.getBodyEntries().elements().nextElement();
			Element ozdata = WrapperUtil.getChildElement(requestElement, "OZDATA");
		
			Element odiname = WrapperUtil.getChildElement(ozdata, "ODINAME");

			// Every field below is read the same way. Only the element's first child is used, and
			// it is cast to Text. An element with no children gives item(0) == null and counts as
			// absent, while a first child that is a comment or an element throws
			// ClassCastException.
			Text odinameNode = null;
			if(odiname != null) {
				NodeList childNodes = odiname.getChildNodes();
				odinameNode = childNodes != null ? (Text)childNodes.item(0) : null;
			}

			String odinameStr = "";
			if(odinameNode != null ) {
				odinameStr = odinameNode.getData();
			} else {
				// An empty ODINAME element fails here in the same way as a missing one.
				throw new Exception("ODI name is null.");
			}
			// The ODI name is stored in DACInfo.type, and the category below is stored in
			// DACInfo.name.
			dacInfo.type = odinameStr;
			oz_dm_request.setItemName(odinameStr);
			oz_dm_request.setItemType(10000);
			oz_dm_request.setCompress(false);
			oz_dm_request.setFetchMode(17);
			
			Element category = WrapperUtil.getChildElement(ozdata, "CATEGORY"); 
			Text categoryNode = null;
			if(category != null) {
				NodeList cnodes = category.getChildNodes();
				categoryNode = cnodes != null ?(Text)cnodes.item(0) : null;
			}
			
			// The category defaults to "/" when CATEGORY is missing or empty.
			String categoryStr = "/";
			if(categoryNode != null) {
				categoryStr = categoryNode.getData();
			}
			dacInfo.name = categoryStr;
			oz_dm_request.setCategoryName(categoryStr);
			
			Element refresh = WrapperUtil.getChildElement(ozdata, "REFRESH"); 
			Text refreshNode = null;
			if(refresh != null) {
				NodeList rnodes = refresh.getChildNodes();
				refreshNode = rnodes != null ? (Text)rnodes.item(0) : null;
			}
			
			// A refresh is forced unless REFRESH text is given; when it is given,
			// StringUtil2.isTrue decides.
			String refreshStr = "true";
			if(refreshNode != null ) {
				refreshStr = refreshNode.getData();
			}
			oz_dm_request.setForceRefresh(StringUtil2.isTrue(refreshStr));
			
			Element cachedmtype = WrapperUtil.getChildElement(ozdata, "CACHEDMTYPE"); 
			Text cachedmtypeNode = null;
			if(cachedmtype != null) {
				NodeList cmnodes = cachedmtype.getChildNodes();
				cachedmtypeNode = cmnodes != null ? (Text)cmnodes.item(0) : null;
			}		
			String cachedmtypeStr = "MEMORY";
			if(cachedmtypeNode != null ) {
				cachedmtypeStr = cachedmtypeNode.getData();
			}
			
			// Only "FILE", in any letter case, selects 33. Any other text, such as "FILES", falls
			// back to 32, the same value the MEMORY default gives.
			if ("FILE".equalsIgnoreCase(cachedmtypeStr)) {
				oz_dm_request.setCachedDMType(33);
			} else {
				oz_dm_request.setCachedDMType(32);
			}
			
			oz_dm_request.setDmType(1);
			oz_dm_request.setType(380);
			// readParameters reads OZPARAMS on its own, so the same elements feed both the
			// module's Parameter array here and the DACInfo attribute list below. Because this
			// runs first, an OZPARAMS child without a NAME fails before any data action is parsed.
			oz_dm_request.setParameters(readParameters(ozdata));
			oz_dm_request.setInvalidDataSetList(new String[0]);
			oz_dm_request.setMaxRows(new MaxRowsOfSet[0]);
			
			Element ozparams = WrapperUtil.getChildElement(ozdata, "OZPARAMS"); 
			if(ozparams == null) {
				// A missing OZPARAMS gives an empty attribute list rather than null.
				dacInfo.attributes = new OZAttributeList(); 
			} else {
				NodeList pnodes = ozparams.getChildNodes();
				int pnodesCount = pnodes.getLength();
				
				OZAttributeList attrs = new OZAttributeList(); 
				for(int i = 0; i < pnodesCount; i++) {
					if(pnodes.item(i) instanceof Element) {
						Element param = (Element)pnodes.item(i);
						
						Element pname = WrapperUtil.getChildElement(param, "NAME"); 
						
						Text pnameNode = null;
						if(pname != null) {
							NodeList pnnodes = pname.getChildNodes();
							pnameNode = pnnodes != null ? (Text)pnnodes.item(0) : null;
						} 
		
						String pnameStr = "";
						if(pnameNode != null ) {
							pnameStr= pnameNode.getData();
						} else {
							throw new Exception("Parameter Name is null.");
						}
						
						Element pvalue = WrapperUtil.getChildElement(param, "VALUE"); 
						
						Text pvalueNode = null;
						if(pvalue != null) {
							NodeList pvnodes = pvalue.getChildNodes();
							pvalueNode = pvnodes != null ? (Text)pvnodes.item(0) : null;
						} 
						
						// A missing or empty VALUE is stored as "".
						String pvalueStr = ""; 
						if(pvalueNode != null ) {
							pvalueStr= pvalueNode.getData();
						} 

						attrs.put(pnameStr, pvalueStr);
					}
				}			
				dacInfo.attributes = attrs;
			}
			
			Element ozdataactions = WrapperUtil.getChildElement(ozdata, "OZDATAACTIONS"); 
			
			// OZDATAACTIONS must be present, but an empty one is accepted and yields zero items.
			if(ozdataactions == null) {
				throw new Exception("OZDATAACTIONS child node is null.");
			}
			
			NodeList items = ozdataactions.getChildNodes();
			int itemCount = items.getLength();
	
			int itemIndex = 0;
			// The array is sized from all child nodes, whitespace text included, while itemIndex
			// counts only elements. For example, three action elements separated by line breaks
			// give 7 children, an array of 7 and an itemIndex of 3, so the copy at the end keeps
			// the first three slots.
			OZDACItem[] itemArray = new OZDACItem[itemCount];
			for(int i = 0; i < itemCount; i++) {
				if(items.item(i) instanceof Element) {
					
					itemArray[itemIndex] = new OZDACItem();
										
					Element item = (Element)items.item(i);
					
					Element setname = WrapperUtil.getChildElement(item, "SETNAME"); 
					
					Text setnameNode = null;
					if(setname != null) {
						NodeList snnodes = setname.getChildNodes();
						setnameNode = snnodes != null ? (Text)snnodes.item(0) : null;
					} 
					
					// Every action needs SETNAME text; an empty SETNAME element fails here as
					// well.
					if(setnameNode == null) {
						throw new Exception("Invalid set name is null.");
					}
					itemArray[itemIndex].dsetName = setnameNode.getData();
					
					Element type = WrapperUtil.getChildElement(item, "TYPE"); 
					
					Text typeNode = null;
					if(type != null) {
						NodeList tnnodes = type.getChildNodes();
						typeNode = tnnodes != null ? (Text)tnnodes.item(0) : null;
					} 
					
					if(type == null) {
						throw new Exception("DAC Type is null.");
					}
					
					String typeStr = ""; 
					if(typeNode != null ) {
						typeStr= typeNode.getData();
					} 
					
					// The comparison ignores case, so "update" maps to 2, "Delete" to 1 and
					// "ROWUPDATE" to 3. An empty TYPE element gives "", which falls through to the
					// throw.
					if("Insert".equalsIgnoreCase(typeStr)) {
						itemArray[itemIndex].type = 0;
					} else if("Update".equalsIgnoreCase(typeStr)){
						itemArray[itemIndex].type = 2;
					} else if("Delete".equalsIgnoreCase(typeStr)){
						itemArray[itemIndex].type = 1;
					} else if("RowUpdate".equalsIgnoreCase(typeStr)) {
						itemArray[itemIndex].type = 3;
					} else {
						throw new Exception("invalid DAC Type : [" + typeStr + "]");
					}
			
					Element extargs = WrapperUtil.getChildElement(item, "EXTARG"); 
					
					Text extargsNode = null;
					if(extargs != null) {
						NodeList enodes = extargs.getChildNodes();
						extargsNode = enodes != null ? (Text)enodes.item(0) : null;
					} 
					
					// EXTARG is optional; without it, extArgument is not assigned here.
					if(extargsNode != null) {
						itemArray[itemIndex].extArgument = extargsNode.getData();
					}
					
					Element source = WrapperUtil.getChildElement(item, "SOURCE"); 
					if(source != null) {
						NodeList snodes = source.getChildNodes();
						int snodesCount = snodes.getLength();
						// Slots are indexed by the raw child position k, so whitespace text
						// children leave null slots. For example, children [text, field element,
						// text] fill only slot 1. The array then goes through WrapperUtil.nonNull
						// before it is stored.
						OZDACData[] sourceArray = new OZDACData[snodesCount];
						for(int k = 0; k < snodesCount; k++) {
							if(!(snodes.item(k) instanceof Element)) {
								continue;
							}
							sourceArray[k] = new OZDACData();
							
							Element snode = (Element)snodes.item(k);
							
							Element fieldName = WrapperUtil.getChildElement(snode, "NAME"); 
							
							Text fieldNameNode = null;
							if(fieldName != null) {
								NodeList fnnodes = fieldName.getChildNodes();
								fieldNameNode = fnnodes != null ? (Text)fnnodes.item(0) : null;
							} 
							
							if(fieldNameNode == null) {
								throw new Exception("Source FieldName is null.");
							}
							sourceArray[k].setFieldName(fieldNameNode.getData());
		
							Element sourceType = WrapperUtil.getChildElement(snode, "TYPE"); 
							
							Text sourceTypeNode = null;
							if(sourceType != null) {
								NodeList stnodes = sourceType.getChildNodes();
								sourceTypeNode = stnodes != null ? (Text)stnodes.item(0) : null;
							} 
			
							String sourceTypeStr;
							if(sourceTypeNode != null) {
								sourceTypeStr = sourceTypeNode.getData();
							} else {
								sourceTypeStr = "";
							}
							// The TYPE text, which may be "", becomes a type code. That code both
							// labels the field and selects the conversion in toTypedValue.
							int type1 = WrapperUtil.getDataType(sourceTypeStr);
							sourceArray[k].setFieldType(type1);
							
							Element svalue = WrapperUtil.getChildElement(snode, "VALUE"); 
							
							Text svalueNode = null;
							if(svalue != null) {
								NodeList snnodes = svalue.getChildNodes();
								svalueNode = snnodes != null ? (Text)snnodes.item(0) : null;
							} 
	
							// A present VALUE is converted to the field's type. A missing or empty
							// VALUE marks the field null and leaves its data unset, so an empty
							// VALUE element means SQL null, not an empty string.
							if(svalueNode != null) {
								sourceArray[k].setIsNull(false);
								Object convertedValue = toTypedValue(type1, svalueNode.getData());
								sourceArray[k].setFieldData(convertedValue);
							} else {
								sourceArray[k].setIsNull(true);
							}
						}
					
						// m_source is assigned only when SOURCE exists; m_destination below
						// follows the same rule.
						itemArray[itemIndex].m_source =  WrapperUtil.nonNull(sourceArray);
					}
					
					Element destination = WrapperUtil.getChildElement(item, "DESTINATION"); 
					if(destination != null) {
						NodeList dnodes = destination.getChildNodes();
						int dnodesCount = dnodes.getLength();
						
						// Destination fields use the same layout, null-slot indexing and null rule
						// as source fields.
						OZDACData[] destinationArray = new OZDACData[dnodesCount];
						for(int j = 0; j < dnodesCount; j++) {
							if(!(dnodes.item(j) instanceof Element)) {
								continue;
							}
							destinationArray[j] = new OZDACData();
							
							Element dnode = (Element)dnodes.item(j);
							
							Element destinationFieldName = WrapperUtil.getChildElement(dnode, "NAME"); 
							
							Text destinationNameNode = null;
							if(destinationFieldName != null) {
								NodeList dnnodes = destinationFieldName.getChildNodes();
								destinationNameNode = dnnodes != null ? (Text)dnnodes.item(0) : null;
							} 
							
							if(destinationNameNode == null) {
								throw new Exception("Destination FieldName is null.");
							}
							
							destinationArray[j].setFieldName(destinationNameNode.getData());
							
							Element destinationType = WrapperUtil.getChildElement(dnode, "TYPE"); 
							
							Text destinationTypeNode = null;
							if(destinationType != null) {
								NodeList dnnodes = destinationType.getChildNodes();
								destinationTypeNode = dnnodes != null ? (Text)dnnodes.item(0) : null;
							} 
							
							String destinationTypeStr ="";
							if(destinationTypeNode != null) {
								destinationTypeStr = destinationTypeNode.getData();
							}
							
							int type1 = WrapperUtil.getDataType(destinationTypeStr);
							destinationArray[j].setFieldType(type1);
					
							Element destinationValue = WrapperUtil.getChildElement(dnode, "VALUE"); 
							
							Text destinationValueNode = null;
							if(destinationValue != null) {
								NodeList dvnodes = destinationValue.getChildNodes();
								destinationValueNode = dvnodes != null ? (Text)dvnodes.item(0) : null;
							} 
		
							if(destinationValueNode != null ){
								destinationArray[j].setIsNull(false);
								Object convertedValue = toTypedValue(type1, destinationValueNode.getData());
								destinationArray[j].setFieldData(convertedValue);
							} else {
								destinationArray[j].setIsNull(true);
							}
						}
						
						itemArray[itemIndex].m_destination = WrapperUtil.nonNull(destinationArray);
					}
					
					Element masterparameterlist = WrapperUtil.getChildElement(item, "MASTERPARAMETERLIST"); 
					
					if(masterparameterlist != null) {
						NodeList mnodes = masterparameterlist.getChildNodes();
						int mnodesCount = mnodes.getLength();
						// Each element child of MASTERPARAMETERLIST gets one MasterParamList,
						// stored at its raw child index.
						MasterParamList[] masterParameterListArray  = new MasterParamList[mnodesCount]; 
						
						for(int l2 = 0; l2 < mnodesCount; l2++) {
							if(!(mnodes.item(l2) instanceof Element)) {
								continue;
							}
							masterParameterListArray[l2] = new MasterParamList();
							Element mnode = (Element)mnodes.item(l2);
							
							Element mlist = null; 
							NodeList mlistNodeList = mnode.getChildNodes();
							int mlistNodeCount = mlistNodeList.getLength();
							// Each element child of that entry adds one name, value and type to
							// the same MasterParamList, in document order.
							for(int m = 0; m < mlistNodeCount; m++) {
								if(!(mlistNodeList.item(m) instanceof Element)) {
									continue;
								}
								mlist = (Element)mlistNodeList.item(m);
							
								Element masterName = WrapperUtil.getChildElement(mlist, "NAME"); 
								
								Text masterNameNode = null;
								if(masterName != null) {
									NodeList mnnodes = masterName.getChildNodes();
									masterNameNode = mnnodes != null ? (Text)mnnodes.item(0) : null;
								} 
								
								if(masterNameNode == null) {
									throw new Exception("Master Parameter FieldName is null.");
								}
								String name = masterNameNode.getData();
							
								Element masterType = WrapperUtil.getChildElement(mlist, "TYPE"); 
								
								Text masterTypeNode = null;
								if(masterType != null) {
									NodeList mtnodes = masterType.getChildNodes();
									masterTypeNode = mtnodes != null ? (Text)mtnodes.item(0) : null;
								} 
								
								String masterTypeStr = "";
								if(masterTypeNode != null) {
									masterTypeStr = masterTypeNode.getData();
								}
								
								Element masterValue = WrapperUtil.getChildElement(mlist, "VALUE"); 
								
								Text masterValueNode = null;
								if(masterValue != null) {
									NodeList mvnodes = masterValue.getChildNodes();
									masterValueNode = mvnodes != null ? (Text)mvnodes.item(0) : null;
								} 
								
								// Unlike the request parameters, a missing or empty master VALUE
								// is passed on as null rather than "".
								String value = null;
								if(masterValueNode != null) {
									value = masterValueNode.getData();
								}
							
								masterParameterListArray[l2].Add(name, value, WrapperUtil.getDataType(masterTypeStr));					
							}
						}
						itemArray[itemIndex].mpl = WrapperUtil.nonNull(masterParameterListArray);
					} else {
						// Without MASTERPARAMETERLIST, mpl becomes an empty array, so mpl is
						// always assigned for every item.
						itemArray[itemIndex].mpl = new MasterParamList[0];
					}
					
					itemIndex++;
				}
			}		
			// Trims the array to the number of element children actually parsed.
			dacInfo.items = new OZDACItem[itemIndex];
			System.arraycopy(itemArray, 0, dacInfo.items, 0, itemIndex);
			dacRequest.setTransaction(dacInfo);
			
			log.debug("end DataActionEx WebService read.");
		} catch (Exception e) {
			throw new OZWebServiceException(22001030, e.getMessage());
		}		
	}

	/**
	 * Builds the module's Parameter list from the OZPARAMS element children in document order.
	 * Each child needs NAME text, and VALUE text defaults to "". Entries are packed from index 0
	 * by parameterIndex, so non-element children leave null slots only at the end before nonNull.
	 * A missing OZPARAMS returns an empty array.
	 */
	private Parameter[] readParameters(Element ozdata) throws DOMException, Exception {
		
		Element ozparams = WrapperUtil.getChildElement(ozdata, "OZPARAMS"); 
		
		if(ozparams == null) {
			return new Parameter[0]; 
		}
		
		NodeList params = ozparams.getChildNodes();
		int paramCount = params.getLength();
		
		int parameterIndex = 0;
		Parameter[] parameters = new Parameter[paramCount]; 
		for(int i = 0; i < paramCount; i++) {
			if(params.item(i) instanceof Element) {
				parameters[parameterIndex] = new Parameter();
				
				Element param = (Element)params.item(i);
				
				Element pname = WrapperUtil.getChildElement(param, "NAME"); 
				
				Text pnameNode = null;
				if(pname != null) {
					NodeList pnnodes = pname.getChildNodes();
					pnameNode = pnnodes != null ? (Text)pnnodes.item(0) : null;
				} 

				if(pnameNode == null) {
					throw new Exception("Parameter Name is null.");
				}
				parameters[parameterIndex].name = pnameNode.getData();
				
				Element pvalue = WrapperUtil.getChildElement(param, "VALUE"); 
				
				Text pvalueNode = null;
				if(pvalue != null) {
					NodeList pvnodes = pvalue.getChildNodes();
					pvalueNode = pvnodes != null ? (Text)pvnodes.item(0) : null;
				} 
				
				String pvalueStr = ""; 
				if(pvalueNode != null ) {
					pvalueStr= pvalueNode.getData();
				} 
				parameters[parameterIndex].value = pvalueStr;
				
				parameterIndex++;
			}
		}
		
		return WrapperUtil.nonNull(parameters);
	}
	
	// Converts the text of a VALUE element into an object of the given java.sql.Types type.
	private Object toTypedValue(int type, String data) throws Exception {
		
		// Numeric types are parsed with their String constructors, so "42" as INTEGER gives 42,
		// while "4.2" or " 42" throws NumberFormatException. BIT uses Boolean(String), which is
		// true only for "true" in any letter case, so "1" gives false. Type codes not listed here
		// fall through and return the text unchanged.
		switch(type){
			case Types.NVARCHAR:
			case Types.VARCHAR:
			case Types.CHAR:
			case Types.CLOB:
				return data;
			case Types.NCHAR:
				return data;
			case Types.TINYINT:
				return new Byte(data);
			case Types.SMALLINT:
				return new Short(data);
			case Types.INTEGER:
				return new Integer(data);
			case Types.BIGINT:
				return new Long(data);
			case Types.BIT:
				return new Boolean(data);
			case Types.FLOAT:
				return new Float(data);
			case Types.REAL:
				return new Float(data);				
			case Types.DOUBLE:
				return new Double(data);
			case Types.DECIMAL:
				return new BigDecimal(data);
			case Types.NUMERIC:
				return new BigDecimal(data);
			case Types.DATE:
				// The parsed instant, read in the JVM default time zone, is wrapped in the
				// matching java.sql type.
				return new Date(dateFormat.parse(data).getTime());
			case Types.TIME:
				return new Time(timeFormat.parse(data).getTime());
			case Types.TIMESTAMP:
				return new Timestamp(dateTimeFormat.parse(data).getTime());
			case Types.BINARY:
			case Types.LONGVARBINARY:
			case Types.VARBINARY:
			case Types.BLOB:{
				// Binary values are accepted in three forms: gzip-compressed base64 with this
				// prefix, plain base64 with "data:;base64,", or bare base64.
				String PREFIX = "data:application/x-gzip-compressed;base64,";
				if(data.startsWith(PREFIX)) {
					byte[] decoded = Base64.decode(data.substring(PREFIX.length()));

					GZIPInputStream gzipInput = new GZIPInputStream(new ByteArrayInputStream(decoded));
					ByteArrayOutputStream baOutputStream = new ByteArrayOutputStream();
					BufferedOutputStream bufferedOutput = new BufferedOutputStream(baOutputStream);

					int DEFAULT_BUFFER_SIZE_BEAN = 1024;
					byte[] buffer = new byte[DEFAULT_BUFFER_SIZE_BEAN];
					// The loop ends when read returns -1 at the end of the stream.
					for(int length; (length = gzipInput.read(buffer, 0, buffer.length)) > 0;) {
						bufferedOutput.write(buffer, 0, length);
					}
					// flush pushes bytes still held by BufferedOutputStream into the byte-array
					// stream. Without it, trailing bytes would be missing from the returned array.
					bufferedOutput.flush();
					return baOutputStream.toByteArray();
				}
				
				PREFIX = "data:;base64,";
				if(data.startsWith(PREFIX)) {
					return Base64.decode(data.substring(PREFIX.length()));
				}
				
				// With neither prefix, the whole string is decoded as base64, so text with any
				// other data-URI prefix reaches the decoder unchanged.
				return Base64.decode(data);
			}
		}
		// Reached only for type codes that no case handles.
		return data;
	}

}
