/*
 * Converts bytes to lowercase hex, two digits per byte with the high nibble first. The mask
 * handles negative bytes, so (byte)-1 gives "ff".
 */
package oz.system2;

public class HexEncoder
{
    public static final String toHex(byte bytes[])
    {
        StringBuffer stringbuffer = new StringBuffer();
        for(int i = 0; i < bytes.length; i++)
        {
            stringbuffer.append(Character.forDigit(bytes[i] >> 4 & 0xf, 16));
            stringbuffer.append(Character.forDigit(bytes[i] & 0xf, 16));
        }

        return stringbuffer.toString();
    }
}
