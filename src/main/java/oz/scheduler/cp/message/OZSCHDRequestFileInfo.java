package oz.scheduler.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.cp.ClientManager;
import oz.scheduler.cp.IMessageConst;
import oz.scheduler.main.OZScheduler;
import oz.version.OZSCHEDULERVER;

/**
 * Request class for file information.
 * getFileList, getProgramFileList
 */

public class OZSCHDRequestFileInfo extends OZSCHDRequestAbstract implements IMessageConst {
	private static final OZLog log = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION+".OZSCHDRequestFileInfo");
    public OZSCHDRequestFileInfo() {
        super();
        setClassName("oz.scheduler.cp.message.OZSCHDRequestFileInfo");
    }

    private ServerInfo serverInfo;

    /**
     * Gets a {@code ServerInfo} object that represents
     * a server information.
     *
     * @return a {@code ServerInfo} object that represents
     * a server information
     */
    public ServerInfo getServerInfo() {
        return this.serverInfo;
    }

    /**
     * Sets a {@code ServerInfo} object that represents
     * a server information.
     *
     * @param serverInfo a {@code ServerInfo} object that represents
     *                   a server information
     */
    public void setServerInfo(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    private String directory = "";

    public String getDirectory() {
        return this.directory;
    }

    public void setDirectory(String dirName) {
        this.directory = dirName;
    }

    private int type;


    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
	 * @throws      IOException  if the stream has been closed or there 
	 * 			was an I/O error reading from the stream
	 */
	@Override
	public void read(OZDataInputStream in) throws IOException {


		try {
            super.read(in);

            // Layout is header, type, ServerInfo, then directory for every type; write() keeps the
            // same order.
            this.type = in.readInt();
            this.serverInfo = new ServerInfo();
            this.serverInfo.read(in);
            this.directory = in.readString();
            
		}
		catch (IOException io) {
            // Logged and rethrown unchanged so readMe() can wrap it.
            log.error("Error occured during reading Message via network", io);

			throw io;
		}
	}

	/**
	 * 필드값들을 네트워크를 통하여 OZDataOutputStream
     * 에 write 함.
	 */
    @Override
    public void write(OZDataOutputStream out) throws IOException {

		super.write(out);
		
        out.writeInt(this.type);
        this.serverInfo.write(out);
       
        out.writeString(this.directory);

        // Flushes so the request leaves as one unit after its last field.
        out.flush();
        
	}

    @Override
    public void fetchMessage(OZDataOutputStream out) throws SchedulerException {
		try {
            // Checked before any response is written, so a rejected request sends nothing back.
            if(OZScheduler.isSVGSERVICE()){
                throw new SchedulerException(270006001, "Scheduler server license does not exist.");
            }
            log.debug("Reading Message is successfully completed");
            OZSCHDResponseFileInfo response = new OZSCHDResponseFileInfo();
//			set version information.

            response.setVersion(getVersion());
            ClientManager manager = ClientManager.getInstance();
            log.debug("Function Type ["+OZSCHDRequestAbstract.getTypeName(getType())+"]");
            // Any other type leaves the file info unset but still writes a response.
            switch (type) {
                case GET_FILELIST:  // 서버의 목록을 가져옴.
                    response.setFileInfo(manager.getFileList(this.serverInfo, directory));
                    break;
                case GET_PROGRAM_FILELIST:  // 서버의 프로그램 파일 목록을 가져옴.
                	response.setFileInfo(manager.getProgramFileList(this.serverInfo, directory));
                	break;
            	
                	
            }

            // Written only after the listing returns; a failure there skips the response.
            response.write(out);
			out.flush();

		}
        catch (SchedulerException se) {
            log.error("Exception occured during fetching", se);
            throw se;
        }
        catch (IOException io) {
            log.error("Exception occured during fetching", io);
            // IOException becomes code 20701000 carrying only its message; SchedulerException
            // passes through unchanged.
            throw new SchedulerException(20701000, io.getMessage());
		}
	}
}
