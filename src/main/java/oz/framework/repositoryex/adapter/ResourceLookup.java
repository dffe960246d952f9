package oz.framework.repositoryex.adapter;

import oz.framework.repositoryex.OZRepositoryException;

/**
 * Resource Lookup Table.<br>
 * 
 * 
 */
public class ResourceLookup {

	Sha1Hasher hasher = new Sha1Hasher();

	public ResourceLookup() {

	}

	/**
	 * 입력된 name(filepath)의 hash값을 반환하여준다.
	 * 
	 * @param name
	 *            filepath
	 * @throws OZRepositoryException
	 */
	public String lookup(String name) throws OZRepositoryException {
		// The hash of the path serves as its lookup key, so equal paths always map to the same
		// key.
		return hasher.sha1Base64(name);
	}
}
