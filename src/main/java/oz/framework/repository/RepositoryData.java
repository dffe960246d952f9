package oz.framework.repository;

/**
 * Per-repository data slot held by RepositoryHolder; it holds no fields, and nothing in the
 * repository stores in it.
 */
public class RepositoryData {
}
