/*
 * Moves a data module response, or one of several related payloads, between server and client,
 * with the payload chosen by the type field. read parses the env data, the type and then a
 * type-specific body into dataModule, parameters, dataInfo or dmStreaming. write routes to
 * writeXml when getServiceType is "XML" and to writeBinary otherwise, and the binary layout
 * mirrors read case by case. compressed, dmType and fetchMode decide whether a data module body is
 * sent at all and how it is wrapped.
 */
package oz.framework.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;

import oz.dm.Parameter;
import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataModuleFactory;
import oz.framework.cp.io.BlockInputStream;
import oz.framework.cp.io.BlockOutputStream;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.framework.odm.OZDataSetInfo;
import oz.framework.ws.CsvDataExporter;
import oz.framework.ws.DataServiceXmlWriter;
import oz.framework.ws.DataModuleXmlWriter;
import oz.framework.ws.JsonDataWriter;
import oz.server.OZServlet;
import oz.util.OZAttributeList;
import oz.version.OZSERVERFRAMEWORKVER;

public class FrameworkResponseDataModule extends OZCPResponseAbstract implements OZFrameworkConst {

	// logger
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".FrameworkResponseDataModule");

	/**
	 * writeBinary closes it in the data module cases and may also call CleanUp when invalidCaching
	 * is set.
	 */
	private IDataModule dataModule;
	/**
	 * Read from the stream and written back at the same place; when true, fetch mode 17 bodies are
	 * wrapped in GZIP for dmType 1 and in block streams for any other dmType.
	 */
	private boolean compressed;

	protected int dmType;
	protected int fetchMode;
	protected int dmStreaming;

	public int getDmType() {
		return dmType;
	}

	public void setDmType(int dmType) {
		this.dmType = dmType;
	}

	public int getFetchMode() {
		return this.fetchMode;
	}

	public void setFetchMode(int nFetchMode) {
		this.fetchMode = nFetchMode;
	}

	public int getDMVersion() {
		return this.dmStreaming;
	}

	public void setDMVersion(int nStreaming) {
		this.dmStreaming = nStreaming;
	}

	/**
	 * When true, writeBinary calls CleanUp on the module after closing it, only in the fetch mode
	 * 17 data module path.
	 */
	private boolean invalidCaching = false;

	public void SetInvalidCaching(boolean b) {
		invalidCaching = b;
	}

	public boolean GetInvalidCaching() {
		return invalidCaching;
	}

	/**
	 * Holds every byte left on the stream after a fetch mode 17 data module is read, decompressed
	 * if the module was; null until then.
	 */
	public InputStream tmpIn = null;
	
	private Parameter[] parameters; 
	protected int type;

	/**
	 * Each entry must have a non-null name and value, and all are checked before the array is
	 * stored, so a bad entry leaves the old array in place; the message names the index, e.g.
	 * "2th. parameter name is null". An empty array is accepted.
	 */
	public void setParameters(Parameter[] parameters) {
		int psize = parameters.length;
		for (int i = 0; i < psize; i++) {
			if (parameters[i].name == null)
				throw new IllegalArgumentException(i + "th. parameter name is null");
			if (parameters[i].value == null)
				throw new IllegalArgumentException(i + "th. parameter value is null");
		}
		this.parameters = parameters;
	}

	public Parameter[] getParameters() {
		return parameters;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	private OZDataSetInfo[] dataInfo = null;
	
 	public OZDataSetInfo[] getDataInfo(){
 		return dataInfo;
 	}
 	
 	public void setDataInfo(OZDataSetInfo[] source){
 		dataInfo = source;
 	}

	public FrameworkResponseDataModule() {
		setClassName("oz.framework.cp.message.FrameworkResponseDataModule");
	}

	public final void setDataModule(IDataModule dataModule) {
		this.dataModule = dataModule;
	}

	public final IDataModule getDataModule() {
		return dataModule;
	}

	/**
	 * Package-private; apart from read, this is the only place the flag is assigned.
	 */
	void setCompressed(boolean b) {
		compressed = b;
	}
	
	private HttpServletRequest httpRequest = null;
	protected String strLoaclCacheKey;

	public void setHttpRequest(HttpServletRequest request){
		httpRequest = request;		
	}
	
	@Override
	public void read(OZDataInputStream is) throws IOException {
		try {
			env.read(is);
			int nType = is.readInt();
			setType(nType);
			switch (type) {
			// read datamodule from server
			case GET_DATAMODULE:
			case GET_APPLICATION_DM:
				// The field order here, compressed then dmType then fetchMode, is the one
				// WriteDMCommon and writeBinary write.
				compressed = is.readBoolean();
				setDmType(is.readInt());
				setFetchMode(is.readInt());
				// Only fetch mode 17 carries a module body; other modes leave dataModule and tmpIn
				// unchanged.
				if (getFetchMode() == 17) {
					if (compressed) {
						cat.debug("Compressed data module");
						// writeBinary gzips a dmType 1 module as a whole and block-wraps any other
						// type, so the reader must pick the same wrapper the writer used.
						if (getDmType() == 1) {
							is = new OZDataInputStream(new GZIPInputStream(is));
						} else
							is = new OZDataInputStream(new BlockInputStream(is));
					}
					dataModule = IDataModuleFactory.GetInstance(getDmType());
					dataModule.Read(is);
					
					// keep the rest of the stream for later use
					ByteArrayOutputStream bOut = new ByteArrayOutputStream();
					// copy reads to the end of the stream, so this consumes everything after the
					// module; with compression on it reads the decompressed bytes.
					copy(is, bOut);
					tmpIn = new ByteArrayInputStream(bOut.toByteArray());
				}
				break;
			// 
			// read parameters from server
			case GET_DEFAULT_PARAMETER: {
				int nSize = is.readInt();
				// this is chunk of error communications
				if (nSize < 0) {
					// A negative count is refused outright; zero gives an empty parameters array.
					throw new IOException("Negative count of OZ parameter");
				}
				ArrayList<Parameter> paramList = new ArrayList<Parameter>();
				int i = 0;
				while (i < nSize) {
					Parameter p = new Parameter();
					p.name = is.readString();
					p.value = is.readString();
					paramList.add(p);
					++i;
				}
				parameters = paramList.toArray(new Parameter[paramList.size()]);
			}
				break;
			case GET_USDM: {
				//read compressed
				if (env.getCPYourVersion() >= 20050126) {
					compressed = is.readBoolean();
					if (compressed)
						is = new OZDataInputStream(new GZIPInputStream(is));

				}
				// This path always builds the module through factory type 1, whatever dmType
				// holds.
				dataModule = IDataModuleFactory.GetInstance(1);
				dataModule.Read(is);
			}
				break;
			case GET_EMPTY_DATAMODULE:// get the listOfAttr
			{
			    int count = is.readInt();
			    if (count < 0) {
			        throw new IOException("Negative count of OZ data set info");
			    }
			    ArrayList<OZDataSetInfo> infoList = new ArrayList<OZDataSetInfo>();
			    for(int i=0; i<count; i++)
			    {
			        String dsName = is.readString();
			        String serviceType = is.readString();
			        boolean use = is.readBoolean();
			        boolean exportable = is.readBoolean();
			        // On the wire maxRowCount comes before the attribute list, while the
			        // OZDataSetInfo constructor takes attrs before maxRowCount.
			        int maxRowCount = is.readInt();
			        OZAttributeList attrs = new OZAttributeList();
			        attrs.read(is);
			        infoList.add(new OZDataSetInfo(dsName, serviceType, use, exportable, attrs, maxRowCount));
			    }
			    dataInfo = infoList.toArray(new OZDataSetInfo[infoList.size()]);
			}
			    break;
			case GET_DM_VERSION: {
				// read the streaming version
				this.dmStreaming = is.readInt();
			}
				break;

			}// end of switch
		} catch (IOException e) {
			cat.error("Error occured during reading Message via network", e);
			throw e;
		}
	}

	/**
	 * Moves bytes in 1024-byte chunks until read returns -1 and returns the total; for 2500 bytes
	 * that is 1024 + 1024 + 452 = 2500. Neither stream is closed.
	 */
	public static int copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int count = 0;
		int rn = 0;
		while ((rn = in.read(buffer)) >= 0) {
			out.write(buffer, 0, rn);
			count += rn;
		}
		return count;
	}

	/**
	 * Writes the same header writeBinary writes for GET_DATAMODULE, from the class name through
	 * the fetch mode, with no module body, and flushes it.
	 */
	public void WriteDMCommon(OZDataOutputStream os) throws IOException {
		os.writeString(getClassName());
		env.write(os);
		os.writeInt(getType());
		os.writeBoolean(compressed);
		os.writeInt(getDmType());
		os.writeInt(getFetchMode());
		os.flush();
	}

	@Override
	public void write(OZDataOutputStream os) throws IOException {
		// SERVICE TYPE BINARY OR XML
		String strServiceType = getServiceType();

		// XML SERVICE
		if (strServiceType.equals("XML")) {
			writeXml(os);
		}
		// BINARY SERVICE
		else {
			writeBinary(os);
		}
		// getDataModule returns null after any write.
		dataModule = null;
	}

	private void writeXml(OZDataOutputStream os) throws IOException {
		OutputStream imOs = null;
		try {
			// XML output goes to the raw underlying stream, outside the OZDataOutputStream
			// framing, and carries no class name or env header.
			imOs = os.getOriginalOutputStream();
			switch (type) {
			case GET_DATAMODULE:
			case GET_APPLICATION_DM:
				// With a servlet request, the ozds.format parameter picks CSV, JSON or XML,
				// compared ignoring case, and any other value writes nothing. Without a request,
				// DataModuleXmlWriter renders the module.
				if(httpRequest!=null)
				{
					String tmpText = OZServlet.getServletParameter(httpRequest, "ozds.format");
					if(tmpText.equalsIgnoreCase("CSV")){
						new CsvDataExporter().export(imOs, dataModule, httpRequest, env.getUser());
					}else if (tmpText.equalsIgnoreCase("JSON")) {
						new JsonDataWriter().write(imOs, dataModule, httpRequest);
					}else if (tmpText.equalsIgnoreCase("XML")) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						new DataServiceXmlWriter().writeResponse(imOs, dataModule, httpRequest);
					}
				}
				// IS NOT SERVICE CALLING
				else
				{
					DataModuleXmlWriter txtRespWriter = new DataModuleXmlWriter();
					txtRespWriter.writeDataModule(imOs, dataModule);
				}
				break;
			}
		} catch (IOException e) {
			cat.error("Error occured in writing Message on network", e);
			throw e;
		} finally {
			// The flush runs even after a failure, and any error it raises is dropped so that the
			// original exception still propagates.
			try {
				if (imOs != null) {
					imOs.flush();
				}
			} catch (Exception e) {
			}
		}
	}

	private void writeBinary(OZDataOutputStream os) throws IOException {
		try {
			os.writeString(getClassName());
			env.write(os);
			os.writeInt(getType());
			switch (type) {
			case GET_DATAMODULE:
			case GET_APPLICATION_DM:
				// The header order must match read: compressed, dmType, fetchMode, then a body
				// only for fetch mode 17.
				os.writeBoolean(compressed);
				os.writeInt(getDmType());
				os.writeInt(getFetchMode());
				if (getFetchMode() == 17)
				{
					if (compressed) {
						if (getDmType() == 1) {
							cat.info("DataModule Compressed");
							// The whole gzip stream is built in memory first; dos.close() finishes
							// the GZIP trailer, so toByteArray must come after it or the reader's
							// GZIPInputStream would get a truncated stream.
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							GZIPOutputStream zos = new GZIPOutputStream(bos);
							OZDataOutputStream dos = new OZDataOutputStream(zos);
							dataModule.Write(dos);
							dos.flush();
							zos.flush();
							dos.close();
							byte[] buffer = bos.toByteArray();
							os.write(buffer, 0, buffer.length);
						} else {
							try {
								// Other dmTypes stream through BlockOutputStream on top of os,
								// matching the BlockInputStream that read uses; finish is called
								// on it before leaving.
								BlockOutputStream blkOut = new BlockOutputStream(os);
								OZDataOutputStream dataOut = new OZDataOutputStream(blkOut);
								dataModule.Write(dataOut);
								blkOut.finish();
							} catch (IOException e) {
								cat.error("can not create ZIP Stream", e);
								throw e;
							}
						}
					} else {
						dataModule.Write(os);
					}
					// Close runs after the body on every fetch mode 17 path, compressed or not.
					dataModule.Close();
					if (invalidCaching)
						dataModule.CleanUp();
				}
				break;
			    
			case GET_USDM:
				// This is the same version gate as in read: older peers get the module
				// uncompressed, with no flag in front.
				if(env.getCPYourVersion() >= 20050126)
				{
					os.writeBoolean(compressed);
					if (compressed) {
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						GZIPOutputStream zos = new GZIPOutputStream(bos);
						OZDataOutputStream dos = new OZDataOutputStream(zos);
						dataModule.Write(dos);
						dos.flush();
						zos.flush();
						dos.close();

						byte[] buffer = bos.toByteArray();
						os.write(buffer, 0, buffer.length);
					} else {
						dataModule.Write(os);
					}
				}
				else
				{
					dataModule.Write(os);	
				}
				dataModule.Close();
				break;
			// 
			// send parameters
			case GET_DEFAULT_PARAMETER: {
				int pSize = parameters.length;
				os.writeInt(pSize);
				int i = 0;
				while (i < pSize) {
					os.writeString(parameters[i].name);
					os.writeString(parameters[i].value);
					++i;
				}
			}
				break;
			// data module for the client side cache
			case GET_USDM2:
				// The cache entry header is the compressed flag, modifiedTime, the cache key and
				// nLoaclCacheLength, written before the module bytes.
				os.writeBoolean(compressed); //compress boolean
				os.writeLong(modifiedTime);
				os.writeString(strLoaclCacheKey);
				os.writeInt(nLoaclCacheLength);
				//write dm to stream for client cache
				if(dataModule==null){
					// With no module, a single 0 follows the header in place of module data.
					os.writeInt(0);	
				} else{
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					if(compressed)
					{
						GZIPOutputStream zos = new GZIPOutputStream(bos);
						OZDataOutputStream dos = new OZDataOutputStream(zos);
						dataModule.Write(dos);
						dos.flush();
						zos.flush();
						dos.close();
						
						byte[] buffer = bos.toByteArray();
					}
					else
					{
						OZDataOutputStream dos = new OZDataOutputStream(bos);
						dataModule.Write(dos);
						dos.close();	
					}
					// The module is serialised into memory, gzip-wrapped or not, and the buffer is
					// handed to writeStream together with nLoaclCacheLength.
					writeStream(os, new ByteArrayInputStream(bos.toByteArray()), nLoaclCacheLength);
					dataModule.Close();
				}
			break;
			    case GET_EMPTY_DATAMODULE:
				{
				    // Null and empty dataInfo both write a count of 0, which read turns into an
				    // empty array.
				    if( dataInfo==null || dataInfo.length==0){
				        os.writeInt(0);
				    }
				    else
				    {
				        os.writeInt(dataInfo.length);
				        for(int i=0; i<dataInfo.length; i++)
				        {
				            os.writeString(dataInfo[i].getDataSetName());
				            os.writeString(dataInfo[i].getDataSetServiceType());
				            os.writeBoolean(dataInfo[i].getUse());
				            os.writeBoolean(dataInfo[i].getExportable());
				            os.writeInt(dataInfo[i].getMaxRowCount());
				            OZDataSetInfo info = dataInfo[i];
				            OZAttributeList attrs = info.getDataSetFields();
				            attrs.write(os);
				        }
				    }
				}
				break;
			case GET_DM_VERSION:
			    os.writeInt(dmStreaming);
			    break;
			}// end of switch
			// One flush covers every case, including types with no body, which send only the
			// header.
			os.flush();

		} catch (IOException e) {
			cat.error("Error occured in writing Message on network", e);
			throw e;
		}
	}

	public String getLoaclCacheKey()
	{
		return strLoaclCacheKey;
	}
	
	public void setLoaclCacheKey(String str)
	{
		strLoaclCacheKey = str;
	}	
	
	/**
	 * Defaults to the creation time in milliseconds and is sent as the cache timestamp for
	 * GET_USDM2.
	 */
	protected long modifiedTime = System.currentTimeMillis();
	public final long getModifiedTime(){
		return this.modifiedTime;
	}
	public final void setModifiedTime(long _modifiedTime){
		this.modifiedTime = _modifiedTime;
	}
	//parameter for writelength
	protected int nLoaclCacheLength = 0;
	public int getLoaclCacheLength()
	{
		return nLoaclCacheLength;
	}
	/**
	 * Set before a GET_USDM2 write; the value is sent in the header and also passed to
	 * writeStream.
	 */
	public void setLoaclCacheLength(int length)
	{
		nLoaclCacheLength = length;
	}
}
