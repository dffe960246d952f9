package oz.framework.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * The class used to communicate the log configuration and log file data between client and server
 */
public class FrameworkResponseLog extends OZCPResponseAbstract implements OZFrameworkConst {
		
    /**
     *@pdGenerated default logger
     */
    protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".FrameworkResponseLog");


    /** String containing the configuration */
    protected String strConfigure;
    
    /**
     * Raw log file contents, used only by type 409.
     */
    protected byte[] file;
        
    /**
     * Message type; 406 carries a configuration string, 409 a log file, and any other type has no
     * body.
     */
    protected int type;

    public FrameworkResponseLog() {
		setClassName("oz.framework.cp.message.FrameworkResponseLog");
	}

    /**
     * Get the configuration stored here
     */
    public String getConfigure() {
    	return strConfigure;
    }
    
    /**
     * Set the configuration to be send to other side of connection either server or client
     */
    public void setConfigure(String nmConfigure) {
    	this.strConfigure = nmConfigure;    
    }

    public byte[] getBytes(){
    	return file;
    }
    
    public void setBytes(byte[] file){
    	this.file = file;
    }
    
    public int getType(){
    	return type;
    }
    
    public void setType(int type){
    	this.type = type;
    }
    
	/**
     * Read configuration information from data input stream 
     */
    @Override
    public void read(OZDataInputStream is) throws IOException {
    	try
    	{
    		env.read(is);
    		int nType = is.readInt();
    		setType(nType);
    		switch(type){
	    		case GET_CONFIG:
	    		{
	    			// Type 406 holds just the configuration string.
	    			strConfigure = is.readString();
		    	}
	    		break;
	    	case GET_FILE_APPENDER_FILE:
	    		{
				    int nLen = is.readInt();
				    // A negative length is rejected; zero yields an empty array rather than null.
				    if (nLen < 0) {
				    	throw new IOException("Negative length of log file");
				    }
				    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		            // Bytes are read one at a time, so a length larger than what the stream holds
		            // fails with an IOException midway.
		            for(int i=0; i<nLen; i++)
		            {
		                // The cast keeps only the low eight bits of the value readByte returns,
		                // which is all that write() sent for each byte.
		                byte a = is.readByte();
		                bOut.write(a);
		            }
		            file = bOut.toByteArray();
		    	}
	    		break;
    		}////end of switch    		
    	}
    	catch(IOException e)
    	{
    		cat.error("Error occured during reading Message via network", e);
    		throw e;
    	}
    }
    /**
     * Write configuration information to data output stream 
     */
    @Override
    public void write(OZDataOutputStream os) throws IOException {
    	try
		{
		    // Here is the data structure to write
		    // Class Name		: Object's Class name (String)
		    // EnVies			: Enviroment Variables
		    // type 			: message type
		    // Data				: Data (Configure) in some case
		    
		    os.writeString(getClassName());
		    env.write(os);
		    os.writeInt(getType());
		    switch(type){
	    		case GET_CONFIG:
	    		{
	    			//send to client
		    		os.writeString(strConfigure);		    		
		    	}
	    		break;
	    		case GET_FILE_APPENDER_FILE:
	    		{
	    			// The length prefix must come before the bytes so read() knows how many to
	    			// take; a null file fails here with NullPointerException.
	    			os.writeInt(file.length);
			    	for(int i=0; i<file.length; i++)
			    	{
			    		// One writeByte per element, matching the per-byte loop in read().
			    		os.writeByte(file[i]);
			    	}		    		
		    	}
	    		break;
    		}////end of switch
		    os.flush();
		}
		catch(IOException e)
		{
			cat.error("Error occured in writing Message on network", e);

			throw e;
		}
    }
    
   
}
