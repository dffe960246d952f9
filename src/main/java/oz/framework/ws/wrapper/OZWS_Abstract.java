/*
 * Builds a WSDL document for an XML SOAP service with three document/literal operations, and
 * serves as the abstract base for per-request wrappers of that service. A subclass gets the
 * operation name through the constructor, parses the incoming SOAP Envelope in read, and writes
 * its answer to an OZDataOutputStream in fetchMessage. The base class turns the operation name
 * into a numeric service code and holds per-request state that callers fill in through setters:
 * servlet, HTTP request, start time, client address, status, error details, session object, last
 * log record and a database-connection summary. For the requestDataService operation,
 * setHttpRequest must run before getServiceParameterString, which reads that request. setDBConns
 * must run once a data module exists, or the summary stays empty.
 */
package oz.framework.ws.wrapper;

import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.apache.soap.Envelope;

import oz.dm.meta.OZDataModule;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.cp.message.OZFrameworkConst;
import oz.framework.context.RequestContext;
import oz.framework.log.LogRecord;
import oz.framework.ws.IWSDL;
import oz.framework.ws.OZWebServiceException;

/**
 * Holds mutable per-request state in unsynchronized fields, so one instance should serve a single
 * request on a single thread. The framework constants, the request context and the WSDL contract
 * come in through the three interfaces.
 */
public abstract class OZWS_Abstract implements OZFrameworkConst, RequestContext, IWSDL {

	/**
	 * Returned by getOperationType, and so by getServiceCode, when the operation name is null,
	 * empty or matches none of the known suffixes.
	 */
	public static final int INVALID_OPERATION 	= -1;
	/**
	 * Public and not final, so other code can replace it after construction. getServiceCode and
	 * getServiceParameterString read it on every call, so a change takes effect at once.
	 */
	public String _operationName;
	
	/**
	 * Stores only the operation name. Every other field keeps its default until its setter runs,
	 * so errorCode starts at its preset value and startTime starts at 0.
	 */
	public OZWS_Abstract(String _operationName) {
		this._operationName	= _operationName;
	}
	
	/**
	 * Parses the request envelope into the subclass's own state. It runs before fetchMessage,
	 * which needs that parsed state to build the reply.
	 */
	public abstract void read(Envelope requestEnvelope) throws OZWebServiceException;
	/**
	 * Writes the response for the operation parsed by read to the given stream. The servlet and
	 * request are passed in directly, so the setters are not required for this call.
	 */
	public abstract void fetchMessage (OZDataOutputStream odos, HttpServlet paramServlet, HttpServletRequest paramRequest) throws OZWebServiceException;
	
	/**
	 * Each concrete wrapper supplies its own name. The base class never calls this method itself.
	 */
	public abstract String getServiceName();
	
	/**
	 * Static, so it needs no instance. The result is one string: XML declaration, definitions
	 * root, types, messages, port type, binding and service, in that order. Only the service
	 * address depends on serviceURL; every other part is fixed text.
	 */
	public static String getWSDL(String serviceURL){
		StringBuffer buff = new StringBuffer();
		buff.append("<?xml version='1.0' encoding='UTF-8'?>\n");
		// The root declares the impl, intf and tns1 prefixes used in every type reference below.
		// Renaming a prefix here means changing every element that uses it.
		buff.append("<wsdl:definitions targetNamespace='http://ws.vendor.example' xmlns:impl='http://ws.vendor.example' xmlns:intf='http://ws.vendor.example' xmlns:tns1='http://meta.ws.vendor.example' xmlns:wsdl='http://schemas.xmlsoap.org/wsdl/' xmlns:wsdlsoap='http://schemas.xmlsoap.org/wsdl/soap/' xmlns:wsi='http://ws-i.org/profiles/basic/1.1/xsd' xmlns:xsd='http://www.w3.org/2001/XMLSchema'>\n");
		buff.append("    <wsdl:types>\n");
		// The first schema, in the tns1 namespace, defines the value types. It imports the impl
		// namespace because DataSetInfo, Record, DataActionInfo and OZData refer to ArrayOf
		// wrapper types that the second schema defines.
		buff.append("        <schema targetNamespace='http://meta.ws.vendor.example' xmlns='http://www.w3.org/2001/XMLSchema' xmlns:impl='http://ws.vendor.example' xmlns:wsdl='http://schemas.xmlsoap.org/wsdl/' xmlns:xsd='http://www.w3.org/2001/XMLSchema'>\n");
		buff.append("            <import namespace='http://ws.vendor.example'/>\n");
		buff.append("            <xsd:complexType name='OZAttribute'>\n");
		buff.append("                <xsd:sequence>\n");
		buff.append("                    <xsd:element name='NAME' nillable='true' type='xsd:string'/>\n");
		buff.append("                    <xsd:element name='VALUE' nillable='true' type='xsd:string' />\n"); 
		buff.append("                </xsd:sequence>\n");
		buff.append("            </xsd:complexType>\n");
		// In Param, only NAME is required, with minOccurs 1. TYPE and VALUE may be left out.
		buff.append("            <xsd:complexType name='Param'>\n");
		buff.append("                <xsd:sequence>\n");
		buff.append("                    <xsd:element name='NAME' minOccurs='1' maxOccurs='1' nillable='true' type='xsd:string'/>\n");
		buff.append("                    <xsd:element name='TYPE' minOccurs='0' maxOccurs='1' nillable='true' type='tns1:Const_FIELD'/>\n");
		buff.append("                    <xsd:element name='VALUE' minOccurs='0' maxOccurs='1' nillable='true' type='xsd:string'/>\n");
		buff.append("                </xsd:sequence>\n");
		buff.append("            </xsd:complexType>\n");
		// The same DataSet type is used for the single DATASET in OZData and for every item of the
		// INVALIDSET and MAXROWSOFSET arrays.
		buff.append("            <xsd:complexType name='DataSet'>\n");
		buff.append("                <xsd:sequence>\n");
		buff.append("                    <xsd:element name='NAME' nillable='true' type='xsd:string'/>\n");
		buff.append("                    <xsd:element name='MAXROW' minOccurs='0' maxOccurs='1' nillable='true' type='xsd:integer'/>\n");
		buff.append("                    <xsd:element name='NO' minOccurs='0' maxOccurs='1' nillable='true' type='xsd:integer'/>\n");
		buff.append("                </xsd:sequence>\n");
		buff.append("            </xsd:complexType>\n");
		buff.append("            <xsd:complexType name='DataSetInfo'>\n");
		buff.append("                <xsd:sequence>\n");
		buff.append("                    <xsd:element name='NAME' nillable='true' type='xsd:string'/>\n");
		buff.append("                    <xsd:element name='MASTERSET' minOccurs='0' maxOccurs='1' nillable='true' type='xsd:string'/>\n");
		buff.append("                    <xsd:element name='FIELDINFO' nillable='true' type='impl:ArrayOf_tns1_FIELD'/>\n");
		buff.append("                </xsd:sequence>\n");
		buff.append("            </xsd:complexType>\n");
		buff.append("            <xsd:complexType name='Field'>\n");
		buff.append("                <xsd:sequence>\n");
		buff.append("                    <xsd:element name='NAME' nillable='true' type='xsd:string'/>\n");
		buff.append("                    <xsd:element name='TYPE' nillable='true' type='tns1:Const_FIELD'/>\n");
		buff.append("                </xsd:sequence>\n");
		buff.append("            </xsd:complexType>\n");
		buff.append("            <xsd:complexType name='OZDataSet'>\n");
		buff.append("                <xsd:sequence>\n");
		buff.append("                    <xsd:element name='NAME' nillable='true' type='xsd:string'/>\n");
		buff.append("                    <xsd:element name='RECORDS' nillable='true' type='impl:ArrayOf_tns1_RECORD'/>\n");
		buff.append("                </xsd:sequence>\n");
		buff.append("            </xsd:complexType>\n");
		// A Record may hold nested OZDATASET entries under DETAILS. Since OZDataSet holds RECORDS
		// in turn, the schema lets data nest to any depth.
		buff.append("            <xsd:complexType name='Record'>\n");
		buff.append("                <xsd:sequence>\n");
		buff.append("                    <xsd:element name='COLS' minOccurs='0' maxOccurs='1' nillable='true' type='impl:ArrayOf_tns1_COL' />\n");
		buff.append("                    <xsd:element name='DETAILS' minOccurs='0' maxOccurs='1' nillable='true' type='impl:ArrayOf_tns1_OZDATASET' />\n");
		buff.append("                </xsd:sequence>\n");
		buff.append("            </xsd:complexType>\n");		
		// Describes one data action. TYPE is limited to the Const_DAC values below. SOURCE,
		// DESTINATION and MASTERPARAMETERLIST are arrays of Param items.
		buff.append("            <xsd:complexType name='DataActionInfo'>\n");
		buff.append("                <xsd:sequence>\n");
		buff.append("                    <xsd:element name='SETNAME' minOccurs='0' maxOccurs='1'  nillable='true' type='xsd:string'/>\n");
		buff.append("                    <xsd:element name='TYPE' minOccurs='0' maxOccurs='1'  nillable='true' type='tns1:Const_DAC'/>\n");
		buff.append("                    <xsd:element name='EXTARG' minOccurs='0' maxOccurs='1'  nillable='true' type='xsd:string'/>\n");
		buff.append("                    <xsd:element name='SOURCE' minOccurs='0' maxOccurs='1' nillable='true' type='impl:ArrayOf_tns1_SOURCE'/>\n");
		buff.append("                    <xsd:element name='DESTINATION' minOccurs='0' maxOccurs='1' nillable='true' type='impl:ArrayOf_tns1_DESTINATION'/>\n");
		buff.append("                    <xsd:element name='MASTERPARAMETERLIST' minOccurs='0' maxOccurs='1' nillable='true' type='impl:ArrayOf_tns1_MASTERPARAMS'/>\n");
		buff.append("                    <xsd:element name='MESSAGE' minOccurs='0' maxOccurs='1'  nillable='true' type='xsd:string'/>\n");
		buff.append("                </xsd:sequence>\n");
		buff.append("            </xsd:complexType>\n");
		// String enumerations restrict a field to fixed literals. A client sending any other
		// spelling, such as a lowercase insert, fails schema validation.
		buff.append("            <xsd:simpleType name='Const_DAC'>\n");
		buff.append("                <xsd:restriction base='xsd:string'>\n");
		buff.append("                    <xsd:enumeration value='Insert'/>\n");
		buff.append("                    <xsd:enumeration value='RowUpdate'/>\n");
		buff.append("                    <xsd:enumeration value='Delete'/>\n");
		buff.append("                </xsd:restriction>\n");
		buff.append("            </xsd:simpleType>\n");
		buff.append("            <xsd:simpleType name='Const_DM'>\n");
		buff.append("                <xsd:restriction base='xsd:string'>\n");
		buff.append("                    <xsd:enumeration value='FILE'/>\n");
		buff.append("                    <xsd:enumeration value='MEMORY'/>\n");
		buff.append("                </xsd:restriction>\n");
		buff.append("            </xsd:simpleType>\n");
		buff.append("            <xsd:simpleType name='Const_FETCH'>\n");
		buff.append("                <xsd:restriction base='xsd:string'>\n");
		buff.append("                    <xsd:enumeration value='PER_DATAMODULE'/>\n");
		buff.append("                    <xsd:enumeration value='PER_DATASET'/>\n");
		buff.append("                </xsd:restriction>\n");
		buff.append("            </xsd:simpleType>\n");
		// The allowed field type names that Param and Field may carry in their TYPE element.
		buff.append("            <xsd:simpleType name='Const_FIELD'>\n");
		buff.append("                <xsd:restriction base='xsd:string'>\n");
		buff.append("                    <xsd:enumeration value='BIT'/>\n");
		buff.append("                    <xsd:enumeration value='TINYINT'/>\n");
		buff.append("                    <xsd:enumeration value='SMALLINT'/>\n");
		buff.append("                    <xsd:enumeration value='INTEGER'/>\n");
		buff.append("                    <xsd:enumeration value='INT'/>\n");
		buff.append("                    <xsd:enumeration value='BIGINT'/>\n");
		buff.append("                    <xsd:enumeration value='FLOAT'/>\n");
		buff.append("                    <xsd:enumeration value='REAL'/>\n");
		buff.append("                    <xsd:enumeration value='DOUBLE'/>\n");
		buff.append("                    <xsd:enumeration value='NUMERIC'/>\n");
		buff.append("                    <xsd:enumeration value='DECIMAL'/>\n");
		buff.append("                    <xsd:enumeration value='CHAR'/>\n");
		buff.append("                    <xsd:enumeration value='VARCHAR'/>\n");
		buff.append("                    <xsd:enumeration value='LONGVARCHAR'/>\n");
		buff.append("                    <xsd:enumeration value='DATE'/>\n");
		buff.append("                    <xsd:enumeration value='TIME'/>\n");
		buff.append("                    <xsd:enumeration value='TIMESTAMP'/>\n");
		buff.append("                    <xsd:enumeration value='BINARY'/>\n");
		buff.append("                    <xsd:enumeration value='VARBINARY'/>\n");
		buff.append("                    <xsd:enumeration value='LONGVARBINARY'/>\n");
		buff.append("                    <xsd:enumeration value='BLOB'/>\n");
		buff.append("                    <xsd:enumeration value='CLOB'/>\n");
		buff.append("                    <xsd:enumeration value='OTHER'/>\n");
		buff.append("                </xsd:restriction>\n");
		buff.append("            </xsd:simpleType>\n");
		// The single payload type shared by all six request and response elements. Every child is
		// optional, so the same shape serves both queries and data actions.
		buff.append("            <xsd:complexType name='OZData'>\n");
		buff.append("                <xsd:sequence>\n");
		buff.append("                    <xsd:element name='VER' minOccurs='0' maxOccurs='1' type='xsd:string'/>\n");
		buff.append("                    <xsd:element name='ODINAME' minOccurs='0' maxOccurs='1' nillable='true' type='xsd:string'/>\n");
		buff.append("                    <xsd:element name='CATEGORY' minOccurs='0' maxOccurs='1' nillable='true' type='xsd:string'/>\n");
		buff.append("                    <xsd:element name='REFRESH' minOccurs='0' maxOccurs='1' nillable='true' type='xsd:boolean'/>\n");
		buff.append("                    <xsd:element name='CACHEDMTYPE' minOccurs='0' maxOccurs='1' nillable='true' type='tns1:Const_DM'/>\n");
		buff.append("                    <xsd:element name='FETCHUNIT' minOccurs='0' maxOccurs='1' nillable='true' type='tns1:Const_FETCH'/>\n");
		buff.append("                    <xsd:element name='OZPARAMS' minOccurs='0' maxOccurs='1' nillable='true' type='impl:ArrayOf_tns1_PARAM'/>\n");
		buff.append("                    <xsd:element name='DATASET' minOccurs='0' maxOccurs='1' nillable='true' type='tns1:DataSet'/>\n");
		buff.append("                    <xsd:element name='INVALIDSET' minOccurs='0' maxOccurs='1' nillable='true' type='impl:ArrayOf_tns1_DATASET'/>\n");
		buff.append("                    <xsd:element name='MASTERPARAMETERLIST' minOccurs='0' maxOccurs='1' nillable='true' type='impl:ArrayOf_tns1_MASTERPARAMS'/>\n");
		buff.append("                    <xsd:element name='MAXROWSOFSET' minOccurs='0' maxOccurs='1' nillable='true' type='impl:ArrayOf_tns1_DATASET'/>\n");
		buff.append("                    <xsd:element name='OZDATASETINFOS' minOccurs='0' maxOccurs='1' nillable='true' type='impl:ArrayOf_tns1_DATASETINFO'/>\n");
		buff.append("                    <xsd:element name='OZDATARESULT' minOccurs='0' maxOccurs='1' nillable='true' type='impl:ArrayOf_tns1_OZDATASET'/>\n");
		buff.append("                    <xsd:element name='OZDATAACTIONS' minOccurs='0' maxOccurs='1' nillable='true' type='impl:ArrayOf_tns1_DATAACTIONINFO'/>\n");		
		buff.append("                </xsd:sequence>\n");
		buff.append("            </xsd:complexType>\n");
		buff.append("        </schema>\n");
		// The second schema, in the impl namespace, holds the ArrayOf wrappers and the top-level
		// elements named by the messages. It imports tns1 for the item types.
		buff.append("        <schema targetNamespace='http://ws.vendor.example' xmlns='http://www.w3.org/2001/XMLSchema' xmlns:tns1='http://meta.ws.vendor.example' xmlns:wsdl='http://schemas.xmlsoap.org/wsdl/' xmlns:xsd='http://www.w3.org/2001/XMLSchema'>\n");
		buff.append("            <import namespace='http://meta.ws.vendor.example'/>\n");
		// Each ArrayOf type wraps zero or more repeated items, because minOccurs is 0 and
		// maxOccurs is unbounded. An empty array is therefore valid.
		buff.append("            <xsd:complexType name='ArrayOf_tns1_OZATTRIBUTE'>\n");
		buff.append("                <xsd:sequence>\n");
		buff.append("                    <xsd:element maxOccurs='unbounded' minOccurs='0' name='OZATTRIBUTE' nillable='true' type='tns1:OZAttribute'/>\n");
		buff.append("                </xsd:sequence>\n");
		buff.append("            </xsd:complexType>\n");
		buff.append("            <xsd:complexType name='ArrayOf_tns1_PARAM'>\n");
		buff.append("                <xsd:sequence>\n");
		buff.append("                    <xsd:element maxOccurs='unbounded' minOccurs='0' name='PARAM' nillable='true' type='tns1:Param'/>\n");
		buff.append("                </xsd:sequence>\n");
		buff.append("            </xsd:complexType>\n");
		buff.append("            <xsd:complexType name='ArrayOf_tns1_DATASET'>\n");
		buff.append("                <xsd:sequence>\n");
		buff.append("                    <xsd:element maxOccurs='unbounded' minOccurs='0' name='DATASET' nillable='true' type='tns1:DataSet'/>\n");
		buff.append("                </xsd:sequence>\n");
		buff.append("            </xsd:complexType>\n");
		// Each MASTERPARAMETER item is itself an ArrayOf_tns1_PARAM, so the master parameter list
		// is an array of parameter arrays.
		buff.append("            <xsd:complexType name='ArrayOf_tns1_MASTERPARAMS'>\n");
		buff.append("                <xsd:sequence>\n");
		buff.append("                    <xsd:element maxOccurs='unbounded' minOccurs='0' name='MASTERPARAMETER' nillable='true' type='impl:ArrayOf_tns1_PARAM'/>\n");
		buff.append("                </xsd:sequence>\n");
		buff.append("            </xsd:complexType>\n");
		buff.append("            <xsd:complexType name='ArrayOf_tns1_OZDATASET'>\n");
		buff.append("                <xsd:sequence>\n");
		buff.append("                    <xsd:element maxOccurs='unbounded' minOccurs='0' name='OZDATASET' nillable='true' type='tns1:OZDataSet'/>\n");
		buff.append("                </xsd:sequence>\n");
		buff.append("            </xsd:complexType>\n");
		buff.append("            <xsd:complexType name='ArrayOf_tns1_DATASETINFO'>\n");
		buff.append("                <xsd:sequence>\n");
		buff.append("                    <xsd:element maxOccurs='unbounded' minOccurs='0' name='DATASETINFO' nillable='true' type='tns1:DataSetInfo'/>\n");
		buff.append("                </xsd:sequence>\n");
		buff.append("            </xsd:complexType>\n");
		buff.append("            <xsd:complexType name='ArrayOf_tns1_FIELD'>\n");
		buff.append("                <xsd:sequence>\n");
		buff.append("                    <xsd:element maxOccurs='unbounded' minOccurs='0' name='FIELD' nillable='true' type='tns1:Field'/>\n");
		buff.append("                </xsd:sequence>\n");
		buff.append("            </xsd:complexType>\n");
		buff.append("            <xsd:complexType name='ArrayOf_tns1_RECORD'>\n");
		buff.append("                <xsd:sequence>\n");
		buff.append("                    <xsd:element maxOccurs='unbounded' minOccurs='0' name='RECORD' nillable='true' type='tns1:Record'/>\n");
		buff.append("                </xsd:sequence>\n");
		buff.append("            </xsd:complexType>\n");
		buff.append("            <xsd:complexType name='ArrayOf_tns1_COL'>\n");
		buff.append("                <xsd:sequence>\n");
		buff.append("                    <xsd:element maxOccurs='unbounded' minOccurs='0' name='COL' nillable='true' type='xsd:string'/>\n");
		buff.append("                </xsd:sequence>\n");
		buff.append("            </xsd:complexType>\n");
		buff.append("            <xsd:complexType name='ArrayOf_tns1_DATAACTIONINFO'>\n");
		buff.append("                <xsd:sequence>\n");
		buff.append("                    <xsd:element maxOccurs='unbounded' minOccurs='0' name='DATAACTIONINFO' nillable='true' type='tns1:DataActionInfo'/>\n");
		buff.append("                </xsd:sequence>\n");
		buff.append("            </xsd:complexType>\n");
		buff.append("            <xsd:complexType name='ArrayOf_tns1_SOURCE'>\n");
		buff.append("                <xsd:sequence>\n");
		// SOURCE and DESTINATION items are named S and D, both of type Param. A client must use
		// these short element names.
		buff.append("                    <xsd:element maxOccurs='unbounded' minOccurs='0' name='S' nillable='true' type='tns1:Param'/>\n");
		buff.append("                </xsd:sequence>\n");
		buff.append("            </xsd:complexType>\n");
		buff.append("            <xsd:complexType name='ArrayOf_tns1_DESTINATION'>\n");
		buff.append("                <xsd:sequence>\n");
		buff.append("                    <xsd:element maxOccurs='unbounded' minOccurs='0' name='D' nillable='true' type='tns1:Param'/>\n");
		buff.append("                </xsd:sequence>\n");
		buff.append("            </xsd:complexType>\n");
		// The header element. Its single OZATTRIBUTE child is the whole array of name/value
		// attributes, not one attribute.
		buff.append("            <xsd:element name='OZATTRIBUTES'>\n");
		buff.append("                <xsd:complexType>\n");
		buff.append("                    <xsd:sequence>\n");
		buff.append("                        <xsd:element name='OZATTRIBUTE' nillable='true' type='impl:ArrayOf_tns1_OZATTRIBUTE' />\n");
		buff.append("                    </xsd:sequence>\n");
		buff.append("                </xsd:complexType>\n");
		buff.append("            </xsd:element>\n");		
		// The request and response elements for all three operations wrap one OZDATA of the same
		// type. The operations differ only in their element names.
		buff.append("            <xsd:element name='requestDataModule'>\n");
		buff.append("                <xsd:complexType>\n");
		buff.append("                    <xsd:sequence>\n");
		buff.append("                        <xsd:element name='OZDATA' nillable='true' type='tns1:OZData'/>\n");
		buff.append("                    </xsd:sequence>\n");
		buff.append("                </xsd:complexType>\n");
		buff.append("            </xsd:element>\n");
		buff.append("            <xsd:element name='responseDataModule'>\n");
		buff.append("                <xsd:complexType>\n");
		buff.append("                    <xsd:sequence>\n");
		buff.append("                        <xsd:element name='OZDATA' nillable='true' type='tns1:OZData'/>\n");
		buff.append("                    </xsd:sequence>\n");
		buff.append("                </xsd:complexType>\n");
		buff.append("            </xsd:element>\n");
		buff.append("            <xsd:element name='requestDAC'>\n");
		buff.append("                <xsd:complexType>\n");
		buff.append("                    <xsd:sequence>\n");
		buff.append("                        <xsd:element name='OZDATA' nillable='true' type='tns1:OZData'/>\n");
		buff.append("                    </xsd:sequence>\n");
		buff.append("                </xsd:complexType>\n");
		buff.append("            </xsd:element>\n");
		buff.append("            <xsd:element name='responseDAC'>\n");
		buff.append("                <xsd:complexType>\n");
		buff.append("                    <xsd:sequence>\n");
		buff.append("                        <xsd:element name='OZDATA' nillable='true' type='tns1:OZData'/>\n");
		buff.append("                    </xsd:sequence>\n");
		buff.append("                </xsd:complexType>\n");
		buff.append("            </xsd:element>\n");
		buff.append("            <xsd:element name='requestDAC2'>\n");
		buff.append("                <xsd:complexType>\n");
		buff.append("                    <xsd:sequence>\n");
		buff.append("                        <xsd:element name='OZDATA' nillable='true' type='tns1:OZData'/>\n");
		buff.append("                    </xsd:sequence>\n");
		buff.append("                </xsd:complexType>\n");
		buff.append("            </xsd:element>\n");
		buff.append("            <xsd:element name='responseDAC2'>\n");
		buff.append("                <xsd:complexType>\n");
		buff.append("                    <xsd:sequence>\n");
		buff.append("                        <xsd:element name='OZDATA' nillable='true' type='tns1:OZData'/>\n");
		buff.append("                    </xsd:sequence>\n");
		buff.append("                </xsd:complexType>\n");
		buff.append("            </xsd:element>\n");
		buff.append("        </schema>\n");
		buff.append("    </wsdl:types>\n");
				
		// messages
		buff.append("   <wsdl:message name='OZHeader'>\n");
		// The header message has one part, OZSOAPHEADER. The binding refers to it by this part
		// name, so the two must stay in step.
		buff.append("        <wsdl:part name='OZSOAPHEADER' element='impl:OZATTRIBUTES' /> \n");
		buff.append("    </wsdl:message>\n");
		buff.append("    <wsdl:message name='DataModuleRequest'>\n");
		buff.append("        <wsdl:part element='impl:requestDataModule' name='parameters'/>\n");
		buff.append("    </wsdl:message>\n");
		buff.append("    <wsdl:message name='DataModuleResponse'>\n");
		buff.append("        <wsdl:part element='impl:responseDataModule' name='parameters'/>\n");
		buff.append("    </wsdl:message>\n");
		buff.append("    <wsdl:message name='DACRequest'>\n");
		buff.append("        <wsdl:part element='impl:requestDAC' name='parameters'/>\n");
		buff.append("    </wsdl:message>\n");
		buff.append("    <wsdl:message name='DACResponse'>\n");
		buff.append("        <wsdl:part element='impl:responseDAC' name='parameters'/>\n");
		buff.append("    </wsdl:message>\n");
		buff.append("    <wsdl:message name='DAC2Request'>\n");
		buff.append("        <wsdl:part element='impl:requestDAC2' name='parameters'/>\n");
		buff.append("    </wsdl:message>\n");
		buff.append("    <wsdl:message name='DAC2Response'>\n");
		buff.append("        <wsdl:part element='impl:responseDAC2' name='parameters'/>\n");
		buff.append("    </wsdl:message>\n");

		// port type
		buff.append("    <wsdl:portType name='ODIService'>\n");
		buff.append("        <wsdl:operation name='requestDataModule'>\n");
		buff.append("            <wsdl:input message='impl:DataModuleRequest' name='DataModuleRequest'/>\n");
		buff.append("            <wsdl:output message='impl:DataModuleResponse' name='DataModuleResponse'/>\n");
		buff.append("        </wsdl:operation>\n");
		buff.append("        <wsdl:operation name='requestDAC'>\n");
		buff.append("            <wsdl:input message='impl:DACRequest' name='DACRequest'/>\n");
		buff.append("            <wsdl:output message='impl:DACResponse' name='DACResponse'/>\n");
		buff.append("        </wsdl:operation>\n");
		buff.append("        <wsdl:operation name='requestDAC2'>\n");
		buff.append("            <wsdl:input message='impl:DAC2Request' name='DAC2Request'/>\n");
		buff.append("            <wsdl:output message='impl:DAC2Response' name='DAC2Response'/>\n");
		buff.append("        </wsdl:operation>\n");
		buff.append("    </wsdl:portType>\n");

		// binding
		buff.append("    <wsdl:binding name='ODIServiceSoapBinding' type='impl:ODIService'>\n");
		// Document style with literal use means each body is the wrapper element itself, with no
		// RPC wrapping or encoding.
		buff.append("        <wsdlsoap:binding style='document' transport='http://schemas.xmlsoap.org/soap/http'/>\n");
		buff.append("        <wsdl:operation name='requestDataModule'>\n");
		buff.append("            <wsdlsoap:operation soapAction=''/>\n");
		buff.append("            <wsdl:input name='DataModuleRequest'>\n");
		// The OZHeader header is declared on the inputs of all three operations but on none of the
		// outputs.
		buff.append("                <wsdlsoap:header message='impl:OZHeader' part='OZSOAPHEADER' use='literal' /> \n");
		buff.append("                <wsdlsoap:body use='literal'/>\n");
		buff.append("            </wsdl:input>\n");
		buff.append("            <wsdl:output name='DataModuleResponse'>\n");
		buff.append("                <wsdlsoap:body use='literal'/>\n");
		buff.append("            </wsdl:output>\n");
		buff.append("        </wsdl:operation>\n");
		buff.append("        <wsdl:operation name='requestDAC'>\n");
		buff.append("            <wsdlsoap:operation soapAction=''/>\n");
		buff.append("            <wsdl:input name='DACRequest'>\n");
		buff.append("                <wsdlsoap:header message='impl:OZHeader' part='OZSOAPHEADER' use='literal' /> \n");
		buff.append("                <wsdlsoap:body use='literal'/>\n");
		buff.append("            </wsdl:input>\n");
		buff.append("            <wsdl:output name='DACResponse'>\n");
		buff.append("                <wsdlsoap:body use='literal'/>\n");
		buff.append("            </wsdl:output>\n");
		buff.append("        </wsdl:operation>\n");
		buff.append("        <wsdl:operation name='requestDAC2'>\n");
		buff.append("            <wsdlsoap:operation soapAction=''/>\n");
		buff.append("            <wsdl:input name='DAC2Request'>\n");
		buff.append("                <wsdlsoap:header message='impl:OZHeader' part='OZSOAPHEADER' use='literal' /> \n");
		buff.append("                <wsdlsoap:body use='literal'/>\n");
		buff.append("            </wsdl:input>\n");
		buff.append("            <wsdl:output name='DAC2Response'>\n");
		buff.append("                <wsdlsoap:body use='literal'/>\n");
		buff.append("            </wsdl:output>\n");
		buff.append("        </wsdl:operation>\n");
		buff.append("    </wsdl:binding>\n");

		// The service element goes last, just before the closing root tag, because WSDL 1.1
		// expects it after the bindings.
		buff.append(buildServiceElement(serviceURL));
		buff.append("</wsdl:definitions>\n");
		return buff.toString();
	}

	/**
	 * Builds the service and port elements. The port points at the binding above, so it must match
	 * the binding's name.
	 */
	private static String buildServiceElement(String serviceURL){
		StringBuffer buff = new StringBuffer();
		buff.append("    <wsdl:service name='ODIServiceService'>\n");
		buff.append("        <wsdl:port binding='impl:ODIServiceSoapBinding' name='ODIService'>\n");
		// serviceURL is inserted as given, inside single quotes, followed by /ODIService. For
		// example, the value X yields the location X/ODIService. A null value yields the text
		// null/ODIService.
		buff.append("            <wsdlsoap:address location='" + serviceURL + "/ODIService'/>\n");
		buff.append("        </wsdl:port>\n");
		buff.append("    </wsdl:service>\n");
		return buff.toString();
	}
	
	// maps the operation name to its service code
	public int getOperationType(String operationName){
		// A null or empty name returns INVALID_OPERATION at once, before any suffix test, so
		// endsWith is never called on null.
		if(operationName == null || "".equals(operationName))
			return INVALID_OPERATION;
		
		// Matching is by suffix, so a prefixed name such as ns:requestDAC2 also works. Trace for
		// that value: it does not end with requestDataModule, and it does not end with requestDAC
		// because its last character is 2, so the third test returns 1402. Each of the four
		// suffixes matches only its own name, so the order of the tests does not change any
		// result.
		if(operationName.endsWith("requestDataModule"))
			return 1400;
		
		else if(operationName.endsWith("requestDAC"))
			return 1401;
			
		else if(operationName.endsWith("requestDAC2"))
			return 1402;
		
		else if(operationName.endsWith("requestDataService"))
			return 1403;
			
		// Reached for any name with none of the four suffixes. For example, ns:other returns -1.
		return INVALID_OPERATION;
	}
	
	/**
	 * Marks the outgoing framework request with service type XML and as not a USL request. Callers
	 * must invoke this method; the class does not call it on its own.
	 */
	public void init(OZCPRequestAbstract oZCPRequest) {
		oZCPRequest.setServiceType("XML");
		oZCPRequest.setIsUSLRequest(false);
	}
	
	/**
	 * Package-visible and 0 until setStartTime runs. Nothing in this class reads it except
	 * getStartTime.
	 */
	long startTime = 0;
	public void setStartTime(long startTime){
		this.startTime = startTime;
	}
	
	public long getStartTime(){
		return startTime;
	}
	
	/**
	 * Always returns an empty string; this class tracks no database session IDs.
	 */
	public String getDBSessionIDList(){
		return "";
	}
	
	/**
	 * Stays null until setClientIP runs. getClientIP then returns whatever value was last stored.
	 */
	String clientIP = null;
	public void setClientIP(String cIP) {
		clientIP = cIP;
	}
	public String getClientIP() {
		return clientIP;
	}
		
	/**
	 * Defaults to 0 until setServiceStatus runs. The class stores the value but never interprets
	 * it.
	 */
	private int serviceStatus;
	
	public void setServiceStatus(int result) {
		serviceStatus = result;
	}
	
	public int getServiceStatus() {
		return serviceStatus;
	}
	
	public String getServiceParameterString(){
		// Any operation other than exactly requestDataService returns a fixed label. This is an
		// exact equals test, unlike the suffix match in getOperationType. A null operation name
		// also gets the label.
		if(_operationName == null || !_operationName.equals("requestDataService"))
			return "OZ Web Service";
		
		StringBuffer sb = new StringBuffer();	
		// Reads the stored httpRequest, so setHttpRequest must run first for this operation.
		// Parameters are visited in the order the container's enumeration gives them.
		Enumeration reqList = httpRequest.getParameterNames();
		while(reqList.hasMoreElements()){
			String key = (String) reqList.nextElement();
			
			// Skips a parameter named submit in any letter case. Each other parameter is appended
			// as name=value. For a repeated name, getParameter returns only its first value.
			if(!key.equalsIgnoreCase("submit")){
				sb.append(key);
				sb.append("=");
				sb.append(httpRequest.getParameter(key));
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Derived on each call from the current _operationName, so reassigning that field changes the
	 * code. For example, requestDataModule gives 1400 and an unknown name gives -1.
	 */
	public int getServiceCode(){
		return getOperationType(_operationName);
	}
	
	/**
	 * Stored only for callers. Neither getWSDL nor any other method in this class reads it.
	 */
	private HttpServlet httpServlet;
	
	public void setHttpServlet(HttpServlet httpServlet){
		this.httpServlet = httpServlet;
	}
	
	public HttpServlet getHttpServlet(){
		return this.httpServlet;
	}
	
	/**
	 * Null until setHttpRequest runs. getServiceParameterString depends on it for the
	 * requestDataService operation.
	 */
	private HttpServletRequest httpRequest = null;
	
	public void setHttpRequest(HttpServletRequest httpRequest){
		this.httpRequest = httpRequest;
	}
	
	public HttpServletRequest getHttpRequest(){
		return this.httpRequest;
	}
	
	/**
	 * Always returns an empty string; this class keeps no user name.
	 */
	public String getUser() {
		return "";
	}
	/**
	 * A public, untyped slot for the session object. Only setSessionID writes it in this class,
	 * and nothing here reads it.
	 */
	public Object sID;

	/**
	 * Sets the session ID.
	 * @param id The session ID to set
	 */
	public void setSessionID(Object id) {
		sID = id;
	}

	/**
	 * Holds whichever record was set last; each call to setRecentLogData replaces the previous
	 * one.
	 */
	private LogRecord recentLogData;

	/**
	 * Sets the most recent log data.
	 * @param rLD The log data to set
	 */
	public void setRecentLogData(LogRecord rLD) {
		recentLogData = rLD;
	}

	/**
	 * Returns the most recent log data.
	 * @return LogRecord
	 */
	public LogRecord getRecentLogData() {
		return recentLogData;
	}

	/**
	 * Null until setErrorMsg runs, and it is never cleared automatically between uses.
	 */
	private String errorMsg;
	
	public void setErrorMsg(String eMsg) {
		errorMsg = eMsg;
	}
	
	public String getErrorMsg() {
		return errorMsg;
	}

	/**
	 * Starts at -1905 rather than 0, so an instance whose error code was never set still reports
	 * that preset value.
	 */
	private int errorCode = -1905;

	public void setErrorCode(int eCode) {
		errorCode = eCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
	
	private String errorStackTrace;
	
	public void setErrorStackTrace(String eSTrace) {
		errorStackTrace = eSTrace;
	}

	public String getErrorStackTrace() {
		return errorStackTrace;
	}
	
	/**
	 * Reports the thread that calls the getter, not the thread that created the object. Calls from
	 * different threads can give different names.
	 */
	public String getThreadName(){
		return Thread.currentThread().getName();
	}
	
	/**
	 * Starts empty, so getDBConns returns an empty string until setDBConns finds a non-null
	 * connection map.
	 */
	private String dbConns = "";
	public void setDBConns(OZDataModule dataModule){
		// A null module, or a module whose map is null, returns early. In both cases any summary
		// built by an earlier call is kept unchanged.
		if(dataModule == null) return;
		HashMap dbConnMap = dataModule.getDBConns();
		
		if(dbConnMap == null)
			return;
		
		// Keys are cast to String and values to Integer, so the map must hold only those types.
		// Entries come out in HashMap key-set order, which is unspecified.
		String[] dbAliases = (String[])dbConnMap.keySet().toArray(new String[0]);
		
		StringBuffer buff = new StringBuffer();
		// Builds a summary of the form alias[count]. For a map with A to 2 and B to 1, iterated in
		// that order, the result is A[2],B[1].
		for (int i=0 ; i < dbAliases.length; i++) {
			Integer no = (Integer)dbConnMap.get(dbAliases[i]);
			
			// The last entry gets no trailing comma, so entries are separated by commas but the
			// string does not end with one. A single entry A to 3 yields A[3].
			if(i == dbAliases.length - 1)
				buff.append(dbAliases[i] + "[" + no.intValue() + "]");
			else 
				buff.append(dbAliases[i] + "[" + no.intValue() + "],");
		}
		
		// An empty map produces an empty string here. Because that empty result is stored, it
		// replaces any earlier summary.
		dbConns = buff.toString();
	}
	
	public String getDBConns(){
		return dbConns;
	}
}
