/*
 * Serves password requests. Type 102 checks a user's password and puts the result in the response.
 * Type 103 changes the password. Any other type is answered with only the type and the response
 * environment. Repository, server and I/O failures are logged and rethrown as OZCPException, and
 * then no response is written.
 */
package oz.framework.cp.message.repository;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.server.ServerException;

public class OZRepositoryRequestUserPwd extends OZRepositoryRequestUserPwdCM 
{
	public void fetchMessage(OZDataOutputStream out, HttpServlet servlet, HttpServletRequest request) throws OZCPException
	{
		try
		{
			cat.debug("Reading Message is successfully completed");
			OZRepositoryResponseUserPwd ozRepositoryResponseUserPwd = new OZRepositoryResponseUserPwd();
			cat.debug("Function Type [" + OZRepositoryRequestUser.getRepositoryTypeName(getType()) + "]");
			OZRepositoryAdapterManager ozRepositoryAdapterManager = OZRepositoryAdapterFactory.getInstance();

			ozRepositoryResponseUserPwd.setType((getType()));
			translateEnv(ozRepositoryResponseUserPwd.getEnvironment());
	
			switch (getType())
			{
				case 102 :
				// The numeric user ID from the request is converted through OZCompatiblizer before
				// the repository call.
				ozRepositoryResponseUserPwd.setCheckPwd (ozRepositoryAdapterManager.getOZRepositoryUser().checkUserPwd(sID,
						   	 OZCompatiblizer.getUserID(getUserId()), this.getPassword()));

				break;

				case 103 :
                // env.getPasswd() is passed as the caller's current password and getPassword() as
                // the new one.
                ozRepositoryAdapterManager.getOZRepositoryUser().modifyUserPwd(sID,
                    OZCompatiblizer.getUserID(getUserId()), env.getPasswd(), this.getPassword());
                // Compares the unconverted request user ID; when the caller changed its own
                // password, the returned environment carries the new one.
                if (ozRepositoryResponseUserPwd.getEnvironment().getUserID() == this.getUserId())
                {
                    ozRepositoryResponseUserPwd.getEnvironment().setPasswd(this.getPassword());
                }
				break;
				default:
				break;
			}
			ozRepositoryResponseUserPwd.write(out);
		}
		catch(OZRepositoryException e)
		{
			cat.error("Exception occured during fetching", e);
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
	}
}
