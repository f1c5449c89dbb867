/*
 * The reader's settings as the protocol caches them: region and channel parameters (channel
 * count, start frequency, spacing, PLL divider), the channel and hop tables, and the values read
 * back from or written to the module's registers and settings. One object serves every part of
 * SerProtocol, so a value stored by one command is what the next one reads.
 */
package co.kr.veldazo.sled;

class RegionConfig {
    /**
     * Fixes the size of both the channel and hop arrays at 50, so valid slots run 0 to 49; the
     * slot accessors do no range check, and any other slot throws ArrayIndexOutOfBoundsException.
     */
    private static final int MAX_CHANNELS = 50;

    /**
     * A slot holding -1 is empty; the constructor's reset fills both arrays with -1 instead of
     * Java's default 0.
     */
    private int[] channels = new int[MAX_CHANNELS];
    private int[] hopTable = new int[MAX_CHANNELS];
    /**
     * Null until setChannelTable is called; the setter keeps the caller's array reference, so
     * later edits to that array show up here.
     */
    private String[] channelTable;
    /**
     * Null until setChannelIndices; like channelTable, the reference given is kept as is.
     */
    private int[] channelIndices;
    private String ratio;
    private boolean selEnabled;
    /**
     * One field serves getPllDivider, getDivider, getChannelConfig and getChannelHighWord, and
     * both setDivider and setChannelConfig write it; after setChannelConfig(5), all four getters
     * return 5.
     */
    private int pllDivider;

    /**
     * Nothing in this class writes accessRetryCount, so it reads 0 from construction on; the same
     * holds for every other field below that has only a getter here.
     */
    private int accessRetryCount;
    private int accessRetryDelay;
    private int antennaPort;
    private int autoSelect;
    private int baudRate;
    private int carrierValue;
    private int channelCount;
    private int channelSpacing;
    private int commandDelay;
    private int dynMinMaxQPerMode;
    private int dynModeSequence;
    private int dynRfMode;
    private int dynStartQ;
    private int fixedChannel;
    private int globalBand;
    private int initSel;
    private int invCfgRfu0;
    private int inventoryMode;
    private int inventoryTarget;
    private int lbt;
    private int linkProfile;
    private int matchMode;
    private int matchValue;
    private int maxDuration;
    private int powerLimit;
    private int powerMode;
    private int queryAlgo;
    private int reg0705Value;
    private int reg0706Value;
    private int reg0903High;
    private int reg0903Low;
    private int reg0903Mid;
    private int reg0905Value;
    private int reg37Value;
    private int reg3C3Value;
    private int reg8CValue;
    private int regA4Value;
    private int regA6Value;
    private int regC02Value;
    /**
     * region and regionCode are -1 until a region is set; setRegionDefault writes both, while
     * setRegion and setRegionCode write one each, so they can differ.
     */
    private int region;
    private int regionCode;
    private int registerValue;
    private int rssiMode;
    private int selBank;
    private int selLen;
    private int selPtr;
    private int session;
    private int sessionMode;
    private int setting17;
    private int setting25;
    private int setting38;
    private int setting39;
    private int setting45;
    private int setting5;
    private int setting51;
    private int setting52;
    private int setting62;
    private int setting63;
    private int simpleInventory;
    private int simpleQ;
    private int simpleSess;
    private int simpleTarget;
    private int startFrequency;
    private int subsession;
    private int tagMode;
    private int tuningMode;
    private int waitMode;

    /**
     * Calls reset so the object starts with region, regionCode and fixedChannel at -1 and both
     * tables empty.
     */
    RegionConfig() {
        this.reset();
    }

    /**
     * Back to the defaults: region -1 (no region read yet), no channels and an empty hop table.
     */
    protected final void reset() {
        // Only region, regionCode, fixedChannel and the two int tables go back to their defaults;
        // the string table, channel indices, ratio, selEnabled, pllDivider and the other settings
        // keep their last values.
        this.region = -1;
        this.regionCode = -1;
        // With fixedChannel back at -1, isHoppingEnabled reads true after a reset.
        this.fixedChannel = -1;
        this.clearChannelTable();
        this.resetHopTable();
    }

    /**
     * Loads the given region as the current one; applyRegion then sets its channel parameters.
     */
    protected final void setRegionDefault(final int defaultRegion) {
        // Both fields take the same value; after setRegionDefault(3) then setRegion(4), getRegion
        // returns 4 and getRegionCode still returns 3.
        this.region = defaultRegion;
        this.regionCode = defaultRegion;
    }

    protected final void clearChannelTable() {
        // The loop body is the single next line; every one of the 50 slots becomes -1.
        for (int index = 0; index < MAX_CHANNELS; index++)
            this.channels[index] = -1;
    }

    /**
     * Returns -1 for a slot never set since the last clear; the slot must be 0 to 49.
     */
    protected final int getChannel(final int slot) {
        return this.channels[slot];
    }

    /**
     * Any int is stored as given, and writing -1 makes the slot read back as empty.
     */
    protected final void setChannel(final int slot, final int channel) {
        this.channels[slot] = channel;
    }

    /**
     * Marks all 50 hop slots empty with -1, the same way clearChannelTable does for channels.
     */
    protected final void resetHopTable() {
        for (int index = 0; index < MAX_CHANNELS; index++)
            this.hopTable[index] = -1;
    }

    /**
     * Returns the channel stored for this hop slot, or -1 when none has been set since the last
     * reset.
     */
    protected final int getHopIndex(final int slot) {
        return this.hopTable[slot];
    }

    protected final void setHopIndex(final int slot, final int channel) {
        this.hopTable[slot] = channel;
    }

    /**
     * Hopping is on unless a fixed channel was chosen.
     */
    protected final boolean isHoppingEnabled() {
        // fixedChannel has no setter here, so after construction or reset it is -1 and this
        // returns true; a value of 0 or more would make it false.
        return this.fixedChannel < 0;
    }

    protected final String[] getChannelList() {
        // When no table is set, a new empty array is returned on each call rather than null;
        // otherwise the stored array itself is returned, so a caller's edits change the cache.
        return this.channelTable == null ? new String[0] : this.channelTable;
    }

    protected final void setChannelTable(final String[] table) {
        this.channelTable = table;
    }

    protected final int[] getEnabledChannels() {
        // Same null handling as getChannelList: an empty array when unset, the stored array
        // otherwise.
        return this.channelIndices == null ? new int[0] : this.channelIndices;
    }

    protected final void setChannelIndices(final int[] indices) {
        this.channelIndices = indices;
    }

    /**
     * Null until setRatio is called.
     */
    protected final String getRatio() {
        return this.ratio;
    }

    protected final void setRatio(final String ratio) {
        this.ratio = ratio;
    }

    protected final void setSelEnabled(final boolean enabled) {
        this.selEnabled = enabled;
    }

    protected final boolean isSelEnabled() {
        return this.selEnabled;
    }

    /* Channel parameters, under the names the region tables use */
    protected final int getFirstChannel() {
        // Reads startFrequency, so getFirstChannel and getStartFrequency always agree, and
        // setFirstChannel and setStartFrequency overwrite each other.
        return this.startFrequency;
    }

    protected final void setFirstChannel(final int firstChannel) {
        this.startFrequency = firstChannel;
    }

    /**
     * Reads channelSpacing; setChannelStep and setChannelSpacing write that same field, so the
     * last of them called wins.
     */
    protected final int getChannelStep() {
        return this.channelSpacing;
    }

    protected final void setChannelStep(final int step) {
        this.channelSpacing = step;
    }

    protected final int getPllDivider() {
        return this.pllDivider;
    }

    protected final int getDivider() {
        return this.pllDivider;
    }

    protected final void setDivider(final int divider) {
        this.pllDivider = divider;
    }

    protected final int getChannelConfig() {
        return this.pllDivider;
    }

    protected final void setChannelConfig(final int divider) {
        this.pllDivider = divider;
    }

    /**
     * Returns pllDivider unchanged, the same value as getPllDivider and getDivider.
     */
    protected final int getChannelHighWord() {
        return this.pllDivider;
    }

    /**
     * Writes dynMinMaxQPerMode, the same field as setDynMinMaxQPerMode.
     */
    protected final void setDynMinMaxQ(final int value) {
        this.dynMinMaxQPerMode = value;
    }


    protected final int getAccessRetryCount() {
        return this.accessRetryCount;
    }

    protected final int getAccessRetryDelay() {
        return this.accessRetryDelay;
    }

    protected final void setAntennaPort(final int antennaPort) {
        this.antennaPort = antennaPort;
    }

    protected final void setAutoSelect(final int autoSelect) {
        this.autoSelect = autoSelect;
    }

    protected final int getBaudRate() {
        return this.baudRate;
    }

    protected final void setBaudRate(final int baudRate) {
        this.baudRate = baudRate;
    }

    protected final int getCarrierValue() {
        return this.carrierValue;
    }

    protected final void setCarrierValue(final int carrierValue) {
        this.carrierValue = carrierValue;
    }

    protected final int getChannelCount() {
        return this.channelCount;
    }

    protected final void setChannelCount(final int channelCount) {
        this.channelCount = channelCount;
    }

    protected final int getChannelSpacing() {
        return this.channelSpacing;
    }

    protected final void setChannelSpacing(final int channelSpacing) {
        this.channelSpacing = channelSpacing;
    }

    protected final int getCommandDelay() {
        return this.commandDelay;
    }

    protected final int getDynMinMaxQPerMode() {
        return this.dynMinMaxQPerMode;
    }

    protected final void setDynMinMaxQPerMode(final int dynMinMaxQPerMode) {
        this.dynMinMaxQPerMode = dynMinMaxQPerMode;
    }

    protected final int getDynModeSequence() {
        return this.dynModeSequence;
    }

    protected final void setDynModeSequence(final int dynModeSequence) {
        this.dynModeSequence = dynModeSequence;
    }

    protected final int getDynRfMode() {
        return this.dynRfMode;
    }

    protected final void setDynRfMode(final int dynRfMode) {
        this.dynRfMode = dynRfMode;
    }

    protected final int getDynStartQ() {
        return this.dynStartQ;
    }

    protected final void setDynStartQ(final int dynStartQ) {
        this.dynStartQ = dynStartQ;
    }

    /**
     * -1 after construction or reset, the value that makes isHoppingEnabled true.
     */
    protected final int getFixedChannel() {
        return this.fixedChannel;
    }

    protected final int getGlobalBand() {
        return this.globalBand;
    }

    protected final void setGlobalBand(final int globalBand) {
        this.globalBand = globalBand;
    }

    protected final int getInitSel() {
        return this.initSel;
    }

    protected final int getInvCfgRfu0() {
        return this.invCfgRfu0;
    }

    protected final int getInventoryMode() {
        return this.inventoryMode;
    }

    protected final void setInventoryMode(final int inventoryMode) {
        this.inventoryMode = inventoryMode;
    }

    protected final void setInventoryTarget(final int inventoryTarget) {
        this.inventoryTarget = inventoryTarget;
    }

    protected final void setLbt(final int lbt) {
        this.lbt = lbt;
    }

    protected final int getLinkProfile() {
        return this.linkProfile;
    }

    protected final void setLinkProfile(final int linkProfile) {
        this.linkProfile = linkProfile;
    }

    protected final void setMatchMode(final int matchMode) {
        this.matchMode = matchMode;
    }

    protected final void setMatchValue(final int matchValue) {
        this.matchValue = matchValue;
    }

    protected final void setMaxDuration(final int maxDuration) {
        this.maxDuration = maxDuration;
    }

    protected final int getPowerLimit() {
        return this.powerLimit;
    }

    protected final void setPowerLimit(final int powerLimit) {
        this.powerLimit = powerLimit;
    }

    protected final void setPowerMode(final int powerMode) {
        this.powerMode = powerMode;
    }

    protected final void setQueryAlgo(final int queryAlgo) {
        this.queryAlgo = queryAlgo;
    }

    protected final int getReg0705Value() {
        return this.reg0705Value;
    }

    protected final void setReg0705Value(final int reg0705Value) {
        this.reg0705Value = reg0705Value;
    }

    protected final int getReg0706Value() {
        return this.reg0706Value;
    }

    protected final void setReg0706Value(final int reg0706Value) {
        this.reg0706Value = reg0706Value;
    }

    protected final int getReg0903High() {
        return this.reg0903High;
    }

    protected final void setReg0903High(final int reg0903High) {
        this.reg0903High = reg0903High;
    }

    protected final int getReg0903Low() {
        return this.reg0903Low;
    }

    protected final void setReg0903Low(final int reg0903Low) {
        this.reg0903Low = reg0903Low;
    }

    protected final int getReg0903Mid() {
        return this.reg0903Mid;
    }

    protected final void setReg0903Mid(final int reg0903Mid) {
        this.reg0903Mid = reg0903Mid;
    }

    protected final int getReg0905Value() {
        return this.reg0905Value;
    }

    protected final void setReg0905Value(final int reg0905Value) {
        this.reg0905Value = reg0905Value;
    }

    protected final int getReg37Value() {
        return this.reg37Value;
    }

    protected final void setReg37Value(final int reg37Value) {
        this.reg37Value = reg37Value;
    }

    protected final int getReg3C3Value() {
        return this.reg3C3Value;
    }

    protected final void setReg3C3Value(final int reg3C3Value) {
        this.reg3C3Value = reg3C3Value;
    }

    protected final int getReg8CValue() {
        return this.reg8CValue;
    }

    protected final void setReg8CValue(final int reg8CValue) {
        this.reg8CValue = reg8CValue;
    }

    protected final int getRegA4Value() {
        return this.regA4Value;
    }

    protected final void setRegA4Value(final int regA4Value) {
        this.regA4Value = regA4Value;
    }

    protected final int getRegA6Value() {
        return this.regA6Value;
    }

    protected final void setRegA6Value(final int regA6Value) {
        this.regA6Value = regA6Value;
    }

    protected final int getRegC02Value() {
        return this.regC02Value;
    }

    protected final void setRegC02Value(final int regC02Value) {
        this.regC02Value = regC02Value;
    }

    /**
     * -1 means no region has been set since the last reset or construction.
     */
    protected final int getRegion() {
        return this.region;
    }

    protected final void setRegion(final int region) {
        this.region = region;
    }

    /**
     * Matches getRegion after setRegionDefault, but setRegionCode alone changes only this value.
     */
    protected final int getRegionCode() {
        return this.regionCode;
    }

    protected final void setRegionCode(final int regionCode) {
        this.regionCode = regionCode;
    }

    /**
     * No setter here writes registerValue, so this returns 0.
     */
    protected final int getRegisterValue() {
        return this.registerValue;
    }

    protected final int getRssiMode() {
        return this.rssiMode;
    }

    protected final void setSelBank(final int selBank) {
        this.selBank = selBank;
    }

    protected final void setSelLen(final int selLen) {
        this.selLen = selLen;
    }

    protected final void setSelPtr(final int selPtr) {
        this.selPtr = selPtr;
    }

    protected final void setSession(final int session) {
        this.session = session;
    }

    protected final void setSessionMode(final int sessionMode) {
        this.sessionMode = sessionMode;
    }

    /**
     * Like the other settingN getters, reads a field nothing in this class writes, so it returns
     * 0.
     */
    protected final int getSetting17() {
        return this.setting17;
    }

    protected final int getSetting25() {
        return this.setting25;
    }

    protected final int getSetting38() {
        return this.setting38;
    }

    protected final int getSetting39() {
        return this.setting39;
    }

    protected final int getSetting45() {
        return this.setting45;
    }

    protected final int getSetting5() {
        return this.setting5;
    }

    protected final int getSetting51() {
        return this.setting51;
    }

    protected final int getSetting52() {
        return this.setting52;
    }

    protected final int getSetting62() {
        return this.setting62;
    }

    protected final int getSetting63() {
        return this.setting63;
    }

    protected final void setSimpleInventory(final int simpleInventory) {
        this.simpleInventory = simpleInventory;
    }

    protected final int getSimpleQ() {
        return this.simpleQ;
    }

    protected final int getSimpleSess() {
        return this.simpleSess;
    }

    protected final int getSimpleTarget() {
        return this.simpleTarget;
    }

    /**
     * Same field as getFirstChannel.
     */
    protected final int getStartFrequency() {
        return this.startFrequency;
    }

    /**
     * Also changes what getFirstChannel returns.
     */
    protected final void setStartFrequency(final int startFrequency) {
        this.startFrequency = startFrequency;
    }

    protected final int getSubsession() {
        return this.subsession;
    }

    protected final void setTagMode(final int tagMode) {
        this.tagMode = tagMode;
    }

    protected final int getTuningMode() {
        return this.tuningMode;
    }

    protected final void setWaitMode(final int waitMode) {
        this.waitMode = waitMode;
    }
}
