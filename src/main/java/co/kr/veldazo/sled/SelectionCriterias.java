/*
 * Collects up to eight selection criteria; each holds a memory type, a mask string, a start
 * position, a mask length in bits and an action code. makeCriteria and addCriteria check their
 * arguments in a fixed order and return the first failing negative code, whose values match the
 * Result constants. On success they store a Criteria whose start position has been converted from
 * mask characters to bits. getCriteria returns the live list, so callers see later additions and
 * can change it.
 */
package co.kr.veldazo.sled;

import java.util.ArrayList;

public class SelectionCriterias implements Cloneable{
    /**
     * Both builders return -1 when asked for a ninth criterion.
     */
    public static final int CRITERIA_MAX_COUNT = 8;
    public static final int CRITERIA_MIN_COUNT = 1;
    /**
     * Upper bound in characters for the mask length, and for the start position plus the mask
     * length.
     */
    public static final int MASK_MAX_SIZE = 64;

    public static class Result {
        public static final int ACTION_ERROR = -3;
        public static final int CRITERIA_COUNT_ERROR = -1;
        public static final int MASK_ERROR = -4;
        public static final int MASK_LENGTH_BIT_ERROR = -6;
        public static final int MEMTYPE_ERROR = -2;
        public static final int START_POS_ERROR = -5;
        public static final int SUCCESS = 0;
    }

    /**
     * The builders accept any code from 0 to 7 by numeric range rather than by matching these
     * names.
     */
    public static class SCActionType {
        public static final short ASLINVA_DSLINVB = (short) 0;
        public static final short ASLINVA_NOTHING = (short) 1;
        public static final short DSLINVB_ASLINVA = (short) 4;
        public static final short DSLINVB_NOTHING = (short) 5;
        public static final short NOTHING_ASLINVA = (short) 6;
        public static final short NOTHING_DSLINVB = (short) 2;
        public static final short NOTHING_NSLINVS = (short) 7;
        public static final short NSLINVS_NOTHING = (short) 3;
    }

    public static class SCMemType {
        public static final int EPC = 1;
        public static final int TID = 2;
        public static final int USER = 3;
    }

    /**
     * Created empty by the constructor and grown only by the two builders; nothing here removes
     * entries.
     */
    private ArrayList<Criteria> criteria;

    public class Criteria {
        private int action;
        private String mask;
        private int maskBitLength;
        private int maskLengthBit;
        private int memType;
        private int selectStartPos;

        protected Criteria(int memType, String selectMask, int selectStartPos, int selectMaskLengthBit, int scActionType) {
            this.memType = memType;
            this.mask = selectMask;
            this.selectStartPos = selectStartPos;
            this.maskLengthBit = selectMaskLengthBit;
            this.action = scActionType;
            // selectStartPos arrives already in bits. maskBitLength counts four bits per mask
            // character, so "ABCD" gives 16.
            this.maskBitLength = selectMask.length() * 4;
        }

        /**
         * Reverses the builders' conversion with integer division to give the start in mask
         * characters. An EPC start of 24 bits returns (24-16)/4 = 2.
         */
        public final short getSelectStartPosByte() {
            if (this.memType == SCMemType.EPC) {
                return (short) ((this.selectStartPos - 16) / 4);
            }
            return (short) (this.selectStartPos / 4);
        }

        protected final int getMemType() {
            return this.memType;
        }

        protected final String getMask() {
            return this.mask;
        }

        protected final int getStartPos() {
            return this.selectStartPos;
        }

        protected final int getActionType() {
            return this.action;
        }

        /**
         * When built through the builders, the mask is at most 64 characters, so this is at most
         * 256 and fits a short unchanged.
         */
        protected final short getMaskBitLength() {
            return (short) this.maskBitLength;
        }

        protected final short getMaskLengthBitShort() {
            return (short) this.maskLengthBit;
        }

        public final int getSelectMemType() {
            return this.memType;
        }

        public final String getSelectMask() {
            return this.mask;
        }

        public final int getSelectMaskLengthBit() {
            // Cast to short and widened back; the builders keep this value between 0 and 256, so
            // it comes back unchanged.
            return (short) this.maskLengthBit;
        }

        public final int getSelectAction() {
            return this.action;
        }
    }

    public ArrayList<Criteria> getCriteria() {
        return this.criteria;
    }

    public SelectionCriterias() {
        this.criteria = new ArrayList<>();
    }

    /**
     * Checks run in this order and the first failure decides the result: list null or full gives
     * -1; memory type outside 1 to 3 gives -2; action outside 0 to 7 gives -3; mask null, longer
     * than 64 or of odd length gives -4; start outside 0 to 64 minus the mask length gives -5; bit
     * length outside 0 to four per mask character gives -6.
     */
    public int makeCriteria(int selectMemType, String mask, int selectStartPos, int selectMaskLengthBit, int scActionType) {
        if (this.criteria == null) {
            return Result.CRITERIA_COUNT_ERROR;
        }
        if (this.criteria.size() >= CRITERIA_MAX_COUNT) {
            return Result.CRITERIA_COUNT_ERROR;
        }
        if (selectMemType > SCMemType.USER || selectMemType <= 0) {
            return Result.MEMTYPE_ERROR;
        }
        if (scActionType < SCActionType.ASLINVA_DSLINVB || scActionType > SCActionType.NOTHING_NSLINVS) {
            return Result.ACTION_ERROR;
        }
        if (mask == null) {
            return Result.MASK_ERROR;
        }
        if (mask.length() > MASK_MAX_SIZE) {
            return Result.MASK_ERROR;
        }
        if (mask.length() % 2 != 0) {
            return Result.MASK_ERROR;
        }
        // An 8-character mask allows a start of 0 to 56. An empty mask allows 0 to 64, but then
        // only a bit length of 0.
        if (selectStartPos < 0 || selectStartPos > MASK_MAX_SIZE - mask.length()) {
            return Result.START_POS_ERROR;
        }
        // Logged before the bit-length check, so a call rejected with -6 still appears in the log.
        Log2.log(3, true, "SelectionCriterias", "SelectionCriterias::scMemType= " + selectMemType + " ,mask= " + mask + " ,mask len = " + mask.length() + " ,selectStartPos= " + selectStartPos + " ,selectMaskLengthBit= " + selectMaskLengthBit + " ,scActionType= " + scActionType);
        if (selectMaskLengthBit < 0 || selectMaskLengthBit > mask.length() * 4) {
            return Result.MASK_LENGTH_BIT_ERROR;
        }
        // Convert the start position from hex digits to bits; EPC data begins after 16 bits.
        if (selectMemType == SCMemType.EPC) {
            // For EPC, start 2 becomes 2*4+16 = 24 bits; for TID or USER, start 2 becomes 8.
            selectStartPos = (selectStartPos * 4) + 16;
        } else {
            selectStartPos *= 4;
        }
        Log2.log(3, true, "SelectionCriterias", "After selectStartPos= " + selectStartPos);
        this.criteria.add(new Criteria(selectMemType, mask, selectStartPos, selectMaskLengthBit, scActionType));
        return Result.SUCCESS;
    }

    /**
     * Package-private variant with the same checks and conversion as makeCriteria. It differs in
     * accepting odd-length masks and in writing no log lines.
     */
    final int addCriteria(int selectMemType, String mask, int selectStartPos, int selectMaskLengthBit, int scActionType) {
        if (this.criteria == null) {
            return Result.CRITERIA_COUNT_ERROR;
        }
        if (this.criteria.size() >= CRITERIA_MAX_COUNT) {
            return Result.CRITERIA_COUNT_ERROR;
        }
        if (selectMemType > SCMemType.USER || selectMemType <= 0) {
            return Result.MEMTYPE_ERROR;
        }
        if (scActionType < SCActionType.ASLINVA_DSLINVB || scActionType > SCActionType.NOTHING_NSLINVS) {
            return Result.ACTION_ERROR;
        }
        if (mask == null) {
            return Result.MASK_ERROR;
        }
        if (mask.length() > MASK_MAX_SIZE) {
            return Result.MASK_ERROR;
        }
        if (selectStartPos < 0 || selectStartPos > MASK_MAX_SIZE - mask.length()) {
            return Result.START_POS_ERROR;
        }
        if (selectMaskLengthBit < 0 || selectMaskLengthBit > mask.length() * 4) {
            return Result.MASK_LENGTH_BIT_ERROR;
        }
        if (selectMemType == SCMemType.EPC) {
            selectStartPos = (selectStartPos * 4) + 16;
        } else {
            selectStartPos *= 4;
        }
        this.criteria.add(new Criteria(selectMemType, mask, selectStartPos, selectMaskLengthBit, scActionType));
        return Result.SUCCESS;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, so the copy gets its own criteria list, and
        // additions through either are not seen by the other.
        SelectionCriterias newC = (SelectionCriterias) super.clone();
        newC.criteria = new ArrayList<>(newC.getCriteria());
        return newC;
    }
}
