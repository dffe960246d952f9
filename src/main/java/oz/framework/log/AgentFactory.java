/*
 * Chooses the AgentBase subclass by container name: "WebLogic" in any case gives WebLogicAgent,
 * and null, empty or any other name gives DefaultAgent.
 */
package oz.framework.log;

/**
 * Agent 클레스를 생성하기위한 팩토리 클래스
 */

public class AgentFactory {

	public static AgentBase createAgent(String name, String version) {
		if (name == null || name.length() == 0)
			return new DefaultAgent(name, version);
		if (name.equalsIgnoreCase("WebLogic"))
			return new WebLogicAgent(name, version);
		else
			return new DefaultAgent(name, version);
	}
}
