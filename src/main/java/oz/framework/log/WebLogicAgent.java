package oz.framework.log;

/**
 * WebLogic Agent에 대한 상세 클래스
 */

public class WebLogicAgent extends AgentBase {

	/**
	 * These limits are not read by any method of this class.
	 */
	private final int firstLimit = 60;

	private final int secondLimit = 70;

	private final int thirdLimit = 80;

	public WebLogicAgent(String name, String version) {
		super(name, version);
	}
	
	/**
	 * WebLogic Container의 종류를 리턴한다.
	 * 
	 * @return WebLogicContainer 이름
	 */
	@Override
	public String getAgentType() {
		return "WebLogicAgent";
	}

	/**
	 * weblogic container의 정보를 리턴한다.
	 * 
	 * @return weblogic의 정보
	 */
	@Override
	public String getAgentInfo() {
		return readWeblogicName();
	}

	/**
	 * WebLogic container의 이름을 리턴한다.
	 * 
	 * @return weblogic의 이름
	 */
	private String readWeblogicName() {
		// A server started without this system property reports an empty name.
		String key = "weblogic.Name";
		String result = System.getProperty(key);
		return (result == null) ? "" : result;
	}
}
