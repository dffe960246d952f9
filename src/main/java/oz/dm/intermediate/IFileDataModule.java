/*
 * Backs an intermediate data module with files: raw record bytes go to an FOStream over fileName,
 * which defaults to a generated name under the data-module cache root. Write and WriteCachedData
 * with 17 serialize address, header, the file's byte length and records, then end with the file
 * contents copied by WriteBody. Hidden sets and shadow sources get their own FOStream files named
 * fileName plus an underscore and the set name, registered in m_hiddenSetStream under that same
 * name. In concurrent mode a second file, rtFileName, receives rawRTData, and CleanUp deletes both
 * files after closing their streams.
 */
package oz.dm.intermediate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;

import oz.client.OZInformation;
import oz.dm.hc.FileManager;
import oz.dm.stream.DMOutputStream;
import oz.dm.stream.FOStream;
import oz.framework.cache.CacheManager;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

public final class IFileDataModule extends IDataModule{
    
    private String fileName = null; 
    // we need to change the target file name in case of concurrent
    private String rtFileName = null;
    
    /**
     * Set by Close so that repeated Close calls do not flush or close rawData again.
     */
    private boolean closed = false;
    
    public IFileDataModule()throws IOException{
    }
    
    /**
     * With initStreams false no file stream is opened here, leaving rawData to be provided through
     * SetOutputStream.
     */
    public IFileDataModule(String outputFile, boolean initStreams )
        throws IOException{
        super();
        
        FileManager fm = new FileManager();
        // A caller-supplied name is used as given; otherwise FileManager generates a fresh name
        // under the cache root.
        if(outputFile != null)
            fileName  = new String( outputFile );
        else
            fileName = fm.CreateFileName( CacheManager.getDmCacheRoot() );
        
        if(initStreams){
            if(rawData == null){
                rawData = new FOStream(fileName);
                
                if(rawData == null)
                    throw new IOException("out of memory");
            }
        }			
    }
    
    @Override
    public int GetType(){
        // Distinguishes this module from the memory variant, which returns 2.
        return 3;
    }
    
    public String GetFileName(){
        return fileName;
    }
    
    public String GetRTFileName(){
        return rtFileName;
    }
    
    public String GetCachedFileName(){
         // In concurrent mode this deletes the main file, closing rawData first, and reports
         // rtFileName instead; deletion failures are ignored. Call it only after anything that
         // reopens fileName, such as Write or WriteBody, since those open the file read-only and
         // fail once it is gone.
         if( concurrentFlag ){
              try
              {
                  CleanUp( fileName );
              }catch(IOException ex){
                
              }
              return rtFileName;
         }
                
         return fileName;
    }
    
    @Override
    public void ReadRecords(OZDataInputStream is, int destNo)throws IOException{
        
        //rowdata set
        if(destNo == 2){
            //prepare row data
            int startPos = rawData.size();
            //read row data
            for(int i = 0; i < dataSetGrpList.size(); i++){
                // The offset handed to the first group starts at the current size of rawData
                // rather than at 0.
                startPos += ((IDataSetGrp)(dataSetGrpList.elementAt(i))).ReadRecords(is, startPos);       
            }           
        }else{
            
            for(int i = 0; i < dataSetGrpList.size(); i++){
                ((IDataSetGrp)(dataSetGrpList.elementAt(i))).ReadRecords(is);                   
            }
        }       
    }
    
    @Override
    public void Read(OZDataInputStream is)throws IOException{
        ReadAddress(is);
        ReadHeader(is);
        // Only the body length is consumed; the body bytes stay in the stream, since ReadBody is
        // unsupported.
        bodySize = is.readInt();
    }
    
    @Override
    public void Write(OZDataOutputStream os)throws IOException{
        WriteAddress(os);
        WriteHeader(os);
        
        File outputFile_file = new File( fileName );
        
        // The length is measured from the file on disk so it matches what WriteBody copies next;
        // the int cast assumes the file is below 2 GiB.
        RandomAccessFile rX = new RandomAccessFile( outputFile_file, "r");
        
        int outputFile_size = (int)(rX.length());
        rX.close();
                
        os.writeInt( outputFile_size );
        
        
        WriteRecords(os);
        
        
        // The body goes last, after the records, so a reader gets its length before the bytes it
        // counts.
        WriteBody(os);  
    }
    
    public void ReadBody(OZDataInputStream is)throws IOException{
        throw new IOException("unsupported");
    }
    
    public void WriteBody(OZDataOutputStream os)throws IOException{
        
        
        // Copies the file in 4096-byte chunks; e.g. 10000 bytes go out as 4096, 4096 and 1808. A
        // read returning -1 before the measured length is reached means the file shrank, and it
        // raises an IOException.
        RandomAccessFile rX = new RandomAccessFile( fileName , "r");
        int length = (int)(rX.length());
        
        byte[] buffer = new byte[4096];
        if(buffer == null)
            throw new IOException("out of memory");  
        
        int flag = 0;
        int position = 0;
        while(length > 0){
            position = rX.read(buffer ,0,(length >= buffer.length) ? buffer.length : length);
            
            if( position < 0 )
            throw new java.io.IOException( "read data error" );
           
            os.write(buffer, 0, position);
            
            length -= position;   
        }
        
        
        rX.close();
    }
    
    @Override
    public void Write(OZDataOutputStream os, String fieldName, int colIndex)throws IOException{     
        throw new IOException("unsupported");
    }
    
    @Override
    public void Read(String fileName)throws IOException{
        throw new IOException("unsupported");
    }
    
    
    @Override
    public void Read(FileInputStream fis)throws IOException{
        throw new IOException("unsupported");
    }
    
    @Override
    public void Write(FileOutputStream fos)throws IOException{      
        OZDataOutputStream os = new OZDataOutputStream(fos);
        WriteAddress(os);
        WriteHeader(os);
        if(rawData == null)
            throw new IOException("raw data is null");
        // Unlike Write(OZDataOutputStream), the length written here is rawData's own size rather
        // than the file length on disk.
        os.writeInt(rawData.size());
        WriteRecords(os);       
        WriteBody(os);
        os.close();
    }
    
    @Override
    public void Write(byte[] buffer, int length)throws IOException{
        // Appends straight to the current rawData, which may be a stream installed through
        // SetOutputStream.
        rawData.write(buffer, 0, length);
    }
    
    @Override
    public void Close()throws IOException{
        if((rawData != null) && !closed){
            // Flushing before closing pushes buffered bytes into the file that Write and WriteBody
            // later measure and copy.
            rawData.flush();
            rawData.close();  
            closed = true;
        }
        

    }
    
    @Override
    public void SetOutputStream(DMOutputStream os){
        // Replaces the stream without closing the previous one or changing fileName, so Write
        // still measures and copies fileName.
        rawData = os;
        return;
    }
    
    
     @Override
     public DMOutputStream GetOutputStream(boolean hidden, String setName)
     {
         if( hidden )
         {
             FOStream stream = null;
             String key = null;
             
             try{                                                 
                 // The key doubles as the file path and is the same one
                 // getShadowSourceStreamFilename builds, so a hidden stream and a shadow source
                 // for one set name share a file and a map entry.
                 key = this.fileName + "_" + setName;
                 stream = new FOStream( key );
                 
                 m_hiddenSetStream.put(key, stream);
                 return stream;
             }catch(IOException ex){                    
                 
                 // On failure the method falls through and returns rawData, so the hidden set's
                 // bytes go into the main stream instead.
                 m_hiddenSetStream.remove(setName);
                 
                 //try to close
                 if( stream != null ) 
                     try
                     {
                         stream.close();
                     }catch (Exception eEx){
                         // do nothing here
                     }                
                 
             }         
         }
        
         return rawData;        
     }
     
    @Override
    public DMOutputStream GetShadowSourceStream(String setName) throws IOException
    {
        FOStream stream = null;
        
        try
        {                 
            String shadowSourceStreamFileName = getShadowSourceStreamFilename(setName);
                        
            stream = new FOStream( shadowSourceStreamFileName );
            
            m_hiddenSetStream.put(shadowSourceStreamFileName, stream);
            
            return stream;
        }catch (IOException ex)
        {                    
            m_hiddenSetStream.remove(setName);
            
            // clean up
            if( stream != null ) 
                try
                {
                    stream.close();
                } catch (Exception eEx){
                    // do nothing here
                }
                
            // Unlike GetOutputStream, a failure here is rethrown to the caller.
            throw ex;
        }               
    }

    public String getShadowSourceStreamFilename(String setName){
        return this.fileName + "_" + setName;
    }
    
    @Override
    public void cleanShadowSourceStream(String setName)
    {
        String shadowSourceStreamFileName = this.fileName + "_" + setName;
        
        // If no stream was registered, closing the null fails inside the try and is only logged;
        // the file is still deleted when present.
        DMOutputStream stream = (DMOutputStream) m_hiddenSetStream.get(shadowSourceStreamFileName);
        try
        {
            stream.close();
        } catch (Exception e)
        {
            cat.debug("Can't close " + shadowSourceStreamFileName, e);
        }
        
        File shadowSourceFile = new File(shadowSourceStreamFileName);
        if (shadowSourceFile.exists() && !shadowSourceFile.delete())
            cat.debug("Fail to delete " + shadowSourceStreamFileName);
    }
 
    //when concurrent happened, we need to change the target file name 
    @Override
    public void SetConcurrentFlag() throws IOException
    {
        // The parent runs first; then a new name is generated under the cache root by a
        // FileManager rooted at the working directory.
        super.SetConcurrentFlag();	
        
        FileManager fm = new FileManager();
		fm.SetDirRoot( OZInformation.getWorkingDir() );
        
        rtFileName = fm.CreateFileName( CacheManager.getDmCacheRoot() );
        
        if(rawRTData == null){
            rawRTData = new FOStream(rtFileName);
            
            if(rawRTData == null)
                throw new IOException("out of memory");
        }
    }	
    public void SetOutputFileName(String outFile){
        // Only the name changes: an open rawData keeps writing to the old file, while Write,
        // WriteBody and CleanUp use the new one.
        fileName=outFile;
    }
    
    // cached data write to stream
    @Override
    public void WriteCachedDataToOutputStream(OZDataOutputStream os)throws IOException
    {
         
         byte[] buffer = new byte[4096];
         int len = 0;
         int total = 0;
         while (true)
         {
           // Copies until read returns zero or less, flushing each chunk so the receiver gets data
           // as it arrives.
           len = cachedDataStream.read(buffer, 0, buffer.length);
           total += len;
           if (len <= 0)
               break;
           os.write(buffer, 0, len);
           os.flush();
         }
         
    }
    
	// destNo 17: write from cache to cache
	@Override
	public void WriteCachedData(OZDataOutputStream os, int destNo)throws IOException
    {
	    if(destNo == 17)
        {
	        WriteAddress(os);
			WriteHeader(os);
			
			// Same sequence as Write: the file length on disk precedes the records and the body.
			File outputFile_file = new File( fileName );
			RandomAccessFile rX = new RandomAccessFile( outputFile_file, "r");
			
			int outputFile_size = (int)(rX.length());
			rX.close();
			os.writeInt( outputFile_size );						
			
			WriteRecords(os);				
			WriteBody(os);
	    }else{
    				
    		byte buffer[];
    		Object obj = null;
    		
    		// Outside concurrent mode the bytes come from rawData; in concurrent mode they come
    		// from rawRTData, which is then closed.
    		if( !concurrentFlag ){
    			rawData.flush();
    			buffer = rawData.GetBytes();
    		}else{
    			rawRTData.flush();
    			buffer = rawRTData.GetBytes();
    			rawRTData.close();
    		}    		
	    			
			os.write(buffer);
			os.flush();
	    }
	}
    
 	@Override
 	public void CleanUp()throws IOException{ 	
  		// A null fileName returns before the rtFileName block, so the second file is then left
  		// alone.
  		if( fileName == null )
  			return;
 		
  			try{
 				File outputFile = new File( fileName );
 				if( outputFile.exists() )  
 				{
 					// The stream is closed before the delete so the file is not still held open; a
 					// failed delete only logs a warning, while a SecurityException becomes an
 					// IOException.
 					if( rawData != null ) rawData.close();
 						
 					if( !outputFile.delete() ) {
 						cat.warn( "Fail to delete " + fileName );
 					} 					
 				}
 				
 			}catch( SecurityException ex ){
 				throw new IOException("Fail to delete " + fileName + ": " + ex.getMessage() );
 			}
  			
 		
 		if( rtFileName == null )
  			return;
 		
   			try
 			{
 				File outputFile = new File( rtFileName );
 				if( outputFile.exists() ) {
 					if( rawRTData != null ) rawRTData.close();
 						
 					if( !outputFile.delete() ) {
 						cat.warn( "Fail to delete " + rtFileName );
 					} 	
 					
 				}
 			}catch( SecurityException ex ){
 				throw new IOException("Fail to delete " + rtFileName + ": " + ex.getMessage() );
 			}
 		}
 		
		/**
		 * Deletes any named file, but closes rawData whenever that file exists, even if rawData
		 * writes elsewhere; GetCachedFileName uses this for fileName.
		 */
		public void CleanUp( String name)throws IOException{
 		if( name == null )
 			return; 		
 		
 			try{
				File outputFile = new File( name );
				if( outputFile.exists() )  
				{
					if( rawData != null ) rawData.close();
						
					if( !outputFile.delete() ) {
						cat.warn( "Fail to delete " + name);
					}
				}
            }catch( SecurityException ex ){
				throw new IOException("Fail to delete " + fileName + ": " + ex.getMessage() );
			}
		}		
		
		
		
		@Override
		public void PrintInfo(PrintStream os){
			os.println();
			os.println("<< Intermediate File DataModule >>"); 
			super.PrintInfo(os);
			os.println();
		}	
    
}
