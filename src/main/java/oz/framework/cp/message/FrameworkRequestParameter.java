/*
 * Serves requests for the parameter list of a repository item. read() parses the item name, item
 * type and category for four request types. fetchMessage loads the item from the repository and
 * reads its file header. For OZR items it collects the form parameters, then the parameters of
 * every ODI the report lists, each with a name prefix. ODI items return their parameters as
 * loaded. The FX framework URL types keep one parameter per run of the same fx item name and copy
 * its URL and charset. The response is written to the stream, and IO, repository and bind failures
 * are rethrown as OZCPException.
 */
package oz.framework.cp.message;

import com.ralreto.file.OZCommonFileHeader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.dm.OZBindException;
import oz.dm.Parameter;
import oz.dm.meta.UserParameterLoader;
import oz.dm.meta.UserParameterLoaderFactory;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.odm.OdiEntry;
import oz.framework.odm.OdiListLoader;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;

/**
 * Parameter서비스를 위해 클라이언트에서 사용자의 요청을 받아 서버로 보내는 client 클래스
 * FrameworkRequestParameterCM을 상속받아 아이템의 파라미터 목록을 조합하는 역할을 함
 */
public class FrameworkRequestParameter extends FrameworkRequestParameterCM{
	
	public FrameworkRequestParameter(){super();}
	
	/**
	 * InputStream으로부터 정보를 읽어와 type에 해당하는 방식으로 객체를 생성시켜 주는 메소드
	 * 
	 * @param instream OZDataInputStream
	 * @exception IOException  에러를 발생시킴
	 */
	@Override
	public void read(OZDataInputStream instream) throws IOException
	{
		// Replaces the base-class read(), which always throws.
		try {
			env.read(instream);
			setType(instream.readInt());				
			// There is no default case, so for other types nothing is read after the type and the
			// item fields stay unset.
			switch(getType()) {

			case GET_DEFAULT_PARAMETER:
			case GET_DEFAULT_PARAMETER_EX:
			case GET_FX_FRAMEWORKURL:
			case GET_FX_FRAMEWORKURL_NONE:                    
				setItemName(instream.readString());
				setItemType(instream.readInt());
				setCategoryName(instream.readString());
				serviceParameter.append("item name;");
				serviceParameter.append(itemName);
				serviceParameter.append(",item type;");
				serviceParameter.append(itemType);
				serviceParameter.append(",category name;");
				serviceParameter.append(categoryName);
				break;
			}
		}catch(IOException ioexception) {
			cat.error("Error occured during reading Message via network", ioexception);
			throw ioexception;
		}
	}

	/**
	 * strType names the header kind expected ("OZR" or "ODI"), and any failure is wrapped in an
	 * OZCPException that includes that kind.
	 */
	private InputStream fetchFileHeader (InputStream oris, String strType) throws OZCPException{
		try{
			OZCommonFileHeader odiHeader;
			odiHeader = new OZCommonFileHeader(strType);
			return odiHeader.FetchHeader(oris);
		}catch (Exception e){
			throw new OZCPException("Error occured during file header fatching " + strType + " :: "+ e.getMessage());
		}
	}
	
	/**
	 * 요청된 서비스를 처리하고 그 결과 Message를 stream으로 전송하는 메소드
	 * 
	 * @param outstream OZDataOutputStream
	 * @param servlet HttpServlet
	 * @param request HttpServletRequest
	 * @exception OZCPException  함수 실행 도중 발생한 에러를 설정해줌
	 */
	@Override
	public void fetchMessage(OZDataOutputStream outstream, HttpServlet servlet, HttpServletRequest request) throws OZCPException
	{
		try {
			cat.debug("Reading Message is successfully completed");
			
			FrameworkResponseParameter frameworkresponse = new FrameworkResponseParameter();
			cat.debug(getTaskID()+"Function Type ["+
					OZCPMessageAbstract.getTypeName(getType()) +"]");
			OZRepositoryAdapterManager manager = OZRepositoryAdapterFactory.getInstance();

			// Runs before the type is checked, so unsupported types also reach this call before
			// failing.
			manager.getOZRepository().updateSesssionState(sID, 2);
			frameworkresponse.setType(getType());
			translateEnv(frameworkresponse.getEnvironment());
			
			switch(getType()) {
			case GET_DEFAULT_PARAMETER:
			case GET_DEFAULT_PARAMETER_EX:
				Vector vec = new Vector();
				UserParameterLoader loader = UserParameterLoaderFactory.getLoader();
				
				// 20001: OZR 아이템, 10000: ODI 아이템
				if (getItemType() == 20001) {
					// Fx parameters are prefixed with their fx item name and the others with
					// "[FORM].". For example, name "p" becomes "sub.p" when fxItemName is "sub",
					// or "[FORM].p" when it is not an fx parameter.
					Parameter[] parameters = loader.load(fetchFileHeader(manager.getItem(sID,categoryName+"/"+itemName, env.getViewerType()),"OZR"));
					for(int i=0;i<parameters.length;i++)
					{
						if (parameters[i].isFxParameter) 
							vec.add(new Parameter(parameters[i].fxItemName+"."+parameters[i].name, parameters[i].value));
						else
						{
							vec.add(new Parameter("[FORM]."+parameters[i].name, parameters[i].value));								
						}
					}
					
					OdiListLoader odiLoader = new OdiListLoader(getCategoryName(), getItemName());
					// The item is fetched and its header read again, so OdiListLoader gets a
					// stream of its own.
					OdiEntry [] odies = odiLoader.loadWithFx(fetchFileHeader(manager.getItem(sID,categoryName+"/"+itemName, env.getViewerType()),"OZR"), false).getODIs();
					for (int i = 0; i < odies.length; i++ ){
						String m_fxGrp = odies[i].getGroup();
						String m_fxCat = odies[i].getCategory();

						if (m_fxGrp == null || m_fxGrp.length() == 0) m_fxGrp = "/";
						// A null or empty category becomes "/", so an ODI named "sales" is then
						// fetched as "//sales".
						if (m_fxCat == null || m_fxCat.length() == 0) m_fxCat = "/";
						
						// Each ODI's parameters are prefixed with that ODI's full path, after all
						// the form parameters, in the order the ODIs are listed.
						Parameter[] odiParameters = UserParameterLoaderFactory.getLoader().load(fetchFileHeader(manager.getItem(sID, m_fxCat+"/"+odies[i].getODIName(), env.getViewerType()),"ODI"));

						for(int j=0; j<odiParameters.length;j++)
							vec.add(new Parameter(odies[i].getFullPath()+"."+odiParameters[j].name, odiParameters[j].value));
											
					}
				}
				else if (getItemType() == 10000) 					
				{
					// No prefix is added for an ODI item. Any item type other than the two checked
					// gives an empty array.
					Parameter[] parameters = loader.load(fetchFileHeader(manager.getItem(sID,categoryName+"/"+itemName, env.getViewerType()), "ODI"));
					for(int i=0;i<parameters.length;i++)
						vec.add(parameters[i]);
					
				}
				
				Parameter [] parameters = new Parameter[vec.size()];
				vec.copyInto(parameters);
				frameworkresponse.setParameters(parameters);
				break;
				
				case GET_FX_FRAMEWORKURL:
				case GET_FX_FRAMEWORKURL_NONE:
					
				Vector vecFx = new Vector();
				UserParameterLoader loaderFx = UserParameterLoaderFactory.getLoader();
				
				// Only OZR items give results here; any other item type returns an empty array.
				if (getItemType() == 20001) 
				{
					Parameter[] parameters_fx = loaderFx.load(fetchFileHeader(manager.getItem(sID,categoryName+"/"+itemName, env.getViewerType()),"OZR"));
					String chTitle = "";
					for (int i=0 ; i<parameters_fx.length ; i++) {
						if (parameters_fx[i].isFxParameter) {
							// Each fx item name is compared, ignoring case, only with the last one
							// kept, and non-fx parameters don't reset it. So the fx names A, A, B,
							// A give three entries: A, B, A.
							if(!chTitle.equalsIgnoreCase(parameters_fx[i].fxItemName)) {
								chTitle = parameters_fx[i].fxItemName;

								Parameter param = new Parameter(parameters_fx[i].fxItemName+"."+parameters_fx[i].name, parameters_fx[i].value);

								param.fxItemName = chTitle;
								param.frameworkURL = parameters_fx[i].frameworkURL;
								param.paramcharSet = parameters_fx[i].paramcharSet;

								vecFx.add(param);
							}
						}
					}

				}
				Parameter [] parametersFx = new Parameter[vecFx.size()];
				vecFx.copyInto(parametersFx);
				frameworkresponse.setParameters(parametersFx);
				break;
			// Unsupported types fail here with code 10903000, and no response is written.
			default:
				throw new OZCPException(10903000, "Requested service is not supported in this version");
			}
			frameworkresponse.write(outstream);
		}catch(IOException ioexception) {
			cat.error("Exception occured during fetching", ioexception);
			throw new OZCPException(10901000, ioexception.getMessage());
		}catch(OZRepositoryException repositoryexception){
			cat.error("Exception occured during fetching", repositoryexception);
			throw new OZCPException(repositoryexception.getErrorCode(), repositoryexception.getMessage());
		}catch(OZBindException bindexception){
			cat.error("Exception occured during fetching", bindexception);
			throw new OZCPException(bindexception.getErrorCode(), bindexception.getMessage());
		}
	}
}
