/*
 * Carries the scheduler's SVG viewer replies over the wire, with the integer type choosing which
 * fields follow the base message. Request and check steps carry only a JSON string. Page, export,
 * print and image steps carry a result string plus an error text or file name, followed by a
 * length-prefixed body streamed from exportFilePath, and most of those branches delete the source
 * file afterwards. On read, those file-bearing types keep the input stream itself instead of
 * reading the body, so the caller must drain it through getInputStream before the stream is used
 * for anything else. Callers set the type and fill fields through the setters or the setContent
 * variants before write.
 */
package oz.scheduler.cp.message;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;

import org.json.simple.JSONObject;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.scheduler.cp.IMessageConst;
import oz.util.SortProperties;
import oz.util.StreamUtil;
import oz.util.StringUtil2;

public class OZSCHDResponseSVGViewer extends OZSCHDResponseAbstract implements
		IMessageConst {
	/**
	 * Selects the branch in both read and write; each branch has its own field layout, so the peer
	 * must decode with the same type that was written.
	 */
	private int type;
	
	private String svg;
	private String tokenID;
	private String jsonString;
	private String result;
	private String exportFileName;
	private String errMsg;
	/**
	 * Source file for the body that the file-bearing types stream in write; set through
	 * setContentFromPath or setContentFromPathWithError.
	 */
	private String exportFilePath;
	
	/**
	 * Set by read only for the file-bearing types, to the very stream being read, positioned just
	 * before the length int and the body bytes.
	 */
	private OZDataInputStream inputStream;
	
	private byte[] bytes;
	
	private SortProperties property;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public void setExportFilePath(String exportFilePath) {
		this.exportFilePath = exportFilePath;
	}

	public OZDataInputStream getInputStream() {
		return inputStream;
	}

	public String getTokenID() {
		return tokenID;
	}

	public String getJsonString() {
		return jsonString;
	}

	/**
	 * Copies the result, the raw bytes under "file" and the export name from the table; an absent
	 * key leaves the field null, and a value of another type throws ClassCastException.
	 */
	public void setContent(Hashtable hash) {
		result = (String) hash.get("result");
		setBytes((byte[]) hash.get("file"));
		exportFileName = (String) hash.get("fileName");
	}

	/**
	 * Uses the same keys as setContent, but here "file" is a path string that write later opens
	 * and streams, and for most types deletes.
	 */
	public void setContentFromPath(Hashtable hash) {
		result = (String) hash.get("result");
		setExportFilePath((String) hash.get("file"));
		exportFileName = (String) hash.get("fileName");
	}
	
	/**
	 * For the page types, whose write branches send errMsg after the result where other types send
	 * the export name.
	 */
	public void setContentFromPathWithError(Hashtable hash) {
		result = (String) hash.get("result");
		setExportFilePath((String) hash.get("file"));
		errMsg = (String) hash.get("errMsg");
	}

	public OZSCHDResponseSVGViewer() {
		super();
		setClassName("oz.scheduler.cp.message.OZSCHDResponseSVGViewer");
	}
	public void setJSONObject(JSONObject json) {
		jsonString = json.toString();
	}
	
	/**
	 * Expects at least two elements, with index 0 going to result and index 1 to the SVG text; a
	 * shorter array throws ArrayIndexOutOfBoundsException.
	 */
	public void setSVG(String[] svgs) {
		result = svgs[0];
		svg = svgs[1];
	}
	
	public String getSVG() {
		return svg;
	}
	
	public String getResult(){
		return result;
	}
	
	public String getErrMsg() {
		return errMsg;
	}
	
	public String getExportFileName() {
		return exportFileName;
	}
	
	public void setTokenID(String tokenID) {
		this.tokenID = tokenID;
	}
	
	public SortProperties getProperty() {
		return property;
	}

	public void setProperty(SortProperties property) {
		this.property = property;
	}

	@Override
	public void read(OZDataInputStream stream, int _version) throws IOException {
		super.read(stream, _version);
		type = stream.readInt();
		switch (type) {
		case SVGVIEWER_NEWFRAME: {
			jsonString = stream.readString();
			break;
		}
		case SVGVIEWER_CHECKSTATUS: {
			jsonString = stream.readString();
			break;
		}
		case SVGVIEWER_GETPAGE:
		case SVGVIEWER_GETMHTPAGE:
		case SVGVIEWER_GETPDFPAGE: {
			result = stream.readString();
			errMsg = stream.readString();
			// The body, an int count followed by that many bytes, is left unread here; the caller
			// takes it from getInputStream.
			inputStream = stream;
			break;
		}
		case SVGVIEWER_REQUEST_EXPORT: {
			jsonString = stream.readString();
			break;
		}
		case SVGVIEWER_CHECK_EXPORT: {
			jsonString = stream.readString();
			break;
		}
		case SVGVIEWER_GET_EXPORT: {
			result = stream.readString();
			exportFileName = stream.readString();
			inputStream = stream;
			break;
		}
		case SVGVIEWER_REQUEST_PRINT: {
			jsonString = stream.readString();
			break;
		}
		case SVGVIEWER_CHECK_PRINT: {
			jsonString = stream.readString();
			break;
		}
		case SVGVIEWER_GET_PRINT: {
			result = stream.readString();
			exportFileName = stream.readString();
			inputStream = stream;
			break;
		}
		case SVGVIEWER_GET_PROPERTY:
		case SVGVIEWER_SET_PROPERTY: {
			property = readProperties(stream);
			break;
		}
		case REQUEST_SCHEDULER_PRINT: {
			jsonString = stream.readString();
			break;
		}
		case CHECK_SCHEDULER_PRINT: {
			jsonString = stream.readString();
			break;
		}
		case GET_SCHEDULER_PRINT: {
			result = stream.readString();
			exportFileName = stream.readString();
			inputStream = stream;
			break;
		}
		case REQUEST_SCHEDULER_EXPORT: {
			jsonString = stream.readString();
			break;
		}
		case CHECK_SCHEDULER_EXPORT: {
			jsonString = stream.readString();
			break;
		}
		case GET_SCHEDULER_EXPORT: {
			result = stream.readString();
			exportFileName = stream.readString();
			inputStream = stream;
			break;
		}
		case SVGVIEWER_GETIMAGE: {
			result = stream.readString();
			exportFileName = stream.readString();
			inputStream = stream;
			break;
		}
		}
	}

	@Override
	public void write(OZDataOutputStream stream) throws IOException {
		super.write(stream);
		stream.writeInt(type);
		File file = null;
		FileInputStream fis = null;
		switch (type) {
		case SVGVIEWER_NEWFRAME: {
			stream.writeString(jsonString);
			break;
		}
		case SVGVIEWER_CHECKSTATUS: {
			stream.writeString(jsonString);
			break;
		}
		case SVGVIEWER_GETPAGE: {
			stream.writeString(result);
			stream.writeString(errMsg);
			try {
				// With a null or empty path nothing follows errMsg, not even the length int.
				if(!StringUtil2.isNullOrEmpty(exportFilePath)){
					file = new File(exportFilePath);
					fis = new FileInputStream(file);
					// The count is available() on the freshly opened file, written ahead of the
					// bytes so the reader knows how many to take.
					stream.writeInt(fis.available());
					StreamUtil.copyStream(fis, stream);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The stream is closed before the delete below, because on some platforms an open
				// file cannot be removed.
				if(fis != null){
					fis.close();fis = null;
				}
				// The source is treated as one-shot: it is removed whether or not streaming
				// succeeded, so writing this message a second time finds no file and sends no
				// body.
				if(file != null && file.exists()){
					file.delete();file = null;
				}
				// also remove the svg file sharing the export file's base name
				if(!StringUtil2.isNullOrEmpty(exportFilePath)){
					// Drops the last four characters and appends "svg", so "a/tmp.gzip" becomes
					// "a/tmp.svg". A path shorter than four characters throws here.
					String teplateFilePath = exportFilePath.substring(0,exportFilePath.length()-4)+"svg";
					File templateFile = new File(teplateFilePath);
					if(templateFile.exists())
						templateFile.delete();
				}
			}
			break;
		}
		case SVGVIEWER_REQUEST_EXPORT: {
			stream.writeString(jsonString);
			break;
		}
		case SVGVIEWER_CHECK_EXPORT: {
			stream.writeString(jsonString);
			break;
		}
		case SVGVIEWER_GET_EXPORT: {
			stream.writeString(result);
			stream.writeString(exportFileName);
			try {
				if(!StringUtil2.isNullOrEmpty(exportFilePath)){
					file = new File(exportFilePath);
					fis = new FileInputStream(file);
					stream.writeInt(fis.available());
					StreamUtil.copyStream(fis, stream);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(file != null && file.exists())
					file.delete();
				if(fis != null){
					fis.close();fis = null;
				}
			}
			break;
		}
		case SVGVIEWER_REQUEST_PRINT: {
			stream.writeString(jsonString);
			break;
		}
		case SVGVIEWER_CHECK_PRINT: {
			stream.writeString(jsonString);
			break;
		}
		case SVGVIEWER_GET_PRINT: {
			stream.writeString(result);
			stream.writeString(exportFileName);
			try {
				// This branch has no empty check. A null path makes the File constructor throw
				// NullPointerException, which the catch prints, and nothing is written after
				// exportFileName.
				file = new File(exportFilePath);
				fis = new FileInputStream(file);
				stream.writeInt(fis.available());
				StreamUtil.copyStream(fis, stream);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(file != null && file.exists())
					file.delete();
				if(fis != null){
					fis.close();fis = null;
				}
			}
			break;
		}
		case SVGVIEWER_GET_PROPERTY:
		case SVGVIEWER_SET_PROPERTY: {
			writeProperties(stream, property);
			break;
		}
		case REQUEST_SCHEDULER_PRINT: {
			stream.writeString(jsonString);
			break;
		}
		case CHECK_SCHEDULER_PRINT: {
			stream.writeString(jsonString);
			break;
		}
		case GET_SCHEDULER_PRINT: {
			stream.writeString(result);
			stream.writeString(exportFileName);
			try {
				file = new File(exportFilePath);
				fis = new FileInputStream(file);
				stream.writeInt(fis.available());
				StreamUtil.copyStream(fis, stream);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(file != null && file.exists())
					file.delete();
				if(fis != null){
					fis.close();fis = null;
				}
			}
			break;
		}
		case REQUEST_SCHEDULER_EXPORT: {
			stream.writeString(jsonString);
			break;
		}
		case CHECK_SCHEDULER_EXPORT: {
			stream.writeString(jsonString);
			break;
		}
		case GET_SCHEDULER_EXPORT: {
			stream.writeString(result);
			stream.writeString(exportFileName);
			try {
				file = new File(exportFilePath);
				fis = new FileInputStream(file);
				stream.writeInt(fis.available());
				StreamUtil.copyStream(fis, stream);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(file != null && file.exists())
					file.delete();
				if(fis != null){
					fis.close();fis = null;
				}
			}
			break;
		}
		case SVGVIEWER_GETMHTPAGE: {
			stream.writeString(result);
			stream.writeString(errMsg);
			try {
				if(!StringUtil2.isNullOrEmpty(exportFilePath)){
					// Unlike the page and PDF branches, this branch closes the source but leaves
					// it on disk.
					File exportFile = new File(exportFilePath);
					fis = new FileInputStream(exportFile);
					stream.writeInt(fis.available());
					StreamUtil.copyStream(fis, stream);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(fis != null){
					fis.close();fis = null;
				}
			}
			break;
		}
		case SVGVIEWER_GETIMAGE: {
			stream.writeString(result);
			stream.writeString(exportFileName);
			try {
				// No empty check and no delete here: a null path ends the message after
				// exportFileName, and an existing source file stays on disk.
				File exportFile = new File(exportFilePath);
				fis = new FileInputStream(exportFile);
				stream.writeInt(fis.available());
				StreamUtil.copyStream(fis, stream);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(fis != null){
					fis.close();fis = null;
				}
			}
			break;
		}
		// Uses the same layout as GETPAGE; after the body, both the source and a sibling with a
		// pdf suffix are removed.
		case SVGVIEWER_GETPDFPAGE: {
			stream.writeString(result);
			stream.writeString(errMsg);
			try {
				if(!StringUtil2.isNullOrEmpty(exportFilePath)){
					file = new File(exportFilePath);
					fis = new FileInputStream(file);
					stream.writeInt(fis.available());
					StreamUtil.copyStream(fis, stream);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(file != null && file.exists()){
					file.delete();file = null;
				}
				// also remove the pdf file sharing the export file's base name
				if(!StringUtil2.isNullOrEmpty(exportFilePath)){
					// Drops the last three characters and appends "pdf", e.g. "a/out.svg" becomes
					// "a/out.pdf".
					String pdfFilePath = exportFilePath.substring(0,exportFilePath.length()-3)+"pdf";
					File pdfFile = new File(pdfFilePath);
					if(pdfFile.exists())
						pdfFile.delete();
				}
				if(fis != null){
					fis.close();fis = null;
				}
			}
			break;
		}
		}
	}
}
