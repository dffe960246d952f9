/*
 * Fallback agent for names AgentFactory does not recognize; its type is null and its info is an
 * empty string.
 */
package oz.framework.log;

public class DefaultAgent extends AgentBase {
    public DefaultAgent(String name, String version) {
        super(name, version);
    }

    @Override
    public String getAgentType() {
        return null;
    }

    @Override
    public String getAgentInfo() {
        return "";
    }
}
