/*
 * Supplies the key for cache lookups and the bytes to store under it.
 */
package oz.framework.cache;

public interface CacheRequest {
	public String getCacheKey();
	public byte[] getCacheObject();
}
