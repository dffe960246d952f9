package oz.framework.log;

/**
 * Agent 관리에 대한 정보를 저장한다.
 */

public abstract class AgentBase {

	protected String m_name = null;

	protected String m_version = null;
	
	/**
	 * Keeps the name and version given to AgentFactory; either may be null.
	 */
	public AgentBase(String name, String version) {
		m_name = name;
		m_version = version;
	}
	
	/**
	 * Container의 종류를 리턴한다.
	 * 
	 * @return container 이름
	 */
	public abstract String getAgentType();

	/**
	 * Container의 정보를 리턴한다.
	 * 
	 * @return container의 정보
	 */
	public abstract String getAgentInfo();		
}
