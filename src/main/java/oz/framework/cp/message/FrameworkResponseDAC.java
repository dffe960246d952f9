/*
 * Carries a list of strings in a response message and moves it across the connection. read fills
 * the list from the env data, a count and that many strings. write picks a format from
 * getServiceType: "XML" hands the whole list to DataModuleXmlWriter on the underlying raw stream,
 * and any other value sends the class name, env, count and strings in the order read expects.
 * setResult, getResult, read and write all share the one Vector.
 */
package oz.framework.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.framework.ws.DataModuleXmlWriter;
import oz.version.OZSERVERFRAMEWORKVER;

public class FrameworkResponseDAC extends OZCPResponseAbstract implements OZFrameworkConst {
		
    /**
     *@pdGenerated default logger
     */
    protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".FrameworkResponseCache");

    public FrameworkResponseDAC() {
		setClassName("oz.framework.cp.message.FrameworkResponseDAC");
	}

    /**
     * Starts empty; setResult appends to it and read replaces it.
     */
    protected Vector result = new Vector();
    
    /**
     * Returns a new array on each call, so changing the array leaves the list untouched.
     */
    public String[] getResult(){
    	String[] tmp = new String[result.size()];
    	result.copyInto(tmp);
    	return tmp;
    	
    }
    
    /**
     * Appends rather than replaces: two calls leave two entries.
     */
    public void setResult(String result){
    	this.result.add(result);
    }
    
    @Override
    public void read(OZDataInputStream is) throws IOException {
    	try
    	{
    		env.read(is);
    		int size = is.readInt();
    		// A fresh Vector drops anything added by setResult before read; a count of zero or
    		// below leaves it empty because the loop never runs.
    		result = new Vector();
    		for(int i=0; i<size; i++)
    		{
    			String str = is.readString();
    			result.add(str);
    		}	
    	}
    	catch(IOException e)
    	{
    		cat.error("Error occured during reading Message via network", e);
    		throw e;
    	}
    }
        
    @Override
    public void write(OZDataOutputStream os) throws IOException {
    	try
		{
			// SERVICE TYPE BINARY OR XML
			String strServiceType = getServiceType();
			
			// XML SERVICE
			if(strServiceType.equals("XML"))
			{
				// The XML form has no class name, env or count header.
				writeXml(os);	
			}
			// BINARY SERVICE
			else
			{
				writeBinary(os);
			}
		}
		catch(IOException e)
		{
			cat.error("Error occured in writing Message on network", e);
			throw e;
		}
    }
	
    private void writeXml(OZDataOutputStream os) throws IOException
	{
    	try
		{
			OutputStream txtOut = os.getOriginalOutputStream();
			DataModuleXmlWriter txtRespWriter = new DataModuleXmlWriter();
			txtRespWriter.writeMessages(txtOut, result);
			txtOut.flush();
		}
		catch(IOException e)
		{
			cat.error("Error occured in writing Message on network", e);
			throw e;
		}
	}
    
    private void writeBinary(OZDataOutputStream os) throws IOException
	{
		// The class name goes first; after it, the order env, count, strings matches what read
		// consumes.
		os.writeString(getClassName());
		env.write(os);
		int size = result.size();
		os.writeInt(size);
		for(int i=0; i<size; i++)
		{
			String str = (String)result.elementAt(i);
			os.writeString(str);
		}
		os.flush();
	}
}
