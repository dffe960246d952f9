/*
 * Returns server status data, picking the body by numeric type code: version details, handler
 * count, memory status, log bytes, license modules, system properties, a thread dump or a license
 * error. write sends class name, environment and type, then the body; read starts at the
 * environment and rebuilds the matching field. For version data both sides choose the extended or
 * plain format from the peer version held in the environment, so they agree as long as that value
 * matches on each end.
 */
package oz.framework.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.license.LicenseHolder;
import oz.framework.log.OZLogManager;
import oz.server.monitor.MemoryStatus;
import oz.server.monitor.Versions;
import oz.system2.LicenseInfo;
import oz.util.OZAttributeList;
import oz.version.OZSERVERFRAMEWORKVER;

public class FrameworkResponseServerInfo extends OZCPResponseAbstract implements OZFrameworkConst {

	/** Logging관련 **/
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION+".FrameworkResponseServerInfo");
	
	protected int				type;
	protected Versions			versionInfo;
	protected int				handlerCount;
	protected MemoryStatus		memoryInfo;
	/**
	 * Raw log bytes, sent as a length followed by that many bytes.
	 */
	protected byte[]			logContent;
	protected OZAttributeList	systemProperty;
	protected String			threadDumpLog;
	protected String 			licenseError;
	
	public FrameworkResponseServerInfo() {
		setClassName("oz.framework.cp.message.FrameworkResponseServerInfo");
	}

	public Versions getVersion() {
		return versionInfo;
	}
	
	public void setVersion(Versions versionInfo) {
		this.versionInfo = versionInfo;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getHandlerCount() {
		return handlerCount;
	}
	
	public void setHandlerCount(int handlerCount) {
		this.handlerCount = handlerCount;
	}

	/**
	 * 
	 * @return MemoryStatus
	 */
	public MemoryStatus getMemoryInfo() {
		return memoryInfo;
	}
	
	public void setMemoryInfo(MemoryStatus memoryInfo) {
		this.memoryInfo = memoryInfo;
	}

	public byte[] getLogContent() {
		return logContent;
	}
	
	public void setLogContent(byte[] logContent) {
		this.logContent = logContent;
	}

	public OZAttributeList getSystemProperty() {
		return systemProperty;
	}
	
	public void setSystemProperty(OZAttributeList systemProperty) {
		this.systemProperty = systemProperty;
	}
	
	/**
	 * 
	 * @return String thread dump
	 */
	public String getThreadDump() {
		return threadDumpLog;
	}
	
	public void setThreadDump(String threadDumpLog) {
		this.threadDumpLog = threadDumpLog;
	}
	
	public String getLicenseError() {
		return licenseError;
	}
	
	public void setLicenseError(String licenseError) {
		this.licenseError = licenseError;
	}
	
	@Override
	public void read(OZDataInputStream in) throws IOException {
		try {				
			env.read(in);			
			this.setType( in.readInt() );
			switch( type ) {
				case 411 :
					versionInfo = new Versions();
					// Peer versions at or above this threshold use the extended version format and
					// older ones the plain format; write makes the same choice.
					if(this.getEnvironment().getCPYourVersion() >= 20101020)versionInfo.readex(in);
					else versionInfo.read(in);
					break;
				case 414 :
					handlerCount = in.readInt();
					break;
				case 413 :
					memoryInfo = new MemoryStatus();
					memoryInfo.read(in);
					break;
				case 419 :
					// The length is read first and handed to readBytes, so a negative value
					// reaches its check.
					logContent = readBytes(in, in.readInt());
					break;
				case 432 :
					systemProperty = new OZAttributeList();
					systemProperty.read(in);
					break;
				case 433:
					threadDumpLog = in.readString();
					break;
				
				case 434:
					licenseError = in.readString();
					break;
				default :
				}		
		} catch (IOException ex) {
			// Errors are logged here and rethrown to the caller.
			cat.error("Error occured during reading Message via network", ex);
			throw ex;
		}
	}

	/**
	 * Reads exactly length bytes in pieces of at most 8192, so a large declared length does not
	 * allocate its full size before data arrives. Example: 20000 reads 8192, 8192, then a
	 * 3616-byte piece; 0 returns an empty array without reading; a negative length throws.
	 */
	private static byte[] readBytes(OZDataInputStream in, int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid content length: " + length);
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] chunk = new byte[Math.min(length, 8192)];
		int remaining = length;
		while (remaining > 0) {
			// The last partial piece gets its own array because each pass counts the full chunk
			// length as read, relying on readFully to fill it.
			if (remaining < chunk.length) {
				chunk = new byte[remaining];
			}
			in.readFully(chunk);
			buf.write(chunk, 0, chunk.length);
			remaining -= chunk.length;
		}
		return buf.toByteArray();
	}

	@Override
	public void write(OZDataOutputStream out) throws IOException {
		try {
			out.writeString(this.getClassName());
			env.write(out);
			out.writeInt(getType());
			
			switch( type ) {
				case 411 :
					if(this.getEnvironment().getCPYourVersion() >= 20101020)versionInfo.writeex(out);
					else versionInfo.write(out);
					break;
				case 413 :
					memoryInfo.write(out);
					break;
				case 414 :
					out.writeInt( handlerCount );
					break;
				case 419 :
					// Length first, which is what readBytes expects on the other side.
					out.writeInt( logContent.length );
					out.write( logContent );
					break;
				case 431 :
					// License data comes from the holder at write time, not from a field; the
					// module count goes first and each module writes itself given the total and
					// its index.
					LicenseInfo licenseInfos[] = LicenseHolder.getLicenseModules();
					out.writeInt( licenseInfos.length );
					for(int i=0;i<licenseInfos.length;i++){
						licenseInfos[i].writeTo(out,licenseInfos.length,i);
					}
					break;
				case 432 :
					systemProperty.write(out);
					break;
				case 433:
					out.writeString( threadDumpLog );
					break;
				case 434:
					out.writeString( licenseError );
					break;
					
			}		
			out.flush();
		} catch (IOException ex) {
			cat.error("Error occured in writing Message on network", ex);
			throw ex;
		}
	}		
}
