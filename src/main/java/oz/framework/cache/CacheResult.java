/*
 * Carries one lookup's outcome to store: whether fresh data was found, the matching service config
 * and that data.
 */
package oz.framework.cache;

public class CacheResult {
	private boolean hit = false;
	private CacheConfig config = null;
	/**
	 * 0 when nothing was found, 1 for memory, 2 for a disk file.
	 */
	private int source = 0;
	private byte[] data = null;

	public void setHit(boolean hit) {
		this.hit = hit;
	}

	public void setConfig(CacheConfig config) {
		this.config = config;
	}

	public void setSource(int source) {
		this.source = source;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public boolean isHit() {
		return hit;
	}

	public CacheConfig getConfig() {
		return config;
	}

	public int getSource() {
		return source;
	}

	public byte[] getData() {
		return data;
	}
}
