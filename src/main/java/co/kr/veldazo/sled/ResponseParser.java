/*
 * Default values of the module settings that applyDefaultSettings writes after reset(): region
 * 33 (region, channel, absolute channel), LBT 19, Q 31 and duty maximum time 40.
 */
package co.kr.veldazo.sled;

class ResponseParser {
    private int regionCode;
    private int channel;
    private int absChanNum;
    private int lbtConfig;
    private int qt;
    private int dutyMaxTime;

    ResponseParser() {
        this.reset();
    }

    protected final void reset() {
        this.regionCode = 1;
        this.channel = 0;
        this.absChanNum = 0;
        this.lbtConfig = 0;
        this.qt = 0;
        this.dutyMaxTime = 0;
    }

    protected final int getRegionCode() {
        return this.regionCode;
    }

    protected final int getChannel() {
        return this.channel;
    }

    protected final int getAbsChanNum() {
        return this.absChanNum;
    }

    protected final int getLbtConfig() {
        return this.lbtConfig;
    }

    protected final int getQt() {
        return this.qt;
    }

    protected final int getDutyMaxTime() {
        return this.dutyMaxTime;
    }
}
