/*
 * Wraps one RepositoryData instance, which is created along with each holder.
 */
package oz.framework.repository;

public class RepositoryHolder {
    RepositoryData data = new RepositoryData();
}
