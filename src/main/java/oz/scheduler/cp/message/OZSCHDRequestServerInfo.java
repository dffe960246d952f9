/*
 * Request that carries a type code and a ServerInfo and, when handled, answers with an
 * OZSCHDResponseServerInfo echoing the request's version and type. read and write share one
 * layout: the base header, the type, then the ServerInfo's own fields. The switches on type have
 * only a default branch, so every type code gets this same layout and this same answer.
 */
package oz.scheduler.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.cp.IMessageConst;
import oz.version.OZSCHEDULERVER;

public class OZSCHDRequestServerInfo extends OZSCHDRequestAbstract implements IMessageConst {
    /** STATIC ATTRIBUTES **********************************************************************************************/
    private static final OZLog logger = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".OZSCHDRequestServerInfo");

    /** CONSTRUCTORS ***************************************************************************************************/
    public OZSCHDRequestServerInfo() {
        setClassName("oz.scheduler.cp.message.OZSCHDRequestServerInfo");
    }

    /** GET-SET FOR ATTRIBUTES *****************************************************************************************/
    public ServerInfo getServerInfo() {
        return this.serverInfo;
    }

    public void setServerInfo(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    /** ATTRIBUTES *****************************************************************************************************/
    private ServerInfo serverInfo;
    private String taskId = "";
    private int type;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** READ/WRITE *****************************************************************************************************/
    @Override
    public void read(OZDataInputStream stream) throws IOException {
        try {
            // The base header must come first, matching write, before the type can be read.
            super.read(stream);
            this.type = stream.readInt();
            // A new ServerInfo is made on each read, so nothing from an earlier read is carried
            // into this one.
            this.serverInfo = new ServerInfo();
            this.serverInfo.read(stream);
            switch (this.type) {
                default:
                    break;
            }
        } catch (IOException ie) {
            logger.error("Error occured during reading Message via network", ie);
            throw ie;
        }
    }

    @Override
    public void write(OZDataOutputStream stream) throws IOException {
        try {
            super.write(stream);
            stream.writeInt(this.type);
            // Written right after the type, in the position read expects it.
            this.serverInfo.write(stream);
            switch (this.type) {
                default:
                    // This is the only flush in write, so the header, type and ServerInfo go out
                    // together.
                    stream.flush();
                    break;
            }
        } catch (IOException ie) {
            logger.error("Error occured in writing Message on network", ie);
            throw ie;
        }
    }

    @Override
    public void fetchMessage(OZDataOutputStream stream) throws SchedulerException {
        // Any exception, IOException included, is logged and turned into a SchedulerException
        // carrying its message.
        try {
            logger.debug("Reading Message is successfully completed");
            OZSCHDResponseServerInfo resServerInfo = new OZSCHDResponseServerInfo();
            resServerInfo.setVersion(this.getVersion());
            resServerInfo.setType(this.getType());
            logger.debug("Function Type [" + getTypeName(this.getType()) + "]");
            switch (this.type) {
                default:
                    // Every type takes this branch: the response is written and then flushed on
                    // the given stream.
                    resServerInfo.write(stream);
                    stream.flush();
                    break;
            }
        } catch (Exception e) {
            logger.error("Exception occured during fetching", e);
            throw new SchedulerException(20701000, e.getMessage());
        }
    }
}
