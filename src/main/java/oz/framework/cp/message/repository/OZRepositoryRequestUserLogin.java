/*
 * Handles a user-login request and answers with an OZRepositoryResponseUserLogin whose environment
 * is filled by translateEnv before the per-type work. Types 104 and 105 disable or enable login
 * for sID. Types 106 and 190 report a login flag. Type 176 runs client, license and session steps
 * before the repository login. Type 177 sets only a user ID, and 189 logs out. Repository, server,
 * I/O and policy exceptions are logged and rethrown as OZCPException, so a response is written
 * only when every step succeeds.
 */
package oz.framework.cp.message.repository;

import java.io.IOException;
import java.security.SecureRandom;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.policy.PolicyException;
import oz.framework.policy.SecurityPolicy;
import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.IOZRepositoryUser;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.UserAdapter;
import oz.framework.repositoryex.adapter.impl.OZLoginInfoImpl;
import oz.server.LicenseManager;
import oz.server.ResourceManager;
import oz.server.ServerException;

public class OZRepositoryRequestUserLogin extends OZRepositoryRequestUserLoginCM 
{
    /**
     * One generator shared by all requests, used to draw login session numbers.
     */
    private static final SecureRandom SESSION_RANDOM = new SecureRandom();
	/**
	 * Registered-client check applies to report viewers on a report server
	 * and to application viewers on an application server.
	 */
    private boolean isClientCheckRequired()
    {
        boolean retValue = false;
        // Bit tests on the viewer type: bit 0 (value 1) counts on a report server and bit 4 (value
        // 0x10) on an application server. A viewer type of 0x11 passes either test, while 0x10 on
        // a server with only m_isREPORT set does not.
        if (
            (ResourceManager.m_isREPORT && (this.env.getViewerType() & 1) == 1)
            || (ResourceManager.m_isAPPLICATION && (this.env.getViewerType() & 0x10) == 0x10))
        {
            retValue = true;
        }
        return retValue;
    }

	public void fetchMessage(OZDataOutputStream out, HttpServlet servlet, HttpServletRequest request) throws OZCPException
	{
		try
		{
			cat.debug("Reading Message is successfully completed");
			cat.debug(getTaskID() + "Function Type [" + OZRepositoryRequestUser.getRepositoryTypeName(getType()) + "]");
			SecurityPolicy policy = SecurityPolicy.getInstance();
			OZRepositoryAdapterManager ozRepositoryAdapterManager = OZRepositoryAdapterFactory.getInstance();
			IOZRepository ozRepository = ozRepositoryAdapterManager.getOZRepository();
	
			OZRepositoryResponseUserLogin ozRepositoryResponseUserLogin = new OZRepositoryResponseUserLogin();
			ozRepositoryResponseUserLogin.setType((getType()));
			
			// Runs before the switch, so the per-type changes below (session ID, user ID, client
			// IP) are made on the response environment after it is filled.
			translateEnv(ozRepositoryResponseUserLogin.getEnvironment());
			
			switch (getType())
			{
				case 105 :
				ozRepositoryAdapterManager.getOZRepositoryMultiLoginUser().enableUserLogin(sID);
				break;
	
				case 104 :
				ozRepositoryAdapterManager.getOZRepositoryMultiLoginUser().disableUserLogin(sID);
				break;
	
				case 106 :
				ozRepositoryResponseUserLogin.setCheckLogin(ozRepositoryAdapterManager.getOZRepositoryMultiLoginUser().isLoginEnabled(sID));
				break;
				
				case 190 :
				ozRepositoryResponseUserLogin.setCheckLogin(
					ozRepositoryAdapterManager.getOZRepository().getRepositoryUser().getUserInfo(sID, env.getUser()).isLoggedIn());
				break;
				
				case 176:
                // The client must be registered by MAC address, IP address and disk serial before
                // any license check runs; an unregistered client is stopped here.
                if (this.isClientCheckRequired() && !ResourceManager.getInstance().getClientInfoManager().isClientAllowed(
                    this.env.getMACAddress(), this.env.getIPAddress(), this.env.getHDDSerialNo()))
                {
                    throw new PolicyException(
                        19002000, 
                        "Not Registered Client");
                }
                LicenseManager.checkViewerLicense(env);
				LicenseManager.getLicenseLimits().checkViewerAllowed(env);
				
				ozRepositoryResponseUserLogin.setCheckLogin(true);
				// nextInt(Integer.MAX_VALUE) yields 0 to Integer.MAX_VALUE - 1, so adding 1 gives
				// 1 to Integer.MAX_VALUE: never zero or negative, and no overflow.
				int retvalue = SESSION_RANDOM.nextInt(Integer.MAX_VALUE) + 1; 
					policy.registerSession(retvalue, ozRepositoryResponseUserLogin.getEnvironment());
					ozRepositoryResponseUserLogin.getEnvironment().setSessionID(retvalue);
					
					ozRepositoryResponseUserLogin.getEnvironment().setUserID(OZCompatiblizer.registerUserID(env.getUser()));
					ozRepositoryResponseUserLogin.getEnvironment().setClientIP(getClientIP());
					
					// Built only after session ID, user ID and client IP are set on the response
					// environment, so the repository login gets an environment that already
					// carries them.
					OZLoginInfoImpl loginInfo = new OZLoginInfoImpl(ozRepositoryResponseUserLogin.getEnvironment());
					ozRepository.checkRepositoryLogin(env.getUser(), env.getPasswd(), loginInfo, request, servlet);
				
				IOZRepositoryUser userInfo= ozRepositoryAdapterManager.getOZRepositoryUser();
				// Login is recorded only when the user repository is a UserAdapter; other
				// implementations skip this step.
				if(userInfo instanceof UserAdapter){
					((UserAdapter)userInfo).recordLogin(sID, getClientIP());
				}
				break;
				
				case 177:
				ozRepositoryResponseUserLogin.setCheckLogin(true);
				ozRepositoryResponseUserLogin.getEnvironment().setUserID(OZCompatiblizer.registerUserID(env.getUser()));
					break;

				case 189:
				// The policy session is removed before the repository logout is called.
				policy.removeSession(env);
				OZLoginInfoImpl ozLoginInfoImpl = new OZLoginInfoImpl(env);
					ozRepository.repositoryLogout(sID, env.getUser(), ozLoginInfoImpl, request, servlet);

				break;
				default:
				break;
			}
			// Reached for every type, including ones that fall to default, which still get a
			// response.
			ozRepositoryResponseUserLogin.write(out);
		}
		catch (OZRepositoryException e)
		{
			cat.error("Exception occured during fetching", e);
			// Keeps the repository error code; ServerException below passes only its message, and
			// IOException is mapped to a fixed code.
			throw new OZCPException(e.getErrorCode(), e.getMessage());
		}
		catch(ServerException e)
		{
			cat.error("Exception occured during fetching", e);
			throw new OZCPException(e.getMessage());
		
		}
		catch(IOException ie)
		{
			cat.error("Exception occured during fetching", ie);
			throw new OZCPException(10901000, ie.getMessage());
		}
		catch(PolicyException policyE)
		{
			cat.error("Exception occured during fetching", policyE);
			// Same code as the unregistered-client rejection above, so every PolicyException
			// reaches the caller under that one code.
			throw new OZCPException(19002000, policyE.getMessage());
		}
	}
}
