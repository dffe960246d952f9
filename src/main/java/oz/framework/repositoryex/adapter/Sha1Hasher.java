package oz.framework.repositoryex.adapter;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import oz.framework.repositoryex.OZRepositoryException;

/**
 * SHA-1 hash of a text, Base64 encoded: the form in which the repositories store passwords and
 * key paths (ResourceLookup).
 */
public class Sha1Hasher {

	/**
	 * Hashes the UTF-8 bytes of the text; the result is 28 characters long.
	 */
	public String sha1Base64(String text) throws OZRepositoryException {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			// Fixed to UTF-8 so the hash never depends on the platform charset. A null text throws
			// NullPointerException.
			byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
			// The 20 digest bytes form 7 groups of 3 (the last group short by one byte), which
			// gives 28 characters ending in one '='.
			return Base64.getEncoder().encodeToString(hash);
		} catch (NoSuchAlgorithmException e) {
			throw new OZRepositoryException("SHA-1 is not available: " + e.getMessage());
		}
	}
}
