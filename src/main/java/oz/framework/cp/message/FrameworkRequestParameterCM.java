package oz.framework.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Parameter서비스를 위해 클라이언트에서 사용자의 요청을 받아 서버로 보내는 client 클래스 
 * 1. 클라이언트로부터 전송받은 정보를 해석하여 리퀘스트 메시지를 생성함
 * 2. 현재 사용자가 요청한 서비스에 맞는 서버로부터 프로세스를 불러와 리퀘스트 메시지의 내용을 넘겨주는 기능을 수행함
 * 3. 다른 프레임워크와 통신하여 메시지를 전달하기 위해 필요한 정보를 처리해줌
 */
public class FrameworkRequestParameterCM extends OZCPRequestAbstract implements
		OZFrameworkConst
{
	protected static final OZLog cat;
	
	protected String itemName;
	protected int itemType;
	protected String categoryName;
	
	public FrameworkRequestParameterCM()
	{
		super();
		this.setClassName("oz.framework.cp.message.FrameworkRequestParameter");
	}
	
	public String getItemName(){return itemName;}
	public void setItemName(String s){itemName = s;}
	public String getCategoryName(){return categoryName;}
	public void setCategoryName(String s){categoryName = s;}
	public int getItemType(){return itemType;}
	public void setItemType(int i){itemType = i;}

	@Override
	public void read(OZDataInputStream instream) throws IOException
	{
		// The base class can only send. Reading is done by the subclass, which overrides this
		// method.
		throw new IOException("valid read function FrameworkRequestParameterCM ..");
	}

	/**
	 * 객체즉, Message의 내용을 stream으로 전송하는 메소드
	 * 
	 * @param outstream OZDataOutputStream
	 * @exception IOException  에러를 발생시킴
	 */
	@Override
	public void write(OZDataOutputStream outstream) throws IOException {
		// Writes the class name, environment, type and then the item fields in the order the
		// subclass read expects. Changing that order breaks decoding.
		try {
			outstream.writeString(getClassName());//Class name for server
			env.write(outstream);
			
			outstream.writeInt(getType());
			switch(getType()) {

			case GET_DEFAULT_PARAMETER:
			case GET_DEFAULT_PARAMETER_EX:
			case GET_FX_FRAMEWORKURL:
			case GET_FX_FRAMEWORKURL_NONE:
				// The item fields are written only for these four types. Other types send nothing
				// after the type.
				outstream.writeString(getItemName());
				outstream.writeInt(getItemType());
				outstream.writeString(getCategoryName());
				break;	
			}
			// Flushes so the request is sent before a response is awaited.
			outstream.flush();
		} catch(IOException ioexception) {
			cat.error("Error occured in writing Message on network", ioexception);
			throw ioexception;
		}
	}
	static {
		cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".FrameworkRequestParameterCM");
	}
}
