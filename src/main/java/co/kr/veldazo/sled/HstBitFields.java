/*
 * Builds register field values for inventory, query, tag-mask and algorithm settings. Most methods
 * place a value at a fixed bit offset through createBitField; others set one bit through
 * createOneBitMask or return a whole set or clear mask. Callers combine the returned values with
 * bitwise operators to build a full register word. The reserved fields always pass 0 and so return
 * 0.
 */
package co.kr.veldazo.sled;

//------------------------------------------------------------------------------
// CLASS: HstBitFields
//------------------------------------------------------------------------------

/**
 * Class for the hst bit fields
 */
class HstBitFields {

    private static final String TAG = HstBitFields.class.getSimpleName();

    /*
     * bit field masks
     */

    /**
     * Gets match bits for EPC match mask
     *
     * @return int match bit mask
     */
    protected static final int epcMatchMatchBits() {
        Log2.log(3, false, TAG, "HST_INV_EPC_MATCH_CFG_MATCH");
        // Value 0 at offset 1, so this always returns 0.
        return createBitField(0, 1, 1);
    }

    /**
     * Gets length of EPC match mask
     *
     * @param len length
     * @return int length bit mask
     */
    protected static final int epcMatchLenBits(final int len) {
        Log2.log(3, false, TAG, "HST_INV_EPC_MATCH_CFG_LEN");
        // Length sits at bit 2, e.g. 96 gives 96 << 2 = 384.
        return createBitField(len, 9, 2);
    }

    /**
     * Gets offset bits for EPC match mask
     *
     * @param offsetBits offset
     * @return int offset mask
     */
    protected static final int epcMatchOffsetBits(final int offsetBits) {
        Log2.log(3, false, TAG, "HST_INV_EPC_MATCH_CFG_OFF");
        // Offset sits at bit 11, e.g. 32 gives 65536.
        return createBitField(offsetBits, 9, 11);
    }

    /*
     * define bit-field masks
     */

    @SuppressWarnings("unused")
    protected static final int epcMatchRfu1Bits() {
        Log2.log(3, false, TAG, "HST_INV_EPC_MATCH_CFG_RFU1");
        return createBitField(0, 12, 20);
    }

    /**
     * Builds a bit field from a value, its length and its bit offset
     */
    private static int createBitField(final int bitVal, final int bitLen, final int bitOffset) {
        // The result is bitVal shifted left by bitOffset in int arithmetic, e.g. value 5 with
        // offset 8 gives 0x500; bits shifted past bit 31 are lost.
        Log2.log(3, false, TAG, "BIT_FIELD_CREATE");
        return (int) ((long) bitVal & ((long) -1 >> (32 - bitLen))) << bitOffset;
    }

    /**
     * Gets RFU1 bits
     *
     * @return int RFU1 bit mask
     */
    @SuppressWarnings("unused")
    protected static final int queryRfu1Bits() {
        Log2.log(3, false, TAG, "HST_QUERY_CFG_RFU1");
        return createBitField(0, 4, 0);
    }

    /**
     * Gets RFU2 bits
     *
     * @return int RFU2 bit mask
     */
    @SuppressWarnings("unused")
    protected static final int queryRfu2Bits() {
        Log2.log(3, false, TAG, "HST_QUERY_CFG_RFU2");
        return createBitField(0, 23, 9);
    }

    /**
     * Gets target bits for query
     *
     * @param target target
     * @return int target value
     */
    protected static final int queryTargetBits(final int target) {
        Log2.log(3, false, TAG, "HST_QUERY_CFG_TARG");
        // Target occupies bit 4, so target 1 gives 0x10.
        return createBitField(target, 1, 4);
    }

    /**
     * Gets session bits for query
     *
     * @param session session
     * @return int session value
     */
    protected static final int querySessBits(final int session) {
        Log2.log(3, false, TAG, "HST_QUERY_CFG_SESS");
        // Session starts at bit 5, e.g. session 2 gives 64.
        return createBitField(session, 2, 5);
    }

    /**
     * Gets SEL bits for query
     *
     * @param sel SEL value
     * @return int SEL mask
     */
    protected static final int querySelBits(final int sel) {
        Log2.log(3, false, TAG, "HST_QUERY_CFG_SEL");
        // SEL starts at bit 7, e.g. 3 gives 384.
        return createBitField(sel, 2, 7);
    }

    /**
     * Gets bank mask for tag mask
     *
     * @param bank bank
     * @return int bank mask
     */
    protected static final int tagMaskBankBits(final int bank) {
        Log2.log(3, false, TAG, "HST_TAGMSK_BANK_BANK");
        // Bank sits at offset 0, so the value is returned unshifted.
        return createBitField(bank, 2, 0);
    }

    /**
     * Gets RFU1 mask for tag mask bank
     *
     * @return int mask
     */
    @SuppressWarnings("unused")
    protected static final int tagMaskBankRfu1Bits() {
        Log2.log(3, false, TAG, "HST_TAGMSK_BANK_RFU1");
        return createBitField(0, 2, 0);
    }

    /**
     * Gets length mask for tag mask
     *
     * @param len length
     * @return int length mask
     */
    protected static final int tagMaskLenBits(final int len) {
        Log2.log(3, false, TAG, "HST_TAGMSK_LEN_LEN");
        return createBitField(len, 8, 0);
    }

    @SuppressWarnings("unused")
    protected static final int tagMaskLenRfu1Bits() {
        Log2.log(3, false, TAG, "HST_TAGMSK_LEN_RFU1");
        return createBitField(0, 24, 8);
    }

    /*
     * single-bit masks
     */

    private static int createOneBitMask(final int bitNum) {
        Log2.log(3, false, TAG, "CREATE_1BIT_MASK");

        // Bit numbers 0 to 31 give one set bit, e.g. 14 gives 0x4000.
        return 1 << bitNum;
    }

    protected static final int tagMaskDescEnabledBits() {
        Log2.log(3, false, TAG, "HST_TAGMSK_DESC_CFG_ENABLED");
        return createOneBitMask(0);
    }

    /**
     * Fixed target value 4 shifted to bit 1, always 8.
     */
    protected static final int tagMaskDescTargetBits() {
        Log2.log(3, false, TAG, "HST_TAGMSK_DESC_CFG_TARGET");
        return createBitField(4, 3, 1);
    }

    /**
     * Action starts at bit 4, e.g. action 2 gives 0x20.
     */
    protected static final int tagMaskDescActionBits(final int action) {
        Log2.log(3, false, TAG, "HST_TAGMSK_DESC_CFG_ACTION");
        return createBitField(action, 3, 4);
    }

    @SuppressWarnings("unused")
    protected static final int tagMaskDescRfu1Bits() {
        Log2.log(3, false, TAG, "HST_TAGMSK_DESC_CFG_RFU1");
        return createBitField(0, 24, 8);
    }

    private static int autoselClearMask() {
        Log2.log(3, false, TAG, "REGISTER_CLR_BIT");
        final int mask = createOneBitMask(14);
        // All bits set except bit 14, 0xFFFFBFFF; bit 0 is already set in the inverse, so the OR
        // changes nothing. Intended to be ANDed with a register.
        return ~mask | 1;
    }

    protected static final int autoselEnableBits() {
        Log2.log(3, false, TAG, "HST_INV_CFG_SET_AUTOSEL_ENABLED");
        Log2.log(3, false, TAG, "REGISTER_SET_BIT");
        // 0x4000 OR 0x4001 is 0x4001, meant to be ORed into a register.
        return createOneBitMask(14) | 0x4001;
    }

    protected static final int autoselDisableBits() {
        Log2.log(3, false, TAG, "HST_INV_CFG_SET_AUTOSEL_DISABLED");
        return autoselClearMask();
    }

    /**
     * Returns the same clear mask as autoselDisableBits.
     */
    protected static final int invCfgAlgoBits() {
        Log2.log(3, false, TAG, "HST_INV_CFG_ALGO");
        return autoselClearMask();
    }

    protected static final int invCfgRepBits() {
        Log2.log(3, false, TAG, "HST_INV_CFG_REP");
        // Value 0, so this always returns 0.
        return createBitField(0, 8, 6);
    }

    @SuppressWarnings("unused")
    protected static final int invCfgRfu1Bits() {
        Log2.log(3, false, TAG, "HST_INV_CFG_RFU1");
        return createBitField(0, 17, 15);
    }

    protected static final int algoStartQBits(final int startQ) {
        // Start Q sits in bits 0 to 3, e.g. 4 gives 4.
        Log2.log(3, false, TAG, "HST_INV_ALG_PARM_0_ALGO1_STARTQ");
        return createBitField(startQ, 4, 0);
    }

    protected static final int algoMaxQBits(final int maxQ) {
        // Max Q starts at bit 4, e.g. 15 gives 0xF0.
        Log2.log(3, false, TAG, "HST_INV_ALG_PARM_0_ALGO1_MAXQ");
        return createBitField(maxQ, 4, 4);
    }

    protected static final int algoMinQBits(final int minQ) {
        // Min Q starts at bit 8, e.g. 2 gives 0x200.
        Log2.log(3, false, TAG, "HST_INV_ALG_PARM_0_ALGO1_MINQ");
        return createBitField(minQ, 4, 8);
    }

    protected static final int algoTmultBits() {
        // Fixed multiplier 4 at bit 12, always 0x4000.
        Log2.log(3, false, TAG, "HST_INV_ALG_PARM_0_ALGO1_TMULT");
        return createBitField(0x4, 8, 12);
    }

    @SuppressWarnings("unused")
    protected static final int algoParm0Rfu1Bits() {
        Log2.log(3, false, TAG, "HST_INV_ALG_PARM_0_ALGO1_RFU1");
        return createBitField(0, 12, 20);
    }

    protected static final int algoRetryBits() {
        Log2.log(3, false, TAG, "HST_INV_ALG_PARM_1_ALGO1_RETRY");
        // Value 0, so retry is always 0.
        return createBitField(0, 8, 0);
    }

    @SuppressWarnings("unused")
    protected static final int algoParm1Rfu1Bits() {
        Log2.log(3, false, TAG, "HST_INV_ALG_PARM_1_ALGO1_RFU1");
        return createBitField(0, 24, 8);
    }

    @SuppressWarnings("unused")
    protected static final int algoParm2Rfu1Bits() {
        Log2.log(3, false, TAG, "HST_INV_ALG_PARM_2_ALGO1_RFU1");
        return createBitField(0, 31, 1);
    }

    protected static final int algoToggleEnabledBits() {
        Log2.log(3, false, TAG, "HST_INV_ALG_PARM_2_ALGO1_TOGGLE_ENABLED");
        // Bit 0 only, always 1.
        return createOneBitMask(0);
    }

}
