/*
 * Writes a SOAP server fault envelope whose fault string is the error code in brackets followed by
 * the message. It uses Apache SOAP's RPC Response to build and marshal the envelope, then flushes
 * the writer without closing it.
 */
package oz.framework.ws;

import java.io.IOException;
import java.io.OutputStreamWriter;

import org.apache.soap.Constants;
import org.apache.soap.Envelope;
import org.apache.soap.Fault;
import org.apache.soap.SOAPException;
import org.apache.soap.encoding.SOAPMappingRegistry;
import org.apache.soap.rpc.Response;

public class SoapFaultWriter
{

	public void writeFault(OutputStreamWriter osw, int errCode, String errMsg) throws IOException
	{
		SOAPException se = new SOAPException(Constants.FAULT_CODE_SERVER, "[" + errCode + "] " + errMsg);
		Fault f = new Fault(se);
		Response soapAnswer = new Response(null, null, f, null, null, Constants.NS_URI_SOAP_ENC,null);
		Envelope envelope = soapAnswer.buildEnvelope();
		envelope.marshall(osw, new SOAPMappingRegistry(), soapAnswer.getSOAPContext());
		osw.flush();
	}

}
