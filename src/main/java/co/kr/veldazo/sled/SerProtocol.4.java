package co.kr.veldazo.sled;

import java.util.ArrayList;
import java.util.Random;

class SerProtocol extends BaseProtocol {
    static final String TAG = SerProtocol.class.getSimpleName();
    private int customBank;
    private int customLength;
    private String customMask;
    protected final SerialHandler serialHandler = new SerialHandler(this);
    private InventoryControl inventoryControl;
    private int ackCounter;
    private AccessCmdTimeoutResponseThread accessCmdTimeoutThread;

    private int readOemData(short addr) {
        Logger.log(3, true, TAG, "RF_MacReadOemData");
        int result = 0;
        result += writeRegister(0x500, addr);
        result += writeRegister(0xf000, 0x03);
        return result;
    }

    private int readRegister(int addr) {
        Logger.log(3, true, TAG, "RF_MacReadRegister");
        byte[] data = SledFlags.readRegisterPacket(addr);
        return writeFlagged(data);
    }

    private int writeRegister(int addr, long val) {
        Logger.log(3, true, TAG, "RF_MacWriteRegister");
        if (addr == 61440) {
            if ((val == 0x0F && !allTags) ||
                    (val == 0x10) ||
                    (val == 0x11) ||
                    (val == 0x12) ||
                    (val == 0x13) ||
                    (val == 0x1E) ||
                    (val == 0x1F) ||
                    (val == 0x2E)
                    ) {
                clearInventoryState();
            }
        }
        byte[] data = SledFlags.writeRegisterPacket(addr, val);
        return writeFlagged(data);
    }

    private int writeRegister(int addr, int val) {
        Logger.log(3, true, TAG, "RF_MacWriteRegister");
        if (addr == 61440) {
            if ((val == 0x0F && !allTags) ||
                    (val == 0x10) ||
                    (val == 0x11) ||
                    (val == 0x12) ||
                    (val == 0x13) ||
                    (val == 0x1E) ||
                    (val == 0x1F) ||
                    (val == 0x2E)
                    ) {
                clearInventoryState();
            }
        }
        byte[] data = SledFlags.writeRegisterPacket(addr, val);
        return writeFlagged(data);
    }

    private void writeMaskRegister(short addr, int length, String value) {
        Logger.log(3, true, TAG, "RF_MacWriteMaskRegister");
        byte [] mask = HexUtils.hexToBytes(value);
        int cnt = (length + 8 - 1) / 8;
        int offset = 0;

        // Writes the mask in words of up to 4 bytes, little-endian within a word
        while (cnt > 0) {
            int sum = 4;
            if (cnt <= 4) {
                sum = cnt;
            }
            cnt -= sum;
            int tmp = 0;
            int shift = 0;
            while (sum > 0) {
                tmp |= ((mask[offset] & 0xff) << shift);
                sum -= 1;
                shift += 8;
                offset += 1;
            }
            if ((cnt <= 0) && ((length % 8) > 0)) {
                // Last word: mask out the bits of the partial byte past the mask length
                int tmpVal = length % 8;
                tmp &= ~(0xffffffff << 32 - (8 - tmpVal) >> 32 - (shift - tmpVal));
            }

            writeRegister(addr, tmp);
            addr += 1;
        }
    }

    private int configureFilter()
    {
        int result = 0;
        result += writeRegister(0x0902, 0x01);
        int tmpVal = 0;
        if (readerSettings.getTuningMode() != 0)
            tmpVal = 1;
        else
            tmpVal = 0;
        if (tmpVal != 0)
            tmpVal = hstBitFields.tuningRepeat();
        else
            tmpVal = 0;
        result += writeRegister(0x0905, tmpVal | hstBitFields.tuningBase());
        return result;
    }

    private int applyPostMatchFilter(boolean enable) {
        int result = 0;

        if(selection != null) {
            ArrayList<SelectionCriterias.Criteria> items = selection.getCriteria();
            if(items != null && items.size() > 0) {
                if(items.get(0).getSelectMemType() == 1) {
                    if (enable) {
                        int registerValue = hstBitFields.epcMatchCfgMatch()
                                | 1
                                | hstBitFields.epcMatchCfgLen(items.get(0).getMaskBitLength())
                                | hstBitFields.epcMatchCfgOff(items.get(0).getSelectStartPosByte() * 4)
                                | hstBitFields.epcMatchCfgRfu1();

                        int ret = writeRegister(0x0911, registerValue);
                        ret -= 1;
                        writeMaskRegister((short) 0x0912, items.get(0).getMaskBitLength(), items.get(0).getSelectMask());
                        Logger.log(3, true, TAG, "postmatch::filter enable, mask = " + items.get(0).getSelectMask() +
                                " ,start pos = " + (items.get(0).getSelectStartPosByte() * 4) + " ,bit cnt = " + (int) items.get(0).getMaskBitLength() +
                                " ,postmatch::HST_INV_EPC_MATCH_CFG_MATCH = " + hstBitFields.epcMatchCfgMatch() +
                                " ,postmatch::HST_INV_EPC_MATCH_CFG_LEN = " + hstBitFields.epcMatchCfgLen(items.get(0).getMaskBitLength()) +
                                " ,postmatch::HST_INV_EPC_MATCH_CFG_OFF = " + hstBitFields.epcMatchCfgOff(items.get(0).getSelectStartPosByte() * 4) +
                                " ,postmatch::HST_INV_EPC_MATCH_CFG_RFU1 = " + hstBitFields.epcMatchCfgRfu1() +
                                " ,postmatch::registerValue = " + registerValue +
                                " ,postmatch::filter enable, return = " + ret);

                        return 0;
                    }
                }
                else {
                    Logger.log(3, true, TAG, "postmatch::support only EPC");
                }
            }
            else {
                Logger.log(3, true, TAG, "postmatch::no criteria item");
            }
        }
        else {
            Logger.log(3, true, TAG, "postmatch::Criterias instance is null");
        }

        result = writeRegister(0x0911,0);
        Logger.log(3, true, TAG, "postmatch::filter disable, return = "+result);
        return result;
    }

    protected final String getRegSettingWrite(int cmd) {
        Logger.log(3, true, TAG, "indyGetRegSettingWrite");
        if (!isAvailable()) {
            return null;
        }

        updateState(0, getState());
        updateState(512, 0);

        commandSelector.reset();
        commandSelector.select(cmd);

        int result = 0;
        switch (cmd) {
            case 0x44:
                result = readRegister(0x0911);
                Logger.log(3, true, TAG, "1.result = " + result);
                break;
            case 0x45:
                result = readRegister(0x0912);
                Logger.log(3, true, TAG, "2.result = " + result);
                break;
            case 0x46:
                result = readRegister(0x0913);
                Logger.log(3, true, TAG, "3.result = " + result);
                break;
            case 0x47:
                result = readRegister(0x0914);
                Logger.log(3, true, TAG, "4.result = " + result);
                break;
        }
        if (result <= 0) {
            updateState(0, getState());
            return null;
        }

        startIndySettingResponseThread();
        Logger.log(3, true, TAG, "end indyGetRegSettingWrite");
        if (response == null)
            return null;
        else
            return response;
    }

    protected final boolean enableSelection(boolean is_enable, int flags) {
        Logger.log(3, true, TAG, "enableSelection");
        int result = 0;

        int value = 0;

        if(is_enable) {
            value = hstBitFields.invCfgFsEnable()
                    | hstBitFields.invCfgRfu0(readerSettings.getInvCfgRfu0())
                    | hstBitFields.invCfgInitSel(readerSettings.getInitSel())
                    | hstBitFields.invCfgSubsession(readerSettings.getSubsession())
                    | hstBitFields.invCfgRfu1();
            hstBitFields.markSelectionEnabled();
        }
        else {
            value = hstBitFields.invCfgFsEnable()
                    | hstBitFields.invCfgRfu0(readerSettings.getInvCfgRfu0())
                    | hstBitFields.invCfgInitSel(readerSettings.getInitSel())
                    | hstBitFields.invCfgSubsession(1)
                    | hstBitFields.invCfgRfu1();
            hstBitFields.markSelectionDisabled();
        }

        result += writeRegister(0x0900, value);


        int registerValue = 0;
        if (is_enable) {
            registerValue = 0x4001;
        }
        else {
            registerValue = 1;
        }
        if (flags == 0x12 |
                flags == 0x2F) {
            System.out.println("selection inventory");
            registerValue &= ~0x0040;
        } else {
            System.out.println("selection else cmd");
            registerValue |= 0x0040;
        }

        Logger.log(3, true, TAG, "registerValue = " + registerValue);
        result += writeRegister(0x0901, registerValue);

        if (result <= 0) {
            return false;
        }
        else {
            int curModuleFWVer = Integer.parseInt(Integer.toString(getRegSetting(0x16)));
            Logger.log(3, true, TAG, "curModuleFWVer = " + curModuleFWVer);
            if (curModuleFWVer >= 1712120) {
                applyPostMatchFilter(is_enable);
            }
            return true;
        }
    }

    private SelectionCriterias readSelection() {
        SelectionCriterias criterias = new SelectionCriterias();

        for (int i = 0; i < 8; i++) {
            writeRegister(0x800, i);
            int cfg = HexUtils.parseDecimal(getRegSettingInternal(0x22));
            Logger.log(3, true, TAG, "getSelection::cfg = " + cfg);

            if(cfg == 0)
                break;
            else {

                // The action is held in the (up to 3) bits above the lowest 4 bits
                String bCfg = Integer.toBinaryString(cfg);
                String _baction;
                if (bCfg.length() <= 4)
                    _baction = "0";
                else {
                    int tmp = bCfg.length() - 4;
                    _baction = bCfg.substring(0, tmp);
                    if(_baction.length() > 3)
                        _baction = _baction.substring(_baction.length()-3,_baction.length());
                }
                int action = HexUtils.parseRadix(_baction, 2);

                int type = HexUtils.parseDecimal(getRegSettingInternal(0x04));
                int len = HexUtils.parseDecimal(getRegSettingInternal(0x17));
                int startPos = HexUtils.parseDecimal(getRegSettingInternal(0x20));

                StringBuilder sb = new StringBuilder();
                int _len = len/32;
                if(len%32 > 0)
                    _len += 1;

                for(int j = 0; j < _len; j++) {
                    sb.append(getRegSettingInternal(0x35 + j));
                }

                if (type == 1)
                    startPos = startPos - 0x10;
                startPos = startPos / 4;
                try {
                    criterias.addCriteria(type, sb.substring(0,len/4).toString(), startPos, len, action);
                }
                catch (StringIndexOutOfBoundsException e) {

                }
            }
        }
        return criterias;
    }

    private int setSelection() {
        int result = 0;

        if (selection != null) {
            if (selection.getCriteria() != null) {
                if (selection.getCriteria().size() > 0) {
                    int idx = 0;
                    for (SelectionCriterias.Criteria item : selection.getCriteria()) {
                        result += writeRegister(0x800, idx);
                        result += writeRegister(0x801
                                , hstBitFields.selCfgTruncate()
                                | hstBitFields.selCfgAll()
                                | hstBitFields.selCfgAction(item.getActionType())
                                | 0
                                | hstBitFields.selCfgRfu0());

                        result += writeRegister(0x802
                                , hstBitFields.selCfgTarget(item.getMemType())
                                | hstBitFields.selCfgTargetRfu());

                        result += writeRegister(0x803
                                , item.getStartPos());


                        result += writeRegister(0x804
                                , hstBitFields.selCfgMaskLen(item.getMaskLengthBitShort())
                                | hstBitFields.selCfgMaskLenRfu());


                        writeMaskRegister((short) 0x805, item.getMaskBitLength(), item.getMask());

                        result += writeRegister(0x0800, idx);

                        Logger.log(3, true, TAG, "setSelection::idx = " + idx + " ,action = " + item.getActionType() + " ,type = " + item.getMemType()
                                + " ,startPos = " + item.getStartPos() + " ,length = " + (int) item.getMaskLengthBitShort() + " ,bit cnt = " + (int) item.getMaskBitLength()
                                + " ,mask = " + item.getMask());
                        idx++;
                    }

                    // Clears the remaining selection slots
                    for ( ; idx < 8; idx++) {
                        writeRegister(0x800, idx);
                        writeRegister(0x801, 0);
                    }

                }
            }
        }

        return result;
    }

    private int removeSelection() {
        Logger.log(3, true, TAG, "removeSelection");
        int result = 0;

        if (selection != null)
            selection.getCriteria().clear();

        for (int i = 7; i >= 0; i--) {

            writeRegister(0x800, i);
            result += writeRegister(0x801
                    , hstBitFields.selCfgTruncate()
                    | hstBitFields.selCfgAll()
                    | hstBitFields.selCfgAction(0)
                    | 0
                    | hstBitFields.selCfgRfu0());

            result += writeRegister(0x802
                    , hstBitFields.selCfgTarget(emptyCriteria.getTarget())
                    | hstBitFields.selCfgTargetRfu());

            result += writeRegister(0x803, emptyCriteria.getStartPos());

            result += writeRegister(0x804
                    , hstBitFields.selCfgMaskLen(emptyCriteria.getMaskLengthBitShort())
                    | hstBitFields.selCfgMaskLenRfu());



            writeMaskRegister((short) 0x805, emptyCriteria.getMaskBitCount(), emptyCriteria.getMaskHex());

            writeRegister(0x0800, i);
            writeRegister(0x0801, 0);
        }

        return result;
    }

    private int setQvalue(String Q, String minQ, String maxQ){
        Logger.log(3, true, TAG, "setQvalue");
        int result = 0;

        result += writeRegister(0x0901
                , hstBitFields.algRoundMode()
                | hstBitFields.algQAdjustMode()
                | 0
                | hstBitFields.algRetryMode());

        result += writeRegister(0x0902, 0x01);


        result += writeRegister(0x0903
                , hstBitFields.algStartQ(HexUtils.parseDecimal(Q))
                | hstBitFields.algMaxQ(HexUtils.parseDecimal(maxQ))
                | hstBitFields.algMinQ(HexUtils.parseDecimal(minQ))
                | hstBitFields.algProfile()
                | hstBitFields.algSlotDuration());

        result += writeRegister(0x0904
                , hstBitFields.algDownDivisor()
                | hstBitFields.algRfu2());
        result += writeRegister(0x0906, 0x00);
        result += writeRegister(0x0707, 0x00);
        return result;
    }

    private static double randomUniform(double range) {
        Logger.log(3, true, TAG, "uniform");
        double result;
        Random rnd = new Random();
        result = rnd.nextInt() & 0x7FFF; // reduce to 15 bits (0-32767)
        result /= 32767; // gives number in range 0-1
        result *= Math.abs(range);
        if (range < 0)
            result = Math.abs(range) - (result * 2);

        return result;
    }

    final int setFrequencyHoppingTable() {
        int RegionCode;
        int result = 0;

        int HoppingCFG;

        Logger.log(3, true, TAG, "indy_set_frequency_hopping_table");

        RegionCode = readerSettings.getRegionCode();
        if (RegionCode == -1){
            readerSettings.setRegionCode(0x01);
            RegionCode = readerSettings.getRegionCode();
        }

        switch (RegionCode) {
            case 0:
                readerSettings.setChannelCount(6);
                readerSettings.setStartFrequency(9173);
                readerSettings.setChannelSpacing(6);
                readerSettings.setChannelConfig(60);
                break;
            case 1:
            case 31:
                readerSettings.setChannelCount(4);
                readerSettings.setStartFrequency(8657);
                readerSettings.setChannelSpacing(6);
                readerSettings.setChannelConfig(60);
                break;
            case 2:
            case 33:
            case 35:
                readerSettings.setChannelCount(50);
                readerSettings.setStartFrequency(3611);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(24);
                break;
            case 3:
                readerSettings.setChannelCount(12);
                readerSettings.setStartFrequency(3681);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(24);
                break;
            case 4:
                readerSettings.setChannelCount(4);
                readerSettings.setStartFrequency(3701);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(24);
                break;
            case 5:
                readerSettings.setChannelCount(35);
                readerSettings.setStartFrequency(3611);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(24);
                break;
            case 6:
            case 10:
                readerSettings.setChannelCount(4);
                readerSettings.setStartFrequency(3693);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(24);
                break;
            case 7:
                readerSettings.setChannelCount(16);
                readerSettings.setStartFrequency(7365);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(48);
                break;
            case 8:
            case 22:
            case 25:
                readerSettings.setChannelCount(10);
                readerSettings.setStartFrequency(3681);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(24);
                break;
            case 9:
                readerSettings.setChannelCount(4);
                readerSettings.setStartFrequency(8651);
                readerSettings.setChannelSpacing(6);
                readerSettings.setChannelConfig(60);
                break;
            case 11:
            case 15:
            case 19:
                readerSettings.setChannelCount(4);
                readerSettings.setStartFrequency(8657);
                readerSettings.setChannelSpacing(6);
                readerSettings.setChannelConfig(60);
                break;
            case 12:
                readerSettings.setChannelCount(1);
                readerSettings.setStartFrequency(3665);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(24);
                break;
            case 13:
                readerSettings.setChannelCount(6);
                readerSettings.setStartFrequency(9168);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(60);
                break;
            case 14:
                readerSettings.setChannelCount(19);
                readerSettings.setStartFrequency(9168);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(60);
                break;
            case 16:
                readerSettings.setChannelCount(8);
                readerSettings.setStartFrequency(3677);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(24);
                break;
            case 17:
                readerSettings.setChannelCount(2);
                readerSettings.setStartFrequency(8677);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(60);
                break;
            case 18:
                readerSettings.setChannelCount(11);
                readerSettings.setStartFrequency(3689);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(24);
                break;
            case 20:
            case 32:
                readerSettings.setChannelCount(25);
                readerSettings.setStartFrequency(3661);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(24);
                break;
            case 21:
                readerSettings.setChannelCount(4);
                readerSettings.setStartFrequency(3673);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(24);
                break;
            case 23:
                readerSettings.setChannelCount(17);
                readerSettings.setStartFrequency(9156);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(60);
                break;
            case 24:
            case 27:
                readerSettings.setChannelCount(12);
                readerSettings.setStartFrequency(3689);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(24);
                break;
            case 26:
                readerSettings.setChannelCount(22);
                readerSettings.setStartFrequency(3665);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(24);
                break;
            case 28:
                readerSettings.setChannelCount(10);
                readerSettings.setStartFrequency(3673);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(24);
                break;
            case 29:
            case 36:
                readerSettings.setChannelCount(3);
                readerSettings.setStartFrequency(8663);
                readerSettings.setChannelSpacing(6);
                readerSettings.setChannelConfig(60);
                break;
            case 30:
                readerSettings.setChannelCount(12);
                readerSettings.setStartFrequency(3661);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(24);
                break;
            case 34:
                readerSettings.setChannelCount(10);
                readerSettings.setStartFrequency(3681);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(24);
                break;
            case 37:
                readerSettings.setChannelCount(4);
                readerSettings.setStartFrequency(8663);
                readerSettings.setChannelSpacing(6);
                readerSettings.setChannelConfig(60);
                break;
            default:
                return -1;
        }


        readerSettings.clearChannelTable();

        // Fills the channel index table with a random order of distinct channels
        for (int i = 0; i < readerSettings.getChannelCount(); i++) {

            int index = (int) randomUniform(readerSettings.getChannelCount());
            boolean flag = false;
            for (int j = 0; j < i; j++) {
                if (readerSettings.getChannel(j) == index) {
                    flag = true;
                    break;
                }
            }
            if (flag) i--;
            else {
                readerSettings.setChannel(i, index);
            }
        }

        if(toRfStateCode(RegionCode) == 1) {
            HoppingCFG = 0x14070300;
        }
        else {
            HoppingCFG = 0x14070100;
        }

        if (readerSettings.isHoppingEnabled()) {
            for (int i = 0; i < 50; i++) {
                writeRegister(0x0C01, i);

                if(RegionCode == 0x05) {
                    if (readerSettings.getChannel(i) < 10) {
                        writeRegister(0x0C03, readerSettings.getChannelConfig() << 16 |
                                (readerSettings.getStartFrequency() + readerSettings.getChannelSpacing() * readerSettings.getChannel(i)));
                    } else {
                        writeRegister(0x0C03, readerSettings.getChannelConfig() << 16 |
                                (0x0E4D + readerSettings.getChannelSpacing() * (readerSettings.getChannel(i) - 10)));
                    }
                }
                else if(RegionCode == 0x0D || RegionCode == 0x0E) {
                    if(readerSettings.getChannel(i) < 3) {
                        if(readerSettings.getChannel(i) == 0)
                            writeRegister(0x0C03, readerSettings.getChannelConfig() << 16 |
                                    (readerSettings.getStartFrequency()));
                        else if(readerSettings.getChannel(i) == 1)
                            writeRegister(0x0C03, readerSettings.getChannelConfig() << 16 |
                                    (0x23DC));
                        else if(readerSettings.getChannel(i) == 2)
                            writeRegister(0x0C03, readerSettings.getChannelConfig() << 16 |
                                    (0x23E8));
                    }
                    else
                        writeRegister(0x0C03, readerSettings.getChannelConfig() << 16 |
                                (0x23F4 + readerSettings.getChannelSpacing() * (readerSettings.getChannel(i) - 3)));
                }
                else {
                    writeRegister(0x0C03, readerSettings.getChannelConfig() << 16 |
                            (readerSettings.getStartFrequency() + readerSettings.getChannelSpacing() * readerSettings.getChannel(i)));
                }
                writeRegister(0x0C04, HoppingCFG);
                result = writeRegister(0x0C02, i<readerSettings.getChannelCount()? 1 : 0);

            }
        }
        else {
            for (int i = 0; i < 50; i++) {
                writeRegister(0x0C01, i);

                if(RegionCode == 0x05) {
                    if (i < 10) {
                        writeRegister(0x0C03, readerSettings.getChannelConfig() << 16 |
                                (readerSettings.getStartFrequency() + readerSettings.getChannelSpacing() * i));
                    } else {
                        writeRegister(0x0C03, readerSettings.getChannelConfig() << 16 |
                                (0x0E4D + readerSettings.getChannelSpacing() * (i - 10)));
                    }
                }
                else if(RegionCode == 0x0D || RegionCode == 0x0E) {
                    if(i < 3) {
                        if(i == 0)
                            writeRegister(0x0C03, readerSettings.getChannelConfig() << 16 |
                                    (readerSettings.getStartFrequency()));
                        else if(i == 1)
                            writeRegister(0x0C03, readerSettings.getChannelConfig() << 16 |
                                    (0x23DC));
                        else if(i == 2)
                            writeRegister(0x0C03, readerSettings.getChannelConfig() << 16 |
                                    (0x23E8));
                    }
                    else
                        writeRegister(0x0C03, readerSettings.getChannelConfig() << 16 |
                                (0x23F4 + readerSettings.getChannelSpacing() * (i - 3)));
                }
                else {
                    writeRegister(0x0C03, readerSettings.getChannelConfig() << 16 |
                            (readerSettings.getStartFrequency() + readerSettings.getChannelSpacing() * i));
                }
                writeRegister(0x0C04, HoppingCFG);
                result = writeRegister(0x0C02, (i == readerSettings.getFixedChannel())? 1 : 0);
            }
        }
        if (result <= 0) {
            Logger.log(0, true, TAG, "Region data write error = "+result);
            return -1;
        }

        return 0;
    }

    protected final int indyPress() {
        Logger.log(3, true, TAG, "indyPress");
        if (!isAvailable()) {
            return -1;
        }
        sendMessage(1, 0x29, 0, (Object) null);
        return 0;
    }

    protected final int indyRelease() {
        Logger.log(3, true, TAG, "indyRelease");
        if (!isAvailable()) {
            return -1;
        }
        sendMessage(1, 0x2A, 0, (Object) null);
        return 0;
    }

    protected final int newTriggerPress() {
        Logger.log(3, true, TAG, "newTriggerPress");
        if (!isAvailable()) {
            return -1;
        }
        sendMessage(4, 0x56, 0, (Object) null);
        return 0;
    }

    protected final int newTriggerRelease() {
        Logger.log(3, true, TAG, "newTriggerRelease");
        if (!isAvailable()) {
            return -1;
        }
        sendMessage(4, 0x57, 0, (Object) null);
        return 0;
    }

    protected final void batteryChanged(int value) {
        Logger.log(3, true, TAG, "batteryChanged value = "+value);
        sendMessage(1, 0x2B, value, (Object) null);
    }

    protected final void modeChanged(int mode) {
        Logger.log(3, true, TAG, "modeChanged value = "+mode);
        if (mode == 0 || mode == 1) {
            sendMessage(1, 0x2D, mode, (Object) null);
        }
    }

    protected final void sledInventoryStateChanged(int reason) {
        int state = getState();
        Logger.log(0, true, TAG, "sledInventoryStateChanged::GetState() = "+ state + " ,reason = " + reason);
        if (state == 2) {
            updateState(0, getState());
            sendMessage(1, 0x2E, reason, (Object) null);
        }
    }

    protected final int startInventory(boolean allTag, boolean isTid, boolean isUser, boolean isReserved, boolean isEPC, boolean isBarcode) {
        Logger.log(3, true, TAG, "indyInventory 2");
        if (!isAvailable()) {
            return -1;
        }
        updateState(0, getState());
        sendData(new byte[] {});
        inventoryControl.clear();

        updateState(2, 0);

        commandSelector.reset();
        commandSelector.select(0x12);


        allTags = allTag;
        withTid = isTid;
        withUser = isUser;
        withReserved = isReserved;
        withEpc = isEPC;
        withBarcode = isBarcode;

        if (allTag) {
            writeRegister(0x700, 0xFFFF);
        }
        else {
            writeRegister(0x700, 1);
        }
        if (isBarcode)
            writeRegister(0x201, 0x212);
        else
            writeRegister(0x201, 0x210);

        chipSession.apply();
        writeRegister(0xf000, 0x0F);
        return 0;
    }

    protected final int stop() {
        Logger.log(3, true, TAG, "indyStop::GetState() = " + getState());
        if (!isAvailable()) {
            return -1;
        }
        if (getState() == 2 || getState() == 0) {
            commandSelector.reset();
            commandSelector.select(0x01);

            if (allTags) {
                Logger.log(3, true, TAG, "RF_RadioAbortOperation");
                byte[] data = SledFlags.abortPacket();
                writeFlagged(data);
                writeFlagged(data);
                writeFlagged(data);
                startInventoryResponseThread();
                if (HexUtils.parseDecimal(response) == 0)
                {
                    sendData(new byte[] {});

                    return 0;
                }
                else
                    return -17;

            }
            else {
                updateState(0, getState());
                sendData(new byte[] {});

                HexUtils.sleepMillis(300L);
                return 0;
            }

        }
        else if (getState() == 1) {
            commandSelector.reset();
            commandSelector.select(0x01);

            updateState(0, 13172735);
            HexUtils.sleepMillis(300L);
            inventoryControl.cancel();

            return 0;
        }

        return -11;
    }

    protected final int startCustomRead(int bank, int value, int length, String filter) {
        Logger.log(3, true, TAG, "indyInventoryCustomRead");
        if (!isAvailable()) {
            return -1;
        }

        customBank = bank;
        ackCounter = value;
        customLength = length;
        customMask = filter;
        withUser = false;
        withReserved = false;
        withEpc = false;
        withBarcode = false;
        updateState(0, 13172735);
        updateState(1, 0);

        chipSession.apply();
        commandSelector.reset();
        commandSelector.select(0x2F);

        inventoryControl.cancel();

        chipSession.apply();
        int password = HexUtils.makeAccessPassword(filter);
        writeRegister(0xa02, bank);
        writeRegister(0xa03, value);
        writeRegister(0xa04, length);
        writeRegister(0xa06, password);
        writeRegister(0xf000, 0x10);

        return 0;
    }

    protected final int read(int key, int block, int length, String password) {
        Logger.log(3, true, TAG, "indyRead");
        if (!isAvailable()) {
            return -1;
        }
        updateState(0, getState());
        updateState(4, 0);

        chipSession.apply();
        commandSelector.reset();
        commandSelector.select(0x0D);

        int _password = HexUtils.makeAccessPassword(password);
        writeRegister(0xa02, key);
        writeRegister(0xa03, block);
        writeRegister(0xa04, length);
        writeRegister(0xa06, _password);
        writeRegister(0xf000, 0x10);

        return 0;
    }

}
