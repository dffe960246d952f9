/*
 * Keeps a four-field history record per item as a UTF-8 text file, with the fields joined by
 * "$OZ$". readHistoryFields and writeHistoryFields do all of the file I/O. The protected getters
 * read the file and pick out one field. set builds a fresh record, while setDescription and
 * setComment read the record, replace one field and write all four back. The static adapter must
 * be assigned before any call, because every path is resolved through adapter.getHistoryWebDAV()
 * and adapter.NONE_HISTORY_PATH.
 */
package oz.framework.repositoryex.adapter.local;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZFileWapper;
import oz.framework.repositoryex.adapter.impl.OZHistoryInfoImpl;
import oz.util.StringSplitter;
import oz.util.StringUtil2;

/**
 * <p>Description: reads and writes the history record files of the local repository</p>
 *
 * Record fields: 0 check-in time, 1 check-in user, 2 description, 3 check-in comment.
 */
public class HistoryRecordHelper {

	/**
	 * Shared by every caller of this class and null until assigned, so any call made before then
	 * fails with a NullPointerException.
	 */
	public static OZLocalRepositoryAdapter adapter = null;

	/**
	 * 读取历史记录的描述文档
	 * @param sPath
	 * @return
	 * @throws OZRepositoryException
	 */
	private static String[] readHistoryFields(String sPath) throws OZRepositoryException {
		// sPath must start with NONE_HISTORY_PATH: the prefix is passed as the base and the rest
		// as the relative part. A path shorter than the prefix throws
		// StringIndexOutOfBoundsException.
		OZFileWapper file = new OZFileWapper(adapter.getHistoryWebDAV(),
				adapter.NONE_HISTORY_PATH,sPath.substring(adapter.NONE_HISTORY_PATH.length()));
		if( ! file.exists()) {
			// A missing file yields four null fields instead of an error. setDescription or
			// setComment on such a path therefore writes the text null into the three fields it
			// does not set.
			return new String[4];
		}
	    InputStreamReader in = null;
	    StringBuffer sContent = new StringBuffer();
	    try {
	    	in = new InputStreamReader(file.getInputStream(),"utf-8");
	    	char[] sBuffer = new char[64];
		    int nReadLength = -1;
		    // Copies the stream 64 chars at a time until read reports end of stream.
		    while((nReadLength = in.read(sBuffer)) > 0) {
		    	sContent.append(sBuffer,0,nReadLength);
		    }
	    }catch(UnsupportedEncodingException e){
	    	throw new OZRepositoryException("Invalid encoding. " + e.getMessage());
	    }catch(IOException e) {
	    	throw new OZRepositoryException("Failed to read history record. " + e.getMessage());
	    } finally {
	    	try {
	    		if( null != in ) {
	    			in.close();
	    		}
	    	}catch(IOException e) {
	    		// An exception thrown here replaces any exception already leaving the try block,
	    		// so the read error's message is lost.
	    		throw new OZRepositoryException("Failed to close history record file. ");
	    	}
	    }
	    // A file with fewer than four pieces is rejected. Extra pieces are kept but ignored by
	    // every getter, so a field value containing the separator shifts the fields after it.
	    String[] sInfo = StringSplitter.split(sContent.toString(),"$OZ$");
	    if( null == sInfo || sInfo.length < 4 ) {
	    	throw new OZRepositoryException("Invalid history information. ");
	    }
	    return sInfo;
   }


	/**
	 * 写入历史记录描述文档
	 * @param sPath
	 * @param sFields
	 * @throws OZRepositoryException
	 */
	private static void writeHistoryFields(String sPath,String[] sFields) throws OZRepositoryException {
	    StringBuffer sContent = new StringBuffer();
	    // Puts the separator between fields only, with none after the last. An empty array would
	    // fail at the index length - 1.
	    for( int i = 0;i <  sFields.length - 1; i++ ) {
			sContent.append(sFields[i]).append("$OZ$");
		}
		sContent.append(sFields[ sFields.length - 1 ]);

	    OutputStreamWriter out = null;
	    try {
    		OZFileWapper file = new OZFileWapper(adapter.getHistoryWebDAV(),
    				adapter.NONE_HISTORY_PATH,sPath.substring(adapter.NONE_HISTORY_PATH.length()));
    		// Creates any missing parent folders before the output stream is opened.
    		file.getParentFile().mkdirs();
	    	out = new OutputStreamWriter(file.getOutputStream(),"utf-8");
	    	out.write(sContent.toString());
	    }catch(UnsupportedEncodingException e){
	    	throw new OZRepositoryException("Invalid encoding. " + e.getMessage());
	    }catch(IOException e) {
	    	throw new OZRepositoryException("Failed to write history record. " + e.getMessage());
	    } finally {
	    	try {
	    		if( null != out ) {
					out.close();
				}
	    	}catch(IOException e) {
	    		throw new OZRepositoryException("Failed to close history record file. ");
	    	}
	    }
    }

	/**
	 * 获得历史记录信息
	 * @param sPath
	 * @return
	 * @throws OZRepositoryException
	 */
	protected static OZHistoryInfoImpl getHistoryInfo(String sPath) throws OZRepositoryException {
		String[] sInfo = readHistoryFields(sPath);
		OZHistoryInfoImpl info = new OZHistoryInfoImpl();
		// Field 0 holds the time as decimal text and is parsed here. The description in field 2 is
		// not copied into the info.
		info.setHistoryCheckInTime(StringUtil2.parseLongOrZero(sInfo[0]));
		info.setHistoryCheckInUser(sInfo[1]);
		info.setHistoryCheckInComment(sInfo[3]);
		return info;
	}

	/**
	 * 获得历史记录的描述
	 * @param sPath
	 * @return
	 * @throws OZRepositoryException
	 */
	protected static String getDescription(String sPath) throws OZRepositoryException {
		String[] sInfo = readHistoryFields(sPath);
		return sInfo[2];
	}

	/**
	 * 获得历史记录的检入说明
	 * @param sPath
	 * @return
	 * @throws OZRepositoryException
	 */
	protected static String getComment(String sPath) throws OZRepositoryException {
		String[] sInfo = readHistoryFields(sPath);
		return sInfo[3];
	}

	/**
	 * 写入历史记录描述文档
	 * @param sPath
	 * @param lTime
	 * @param sUserName
	 * @param sComment
	 * @throws OZRepositoryException
	 */
	protected static void set(String sPath,long lTime, String sUserName,String sComment) throws OZRepositoryException {
		String[] sFields = new String[4];
		sFields[0] = lTime + "";
		sFields[1] = sUserName;
		// A fresh record always has an empty description, so calling set again clears any
		// description stored earlier.
		sFields[2] = "";
		sFields[3] = sComment;
		writeHistoryFields(sPath,sFields);
	}

	/**
	 * 设置历史记录的描述
	 * @param sPath
	 * @param sDesc
	 * @throws OZRepositoryException
	 */
	protected static void setDescription(String sPath, String sDesc) throws OZRepositoryException {
		// Read-modify-write: fields 0, 1 and 3 are carried over unchanged from the current file.
		String[] sInfo = readHistoryFields(sPath);
		sInfo[2] = sDesc;
		writeHistoryFields(sPath,sInfo);
	}

	/**
	 * 设置历史记录的检入说明
	 * @param sPath
	 * @param sComment
	 * @throws OZRepositoryException
	 */
	protected static void setComment(String sPath, String sComment) throws OZRepositoryException {
		String[] sInfo = readHistoryFields(sPath);
		sInfo[3] = sComment;
		writeHistoryFields(sPath,sInfo);
    }

}
