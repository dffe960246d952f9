package oz.framework.repository;

/**
 * Per-repository data slot held by RepositoryHolder; nothing in the repository stores in it yet.
 */
public class RepositoryData {
}
