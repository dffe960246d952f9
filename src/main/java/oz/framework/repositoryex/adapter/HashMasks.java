package oz.framework.repositoryex.adapter;

/**
 * Builds the 16 hash masks of a path: the path hash with the low four bits cleared,
 * then that value with the low four bits set to 1 through 15.
 */

public class HashMasks
{
    private static final int[] MASKS = {0xfffffff0, 0x00000001, 0x00000002, 0x00000003, 0x00000004, 0x00000005
                                        , 0x00000006, 0x00000007, 0x00000008, 0x00000009,
                                        0x0000000a, 0x0000000b, 0x0000000c, 0x0000000d,
                                        0x0000000e, 0x0000000f};


    /**
     * strFullPath must not be null. Masks 1 to 15 share the high 28 bits of masks[0], so all 16
     * values fall in one aligned block of 16. Example: hashCode 0x12345678 gives masks[0]
     * 0x12345670 and masks[15] 0x1234567f.
     */
    public static int[]         buildHashMasks (String strFullPath)
    {
        int[]           masks = new int[16];

        int             hashmask = strFullPath.hashCode();
        // Clearing the low four bits first makes each OR below produce exactly the low nibble 1 to
        // 15, whatever the original hash ended in.
        masks[0] = hashmask & MASKS[0];
        masks[1] = masks[0] | MASKS[1];
        masks[2] = masks[0] | MASKS[2];
        masks[3] = masks[0] | MASKS[3];
        masks[4] = masks[0] | MASKS[4];
        masks[5] = masks[0] | MASKS[5];
        masks[6] = masks[0] | MASKS[6];
        masks[7] = masks[0] | MASKS[7];
        masks[8] = masks[0] | MASKS[8];
        masks[9] = masks[0] | MASKS[9];
        masks[10] = masks[0] | MASKS[10];
        masks[11] = masks[0] | MASKS[11];
        masks[12] = masks[0] | MASKS[12];
        masks[13] = masks[0] | MASKS[13];
        masks[14] = masks[0] | MASKS[14];
        masks[15] = masks[0] | MASKS[15];
        return  masks;
    }
}
