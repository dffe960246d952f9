/*
 * Holds one named byte buffer for script code. It fills the buffer from a file, an HTTP(S) or
 * other URL connection, a caller's stream or a Base64 string, and gives it back as text, Base64, a
 * stream or a saved file. Every read path goes through readStream, which replaces the whole
 * buffer, so a new read discards the previous content. Methods that write out the data throw
 * IOException until some read or decode has filled the buffer.
 */
package oz.script.js.builtin.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;

import oz.dm.meta.xmldtd.Base64;
import oz.script.js.IBuiltInObject;

public class OZBinary implements IBuiltInObject{

	private String name;
	/**
	 * Null until a read or Base64decode fills it; Release and finalize set it back to null.
	 */
	private byte[] data;

	public OZBinary(){
		name = "no name.";
		data = null;		
	}
	public void jsConstructor(){
		name = "no name.";
		data = null;		
	}
	public void Release(){
		data = null;		
	}
	public String GetName(){
		return name;
	}
	public void SetName(String name){
		this.name = name;
	}
	/**
	 * Reads the whole file into data through readStream and closes the file in finally, even when
	 * reading fails.
	 */
	public void ReadFromFile(String filePath) throws IOException{		

		BufferedInputStream bis = null;		
		try{
			bis = new BufferedInputStream(new FileInputStream(filePath));
			readStream(bis);		
		}catch(FileNotFoundException fe){
			// A missing file is rethrown as a plain IOException, so callers only have to handle
			// one exception type.
			throw new IOException(fe.toString());
		}finally{
			if(bis != null){
				try{
					bis.close();
				}catch(IOException ie){}
			}
		}
	}
	
	public void ReadFromHTTP(String url, boolean doPost) throws IOException{		
		BufferedInputStream bis = null;
		try{
			URL u = new URL(url);
	        URLConnection con=u.openConnection();
	        
	        if(doPost){
	        	// POST only exists on HTTP connections, so any other URL scheme fails here before
	        	// a request is made.
	        	if (!(con instanceof HttpURLConnection)){
	        		throw new IOException("The protocol of this connection is not HTTP. So do post option is ignored");
	        	}
	        	con.setDoOutput(true);
	        	con.setDoInput(true);
	        	((HttpURLConnection)con).setRequestMethod("POST");	 
	        	String query = u.getQuery();
	        	if(query != null){
	        		OutputStream os = con.getOutputStream();
	        		OutputStreamWriter writer = new OutputStreamWriter(os);
	        		writer.write(query);
	        		writer.flush();
	        	}
	        }
	         
			// The request body must be written and flushed before getInputStream is called,
			// because that call sends the request and reads the response.
			bis = new BufferedInputStream(con.getInputStream());
			readStream(bis);		
		}catch(ProtocolException pe){
			throw new IOException(pe.toString());
		}catch(MalformedURLException me){
			throw new IOException(me.toString());
		}finally{
			if(bis != null){
				try{
					bis.close();
				}catch(IOException ie){}
			}
		}
	}	
	/**
	 * Reads the stream to its end; the caller closes it.
	 */
	public void ReadFromInputStream(InputStream is) throws IOException{
		readStream(new BufferedInputStream(is));
	}
	public void Base64decode(String str){
		data = Base64.decode(str);
	}
	/**
	 * Decodes the bytes with the platform default charset, and returns an empty string rather than
	 * failing when nothing is loaded.
	 */
	public String ToString(){
		if(data == null){
			return "";
		}
		else{			
			return new String(data);
		}		
	}
	/**
	 * Data must be loaded first. The stream reads the current array directly, so a later read into
	 * this object does not change a stream that was already handed out.
	 */
	public InputStream GetInputStream(){
		return new ByteArrayInputStream(data);
	}
	public String Base64encode() throws IOException{
		if(data == null){
			throw new IOException("not initialized..");
		}
		return Base64.encode(data);
	}
	public void SaveToFile(String filePath) throws IOException{
		if(data == null){
			throw new IOException("not initialized..");
		}
		BufferedOutputStream bos = null;
		try{
			bos = new BufferedOutputStream(new FileOutputStream(filePath));
			bos.write(data, 0, data.length);
			bos.flush();
		}catch(FileNotFoundException fe){
			throw new IOException(fe.toString());
		}finally{
			if(bos != null){
				try{
					bos.close();
				}catch(IOException ie){}
			}
		}		
	}

	@Override
	public void finalize(){
		data = null;		
	}
	/**
	 * Copies the stream to its end in 2048-byte chunks and then replaces data with the collected
	 * bytes. An empty stream gives a zero-length array, not null.
	 */
	private void readStream(BufferedInputStream bis) throws IOException{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    BufferedOutputStream bos = new BufferedOutputStream(baos);
	    byte[] workBuf = new byte[2048];
	    int readLen = -1;
	    
	    // read returns -1 at the end of the stream; it cannot return 0 here because the requested
	    // length is never 0.
	    while((readLen =bis.read(workBuf, 0 , workBuf.length))>0){
	    	bos.write(workBuf, 0, readLen);
	    }
	    // The flush is needed because the BufferedOutputStream may still hold the last chunk that
	    // has not yet reached baos.
	    bos.flush();
	    data = baos.toByteArray();
	}
	public String GetClassName() {
		return "OZBinary";
	}
	
}
