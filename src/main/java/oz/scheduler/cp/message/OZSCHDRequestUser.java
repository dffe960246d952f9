/*
 * Carries a request type and a server's details over the scheduler protocol, and answers the
 * request with a user response. read takes the base fields, then an int type, then a ServerInfo,
 * and write sends them in that same order, so both ends must agree on it. fetchMessage runs on
 * fields that read has filled: it copies the version and type into a new response, and for the
 * login type stores the result of the shared ClientManager's login to the given server. The
 * response is then written and flushed on the given stream.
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

public class OZSCHDRequestUser extends OZSCHDRequestAbstract implements IMessageConst {

	private static final OZLog logger = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".OZSCHDRequestUser");
    private ServerInfo serverInfo;
    private int type;

    public OZSCHDRequestUser() {
        setClassName("oz.scheduler.cp.message.OZSCHDRequestUser");
    }
    
    public ServerInfo getServerInfo() {
		return serverInfo;
	}
	public void setServerInfo(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void read(OZDataInputStream in) throws IOException {
        try {
            super.read(in);
            type = in.readInt();
            // Each read builds a new ServerInfo from the stream, which replaces any object set
            // earlier through setServerInfo.
            serverInfo = new ServerInfo();
            serverInfo.read(in);
            switch (type) {
                case LOGIN_SERVER:
                    break;

            }
        } catch (IOException e) {
            logger.error("Error occured during reading Message via network", e);
            // The failure is logged here and then rethrown unchanged, so the caller still sees it.
            throw e;
        }
    }

    public void write(OZDataOutputStream out) throws IOException {
        super.write(out);
        out.writeInt(type);
        // serverInfo has no null check here, so it must be set before write is called.
        serverInfo.write(out);

        switch (type) {
        }
    }

    public void fetchMessage(OZDataOutputStream out) throws SchedulerException {
        try {
            logger.debug("Reading Message is successfully completed");
            OZSCHDResponseUser resUser = new OZSCHDResponseUser();
            // The response reuses the request's version, and the base write sends the viewer
            // counts only when that version is at least 6552.
            resUser.setVersion(getVersion());
            resUser.setType(getType());

            logger.debug("Function Type [" + OZSCHDRequestAbstract.getTypeName(getType()) + "]");
            ClientManager manager = ClientManager.getInstance();
            switch (type) {
            	//Server에 로그인한다
                case LOGIN_SERVER:
                    boolean logined = manager.loginToServer(getServerInfo());
                    resUser.setIsLogin(logined);
                    
                    break;

            }
            // For a type that matches no case, the response is still written, carrying only the
            // version and type taken from the request.
            resUser.write(out);
            out.flush();
        } catch (SchedulerException e) {
            System.out.println("::::" + e.getMessage());
            logger.error("Exception occured during fetching", e);
            throw e;
        } catch (IOException e) {
            logger.error("Exception occured during fetching", e);
            // I/O failures reach the caller as a SchedulerException with code 20701000 and the
            // original message, so SchedulerException is the only checked exception fetchMessage
            // throws.
            throw new SchedulerException(20701000, e.getMessage());
        }
    }
}
