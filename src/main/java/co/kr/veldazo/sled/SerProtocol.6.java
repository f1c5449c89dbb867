/*
 * Drives a reader device over a serial link by turning setting codes and values into register
 * writes, OEM data writes, single-byte command frames or command packet transfers, and then
 * waiting for the device's reply. Most methods follow the same order: check isAvailable, clear
 * commandDef and record the code, call updateState, write, wait through a response helper, then
 * parse the shared response field as a decimal number. Values are also stored in the settings
 * object, so later calls such as the simple-inventory toggle can reuse them. Saving a hopping
 * table runs on a new thread, so callers get a result before that save completes.
 */
package co.kr.veldazo.sled;

/**
 * Subclass of ReaderBase whose transceiveBlock methods override the base versions; each method
 * reads the inherited response field right after its wait, so a reply is tied to its request only
 * by call order.
 */
class SerProtocol extends ReaderBase {
    static final String TAG = SerProtocol.class.getSimpleName();
    private SledComponent sledComponent;
    /**
     * Built with this instance during field initialization, so the handler receives the reader
     * before any constructor body runs.
     */
    protected final SerialHandler serialHandler = new SerialHandler(this);

    /**
     * Maps a two-letter ISO 3166 country code to the module's region number. Matching is
     * case-sensitive, so "de" falls to the default. For example, "DE" gives 0x01, "US" gives 0x02,
     * "KR" gives 0x00 and any unlisted code gives 0xFA. A null argument throws
     * NullPointerException, as any String switch does.
     */
    protected static int getCountryRegionCode(String strCountry) {
        // The starting 0x08 is always overwritten because the default branch assigns 0xFA, so HK
        // is the only code that yields 0x08.
        int region = 0x08;
        switch (strCountry) {
            // Every code in this group shares region 0x01.
            case "AE":
            case "AM":
            case "AT":
            case "AZ":
            case "BE":
            case "BG":
            case "BA":
            case "BY":
            case "CH":
            case "CY":
            case "CZ":
            case "DE":
            case "DK":
            case "ES":
            case "EE":
            case "FI":
            case "FR":
            case "GB":
            case "GR":
            case "HR":
            case "HU":
            case "IE":
            case "IS":
            case "IT":
            case "LT":
            case "LU":
            case "LV":
            case "MK":
            case "MT":
            case "MD":
            case "NL":
            case "NO":
            case "NG":
            case "OM":
            case "PL":
            case "PT":
            case "RO":
            case "RS":
            case "SA":
            case "SK":
            case "SI":
            case "SE":
            case "TN":
            case "TR":
            case "UA":
            case "AD":
            case "AL":
            case "BH":
            case "GE":
            case "KW":
            case "KZ":
            case "LB":
            case "MC":
            case "ME":
            case "PY":
            case "QA":
            case "XK":
                region = 0x01;
                break;
            case "IN":
                region = 0x09;
                break;
            case "IR":
                region = 0x0B;
                break;
            case "JO":
                region = 0x0F;
                break;
            case "PK":
                region = 0x13;
                break;
            case "RU":
                region = 0x1D;
                break;
            case "KH":
                region = 0x24;
                break;
            case "MM":
                region = 0x25;
                break;
            // These ten codes share region 0x02.
            case "AR":
            case "CA":
            case "CO":
            case "CR":
            case "DO":
            case "MX":
            case "PA":
            case "US":
            case "HN":
            case "SV":
                region = 0x02;
                break;
            case "AU":
                region = 0x03;
                break;
            case "BD":
                region = 0x04;
                break;
            case "BR":
                region = 0x05;
                break;
            case "BN":
                region = 0x06;
                break;
            case "ID":
                region = 0x0A;
                break;
            case "HK":
                region = 0x08;
                break;
            case "SG":
                region = 0x16;
                break;
            case "TH":
                region = 0x19;
                break;
            case "VN":
                region = 0x1C;
                break;
            case "IL":
                region = 0x0C;
                break;
            case "KR":
                region = 0x00;
                break;
            case "MY":
                region = 0x10;
                break;
            case "NZ":
                region = 0x12;
                break;
            case "PE":
                region = 0x14;
                break;
            case "PH":
                region = 0x15;
                break;
            case "ZA":
                region = 0x17;
                break;
            case "UY":
                region = 0x1A;
                break;
            case "TW":
                region = 0x18;
                break;
            case "VE":
                region = 0x1B;
                break;
            case "CN":
                region = 0x07;
                break;
            case "JP":
                region = 0x0D;
                break;
            case "DZ":
                region = 0x1E;
                break;
            case "MA":
                region = 0x11;
                break;
            case "EG":
                region = 0x1F;
                break;
            case "CL":
                region = 0x20;
                break;
            case "GT":
                region = 0x21;
                break;
            case "MO":
                region = 0x22;
                break;
            case "NI":
                region = 0x23;
                break;
            default:
                region = 0xFA;
        }

        return region;
    }

    /**
     * Stores the global band and the enabled channel table, then saves the hopping table
     * on a background thread.
     *
     * @param nGlobalBand region index, 0 (KOREA) to 37 (MYANMAR)
     * @param channelTable the channels to enable
     * @return 0 on success, -1 when not connected, -3 on an invalid parameter
     */
    protected final int indySetChannelTable(int nGlobalBand, String[] channelTable) {
        Log2.log(3, true, TAG, "indySetRegSetting 1");
        // Checks run in this order: not available gives -1, then a null or empty table gives -3,
        // then a band outside 0 to 37 gives -3. Nothing is stored when any check fails.
        if (!isAvailable()) {
            return -1;
        }
        if ((null == channelTable) || (0 == channelTable.length)) {
            Log2.log(3, true, TAG, "no channel table");
            return -3;
        }
        if (nGlobalBand > 37 || nGlobalBand < 0) {
            Log2.log(0, true, TAG, "RFRegion range = SDConsts.RFRegion.KOREA ~ SDConsts.RFRegion.MYANMAR");
            return -3;
        }

        // State is reset from GetStatus and commandDef gets code 65 before 1024 goes to
        // updateState; the matching updateState(0, 1024) below runs without waiting for the
        // background save.
        updateState(0, GetStatus());
        commandDef.clear();
        commandDef.setCode(65);
        updateState(1024, 0);
        // Band and table are stored in settings first, because the background thread reads the
        // band back through settings.getGlobalBand().
        settings.setGlobalBand(nGlobalBand);

        settings.setChannelTable(channelTable);
        Log2.log(3, true, TAG, "indy_save_frequency_enable_channel_table");

        // The save runs on its own thread and its return value is discarded, so the 0 returned
        // here only means the inputs passed the checks and were stored.
        Thread thread = new Thread() {
            @Override
            public void run() {
                indySetRegSetting(65, String.valueOf(settings.getGlobalBand()), null, null, null);
            }
        };
        thread.setName("enable_channel_table save_hopping");
        thread.start();

        updateState(0, 1024);
        return 0;
    }

    /**
     * Reads the register that belongs to regCode and waits for the response.
     * After a successful radio reboot (36) the settings are loaded again.
     *
     * @param regCode the setting to read
     * @return the parsed response, or -1 on failure
     */
    protected final int getRegSetting(int regCode) {
        Log2.log(3, true, TAG, "indyGetRegSetting");
        if (!isAvailable()) {
            return -1;
        }
        // commandDef is cleared and given regCode before any register access, and updateState(512,
        // 0) precedes every read in this method.
        updateState(0, GetStatus());
        commandDef.clear();
        commandDef.setCode(regCode);
        updateState(512, 0);
        int index;

        // Each supported code maps to one register read. Codes 26, 28, 33 and 40 first write 1 to
        // register 2306 and then read 2307 or 2309. Code 36 sends the reboot command instead of
        // reading. An unknown code leaves index at 0 and so returns -1.
        switch (regCode) {
            case 19:
                index = readRegister(1797);
                break;
            case 22:
                index = readRegister(0);
                break;
            case 26:
                writeRegister(2306, 1);
                index = readRegister(2307);
                break;
            case 28:
                writeRegister(2306, 1);
                index = readRegister(2307);
                break;
            case 31:
                index = readRegister(1798);
                break;
            case 33:
                writeRegister(2306, 1);
                index = readRegister(2307);
                break;
            case 36:
                Log2.log(3, true, TAG, "RF_RadioReboot");
                index = writeFlagged(RadioCommands.radioReboot());
                break;
            case 40:
                writeRegister(2306, 1);
                index = readRegister(2309);
                break;
            case 64:
                index = readRegister(513);
                break;
            case 69:
                index = readRegister(3097);
                break;
            case 70:
                index = readRegister(3098);
                break;
            case 71:
                index = readRegister(3099);
                break;
            case 72:
                index = readRegister(3100);
                break;
            default:
                index = 0;
                break;
        }

        // index holds the read or write result; zero or less means nothing was sent, so state is
        // reset from GetStatus and no wait is started.
        if (index <= 0) {
            updateState(0, GetStatus());
            return -1;
        }
        // The response field is read only after this wait returns, and a null response is reported
        // as -1.
        startIndySettingResponseThread();
        Log2.log(3, true, TAG, "end indyGetRegSetting");

        if (null == response) {
            return -1;
        }

        // The reply text is parsed as a decimal number, so a reply of "0" gives 0.
        int ret = PacketUtil.parseDecimal(response);

        // After a reboot that answered 0, the code pauses 500 ms and then calls loadSettings to
        // refresh the stored settings.
        if (regCode == 36 && ret == 0) {
            PacketUtil.sleepMillis(500L);
            loadSettings();
        }

        return ret;
    }

    /**
     * Stores a library setting. Enabling or disabling simple inventory also writes
     * the matching Q values and selection to the device.
     *
     * @param regCode whose value to set.
     * @param value to which to set it.
     * @return 0, or -1 when not connected
     */
    protected final int indySetSetting(int regCode, String value) {
        Log2.log(3, true, TAG, "indySetSetting");
        if (!isAvailable()) {
            return -1;
        }

        // Parsed once for every case; case 45 ignores intValue and reads the hex string itself.
        int intValue = PacketUtil.parseIntOrZero(value);
        switch (regCode) {
            // Apart from case 63, each case only stores the value in settings and does not touch
            // the device.
            case 5:
                settings.setSession(intValue);
                break;
            case 17:
                settings.setInventoryTarget(intValue);
                break;
            case 25:
                settings.setInventoryMode(intValue);
                break;
            case 45:
                // The match value is reset to 0 first, so any string that is not exactly eight
                // characters leaves it at 0; a null value throws NullPointerException at the
                // length check.
                settings.setMatchValue(0);
                if (value.length() == 8) {
                    byte[] byteValue = PacketUtil.hexToBytes(value);
                    // Builds a big-endian 32-bit value, and the 0xff masks stop negative bytes
                    // from sign-extending. For example, "0A0B0C0D" gives the bytes 0A, 0B, 0C and
                    // 0D and the value 168496141 (0x0A0B0C0D).
                    settings.setMatchValue(((byteValue[0] & 0xff) << 24)
                            + ((byteValue[1] & 0xff) << 16)
                            + ((byteValue[2] & 0xff) << 8)
                            + (byteValue[3] & 0xff));
                }
                break;
            case 63:
                // The flag is stored even when the device is unavailable, but the writes below run
                // only while isAvailable holds.
                settings.setSimpleInventory(intValue);
                Log2.log(3, true, TAG, "indySetSimpleInventory");
                if (isAvailable()) {
                    // Enabling sets Q, session and target to 0. It then calls
                    // indySetRegSetting(40, "1", ...), which stores power mode 1 and reapplies the
                    // selection. Last, it writes 1 to register 2306 and the combined algorithm
                    // bits to 2309.
                    if (intValue == 1) {
                        updateState(0, GetStatus());
                        updateState(1024, 0);
                        setQvalue("0", "0", "0");
                        updateState(0, 1024);
                        indySetRegSetting(40, Integer.toString(1), null, null, "0");
                        updateState(0, GetStatus());
                        updateState(1024, 0);
                        writeRegister(2306, 1);
                        writeRegister(2309, RegisterBits.algoToggleEnabledBits() | RegisterBits.algoParm2Rfu1Bits());
                        updateState(0, 1024);
                    } else {
                        // Disabling restores the Q, session and target kept in settings as simple
                        // values, then reapplies the selection with setSelection.
                        updateState(0, GetStatus());
                        updateState(1024, 0);
                        setQvalue(String.valueOf(settings.getSimpleQ()),
                                String.valueOf(settings.getSimpleSess()),
                                String.valueOf(settings.getSimpleTarget()));
                        updateState(0, 1024);
                        updateState(0, GetStatus());
                        updateState(1024, 0);
                        setSelection();
                        updateState(0, 1024);
                    }
                }
                break;
            case 38:
                settings.setSessionMode(intValue);
                break;
            case 39:
                settings.setTagMode(intValue);
                break;
            case 51:
                settings.setAutoSelect(intValue);
                break;
            case 52:
                settings.setAntennaPort(intValue);
                break;
            default:
                break;
        }

        // Returns 0 whatever the device writes returned, so results of the simple-inventory writes
        // are not passed back to the caller.
        return 0;
    }

    /**
     * Reads one of registers 2049 to 2060, chosen by regCode, and returns the raw reply text
     * instead of a number. Null means the device is unavailable, the code is unknown, the read
     * failed or no reply came. Unlike getRegSetting, it leaves commandDef unchanged and does not
     * reset state before the read.
     */
    private String getRegSettingInternal(int regCode) {
        Log2.log(3, true, TAG, "indyGetRegSettingInternal");
        if (!isAvailable()) {
            return null;
        }

        int index;
        updateState(512, 0);
        switch (regCode) {
            case 4:
                index = readRegister(2050);
                break;
            case 23:
                index = readRegister(2052);
                break;
            case 32:
                index = readRegister(2051);
                break;
            case 34:
                index = readRegister(2049);
                break;
            case 53:
                index = readRegister(2053);
                break;
            case 54:
                index = readRegister(2054);
                break;
            case 55:
                index = readRegister(2055);
                break;
            case 56:
                index = readRegister(2056);
                break;
            case 57:
                index = readRegister(2057);
                break;
            case 58:
                index = readRegister(2058);
                break;
            case 59:
                index = readRegister(2059);
                break;
            case 60:
                index = readRegister(2060);
                break;
            default:
                index = 0;
                break;
        }

        // A failed read resets state from GetStatus before returning null.
        if (index <= 0) {
            updateState(0, GetStatus());
            return null;
        }

        startIndySettingResponseThread();
        Log2.log(3, true, TAG, "end indyGetRegSetting");

        if (null == response) {
            return null;
        }

        return response;
    }

    /**
     * Sends the data to the port and waits for the setting response.
     *
     * @param sendData to send
     * @return the parsed response, or -1 on failure
     */
    @Override
    protected final int transceiveBlock8192(byte[] sendData) {
        // Resets state, passes 8192 to updateState and sends with writeFlagged. A send result of 0
        // or less resets state and returns -1 without waiting.
        updateState(0, GetStatus());
        updateState(8192, 0);
        if (writeFlagged(sendData) <= 0) {
            updateState(0, GetStatus());
            return -1;
        }

        startIndySettingResponseThread();

        if (null == response) {
            return -1;
        }

        // The reply is parsed as decimal, and no reply gives -1.
        return PacketUtil.parseDecimal(response);
    }

    /**
     * Waits 3 ms, sends the data to the port and waits for the setting response.
     *
     * @param sendData to send
     * @return the parsed response, or -1 on failure
     */
    @Override
    protected final int transceiveBlock16384(byte[] sendData) {
        // The 3 ms pause before the state change is the only difference from the 8192 and 32768
        // variants.
        PacketUtil.sleepMillis(3L);
        updateState(0, GetStatus());
        updateState(16384, 0);
        if (writeFlagged(sendData) <= 0) {
            updateState(0, GetStatus());
            return -1;
        }

        startIndySettingResponseThread();

        if (null == response) {
            return -1;
        }

        return PacketUtil.parseDecimal(response);
    }

    /**
     * Sends the data to the port and waits for the setting response.
     *
     * @param sendData to send
     * @return the parsed response, or -1 on failure
     */
    @Override
    protected final int transceiveBlock32768(byte[] sendData) {
        // Same sequence as transceiveBlock8192, with 32768 passed to updateState.
        updateState(0, GetStatus());
        updateState(32768, 0);
        if (writeFlagged(sendData) <= 0) {
            updateState(0, GetStatus());
            return -1;
        }

        startIndySettingResponseThread();

        if (null == response) {
            return -1;
        }

        return PacketUtil.parseDecimal(response);
    }

    /**
     * Writes an OEM address and a long value. The address goes to register 1280, the value goes to
     * 1281 through writeRegisterLong, and then 2 goes to register 61440, followed by a 30 ms pause
     * before the wait.
     */
    private int writeOemDataLong(short mac, long write) {
        updateState(0, GetStatus());
        updateState(4096, 0);
        int index = 0;

        Log2.log(3, true, TAG, "RF_MacWriteOemData");
        index += writeRegister(1280, mac);
        index += writeRegisterLong(1281, write);
        index += writeRegister(61440, 2);
        PacketUtil.sleepMillis(30L);

        // The three write results are summed, so the wait is skipped only when the sum is 0 or
        // less; results of 4, -1 and 4 add to 7, and the call goes on to wait.
        if (index <= 0) {
            updateState(0, GetStatus());
            return -1;
        }

        startIndySettingResponseThread();

        if (null == response) {
            return -1;
        }
        // The reply parsed as decimal is what setOemSetting compares with 0 to decide whether to
        // reboot.
        return PacketUtil.parseDecimal(response);
    }

    /**
     * Writes an int value to an OEM address and waits for the response.
     */
    private int writeOemDataInt(short mac, int write) {
        // Same register sequence and summed check as writeOemDataLong, but the value goes through
        // writeRegister as an int.
        updateState(0, GetStatus());
        updateState(4096, 0);

        int index = 0;
        Log2.log(3, true, TAG, "RF_MacWriteOemData");
        index += writeRegister(1280, mac);
        index += writeRegister(1281, write);
        index += writeRegister(61440, 2);
        PacketUtil.sleepMillis(30L);

        if (index <= 0) {
            updateState(0, GetStatus());
            return -1;
        }

        startIndySettingResponseThread();

        if (null == response) {
            return -1;
        }

        return PacketUtil.parseDecimal(response);
    }

    /**
     * Handles the country band, link profile, baud rate, power limitation and LBT settings.
     *
     * @param regCode to set
     * @param value of the OEM setting
     * @return 0 on success
     */
    protected final int setOemSetting(int regCode, String value) {
        Log2.log(3, true, TAG, "indySetOemSetting");
        if (!isAvailable()) {
            return -1;
        }
        // Unlike most setters here, state is not reset from GetStatus first; each writeOemDataInt
        // call does that itself.
        commandDef.clear();
        commandDef.setCode(regCode);
        int intValue = 0;

        // intValue is parsed once, and each case stores it in settings and then writes the stored
        // copy.
        intValue = PacketUtil.parseIntOrZero(value);
        int index = 0;

        switch (regCode) {
            case 43:
                settings.setPowerLimit(intValue);
                Log2.log(3, true, TAG, "mSettings.setPowerLimitation = " + intValue);
                Log2.log(3, true, TAG, "indy_set_power_limitation");
                // OEM address 166 receives the power limit.
                index = writeOemDataInt((short) 166, settings.getPowerLimit());
                break;
            case 35:
                settings.setBaudRate(intValue);
                Log2.log(3, true, TAG, "mSettings.setBaudRate = " + intValue);
                Log2.log(3, true, TAG, "indy_set_baud_rate");
                // OEM address 164 receives the baud rate.
                index = writeOemDataInt((short) 164, settings.getBaudRate());
                break;
            case 24:
                settings.setLinkProfile(intValue);
                Log2.log(3, true, TAG, "mSettings.setLinkProfile = " + intValue);
                Log2.log(3, true, TAG, "indy_set_link_profile");
                // Two OEM writes follow. A fixed value goes to address 159 and its result is
                // ignored. Then the profile goes to address 140, shifted left 8 bits with the low
                // bit set, so profile 3 gives 0x301, which is 769.
                writeOemDataInt((short) 159, 17895696);
                index = writeOemDataInt((short) 140, (settings.getLinkProfile() << 8) | 1);
                break;
            case 68:
                settings.setLbt(intValue);
                Log2.log(3, true, TAG, "SET LBT = " + intValue);
                // The LBT value goes to OEM address 963 straight from intValue.
                index = writeOemDataInt((short) 963, intValue);
                break;

            case 11:
                settings.setGlobalBand(intValue);
                Log2.log(3, true, TAG, "mSettings.nGlobalBand = " + intValue);
                Log2.log(3, true, TAG, "indy_save_frequency_hopping_table");

                // The band is saved on a new thread and index stays 0, so this case returns 0 at
                // once and never triggers the reboot below.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        indySetRegSetting(11, String.valueOf(settings.getGlobalBand()), null, null, null);
                    }
                };
                thread.setName("save_hopping");
                thread.start();

                break;
            default:
                break;
        }

        // reboot the radio after a successful link profile, power limitation or LBT write
        if (((regCode == 24) || (regCode == 43) ||
                (regCode == 68)) && (index == 0)) {
            // getRegSetting(36) clears commandDef and sets its code to 36, so regCode is no longer
            // recorded after the reboot.
            getRegSetting(36);
        }
        // Returns the parsed reply of the last OEM write, 0 for the band code or an unsupported
        // code, or -1 when a write or wait fails.
        return index;
    }

    /**
     * Copies the given criteria into selectionCriterias and writes them to the device.
     *
     * @param setSelectCriteria the criteria to copy
     * @return 0 on success
     */
    protected final int indySetRegSelSetting(SelectionCriterias setSelectCriteria) {
        Log2.log(3, true, TAG, "indySetRegSelSetting");
        if (!isAvailable()) {
            return -1;
        }
        updateState(0, GetStatus());
        commandDef.clear();
        commandDef.setCode(37);
        updateState(1024, 0);

        Log2.log(3, true, TAG, "copySelection::Criteria size = "
                + (setSelectCriteria != null && setSelectCriteria.getCriteria() != null
                        ? setSelectCriteria.getCriteria().size() : 0));
        // Only a non-empty input replaces the stored criteria; a null or empty input leaves
        // selectionCriterias as it was, and those criteria are written again.
        if (setSelectCriteria != null && setSelectCriteria.getCriteria() != null && setSelectCriteria.getCriteria().size() > 0) {

            // Existing criteria are cleared in place, or a new container is created when none
            // exists yet.
            if (selectionCriterias != null) {
                if (selectionCriterias.getCriteria() != null && selectionCriterias.getCriteria().size() > 0) {
                    selectionCriterias.getCriteria().clear();
                }
            } else {
                selectionCriterias = new SelectionCriterias();
            }
            for (SelectionCriterias.Criteria c : setSelectCriteria.getCriteria()) {
                Log2.log(3, true, TAG, "copySelection::type = " + c.getSelectMemType() + " ,mask = " + c.getMask() +
                        " ,startPos = " + (int) c.getSelectStartPosByte() + " ,length = " + c.getSelectMaskLengthBit() +
                        " ,action = " + c.getSelectAction());

                // Each criterion is rebuilt through makeCriteria from its memory type, mask, start
                // byte, mask length in bits and action.
                selectionCriterias.makeCriteria(c.getSelectMemType(), c.getMask(),
                        c.getSelectStartPosByte(), c.getSelectMaskLengthBit(), c.getSelectAction());
            }
        }

        // A positive apply result is reported as 0, and anything else as -1.
        int ret = applySelectionCriterias();

        updateState(0, 1024);
        if (ret > 0) {
            return 0;
        } else return -1;
    }

    /**
     * Stores a register setting and writes it to the device.
     *
     * @param regCode to set
     * @param value the new value
     * @param membank second value, e.g. the mask or the OEM write value
     * @param startADR third value, e.g. the mask start position
     * @param mask fourth value, e.g. the mask length
     * @return 0 on success
     */
    protected final int indySetRegSetting(int regCode, String value, String membank, String startADR, String mask) {
        Log2.log(3, true, TAG, "indySetRegSetting");

        if (!isAvailable()) {
            return -1;
        }

        updateState(0, GetStatus());
        commandDef.clear();
        commandDef.setCode(regCode);
        // value is parsed once as decimal. Cases 69 to 72 parse it again as hex for the register
        // write, and case 73 parses its own strings.
        int intValue = PacketUtil.parseIntOrZero(value);
        int index = 0;
        updateState(1024, 0);
        // Each case sets index to a write result, where more than 0 means success. The method maps
        // that to 0, and maps 0 or less, including any unknown code, to -1.
        switch (regCode) {
            case 19:
                settings.setQueryAlgo(intValue);
                index = writeRegister(1797, settings.getRegisterValue());
                break;
            case 61:
                // Only the exact strings "1" and "0" change the flag; any other value keeps it but
                // still removes the selection.
                if ("1".equals(value)) {
                    settings.setSelEnabled(true);
                } else if ("0".equals(value)) {
                    settings.setSelEnabled(false);
                }
                // A removeSelection result of 0 is bumped to 1 so that it counts as success;
                // negative results stay failures.
                index = removeSelection();
                if (index == 0) {
                    index = index + 1;
                }
                break;
            case 31:
                settings.setMaxDuration(intValue);
                index = writeRegister(1798, intValue);
                break;
            case 40:
                settings.setPowerMode(intValue);
                // Power mode is stored first, and then the selection is written again through
                // setSelection.
                index = setSelection();
                break;
            case 64:
                settings.setWaitMode(intValue);
                // Wait mode 1 writes 0x212 to register 513 and every other value writes 0x210, so
                // only bit 1 differs.
                if (intValue == 1) {
                    index = writeRegister(513, 0x212);
                } else {
                    index = writeRegister(513, 0x210);
                }
                break;
            case 62:
                settings.setMatchMode(intValue);
                index = removeSelection();
                if (index == 0) {
                    index = index + 1;
                }
                break;
            case 33:
                // The three strings are stored as bank, pointer and length and passed unchanged to
                // setQvalue; for example, ("4", "0", "1") stores 4, 0 and 1.
                settings.setSelBank(intValue);
                intValue = PacketUtil.parseIntOrZero(membank);
                settings.setSelPtr(intValue);
                intValue = PacketUtil.parseIntOrZero(startADR);
                settings.setSelLen(intValue);
                index = setQvalue(value, membank, startADR);
                break;

            case 27: {
                // value gives the bank, membank is the hex mask, startADR is the bit pointer and
                // mask is the end bit. The bit count is four per hex digit, so the mask "3000"
                // gives 16 bits.
                int maskPtr = PacketUtil.parseDecimal(startADR);
                int maskLength = PacketUtil.parseDecimal(mask);
                Log2.log(3, true, TAG, "makeSelectCondition");
                selectParam.setDefault();
                if (membank != null) {
                    selectParam.setMask(membank);
                    selectParam.setBank(intValue);
                    selectParam.setBitcnt((short) (membank.length() * 4));
                    selectParam.setBitptr((short) maskPtr);
                    selectParam.setSelEndbit(maskLength);
                } else {
                    // Without a mask string, the default mask and its bit count are used, and
                    // bank, pointer and end bit keep the values set by setDefault.
                    selectParam.setMask(SelectDefaults.defaultMask);
                    selectParam.setBitcnt((short) (SelectDefaults.defaultMask.length() * 4));
                }
                Log2.log(3, true, TAG, "make mask = " + selectParam.getMask());
                index = applySelectMask();
            }
            break;

            case 69:
                // Settings keep the decimal parse while the register gets the hex parse, so "10"
                // is stored as 10 but written as 16.
                settings.setDynRfMode(intValue);
                intValue = PacketUtil.parseRadix(value, 16);
                Log2.log(3, true, TAG, "DYNRFMODE = " + intValue);
                index = writeRegister(3097, intValue);
                break;

            case 70:
                settings.setDynStartQ(intValue);
                intValue = PacketUtil.parseRadix(value, 16);
                Log2.log(3, true, TAG, "DYN_START_Q val = " + intValue);
                index = writeRegister(3098, intValue);
                break;

            case 71:
                settings.setDynModeSequence(intValue);
                intValue = PacketUtil.parseRadix(value, 16);
                Log2.log(3, true, TAG, "DYN_MODE_SEQUENCE val = " + intValue);
                index = writeRegister(3099, intValue);
                break;
            case 72:
                settings.setDynMinMaxQ(intValue);
                intValue = PacketUtil.parseRadix(value, 16);
                Log2.log(3, true, TAG, "DYN_MODE_MIN_MAX_Q_PER_MODE val = " + intValue);
                index = writeRegister(3100, intValue);
                break;

            case 73: {
                int mac = 0;
                long write = 0;
                // The first two characters of value and membank are dropped before hex parsing, so
                // "0x0C19" gives address 3097 and "0x1F" writes 31. A null string throws
                // NullPointerException, a string shorter than two characters throws
                // StringIndexOutOfBoundsException, and non-hex text throws NumberFormatException.
                value = value.substring(2, value.length());
                mac = Integer.parseInt((value), 16);
                membank = membank.substring(2, membank.length());
                write = Long.parseLong((membank), 16);
                Log2.log(3, true, TAG, "mac = " + mac + " ,write = " + write);
                index = writeRegisterLong(mac, write);
            }
            break;

            default:
                index = 0;
                break;
        }

        updateState(0, 1024);
        if (index > 0) {
            return 0;
        } else return -1;
    }

    /**
     * Sends the command packets and waits up to 2500 ms for the response.
     *
     * @param sendData the command packets
     * @return the parsed response, or -1 on failure
     */
    @Override
    protected final int transceiveBlock66112(byte[] sendData) {
        // Sends with processCmdPackets instead of writeFlagged and waits through
        // startSdResponseThread with a 2500 ms argument; otherwise the flow matches the
        // transceiveBlock8192 family.
        updateState(0, GetStatus());
        updateState(66112, 0);
        if (processCmdPackets(sendData) <= 0) {
            updateState(0, GetStatus());
            return -1;
        }

        startSdResponseThread(2500L);

        if (null == response) {
            return -1;
        }

        return PacketUtil.parseDecimal(response);
    }

    /**
     * Waits 10 ms, sends the command packets and waits up to 2500 ms for the response.
     *
     * @param sendData the command packets
     * @return the parsed response, or -1 on failure
     */
    @Override
    protected final int transceiveBlock66128(byte[] sendData) {
        // The 10 ms pause before the state change is the only difference from the 66112 and 66144
        // variants.
        PacketUtil.sleepMillis(10L);
        updateState(0, GetStatus());
        updateState(66128, 0);
        if (processCmdPackets(sendData) <= 0) {
            updateState(0, GetStatus());
            return -1;
        }

        startSdResponseThread(2500L);

        if (null == response) {
            return -1;
        }

        return PacketUtil.parseDecimal(response);
    }

    /**
     * Sends the command packets and waits up to 2500 ms for the response.
     *
     * @param sendData the command packets
     * @return the parsed response, or -1 on failure
     */
    @Override
    protected final int transceiveBlock66144(byte[] sendData) {
        // Same sequence as transceiveBlock66112, with 66144 passed to updateState.
        updateState(0, GetStatus());
        updateState(66144, 0);
        if (processCmdPackets(sendData) <= 0) {
            updateState(0, GetStatus());
            return -1;
        }

        startSdResponseThread(2500L);

        if (null == response) {
            return -1;
        }

        return PacketUtil.parseDecimal(response);
    }

    /**
     * Sends a single-byte command frame and waits for the response.
     *
     * @param command the command code
     * @return the parsed response, or -1 on failure or an unsupported command
     */
    protected final int processSbCommand(byte command) {
        Log2.log(3, true, TAG, "processSBCmd 1");
        if (!isAvailable()) {
            return -1;
        }
        commandDef.clear();
        commandDef.setCommand(command);
        // Only the listed codes are sent. Byte values are signed, so -60 is 0xC4 and -43 is 0xD5.
        // Most codes pass 66624 to updateState, while -43 and -45 pass 66608. Any other code
        // resets state and returns -1 without writing.
        switch (command) {
            case -60:
            case -59:
            case -56:
            case -40:
            case -28:
            case -27:
            case -23:
            case -22:
            case 16:
            case 17:
            case -48:
            case -47:
            case -46:
                updateState(66624, 0);
                break;
            case -43:
            case -45:
                updateState(66608, 0);
                break;
            default:
                updateState(0, GetStatus());
                return -1;
        }

        // writeFrame sends the single command byte; a result of 0 or less resets state and returns
        // -1.
        int index = writeFrame(command);
        if (index <= 0) {
            updateState(0, GetStatus());
            return -1;
        }

        // startSdResponseThread gets 0 here, not the 2500 used by the packet transfers.
        startSdResponseThread(0L);
        Log2.log(3, true, TAG, "end processSBCmd");

        if (null == response) {
            return -1;
        }

        return PacketUtil.parseDecimal(response);
    }

    /**
     * Sends command code 0xA3 to the device.
     *
     * @return the response as a string, or "-1" on failure
     */
    protected final String processSbCommandString() {
        Log2.log(3, true, TAG, "processSBCmdString");
        if (!isAvailable()) {
            // Failures return the text "-1", so callers must compare strings, not numbers.
            return Integer.toString(-1);
        }
        commandDef.clear();
        commandDef.setCommand((byte) -93);
        // Command -93 is the signed form of 0xA3, and it always passes 66608 to updateState.
        updateState(66608, 0);
        if ((writeFrame((byte) -93)) <= 0) {
            updateState(0, GetStatus());
            return Integer.toString(-1);
        }

        startSdResponseThread(0L);
        Log2.log(3, true, TAG, "end processSBCmdString");

        if (null == response) {
            return Integer.toString(-1);
        }

        // The raw reply text is returned without decimal parsing.
        return response;
    }

    /**
     * Encodes the command with its data into a frame, sends it and waits for the response.
     *
     * @param command to send
     * @param sendData is the command data
     * @return the parsed response, or -1 on failure or an unsupported command
     */
    protected final int processSbCommandWithData(byte command, byte[] sendData) {
        int index = 0;
        Log2.log(3, true, TAG, "processSBCmd b");
        if (!isAvailable()) {
            return -1;
        }

        commandDef.clear();
        commandDef.setCommand(command);
        // Codes -128, -55, -9, -64, -63 and -58 pass 66624 to updateState and -57 passes 66608;
        // any other code returns -1 before anything is sent.
        switch (command) {
            case -128:
            case -55:
            case -9:
            case -64:
            case -63:
            case -58:
                updateState(66624, 0);
                break;
            case -57:
                updateState(66608, 0);
                break;
            default:
                updateState(0, GetStatus());
                return -1;
        }

        // isAvailable is checked again after the state change; if it no longer holds, index
        // becomes -1 and state is reset below.
        if (isAvailable()) {
            // FrameEncoder.encode builds one frame from the command byte and its data, and
            // transmitFrame sends that whole frame.
            byte[] sD = FrameEncoder.encode(command, sendData);
            index = transmitFrame(sD);
        } else index = -1;

        if (index <= 0) {
            updateState(0, GetStatus());
            return -1;
        }

        startSdResponseThread(0L);
        Log2.log(3, true, TAG, "end processSBCmd b");

        if (null == response) {
            return -1;
        }

        return PacketUtil.parseDecimal(response);
    }
}
