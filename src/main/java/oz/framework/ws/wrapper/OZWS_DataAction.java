/*
 * Turns a SOAP request's OZDATA element into a DACInfo transaction description and hands it to the
 * FrameworkRequestDAC. read takes the first body entry and reads ODINAME (required) into type,
 * CATEGORY (default "/") into name, and OZPARAMS name/value pairs into attributes. It then builds
 * one OZDACItem per element under OZDATAACTIONS, with set name, action code, optional extra
 * argument, source and destination field lists and master parameter groups. Field text is
 * converted to Java objects by toTypedValue, using the SQL type code that WrapperUtil.getDataType
 * returns for the TYPE text. Any exception during parsing surfaces as OZWebServiceException code
 * 22001030.
 */
package oz.framework.ws.wrapper;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.zip.GZIPInputStream;

import org.apache.soap.Envelope;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import oz.dm.MasterParamList;
import oz.dm.meta.xmldtd.Base64;
import oz.framework.cp.message.FrameworkRequestDAC;
import oz.framework.dac.OZDACData;
import oz.framework.dac.OZDACItem;
import oz.framework.dac.DACInfo;
import oz.framework.log.OZLogManager;
import oz.framework.ws.OZWebServiceException;
import oz.util.OZAttributeList;
import oz.version.OZSERVERFRAMEWORKVER;

public class OZWS_DataAction
{
	/**
	 * Instance fields, so every toTypedValue call on the same object reuses these three formatters
	 * for DATE, TIME and TIMESTAMP values.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss"); // java.sql.Time
	private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); // java.sql.Timestamp
	
	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION+".OZWS_DataAction");
		
	/**
	 * Reads only the first body entry; further entries are ignored. An empty body makes
	 * nextElement throw, which the catch at the end wraps like any other parse error.
	 */
	public void	read(FrameworkRequestDAC dac,Envelope fromClientEnvelope) throws  OZWebServiceException
	{
		try{		
			log.debug("start DataAction WebService read.");
	//DAC 처리 방식을 지정한다.
			dac.m_DACMethod = 1;
			DACInfo dacInfo = new DACInfo();
						
			Element ozdataEl = WrapperUtil.getChildElement((Element)(fromClientEnvelope.getBody().getBodyEntries().elements()).nextElement(),"OZDATA");
			
			{	//ODI NAME을 구한다. ex) odi.myds
				Element ODINAME_El = WrapperUtil.getChildElement(ozdataEl,"ODINAME");			
				Text odiNameData = null;
				// Only the first child node is read and cast to Text: an empty ODINAME element
				// gives null and fails below, and a first child that is not Text throws
				// ClassCastException, which is wrapped as well.
				if (ODINAME_El != null)
					odiNameData = ODINAME_El.getChildNodes() != null ? (Text)ODINAME_El.getChildNodes().item(0) : null;	
				
				String odiName = "";
				if (odiNameData != null) {
					odiName = odiNameData.getData();
				}
				else
					throw new Exception("ODI name is null.");
				dacInfo.type = odiName;		//필수항목.
			}
			
		{	//Category Name을 구한다. ex) /bd/syntxt
			Element CATEGORY_El = WrapperUtil.getChildElement(ozdataEl,"CATEGORY");			
			Text categoryData = null;
			if (CATEGORY_El != null)
				categoryData = CATEGORY_El.getChildNodes() != null ? (Text)CATEGORY_El.getChildNodes().item(0) : null;	
			// Used when CATEGORY is absent or empty, so name is never left unset.
			String categoryName = "/";
			if (categoryData != null) {
				categoryName = categoryData.getData();
			}
			dacInfo.name = categoryName;	//없으면 "/"
		}
			
		{
	//OZPARAMS 구성 : Parameter는	NAME, VALUE 자식 element를 갖고 있다. ex) NAME="DACDebugFlag", VALUE="true"			
			Element OZPARAMS_Node = WrapperUtil.getChildElement(ozdataEl,"OZPARAMS");						
			// A missing OZPARAMS block yields an empty attribute list rather than null.
			if (OZPARAMS_Node == null) {
				dacInfo.attributes = new OZAttributeList();
			}
			else {
				NodeList childsBlockNodes = OZPARAMS_Node.getChildNodes();
				int childsNum = childsBlockNodes.getLength();				
				OZAttributeList atrbList = new OZAttributeList();
				for(int blockIndex=0;blockIndex<childsNum;blockIndex++)
				{
					// Whitespace and other non-element children are skipped; the tag name of each
					// parameter element is not checked.
					if (childsBlockNodes.item(blockIndex) instanceof Element)
					{	
						Element OZPARAM_El = (Element)childsBlockNodes.item(blockIndex);

						Element NAME_El = WrapperUtil.getChildElement(OZPARAM_El,"NAME");			
						String name = "";
						Text childData = null;
						if (NAME_El != null)
							childData = NAME_El.getChildNodes() != null ? (Text)NAME_El.getChildNodes().item(0) : null;	
						// A parameter without NAME text aborts the whole request, while a missing
						// VALUE is stored as an empty string.
						if (childData != null)
							name = childData.getData();
						else
							throw new Exception("Parameter Name is null.");

						Element VALUE_El = WrapperUtil.getChildElement(OZPARAM_El,"VALUE");			
						childData = null;
						if (VALUE_El != null)
							childData = VALUE_El.getChildNodes() != null ? (Text)VALUE_El.getChildNodes().item(0) : null;	
						String value = "";
						if (childData != null)
							value = childData.getData();
						atrbList.put(name, value);
					}
				}
				dacInfo.attributes = atrbList;
			}
		}
	//OZDATAACTIONS 구성
			Element OZDATAACTIONS_Node = WrapperUtil.getChildElement(ozdataEl,"OZDATAACTIONS");
			// Unlike parameters and category, the action list is mandatory.
			if (OZDATAACTIONS_Node == null)
				throw new Exception("OZDATAACTIONS child node is null.");
			{
				{//OZDATA 구성
					NodeList ozdataActionNodeList = OZDATAACTIONS_Node.getChildNodes();
					int actionNum = ozdataActionNodeList.getLength();
					int count = 0;
					// Sized by every child node, whitespace text included, while count tracks only
					// elements; for two action elements separated by whitespace there are 5 nodes,
					// so length 5, count 2, and the copy at the end keeps 2 items.
					OZDACItem daci[] = new OZDACItem[actionNum];		

					for(int actionIndex=0;actionIndex<actionNum;actionIndex++){
						if (ozdataActionNodeList.item(actionIndex) instanceof Element) {
							daci[count] = new OZDACItem();

							Element OZDATAACTION_El = (Element)ozdataActionNodeList.item(actionIndex);
							
							{//Set name을 채운다.
								Element SETNAME_El = WrapperUtil.getChildElement(OZDATAACTION_El,"SETNAME");			
								Text childData = null;
								if (SETNAME_El != null)
									childData = SETNAME_El.getChildNodes() != null ? (Text)SETNAME_El.getChildNodes().item(0) : null;	
								String setName = "";
								if (childData != null) {
									setName = childData.getData();
								}
								else
									throw new Exception("Invalid set name is null.");
								daci[count].dsetName = setName;
							}						
		//DACItem의 type을 채운다.
							Element DACTYPE_El = WrapperUtil.getChildElement(OZDATAACTION_El,"TYPE");			
							// The TYPE element must exist, but an empty one leaves DACType as ""
							// and fails in the final else with "invalid DAC Type : []".
							if (DACTYPE_El == null)
								throw new Exception("DAC Type is null.");
							Text actionData = DACTYPE_El.getChildNodes() != null ? (Text)DACTYPE_El.getChildNodes().item(0) : null;	
							String DACType = "";
							if (actionData != null)
								DACType = actionData.getData();
		//DAC Type을 구한다(Insert, Update, Delete, RowUpdate)
							if ("Insert".equalsIgnoreCase(DACType) == true){//Insert Type 결정시.
								daci[count].type = 0;						
							}
							else if ("Update".equalsIgnoreCase(DACType) == true){//Update Type 결정시.
								daci[count].type = 2;						
							}
							else if ("Delete".equalsIgnoreCase(DACType) == true) {//Delete Type 결정시.
								daci[count].type = 1;					
							}
							else if ("RowUpdate".equalsIgnoreCase(DACType)) {				
								daci[count].type = 3;	
							}
							else
								throw new Exception("invalid DAC Type : "+ "["+DACType+"]");
		//ExtArgument를 구성한다.
							Element EXTARG_El = WrapperUtil.getChildElement(OZDATAACTION_El, "EXTARG");			
							// EXTARG is optional; when it is absent or empty, extArgument is not
							// assigned and keeps whatever OZDACItem starts with.
							actionData = null;
							if (EXTARG_El != null)
								actionData = EXTARG_El.getChildNodes() != null ? (Text)EXTARG_El.getChildNodes().item(0) : null;	
							if (actionData != null)
								daci[count].extArgument = actionData.getData();
						{
							//SOURCE tag를 구한다.
							Element SOURCE_El = WrapperUtil.getChildElement(OZDATAACTION_El,"SOURCE");
							// Without a SOURCE element m_source is not assigned at all, whereas a
							// missing master list gets an empty array below.
							if (SOURCE_El != null)
							{								
								NodeList sourceNodeList = SOURCE_El.getChildNodes();
								int fieldNum = sourceNodeList.getLength();							
								// One slot per child node; slots for non-element children are set
								// to null before the array goes through WrapperUtil.nonNull.
								OZDACData srcData[] = new OZDACData[fieldNum];
				//Source Field의 개수만큼 data list를 채운다.							
								for(int fieldIndex=0;fieldIndex<fieldNum;fieldIndex++){									
									srcData[fieldIndex] = new OZDACData();									
									if (!(sourceNodeList.item(fieldIndex) instanceof Element)) { srcData[fieldIndex] = null; continue; }
									Element FIELDDATA_El  = (Element)sourceNodeList.item(fieldIndex);
	//Field 정보를 채운다.(이름, 타입, null, value)
									{
										{//Field name을 채운다. ex) name="empno"
											Element NAME_El = WrapperUtil.getChildElement(FIELDDATA_El,"NAME");			
											Text fieldNameData = null;
											if (NAME_El != null)
												fieldNameData = NAME_El.getChildNodes() != null ? (Text)NAME_El.getChildNodes().item(0) : null;	
											if (fieldNameData != null)
												srcData[fieldIndex].setFieldName(fieldNameData.getData());
											else
												throw new Exception("Source FieldName is null.");
										}			
										{//Field Data type을 채운다. ex) type="string"			
											Element TYPE_El = WrapperUtil.getChildElement(FIELDDATA_El,"TYPE");			
											Text childData1 = null;
											if (TYPE_El != null)
												childData1 = TYPE_El.getChildNodes() != null ? (Text)TYPE_El.getChildNodes().item(0) : null;	
											String type1 = "";
											if (childData1 != null)
												type1 = childData1.getData();
																		
											// A missing TYPE passes "" to getDataType, and the
											// resulting code decides how toTypedValue converts
											// VALUE.
											int fieldType = WrapperUtil.getDataType(type1);
											srcData[fieldIndex].setFieldType(fieldType);
											{//Field data value를 채운다.			
												Element VALUE_El = WrapperUtil.getChildElement(FIELDDATA_El,"VALUE");			
												Text fieldData = null;
												if (VALUE_El != null)
													fieldData = VALUE_El.getChildNodes() != null ? (Text)VALUE_El.getChildNodes().item(0) : null;	
												// A VALUE with text marks the field non-null and
												// stores the converted object; an absent or empty
												// VALUE only sets isNull and leaves the field data
												// unset. A conversion error, such as "abc" for an
												// INTEGER field, aborts the whole request.
												if (fieldData != null) {
													srcData[fieldIndex].setIsNull(false); //false처리함.
													srcData[fieldIndex].setFieldData(toTypedValue(fieldType, fieldData.getData()));
												}
												else //값이 없으면 null로 처리한다.
													srcData[fieldIndex].setIsNull(true);
											}
										}
									}
								}
								daci[count].m_source = WrapperUtil.nonNull(srcData);	//클라이언트가 보낸 Source Field List로 구성된다.
							}
						}
						{
							//DESTINATION tag를 구한다.
							Element DESTINATION_El = WrapperUtil.getChildElement(OZDATAACTION_El,"DESTINATION");
							if (DESTINATION_El != null)
							{
								NodeList destinationNodeList = DESTINATION_El.getChildNodes();
				//Destination list를 채운다.								
								int fieldNum = destinationNodeList.getLength();							
								// Same per-node layout as the source list: non-element slots
								// become null, and a missing NAME aborts the request.
								OZDACData desData[] = new OZDACData[fieldNum];
								for(int fieldIndex=0;fieldIndex<fieldNum;fieldIndex++){
									desData[fieldIndex] = new OZDACData();			
									if (!(destinationNodeList.item(fieldIndex) instanceof Element)) { desData[fieldIndex] = null; continue; }
									Element FIELDDATA_El  = (Element)destinationNodeList.item(fieldIndex);					
									{//Field name을 채운다.
										Element NAME_El = WrapperUtil.getChildElement(FIELDDATA_El,"NAME");			
										Text fieldNameData = null;
										if (NAME_El != null)
											fieldNameData = NAME_El.getChildNodes() != null ? (Text)NAME_El.getChildNodes().item(0) : null;	
										if (fieldNameData != null)
											desData[fieldIndex].setFieldName(fieldNameData.getData());
										else
											throw new Exception("Destination FieldName is null.");				
									}
	//Field Data type을 채운다.							
									Element TYPE_El = WrapperUtil.getChildElement(FIELDDATA_El,"TYPE");			
									Text childData1 = null;
									if (TYPE_El != null)
										childData1 = TYPE_El.getChildNodes() != null ? (Text)TYPE_El.getChildNodes().item(0) : null;	
									
									String type1 = "";	
									if (childData1 != null)
										type1 = childData1.getData();				
									int fieldType = WrapperUtil.getDataType(type1);
									desData[fieldIndex].setFieldType(fieldType);		
	//Field data value를 채운다.															
									Element VALUE_El = WrapperUtil.getChildElement(FIELDDATA_El,"VALUE");			
									Text fieldData = null;
									if (VALUE_El != null)
										fieldData = VALUE_El.getChildNodes() != null ? (Text)VALUE_El.getChildNodes().item(0) : null;
									if (fieldData != null) {
										desData[fieldIndex].setIsNull(false);
										// Destination values go through the same type conversion
										// as source values.
										desData[fieldIndex].setFieldData(toTypedValue(fieldType,fieldData.getData()));
									}
									else //값이 없으면 null로 처리한다.
										desData[fieldIndex].setIsNull(true);
								}
								daci[count].m_destination = WrapperUtil.nonNull(desData);	
							}
						}
		//마스터 파라미터 구한다.
										{
											// Each element child is a group that becomes one
											// MasterParamList; each element inside a group is one
											// parameter with NAME, TYPE and VALUE.
											Element masterParamListNode = WrapperUtil.getChildElement(OZDATAACTION_El,"MASTERPARAMETERLIST");
											if (masterParamListNode != null)
											{
												NodeList masterParamGroupNodeList = masterParamListNode.getChildNodes();
												int groupNum = masterParamGroupNodeList.getLength();						
												MasterParamList mpl[] = new MasterParamList[groupNum];
												for(int idx=0;idx<groupNum;idx++){
													mpl[idx] = new MasterParamList();
													if (!(masterParamGroupNodeList.item(idx) instanceof Element)) { mpl[idx] = null; continue; }
													Element masterPAramGroupNode = (Element)masterParamGroupNodeList.item(idx);
													NodeList masterParamItemNodeList = masterPAramGroupNode.getChildNodes();
													int itemNum = masterParamItemNodeList.getLength();
													for(int itemIndex=0;itemIndex<itemNum;itemIndex++){									
														if (!(masterParamItemNodeList.item(itemIndex) instanceof Element)) continue;
														Element masterParamItem  = (Element)masterParamItemNodeList.item(itemIndex);
														String masterName = "";
														{
															Element NAME_El = WrapperUtil.getChildElement(masterParamItem,"NAME");			
															Text fieldNameData = null;
															if (NAME_El != null)
																fieldNameData = NAME_El.getChildNodes() != null ? (Text)NAME_El.getChildNodes().item(0) : null;	
															if (fieldNameData != null)
																	masterName = fieldNameData.getData();
															else
																throw new Exception("Master Parameter FieldName is null.");
														}
														Element TYPE_El = WrapperUtil.getChildElement(masterParamItem,"TYPE");			
														Text childData = null;
														if (TYPE_El != null)
															childData = TYPE_El.getChildNodes() != null ? (Text)TYPE_El.getChildNodes().item(0) : null;
														String type = "";
														if (childData != null)
															type = childData.getData();					
														// Unlike field values, master values stay as raw
														// strings; null means no VALUE text, and the type
														// code is passed alongside to Add.
														String masterValue = null;
														{
															Element VALUE_El = WrapperUtil.getChildElement(masterParamItem,"VALUE");			
															Text fieldData = null;
															if (VALUE_El != null)
																fieldData = VALUE_El.getChildNodes() != null ? (Text)VALUE_El.getChildNodes().item(0) : null;
															if (fieldData != null)	//값이 없으면 null로 처리한다.
																masterValue = fieldData.getData();															
														}
														// A missing NAME in any parameter aborts the
														// request; a missing TYPE passes "" to getDataType.
														mpl[idx].Add(masterName , masterValue, WrapperUtil.getDataType(type));
													}
												}									
												daci[count].mpl = WrapperUtil.nonNull(mpl);
											}
											else
												daci[count].mpl = new MasterParamList[0];
										}
	//하나의 DataSet에 대한 처리가 끝났다. 다음 DatSet에 대해 반복한다.
								count++;					
							}
						}
				//DAC관련 정보를 마지막에 세팅해준다!!!					
				dacInfo.items = new OZDACItem[count];
				System.arraycopy(daci, 0, dacInfo.items, 0, count);
				// The transaction is handed over only after every action parsed, so a failure
				// never leaves partial items on dac.
				dac.setTransaction(dacInfo);				
				log.debug("end DataAction WebService read.");
			}		
		}
		}
		catch(Exception e){
			// Every exception, runtime ones included, is wrapped with only its message, which can
			// be null, for example for a NullPointerException.
			throw new OZWebServiceException(22001030, e.getMessage());
		}	
	}

	/**
	 * Converts field text by java.sql.Types code; character types and any unlisted code return the
	 * string unchanged. Examples: INTEGER "42" gives Integer 42, DECIMAL "1.50" gives BigDecimal
	 * 1.50, and a malformed number throws NumberFormatException to the caller.
	 */
	private Object toTypedValue(int sqlType, String value) throws Exception {
		switch (sqlType) {
			case Types.CHAR :
			case Types.VARCHAR :
			case Types.LONGVARCHAR :
				break;
			case Types.BIT :
				// The Boolean string constructor gives true only for "true" in any case, so "1" or
				// "yes" become false.
				return new Boolean(value);
			case Types.TINYINT :
				return new Byte(value);
			case Types.SMALLINT :
				return new Short(value);
			case Types.INTEGER :
				return new Integer(value);
			case Types.BIGINT : 
				return new Long(value);
			case Types.REAL :
			case Types.FLOAT :
				return new Float(value);
			case Types.DOUBLE :
				return new Double(value);
			case Types.BINARY :
			case Types.VARBINARY :
			case Types.LONGVARBINARY :
			case Types.BLOB : {
				// Binary text comes in three forms: the gzip data-URI prefix (base64, then
				// gunzip), the plain "data:;base64," prefix (base64 only), or no prefix, where the
				// whole string is treated as base64.
				String magic = "data:application/x-gzip-compressed;base64,";
				if (value.startsWith(magic)) {
					byte [] inBuf = Base64.decode(value.substring(magic.length()));
					GZIPInputStream gZipInputStream = new GZIPInputStream(new ByteArrayInputStream(inBuf));
					ByteArrayOutputStream ba = new ByteArrayOutputStream();
					BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(ba);
					byte[] outBuf = new byte[1024];
					int len;
					int totalLength = 0;
					// GZIPInputStream.read returns -1 at end of stream, which ends the loop after
					// the last chunk of at most 1024 bytes.
					while((len = gZipInputStream.read(outBuf, 0, outBuf.length)) > 0) {
						bufferedOutputStream.write(outBuf, 0, len);
					}
					// Required before toByteArray: without the flush, bytes still held in the
					// BufferedOutputStream buffer would be missing from the result.
					bufferedOutputStream.flush();
					return ba.toByteArray();
				}
				magic = "data:;base64,";
				if (value.startsWith(magic)) {
					return Base64.decode(value.substring(magic.length()));
				}
				return Base64.decode(value);
			}
			case Types.NUMERIC :
			case Types.DECIMAL :
				return new BigDecimal(value);
			case Types.DATE :
				// DateFormat.parse(String) reads from the start and may ignore trailing text, so
				// extra characters after the pattern are dropped; a value that does not start with
				// the pattern throws ParseException. The millisecond result is built in the JVM
				// default time zone.
				return new java.sql.Date(dateFormat.parse(value).getTime());
			case Types.TIME :
				return new java.sql.Time(timeFormat.parse(value).getTime());
			case Types.TIMESTAMP :
				// The pattern has no fractional seconds, so any fraction after the seconds is
				// ignored rather than kept.
				return new java.sql.Timestamp(timestampFormat.parse(value).getTime());
		}
		// Reached by the character types' break and by any type code the switch does not list.
		return value;
	}
}
