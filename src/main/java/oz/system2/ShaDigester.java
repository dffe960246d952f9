/*
 * Returns the SHA-1 digest of data as 40 uppercase hex digits; "SHA" is the standard JCA name for
 * SHA-1.
 */
package oz.system2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ShaDigester
{
    public String shaHex(byte[] data)
    throws NoSuchAlgorithmException
    {
        MessageDigest md = MessageDigest.getInstance("SHA");
        md.reset();
        md.update(data);
        return HexEncoder.toHex(md.digest()).toUpperCase();
    }
}
