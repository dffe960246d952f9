package oz.framework.cp.message.repository;

/**
 * Type codes of the repository messages, implemented by the messages and the client APIs.
 * OZRepositoryRequestUser.getRepositoryTypeName looks a code up among these int constants for the
 * debug log, and prints the bare number for a code that has no name here.
 */
public interface OZRepositoryConst
{
    /** Checks a user's password (OZRepositoryRequestUserPwd); 103 changes it. */
    public static final int REPOSITORY_CHECK_USERPWD = 102;
}
