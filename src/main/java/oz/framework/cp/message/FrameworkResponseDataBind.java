/*
 * Carries a typed response whose body, for type 385, is a set of string key/value pairs held in a
 * SortProperties. read takes the env data, the type and then the pairs; write emits the class
 * name, env and type, then the pairs, in the same order read consumes them. Any other type has no
 * body, so only the header travels.
 */
package oz.framework.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.util.SortProperties;
import oz.version.OZSERVERFRAMEWORKVER;

public class FrameworkResponseDataBind extends OZCPResponseAbstract implements OZFrameworkConst {
		
    /**
     *@pdGenerated default logger
     */
    protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".FrameworkResponseDataBind");

    public FrameworkResponseDataBind() {
		setClassName("oz.framework.cp.message.FrameworkResponseDataBind");
	}

    protected int m_type;
    
    public int getType(){
    	return m_type;
    }
    
    public void setType(int type){
    	m_type = type;
    }
    
    /**
     * Set by setProperty or rebuilt by read for type 385; read of any other type leaves it as it
     * was.
     */
    protected SortProperties m_prop;
    
    public SortProperties getProperty(){
    	return m_prop;
    }
    
    public void setProperty(SortProperties prop){
    	m_prop = prop;
    }
    
    @Override
    public void read(OZDataInputStream is) throws IOException {
    	try
    	{
    		env.read(is);
    		setType(is.readInt());
    		// read message body according to its type
    		switch(m_type)
    		{
	    		case 385:
	    		{
	    			int nCount = is.readInt();
	    			// A new SortProperties replaces any earlier one; a count of zero or below
	    			// yields an empty set.
	    			m_prop = new SortProperties();
	    			String key;
	    			String value;
	    			for(int i=0; i<nCount; i++)
	    			{
	    				key = is.readString();
	    				value = is.readString();
	    				m_prop.setProperty(key, value);
	    			}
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
        
    @Override
    public void write(OZDataOutputStream os) throws IOException {
    	try
		{
		    os.writeString(getClassName());
		    env.write(os);
		    os.writeInt(getType());
		    switch(m_type){
		    	case 385:
		    	{
		    		//send to client data
		    		os.writeInt(m_prop.size());
		    		String key;
		    		String value;
		    		// Pairs go out in the order propertyNames returns them, and the count written
		    		// first is size(), which read uses as its loop bound.
		    		Vector v = m_prop.propertyNames();
		    		String userID = "";
		    		for(int i=0; i<v.size(); i++)
		    		{
		    			key = (String)v.elementAt(i);
		    			os.writeString(key);
		    			// A key without a value is sent as an empty string, so every key stays
		    			// paired and the reader's count stays aligned.
		    			value = m_prop.getProperty(key,"");
		    			os.writeString(value);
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
