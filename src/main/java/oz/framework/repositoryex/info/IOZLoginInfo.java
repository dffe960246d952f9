package oz.framework.repositoryex.info;

/**
 * The login of one client session, as handed to the repository adapters.
 */
public interface IOZLoginInfo
{
    /**
     * The only member: adapters know the client session by this ID alone.
     */
    public String getSessionID();
}
