/*
 * Request to stop or restart the scheduler. Its wire layout is the base header, the type, a
 * ServerInfo, and, only for SCHEDULER_STOP, one boolean forcyStop; read and write keep that order.
 * fetchMessage hands the ServerInfo to the object returned by ClientManager.getInstance(), adding
 * the flag when stopping.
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
import oz.version.OZSCHEDULERVER;

public class OZSCHDRequestStopScheduler extends OZSCHDRequestAbstract implements IMessageConst {
    /** STATIC ATTRIBUTES **********************************************************************************************/
    private static final OZLog logger = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".OZSCHDRequestStopScheduler");

    /** CONSTRUCTOR ****************************************************************************************************/
    public OZSCHDRequestStopScheduler() {
        setClassName("oz.scheduler.cp.message.OZSCHDRequestStopScheduler");
    }

    /** GET-SET FOR ATTRIBUTES *****************************************************************************************/
    public ServerInfo getServerInfo() {
        return this.serverInfo;
    }

    public void setServerInfo(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    public boolean getForcyStop() {
        return this.forcyStop;
    }

    public void setForcyStop(boolean forcyStop) {
        this.forcyStop = forcyStop;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    private ServerInfo serverInfo;
    /**
     * Read, written and used only for SCHEDULER_STOP, where it is passed unchanged to
     * stopScheduler.
     */
    private boolean forcyStop;
    /**
     * fetchMessage acts on SCHEDULER_STOP and SCHEDULER_RESTART; for any other value it takes no
     * action.
     */
    private int type;

    /** READ/WRITE *****************************************************************************************************/
    @Override
    public void read(OZDataInputStream stream) throws IOException {
        try {
            super.read(stream);
            this.type = stream.readInt();
            // A new ServerInfo is made on each read and then reads its own fields from the stream.
            this.serverInfo = new ServerInfo();
            this.serverInfo.read(stream);
            switch (this.type) {
                case SCHEDULER_STOP:
                    // The flag follows the ServerInfo, so read and write must keep it in this
                    // position.
                    this.forcyStop = stream.readBoolean();
                    break;
                default:
                    break;
            }
        } catch (IOException ie) {
            // Failures are logged and rethrown unchanged.
            logger.error("Error occured during reading Message via network", ie);
            throw ie;
        }
    }

    @Override
    public void write(OZDataOutputStream stream) throws IOException {
        super.write(stream);
        stream.writeInt(this.type);
        // serverInfo must be set before write is called, or this throws NullPointerException.
        this.serverInfo.write(stream);
        switch (this.type) {
            case SCHEDULER_STOP:
                stream.writeBoolean(this.forcyStop);
                break;
            default:
                break;
        }
    }

    @Override
    public void fetchMessage(OZDataOutputStream stream) throws SchedulerException {
        // Only SchedulerException from the ClientManager calls is caught here; it is logged and
        // rethrown as it is.
        try {
            logger.debug("Reading Message is successfully completed");
            ClientManager clientManager = ClientManager.getInstance();
            switch (this.type) {
                case SCHEDULER_STOP:
                    logger.debug("Function Type [STOP SCHEDULER]");
                    // The ServerInfo and the flag are passed exactly as read from the stream.
                    clientManager.stopScheduler(this.serverInfo, this.forcyStop);
                    break;
                case SCHEDULER_RESTART:
                    logger.debug("Function Type [RESTART SCHEDULER]");
                    // Restart passes only the ServerInfo, because read never reads forcyStop for
                    // this type.
                    clientManager.restartScheduler(this.serverInfo);
                    break;
                default:
                    break;
            }
        } catch (SchedulerException ie) {
            logger.error("Exception occured during fetching", ie);
            throw ie;
        }
    }
}
