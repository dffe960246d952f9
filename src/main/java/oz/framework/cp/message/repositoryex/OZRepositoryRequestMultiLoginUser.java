/*
 * Carries a request to disable, enable or check one user's login between client and server. write
 * sends the class name, environment, type int and, for the three known types, the user ID; read
 * takes the environment, type and user ID in that same order, so both switches must stay in step.
 * On the server, fetchMessage gets the repository's multi-login handler and runs the action named
 * by type. It then writes an OZRepositoryResponseMultiLoginUser with the same type and
 * environment. Repository errors reach the caller as OZCPException carrying the repository's own
 * error code.
 */
package oz.framework.cp.message.repositoryex;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.log.OZLogManager;
import oz.framework.policy.SecurityPolicy;
import oz.framework.repositoryex.IOZRepositoryMultiLoginUser;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.rdb.RdbUserAdminAdapter;
import oz.version.OZSERVERFRAMEWORKVER;

public class OZRepositoryRequestMultiLoginUser extends OZCPRequestAbstract {

	protected static final OZLog cat = OZLogManager
			.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".OZRepositoryRequestMultiLoginUser");

	/**
	 * User whose login is targeted; filled by read for all three types and sent as the only
	 * payload after the type.
	 */
	private String uID;

	public OZRepositoryRequestMultiLoginUser() {
		super();

		setClassName("oz.framework.cp.message.repositoryex.OZRepositoryRequestMultiLoginUser");
	}

	public void setuID(String uID) {
		this.uID = uID;
	}
	public String getuID() {
		return uID;
	}
	/**
	 * Reads the environment, then the type, then the user ID when the type is one of the three
	 * login actions; any other type leaves uID unchanged.
	 */
	@Override
	public void read(OZDataInputStream in) throws IOException {
		try{
			env.read(in);
			setType(in.readInt());

			switch(type){
			case IOZRepositoryMultiLoginUser.ACCESS_DISABLE_USER_LOGIN :
			case IOZRepositoryMultiLoginUser.ACCESS_ENABLE_USER_LOGIN :
			case IOZRepositoryMultiLoginUser.ACCESS_IS_LOGIN_ENABLED :
				uID = in.readString();
				// Only the user ID is recorded in serviceParameter, giving the request a short
				// parameter summary.
				serviceParameter.append("uID="+uID);
				break;
			}
		} catch(IOException ioe){
			cat.error("Error occured during reading Message via network", ioe);
			throw ioe;
		}
	}

	/**
	 * Mirrors read but first writes the class name, so the stream starts with the class name, then
	 * the environment, type and optional user ID.
	 */
	@Override
	public void write(OZDataOutputStream out) throws IOException {
		try{
			out.writeString(getClassName());
			env.write(out);
			out.writeInt(getType());

			switch(type){
			case IOZRepositoryMultiLoginUser.ACCESS_DISABLE_USER_LOGIN :
			case IOZRepositoryMultiLoginUser.ACCESS_ENABLE_USER_LOGIN :
			case IOZRepositoryMultiLoginUser.ACCESS_IS_LOGIN_ENABLED :
				out.writeString(uID);
				break;
			}

			// Flushing here pushes the whole message out before the caller goes on.
			out.flush();
		} catch(IOException ioe){
			cat.error("Error occured in writing Message on network", ioe);
			throw ioe;
		}
	}


	/**
	 * Runs the requested login action against the configured repository and writes the reply to
	 * out; nothing is written if an exception is thrown first.
	 */
	@Override
	public void fetchMessage(OZDataOutputStream out, HttpServlet servlet,
			HttpServletRequest req) throws OZCPException{

		try{
			cat.debug("Reading Message is successfully completed");

			IOZRepositoryMultiLoginUser repoMultiUser = OZRepositoryAdapterFactory.getInstance().getOZRepository().getRepositoryMultiLoginUser();
			OZRepositoryResponseMultiLoginUser response = new OZRepositoryResponseMultiLoginUser();
			if(cat.isDebugEnabled()){
				cat.debug("Function Type ["+SecurityPolicy.getInstance().findConstantName(IOZRepositoryMultiLoginUser.class, getType())+"]");
			}
			// The response echoes the request type so the reader on the other side picks the
			// matching switch branch.
			response.setType(getType());
			translateEnv(response.getEnvironment());

			switch(getType()){
			case IOZRepositoryMultiLoginUser.ACCESS_DISABLE_USER_LOGIN:
				// A relational user-admin adapter first checks rights with isGroupAdmin(sID, uID);
				// other repositories apply the change with no such check.
				if(repoMultiUser instanceof RdbUserAdminAdapter ){
					if(((RdbUserAdminAdapter)repoMultiUser).isGroupAdmin(sID, uID)){
						repoMultiUser.disableUserLogin(uID);
					} else {
						String errorMsg = "To change the user group GROUPADMIN or ADMIN privileges must";
						// Thrown inside the try, so the catch below turns it into an OZCPException
						// that keeps code 10702002.
						throw new OZRepositoryException(10702002, errorMsg);
					}
				}else {
					repoMultiUser.disableUserLogin(uID);
				}
				break;
			case IOZRepositoryMultiLoginUser.ACCESS_ENABLE_USER_LOGIN:
				if(repoMultiUser instanceof RdbUserAdminAdapter ){
					if(((RdbUserAdminAdapter)repoMultiUser).isGroupAdmin(sID, uID)){
						repoMultiUser.enableUserLogin(uID);
					} else {
						String errorMsg = "To change the user group GROUPADMIN or ADMIN privileges must";
						throw new OZRepositoryException(10702002, errorMsg);
					}
				}else {
					repoMultiUser.enableUserLogin(uID);
				}
				break;
			case IOZRepositoryMultiLoginUser.ACCESS_IS_LOGIN_ENABLED:
				// Only this type fills a result in the response; the enable and disable branches
				// send back just the type and environment.
				response.setLoginable(repoMultiUser.isLoginEnabled(uID));
				break;
			}

			response.write(out);

		} catch(IOException ioe){
			cat.error("IOException occured during fetching", ioe);
			// I/O failures are reported under code 10901000 with the original message.
			throw new OZCPException(10901000, ioe.getMessage());
		} catch(OZRepositoryException ozre){
			cat.error("OZRepositoryException occured during fetching", ozre);
			throw new OZCPException(ozre.getErrorCode(), ozre.getMessage());
		}

	}
}
