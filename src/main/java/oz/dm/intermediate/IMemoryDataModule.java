/*
 * Keeps an intermediate data module in memory: raw bytes go to whatever stream SetOutputStream
 * installs. Each hidden set or shadow source gets its own DOStream over a BAOStream, registered in
 * m_hiddenSetStream under an underscore plus the set name. Read consumes the address, header and
 * body length from a stream. File input and output, body transfer and the realtime cache writes
 * throw IOException.
 */
package oz.dm.intermediate;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import oz.dm.stream.BAOStream;
import oz.dm.stream.DMOutputStream;
import oz.dm.stream.DOStream;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

public final class IMemoryDataModule extends IDataModule{
	public IMemoryDataModule()throws IOException{
		super();	
	}
	
	@Override
	public int GetType(){
		// The file-backed variant returns 3.
		return 2;
	}
	
	@Override
	public void Read(FileInputStream fis)throws IOException{
		throw new IOException("unsupported");
	}
	
	@Override
	public void Read(String fileName)throws IOException{
		throw new IOException("unsupported");
	}
	
	@Override
	public void Write(FileOutputStream fos)throws IOException{
		throw new IOException("unsupported");
	}
	
	@Override
	public void Read(OZDataInputStream is)throws IOException{
		ReadAddress(is);
		ReadHeader(is);
		// The body is left in the stream, since ReadBody throws.
		bodySize = is.readInt();
	}
	
	@Override
	public void Write(OZDataOutputStream os)throws IOException{
		throw new IOException("unsupported");
	}
	
	public void ReadBody(OZDataInputStream is)throws IOException{
		throw new IOException("unsupported");
		
	}
	
	public void WriteBody(OZDataOutputStream os)throws IOException{
		throw new IOException("unsupported");
		
	}
	
	@Override
	public void Write(OZDataOutputStream os, String fieldName, int colIndex)throws IOException{
		throw new IOException("unsupported");
	}
	
	@Override
	public void Write(byte[] buffer, int length)throws IOException{
		rawData.write(buffer, 0, length);
	}
	
	@Override
	public void Close()throws IOException{
		// Unlike the file variant there is no closed flag, so each call closes rawData again.
		if(rawData != null)
			rawData.close();
	}
	
	@Override
	public void SetOutputStream(DMOutputStream os){
		rawData = os;
		return;
	}
	
    @Override
    public DMOutputStream GetOutputStream(boolean hidden, String setName)
    {    	
    	if( hidden )
    	{
    		// A fresh buffer is made on every call and replaces any stream already stored under
    		// this key, which GetShadowSourceStream also uses for the same set name.
    		String key = "_" + setName;
    		// cache in another byte array 		
    		DOStream stream = new DOStream( new BAOStream() );        		
            m_hiddenSetStream.put(key, stream);
            
    		return stream;
    	}
	    return rawData;        
	}
    
    @Override
    public DMOutputStream GetShadowSourceStream( String setName ) throws IOException
    {    	    	 
		String key = "_" + setName;
		
		// cache in memory stream 		
		DOStream stream = new DOStream( new BAOStream() );    
        m_hiddenSetStream.put(key, stream);
        
        return stream;
    }
    
    @Override
    public void cleanShadowSourceStream(String setName)
    {
    	try
    	{
    		String key = "_" + setName;
    		// remove both detaches and returns the stream; when none is registered the null leads
    		// to a NullPointerException that is caught and logged.
    		DOStream stream = (DOStream)m_hiddenSetStream.remove( key );
    		stream.close();
    		stream = null;
    	}catch(Exception ex)
    	{
			cat.debug( "fail to clean GDS source stream of " + setName, ex );
    	}	
    }
    
 	@Override
 	public void WriteRTCacheInt(int length) throws IOException
 	{
 	    throw new IOException("unsupported");
 	}

	@Override
	public void WriteRTCacheUTF(String s) throws IOException
	{		
        throw new IOException("unsupported");
	}
	
	@Override
	public void WriteRTCacheShort(short length) throws IOException
	{	    		
        throw new IOException("unsupported");
	}
	
	@Override
	public void WriteRTCache(byte b[], int off, int len) throws IOException
	{		
        throw new IOException("unsupported");        
	}
	
	@Override
	public void PrintInfo(PrintStream os){
		os.println();
		os.println("<< Intermediate Memory DataModule >>"); 
		super.PrintInfo(os);
		os.println();
	}
}
