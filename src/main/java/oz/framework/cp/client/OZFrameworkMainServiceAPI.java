/*
 * Client calls for controlling a remote server process: garbage collection, stop, restart, handler
 * count, thread dump, ping and an init request. Each call follows the inherited channel pattern of
 * connect, setUserInMessage, set a request type, sendMessage, optionally receiveMessage, and
 * release in a finally block that ignores release errors. stop and restart send their request and
 * release without reading any reply, while the other calls read one FrameworkResponseServerInfo.
 */
package oz.framework.cp.client;

import java.io.IOException;

import oz.framework.cp.OZCPException;
import oz.framework.cp.message.FrameworkRequestServerInfoCM;
import oz.framework.cp.message.FrameworkRequestStopCM;
import oz.framework.cp.message.FrameworkResponseServerInfo;
import oz.framework.cp.message.OZFrameworkConst;

public class OZFrameworkMainServiceAPI extends OZAPIChannel implements OZFrameworkConst{

	public OZFrameworkMainServiceAPI(String ip,int port,String id,String pwd,boolean isRenewable) throws OZCPException{
		super(ip,port,id,pwd,isRenewable);
	}

	public OZFrameworkMainServiceAPI(String ip,int port,String id,String pwd,boolean isRenewable,boolean isTCP) throws OZCPException{
		super(ip,port,id,pwd,isRenewable,isTCP);
	}
    
    public OZFrameworkMainServiceAPI(String url,String id,String pwd,boolean isRenewable) throws OZCPException{
		super(url,id,pwd,isRenewable);
	}

    public OZFrameworkMainServiceAPI(String url,String id,String pwd,boolean isRenewable,boolean isTCP) throws OZCPException{
		super(url,id,pwd,isRenewable,isTCP);
	}

	
	/**
	 * Garbage collection.
	 */
	public void garbageCollect() throws OZCPException {
		FrameworkRequestServerInfoCM s = new FrameworkRequestServerInfoCM();
		FrameworkResponseServerInfo r = null;

		try {
			try {
                connect();
                setUserInMessage(s);
				s.setType(GARBAGE_COLLECT);
								
                sendMessage(s);
				// The reply is read but its contents are not used.
				r = (FrameworkResponseServerInfo) receiveMessage();
			} catch (IOException e) {
                throw new OZCPException(e.getMessage());
			}
		} finally {
			try {this.release(); } catch (IOException e) {}
		}
	}

	/**
	 * Server Stop.
	 */	
	public void stop(boolean isForce) throws OZCPException {
		FrameworkRequestStopCM s = new FrameworkRequestStopCM();
		try {
            connect();
            setUserInMessage(s);

			s.setType(SERVER_STOP);
			// isForce is carried in the request as given; no reply is read before release, so
			// returning does not show that the server has stopped.
			s.setForce(isForce);
			
            sendMessage(s);
		} catch (IOException e) {
            throw new OZCPException(e.getMessage());
		} finally {
			try {this.release(); } catch (IOException e) {}
		}
	}

	/**
	 * OZD Restart.
	 */	
	public void restart() throws OZCPException {
		FrameworkRequestStopCM s = new FrameworkRequestStopCM();
		try {
            connect();
            setUserInMessage(s);
			s.setType(SERVER_RESTART);
			
            // As with stop, only the request is sent; no reply is read.
            sendMessage(s);
		} catch (IOException e) {
            throw new OZCPException(e.getMessage());
		} finally {
			try {this.release(); } catch (IOException e) {}
		}
	}

	/**
	 * Get the active handler count
	 */
	public int getHandlerCount() throws OZCPException {
		FrameworkRequestServerInfoCM s = new FrameworkRequestServerInfoCM();
		FrameworkResponseServerInfo r = null;
		int count = 0;		
		
		try {
            connect();
            setUserInMessage(s);
			s.setType(GET_HANDLER_COUNT);
			
            sendMessage(s);
			r = (FrameworkResponseServerInfo) receiveMessage();
			// The count comes straight from the reply object.
			return r.getHandlerCount();
		} catch (IOException e) {
            throw new OZCPException(e.getMessage());
		} finally {
			try {this.release(); } catch (IOException e) {}
		}
	}

	/**
	 * Ping
	 */
	@Override
	public boolean ping() {
		// Delegates to the inherited ping unchanged.
		return super.ping();
	}
    
	/**
	 * Thread Dump
	 */
	public String getThreadDump() {
		FrameworkRequestServerInfoCM s = new FrameworkRequestServerInfoCM();
		FrameworkResponseServerInfo r = null;

		// The catch below is on Throwable, so Errors and cast failures are swallowed as well, and
		// this method declares no checked exception.
		try
        {
            connect();
            setUserInMessage(s);
			s.setType(GET_THREAD_DUMP);
            sendMessage(s);
			r = (FrameworkResponseServerInfo) receiveMessage();
			return r.getThreadDump();
		}
		catch (Throwable e) {
			// any failure yields null
		}

        finally {
            try {this.release(); } catch (IOException e) {}
		}
        return null;
	}
    public void initMaxClient() throws OZCPException
    {
        try
        {
            FrameworkRequestServerInfoCM s=new FrameworkRequestServerInfoCM();
            FrameworkResponseServerInfo r=null;

            connect();
            setUserInMessage(s);

            // The request type is given as the literal 1802; the reply is read and discarded, and
            // any Throwable is wrapped as OZCPException.
            s.setType(1802);
            sendMessage(s);
            r=(FrameworkResponseServerInfo) receiveMessage();
        }
        catch (Throwable e) {
            throw new OZCPException(e.getMessage());
        }
        finally {
            try {this.release(); } catch (IOException e) {}
        }
    }

}
