/*
 * The empty selection criterion removeSelection writes (EPC bank, from bit 32, no mask) and the
 * default mask of a select parameter.
 */
package co.kr.veldazo.sled;

class SelectDefaults {
    protected static final String defaultMask = "";

    protected final int getTarget() {
        return 1;
    }

    protected final int getStartPos() {
        return 32;
    }

    protected final short getMaskLengthBitShort() {
        return 0;
    }

    protected final int getMaskBitCount() {
        return 0;
    }

    protected final String getMaskHex() {
        return defaultMask;
    }
}
