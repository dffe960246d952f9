/*
 * Pairs an OZUDRInfo with a flag that says whether the result is an update.
 */
package oz.udr;

public class OZUDRResult {
    /**
     * SUCCESS, PARTIAL_SUCCESS and FAIL are public non-final ints with the values 1 to 3, and
     * nothing in this class reads them.
     */
    public static int SUCCESS = 1;
    public static int PARTIAL_SUCCESS = 2;
    public static int FAIL = 3;

    private boolean update;
    private OZUDRInfo udrInfo;

    public OZUDRResult(boolean update, OZUDRInfo udrInfo) {
        this.update = update;
        this.udrInfo = udrInfo;
    }

    public OZUDRInfo getUDRInfo() {
        return this.udrInfo;
    }

    public boolean isUpdate() {
        return this.update;
    }

}
