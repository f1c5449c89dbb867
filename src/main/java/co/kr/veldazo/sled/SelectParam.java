/*
 * Holds the select settings for one request: memory bank, bit pointer, bit count, mask string and
 * end bit. The settings are set and read through plain accessors with no range checks. The
 * constructor and setDefault put the same values in place: zeros and a null mask. defaultMask is a
 * separate shared 64-character string of zeros, not used by the instance methods.
 */
package co.kr.veldazo.sled;

//------------------------------------------------------------------------------
// CLASS: SelectParam
//------------------------------------------------------------------------------

/**
 * Class for the select parameters
 */
class SelectParam {

    private static final String TAG = SelectParam.class.getSimpleName();

    private int bank;
    private short bitptr;
    private short bitcnt;
    private String mask;
    /**
     * Returned exactly as last set; 0 after construction or setDefault.
     */
    private int selEndbit;

    /**
     * Static and not final, so any code in the package can replace it for every instance.
     */
    protected static String defaultMask = "0000000000000000000000000000000000000000000000000000000000000000";

    /**
     * Constructor
     */
    SelectParam() {
        Log2.log(3, false, TAG, "SelectParam");

        bank = 0;
        bitptr = 0x00;
        bitcnt = 0x00;
        // Null means no mask has been set, and getMask returns null until setMask is called.
        mask = null;
        selEndbit = 0;
    }

    /**
     * To set default parameters
     */
    public final void setDefault() {
        Log2.log(3, false, TAG, "setDefault");

        // Same values as the constructor, so an instance can be reused without leftovers from the
        // last request.
        bank = 0;
        bitptr = 0x00;
        bitcnt = 0x00;
        mask = null;
        selEndbit = 0;
    }

    /**
     * To get bank parameter
     *
     * @return int bank
     */
    public final int getBank() {
        Log2.log(3, false, TAG, "getBank");
        return bank;
    }

    /**
     * To set bank parameter
     */
    public final void setBank(final int aBank) {
        Log2.log(3, false, TAG, "setBank");
        bank = aBank;
    }

    /**
     * To get bit pointer parameter
     *
     * @return short bit pointer
     */
    public final short getBitptr() {
        Log2.log(3, false, TAG, "getBitptr");
        return bitptr;
    }

    /**
     * To set bit pointer parameter
     */
    public final void setBitptr(final short aBitptr) {
        Log2.log(3, false, TAG, "setBitptr");
        bitptr = aBitptr;
    }

    /**
     * To get bit count parameter
     *
     * @return short bit count
     */
    public final short getBitcnt() {
        Log2.log(3, false, TAG, "getBitcnt");
        return bitcnt;
    }

    /**
     * To set bit count parameter
     */
    public final void setBitcnt(final short aBitcnt) {
        Log2.log(3, false, TAG, "setBitcnt");
        bitcnt = aBitcnt;
    }

    /**
     * To get mask parameter
     *
     * @return String mask
     */
    public final String getMask() {
        Log2.log(3, false, TAG, "getMask");
        return mask;
    }

    /**
     * To set mask parameter
     */
    public final void setMask(final String aMask) {
        Log2.log(3, false, TAG, "setMask");
        mask = aMask;
    }

    /**
     * To get end bit parameter
     *
     * @return int end bit
     */
    public final int getSelEndbit() {
        Log2.log(3, false, TAG, "getSelEndbit");
        return selEndbit;
    }

    /**
     * To set end bit parameter
     */
    public final void setSelEndbit(final int aSelEndbit) {
        Log2.log(3, false, TAG, "setSelEndbit");
        selEndbit = aSelEndbit;
    }

}
