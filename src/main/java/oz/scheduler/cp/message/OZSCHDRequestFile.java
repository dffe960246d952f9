/*
 * Carries file transfer requests between client and scheduler. A request reads a task information
 * file, a general file or a program file by name, or uploads a program file's bytes. After the
 * base header the wire layout is an int type, the ServerInfo and the file name, plus an int length
 * and the raw bytes for an upload; read and write follow that same order. fetchMessage rejects
 * every type in SVG service mode. Otherwise it calls ClientManager and writes an
 * OZSCHDResponseFile with the version, the type and any bytes fetched.
 */
package oz.scheduler.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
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
 * This class is used for controlling task via calling methods:
 * {@code getTaskInfoFile}, {@code getFile}, 
 * {@code getProgramFile}, or {@code putProgramFile}.
 */
public class OZSCHDRequestFile extends OZSCHDRequestAbstract implements IMessageConst {
	private static final OZLog log = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION+".OZSCHDRequestFile");
    public OZSCHDRequestFile() {
        super();
        setClassName("oz.scheduler.cp.message.OZSCHDRequestFile");
    }

    private String fileName = "";

    private ServerInfo serverInfo;
    private int type;

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public ServerInfo getServerInfo() {
        return this.serverInfo;
    }

    public void setServerInfo(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }


    public String getFileName() {
        return this.fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Upload content, filled by read only for PUT_PROGRAM_FILE; it must be non-null when write
     * sends that type.
     */
    private byte[] bytes;

    public byte[] getBytes() {
        return this.bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public void read(OZDataInputStream in) throws IOException {


        try {
            super.read(in);
            this.type = in.readInt();
            this.serverInfo = new ServerInfo();
            this.serverInfo.read(in);

            switch (type) {
                case PUT_PROGRAM_FILE: // 파일 이름과 파일 내용을 받아 서버에 저장함.
                    fileName = in.readString();
                    // A negative length is rejected before any buffer is made.
                    int length = in.readInt();
                    if (length < 0)
                        throw new IOException("Invalid file length: " + length);
                    // The buffer starts at most 8192 bytes, so a large declared length does not
                    // allocate up front; memory grows only with bytes actually received.
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(length, 8192));
                    byte[] chunk = new byte[8192];
                    int remaining = length;
                    while (remaining > 0) {
                        // read may return fewer bytes than asked, so the loop counts down
                        // remaining. For a length of 20000 with full reads, it takes 8192, 8192
                        // and then 3616 bytes.
                        int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
                        // -1 means the stream ended before the declared length arrived.
                        if (n < 0)
                            throw new EOFException();
                        buffer.write(chunk, 0, n);
                        remaining -= n;
                    }
                    bytes = buffer.toByteArray();
                    break;
                // These three types carry only the file name after ServerInfo.
                case GET_TASKINFOFILE: // 파일 이름만 전달받음.
                case GET_FILE:
                case GET_PROGRAM_FILE:
                    fileName = in.readString();
                    break;
            }
        }
        catch (IOException io) {
            log.error("Error occured during reading Message via network", io);

            throw io;
        }
    }


    @Override
    public void write(OZDataOutputStream out) throws IOException {

        super.write(out);

        out.writeInt(this.type);
        this.serverInfo.write(out);

        switch (type) {
            case GET_TASKINFOFILE: // 파일 이름만 전송함.
            case GET_FILE:
            case GET_PROGRAM_FILE:
                out.writeString(fileName);
                break;
            case PUT_PROGRAM_FILE:  // 파일 이름과 파일 내용을 전송함.
                out.writeString(fileName);
                // The length is written as an int before the raw bytes, matching the length check
                // and chunked read in read.
                out.writeInt(bytes.length);
                out.write(bytes, 0, bytes.length);
                break;
        }

        // Flushes so the whole request, including any uploaded bytes, has been handed to the
        // stream when write returns.
        out.flush();
    }

    @Override
    public void fetchMessage(OZDataOutputStream out) throws SchedulerException {
        try {
            if(OZScheduler.isSVGSERVICE()){
                throw new SchedulerException(270006001, "Scheduler server license does not exist.");
            }
            log.debug("Reading Message is successfully completed");
            OZSCHDResponseFile response = new OZSCHDResponseFile();
            //			set version information.
            response.setVersion(getVersion());
            // The response carries the request's type along with its version.
            response.setType(getType());
            

            ClientManager manager = ClientManager.getInstance();
            log.debug("Function Type ["+OZSCHDRequestAbstract.getTypeName(getType())+"]");
            switch (type) {
                case GET_TASKINFOFILE:
                    response.setBytes(manager.getTaskInfoFile(serverInfo, fileName));
                    break;
                case GET_FILE:
                    response.setBytes(manager.getFile(serverInfo, fileName));
                    break;
                // No bytes are set on the response for an upload.
                case PUT_PROGRAM_FILE: // 전송받은 파일을 서버에 저장함.
                    manager.putProgramFile(serverInfo, fileName, bytes);
                    break;
                case GET_PROGRAM_FILE:
                    response.setBytes(manager.getProgramFile(serverInfo, fileName));
                    break;

            }
            // Types without a case still get a response with only the version and type.
            response.write(out);
            out.flush();

        }
        catch (SchedulerException se) {
            log.error("Exception occured during fetching", se);
            throw se;
        }
        catch (IOException io) {
            // An IOException while writing is rethrown as a SchedulerException with code 20701000.
            log.error("Exception occured during fetching", io);
            throw new SchedulerException(20701000, io.getMessage());
        }
    }
}
