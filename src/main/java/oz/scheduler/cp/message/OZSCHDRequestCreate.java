/*
 * Carries a request to create a directory on the scheduler server, either a plain directory or a
 * program directory, chosen by type. After the base header the wire layout is an int type, the
 * ServerInfo and the directory string, and read and write keep that order. fetchMessage rejects
 * every type in SVG service mode. Otherwise it calls the matching ClientManager method and writes
 * an OZSCHDResponseCreate that carries the request's version.
 */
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
 * Request class for directory create.
 * createDirectory, createProgramDirectory
 */

public class OZSCHDRequestCreate extends OZSCHDRequestAbstract implements IMessageConst {
	private static final OZLog log = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION+".OZSCHDRequestCreate");	
    public OZSCHDRequestCreate() {
        super();
        setClassName("oz.scheduler.cp.message.OZSCHDRequestCreate");
    }

    private ServerInfo serverInfo;

    /**
     * Gets a server information stored in {@code ServerInfo} object.
     *
     * @return a {@code ServerInfo} object that represents
     * a server information
     */
    public ServerInfo getServerInfo() {
        return this.serverInfo;
    }

    /**
     * Sets a server information stored in {@code ServerInfo} object.
     *
     * @param serverInfo a {@code ServerInfo} object that represents
     *                   a server information
     */
    public void setServerInfo(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    /**
     * Directory name passed to ClientManager; it stays empty unless read or setDirectory sets it.
     */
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

    @Override
    public void read(OZDataInputStream in) throws IOException {


        try {
            super.read(in);

            // Field order must match write: type, ServerInfo, directory.
            this.type = in.readInt();
            this.serverInfo = new ServerInfo();
            this.serverInfo.read(in);
            this.directory = in.readString();

        }
        catch (IOException io) {
            // Logged and rethrown unchanged; readMe turns it into a SchedulerException.
            log.error("Error occured during reading Message via network", io);
            throw io;
        }
    }

    @Override
    public void write(OZDataOutputStream out) throws IOException {

        // This write does not flush out itself.
        super.write(out);
        out.writeInt(this.type);
        this.serverInfo.write(out);
        out.writeString(this.directory);

    }

    @Override
    public void fetchMessage(OZDataOutputStream out) throws SchedulerException {
        try {
            OZSCHDResponseCreate response = new OZSCHDResponseCreate();
            //			set version information.

            response.setVersion(getVersion());
            // The license check rejects both directory types in SVG service mode with code
            // 270006001.
            if(OZScheduler.isSVGSERVICE()){
                throw new SchedulerException(270006001, "Scheduler server license does not exist.");
            }
            ClientManager manager = ClientManager.getInstance();
            log.debug("Function Type [" + OZSCHDRequestAbstract.getTypeName(getType()) + "]");
            // A type other than the two directory constants creates nothing but still gets a
            // response written.
            switch (type) {
                case CREAT_DIRECTORY:
                    manager.createDirectory(this.serverInfo, directory);
                    break;
                case CREAT_PROGRAM_DIRECTORY:
                    manager.createProgramDirectory(this.serverInfo, directory);
                    break;


            }

            // The response is written only after the manager call returns. If that call throws,
            // the SchedulerException is logged and passed on, and no response is written here.
            response.write(out);
            out.flush();

        }
        catch (SchedulerException se) {
            log.error("Exception occured during fetching", se);
            throw se;
        }
        catch (IOException io) {
            log.error("Exception occured during fetching", io);
            throw new SchedulerException(20701000, io.getMessage());
        }
    }
}
