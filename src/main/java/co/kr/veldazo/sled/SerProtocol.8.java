/*
 * Turns handler messages into outgoing result messages or register writes that start RF
 * operations, and drives tag-access commands (authentication, key activation and verification,
 * writes, custom reads). Each access method follows one order: check availability, set state bits,
 * clear ChipSession, pick a command with CommandSelector, load parameter registers, and finally
 * write a start code to register 61440. When an access fails or times out, the command still held
 * in CommandSelector is turned by mapRfCommand into the result code that sendMessage reports.
 * Messages reach processMessage through SerialHandler, and the access-running flag is shared
 * across threads under accessLock.
 */
package co.kr.veldazo.sled;
import android.os.Handler;
import android.os.Message;
import java.lang.ref.WeakReference;

class SerProtocol extends BaseProtocol {
    // Maps the running RF command to the message code reported for access results
    private static int mapRfCommand(int i) {
        Log2.log(3, true, TAG, "getRFAccessCmdMsgFromRFCmd");
        // Codes not listed fall to 50. For example, command 18 yields 5, and the failure and
        // timeout paths turn that 5 into 17 when indyMode is set. Command 48 yields 51 and command
        // 49 yields 52.
        switch (i) {
            case 1:
                return 6;
            case 2:
                return 12;
            case 7:
                return 13;
            case 9:
                return 14;
            case 10:
                return 16;
            case 11:
                return 21;
            case 12:
                return 15;
            case 13:
                return 7;
            case 14:
                return 8;
            case 15:
                return 9;
            case 16:
                return 10;
            case 18:
                return 5;
            case 20:
                return 11;
            case 48:
                return 51;
            case 49:
                return 52;
            default:
                return 50;
        }
    }

    /**
     * Sends a null result, so a listener gets the event but no data. When no listener is
     * registered, nothing happens.
     */
    @Override
    protected final void notifyAccessListener() {
        if (this.accessListener != null) {
            this.accessListener.onAccessResult(null);
        }
    }

    /**
     * Clears the running flag before anything else, so isAccessCmdRunning already reads false when
     * the failure message goes out. A failure that arrives while the state is already 0 sends no
     * message.
     */
    @Override
    protected final void onAccessCmdFailed() {
        Log2.log(0, true, TAG, "indyAccessCmdFailed " + getState());
        setAccessCmdRunning(false);
        if (getState() != 0) {
            updateState(0, getState());
            // The code comes from whatever command is still selected, so CommandSelector must not
            // be reset between the start of the access and this callback.
            int cmdMsgFromRFCmd = mapRfCommand(CommandSelector.getCommand());
            if (cmdMsgFromRFCmd == 5 && this.indyMode) {
                cmdMsgFromRFCmd = 17;
            }
            // Failures report -32 as the argument, while timeouts report 10. For example, a failed
            // command 18 in indy mode sends code 17 with -32.
            sendMessage(0, cmdMsgFromRFCmd, -32, (Object) null);
        }
    }

    /**
     * Unlike onAccessCmdFailed, this leaves the running flag alone and reports even when the state
     * is already 0.
     */
    @Override
    protected final void onAccessCmdTimeout() {
        Log2.log(0, true, TAG, "indyAccessCmdTimeout " + getState());
        updateState(0, getState());
        int cmdMsgFromRFCmd = mapRfCommand(CommandSelector.getCommand());
        if (cmdMsgFromRFCmd == 5 && this.indyMode) {
            cmdMsgFromRFCmd = 17;
        }
        sendMessage(0, cmdMsgFromRFCmd, 10, (Object) null);
    }

    @Override
    protected final void setAccessCmdRunning(boolean z) {
        Log2.log(3, true, TAG, "setAccessCndRunningState " + z);
        // Both the setter and isAccessCmdRunning take accessLock, so a reader on another thread
        // sees the latest value written.
        synchronized (this.accessLock) {
            this.isAccessCmdRunning = z;
        }
    }

    @Override
    protected final boolean isAccessCmdRunning() {
        boolean z;
        synchronized (this.accessLock) {
            z = this.isAccessCmdRunning;
        }
        return z;
    }

    /**
     * Delivers queued messages to the protocol's processMessage on the thread that owns the
     * handler's looper.
     */
    public static class SerialHandler extends Handler {
        /**
         * A weak reference lets the protocol be garbage collected while messages are still queued.
         */
        private final WeakReference<SerProtocol> protocolRef;

        public SerialHandler(SerProtocol protocol) {
            this.protocolRef = new WeakReference<>(protocol);
        }

        @Override
        public void handleMessage(Message message) {
            SerProtocol protocol = this.protocolRef.get();
            // Once the protocol has been collected, pending messages are silently dropped.
            if (protocol != null) {
                protocol.processMessage(message);
            }
        }
    }

    static final String TAG = SerProtocol.class.getSimpleName();

    /**
     * Parameters for the custom read started by message 32: bank into 2562, offset into 2563 and
     * word count into 2564. Of the mask, only its bit length is written, into 2566.
     */
    private int customReadBank;

    private String customReadMask;

    private int customReadOffset;

    private int customReadCount;
    /**
     * Built as a field initializer, so the handler exists before any constructor body runs and can
     * receive messages right away.
     */
    protected final SerialHandler serialHandler = new SerialHandler(this);

    private SDResponseThread sdResponseThread;

    private AccessCmdResponseThread accessCmdResponseThread;

    private InventoryControl inventoryControl;
    private AccessTracker mAccessTracker;

    // Readable name of a state / command code, used for logging
    private static String commandName(int i) {
        // Preset to the sub-command name so the group of values checked below returns it
        // unchanged. The later branches overwrite it instead.
        String str = "RS_SB_SET_COMMAND";
        switch (i) {
            case 0:
                return "RS_NONE";
            case 524288:
                return "RS_STOP";
            default:
                // Single values such as 2, 4 and 8 name the state and command flags that
                // updateState and getState use elsewhere in this class.
                if (i == 1073741824) {
                    return "RS_EXIT";
                }
                if (i == 2097152) {
                    return "RS_CARRIER_ON";
                }
                if (i == 1048576) {
                    return "RS_SD_COMMAND";
                }
                if (i == 13172735) {
                    return "RS_ALL";
                }
                // these sub-commands keep the default name
                if (i == 66624 || i == 66640 || i == 66656 || i == 66672 || i == 66688 || i == 66704) {
                    return str;
                }
                if (i == 2) {
                    return "RS_INVENTORY";
                }
                if (i == 4) {
                    return "RS_READ";
                }
                if (i == 8) {
                    return "RS_WRITE";
                }
                if (i == 16) {
                    return "RS_LOCK";
                }
                if (i == 32) {
                    return "RS_KILL";
                }
                if (i == 64) {
                    return "RS_BLOCKWRITE";
                }
                if (i == 128) {
                    return "RS_BLOCKERASE";
                }
                if (i == 256) {
                    return "RS_BLCOKPERMALOCK";
                }
                if (i == 512) {
                    return "RS_READ_REGISTER";
                }
                if (i == 1024) {
                    return "RS_WRITE_REGISTER";
                }
                if (i == 2048) {
                    return "RS_READ_OEMDATA";
                }
                if (i == 4096) {
                    return "RS_WRITE_OEMDATA";
                }
                if (i == 8192) {
                    return "RS_UPDATE_FW_BEGIN";
                }
                if (i == 16384) {
                    return "RS_UPDATE_FW";
                }
                if (i == 32768) {
                    return "RS_UPDATE_FW_END";
                }
                if (i == 65536) {
                    str = "RS_SD_TRIGGER_PRESSED";
                } else if (i == 131072) {
                    str = "RS_SD_TRIGGER_RELEASED";
                } else if (i == 262144) {
                    str = "RS_SD_TRIGGER_LOW_BAT";
                } else if (i == 65552) {
                    str = "RS_SD_CONNECT";
                } else if (i == 65568) {
                    str = "RS_SD_DISCONNECT";
                } else if (i == 65584) {
                    str = "RS_SD_CONNECT_STATE";
                } else if (i == 65616) {
                    str = "RS_SD_GET_VERSION";
                } else if (i == 65632) {
                    str = "RS_SD_GET_BATTERY_STATUS";
                } else if (i == 65648) {
                    str = "RS_SD_GET_BATCH_TOTAL_COUNT";
                } else if (i == 65664) {
                    str = "RS_SD_GET_BATCH_RECORD";
                } else if (i == 65680) {
                    str = "RS_SD_GET_TRIGGER_MODE";
                } else if (i == 65792) {
                    str = "RS_SD_SET_RTC_TIME";
                } else if (i == 65808) {
                    str = "RS_SD_REMOVE_ALL_BATCH";
                } else if (i == 65824) {
                    str = "RS_SD_SET_BUZZER_LEVEL";
                } else if (i == 65840) {
                    str = "RS_SD_SET_AUTO_SLEEP_TIMEOUT";
                } else if (i == 65856) {
                    str = "RS_SD_GET_RTC_TIME";
                } else if (i == 65872) {
                    str = "RS_SD_SET_TRIGGER_MODE";
                } else if (i == 65888) {
                    str = "RS_SD_SET_BUZZER_MUTE";
                } else if (i == 65904) {
                    str = "RS_SD_GET_BUZZER_MUTE";
                } else if (i == 65920) {
                    str = "RS_SD_GET_BUZZER_LEVEL";
                } else if (i == 65936) {
                    str = "RS_SD_GET_AUTO_SLEEP_TIMEOUT";
                } else if (i == 66048) {
                    str = "RS_SD_RFID_REBOOT";
                } else if (i == 66064) {
                    str = "RS_SD_GET_CHARGE_STATE";
                } else if (i == 66080) {
                    str = "RS_SD_GET_SERIAL_NUMBER";
                } else if (i == 66096) {
                    str = "RS_SD_UPDATE_SD_FIRMWARE";
                } else if (i == 66112) {
                    str = "RS_SD_UPDATE_FW_BEGIN";
                } else if (i == 66128) {
                    str = "RS_SD_UPDATE_FW";
                } else if (i == 66144) {
                    str = "RS_SD_UPDATE_FW_END";
                } else if (i == 66160) {
                    str = "RS_SD_TEST_LED_COMM";
                } else if (i == 66176) {
                    str = "RS_SD_TEST_LED_BATT";
                } else if (i == 66192) {
                    str = "RS_SD_TEST_LED_MODE";
                } else if (i == 66304) {
                    str = "RS_SD_TEST_LED_POWER";
                } else if (i == 66320) {
                    str = "RS_SD_TEST_LED_STATUS";
                } else if (i == 66336) {
                    str = "RS_SD_SET_MODE_KEY_ENABLE";
                } else if (i == 66352) {
                    str = "RS_SD_SET_TRIGGER_KEY_ENABLE";
                } else if (i == 66368) {
                    str = "RS_SD_GET_MODE_KEY_ENABLE_STATE";
                } else if (i == 66384) {
                    str = "RS_SD_GET_TRIGGER_KEY_ENABLE_STATE";
                } else if (i == 66400) {
                    str = "RS_SD_GET_BT_VERSION";
                } else if (i == 66416) {
                    str = "RS_SD_GET_BT_NAME";
                } else if (i == 66432) {
                    str = "RS_SD_SET_BT_NAME";
                } else if (i == 66448) {
                    str = "RS_SD_SLED_RESET_DEFAULT";
                } else if (i == 66560) {
                    str = "RS_SD_GET_BOOTLOADER_VERSION";
                } else if (i == 66576) {
                    str = "RS_SD_SET_BATT_NOTI_INTERVAL";
                } else if (i == 66592) {
                    str = "RS_SD_GET_BATT_NOTI_INTERVAL";
                } else if (i == 66608) {
                    str = "RS_SB_REQ_COMMAND";
                } else if (i == 66816) {
                    str = "RS_SB_SET_PREFIX";
                } else if (i == 66832) {
                    str = "RS_SB_GET_PREFIX";
                } else if (i == 66848) {
                    str = "RS_SB_SET_SUFFIX";
                } else if (i == 66864) {
                    str = "RS_SB_GET_SUFFIX";
                } else if (i == 66880) {
                    str = "RS_SB_SET_PREAMBLE";
                } else if (i == 66896) {
                    str = "RS_SB_GET_PREAMBLE";
                } else if (i == 66912) {
                    str = "RS_SB_SET_POSTAMBLE";
                } else if (i == 66928) {
                    str = "RS_SB_GET_POSTAMBLE";
                } else if (i == 66944) {
                    str = "RS_SD_GET_SLED_BOARD_TYPE";
                } else {
                    // Unrecognised values keep their number in the text. For example, 3 gives
                    // "RS_SD_UNKNOWN = 3".
                    str = "RS_SD_UNKNOWN = " + i;
                }
                return str;
        }
    }

    @Override // co.kr.veldazo.sled.BaseProtocol
    protected final void dispatchMessage(Message message) {
        this.serialHandler.dispatchMessage(message);
    }

    /**
     * Three nested switches each handle one range of message codes: 1 to 9, 20 to 27 and 31 to 33.
     * Unlisted codes are ignored, and each case returns on its own.
     */
    public final void processMessage(Message message) {
        switch (message.what) {
            case 1:
                // The payload must be the raw response byte array.
                analyzeResponse((byte[]) message.obj);
                return;
            case 2:
                // Stops first and then reports code 46 with -12.
                stop();
                sendMessage(1, 46, -12, (Object) null);
                return;
            case 3:
                sendMessage(0, 24, message.arg1, (Object) null);
                return;
            case 4:
                sendMessage(1, 49, message.arg1, (Object) null);
                return;
            case 5:
                // Start-code cases 5, 6 and 22 to 27 act only when the state matches the expected
                // flag. For example, message 5 with state 2 writes 15 to 61440, while in any other
                // state it does nothing.
                if (getState() == 2) {
                    writeRegister(61440, 15);
                    return;
                }
                return;
            case 6:
                if (getState() == 4) {
                    writeRegister(61440, 16);
                    return;
                }
                return;
            case 9:
                // Ends the current operation: hands the state to updateState, drops busy, then
                // reports code 51.
                updateState(0, getState());
                this.busy = false;
                sendMessage(1, 51, 0, (Object) null);
                return;
            default:
                switch (message.what) {
                    case 20:
                        sendMessage(2, 81, 0, (Object) null);
                        return;
                    case 21:
                        sendMessage(2, 82, 0, (Object) null);
                        return;
                    case 22:
                        if (getState() == 8) {
                            writeRegister(61440, 17);
                            return;
                        }
                        return;
                    case 23:
                        if (getState() == 16) {
                            writeRegister(61440, 18);
                            return;
                        }
                        return;
                    case 24:
                        if (getState() == 32) {
                            writeRegister(61440, 19);
                            return;
                        }
                        return;
                    case 25:
                        if (getState() == 64) {
                            writeRegister(61440, 31);
                            return;
                        }
                        return;
                    case 26:
                        if (getState() == 256) {
                            writeRegister(61440, 46);
                            return;
                        }
                        return;
                    case 27:
                        if (getState() == 128) {
                            writeRegister(61440, 30);
                            return;
                        }
                        return;
                    default:
                        switch (message.what) {
                            case 31:
                                sendMessage(1, 67, message.arg1, (Object) null);
                                return;
                            case 32:
                                // The custom read runs only from state 1. It selects command 47,
                                // loads the stored bank, offset, count and mask bit length, then
                                // starts with code 16, the same start code that message 6 uses.
                                if (getState() == 1) {
                                    int i = this.customReadBank;
                                    int i2 = this.customReadOffset;
                                    int i3 = this.customReadCount;
                                    String str = this.customReadMask;
                                    Log2.log(3, true, TAG, "indyInventoryCustomRead");
                                    ChipSession.clear();
                                    CommandSelector.reset();
                                    CommandSelector.setCommand(47);
                                    ChipSession.clear();
                                    int d = HexUtils.bitLength(str);
                                    writeRegister(2562, i);
                                    writeRegister(2563, i2);
                                    writeRegister(2564, i3);
                                    writeRegister(2566, d);
                                    writeRegister(61440, 16);
                                    return;
                                }
                                return;
                            case 33:
                                sendMessage(0, 54, message.arg1, (Object) null);
                                return;
                            default:
                                return;
                        }
                }
        }
    }

    @Override // co.kr.veldazo.sled.BaseProtocol
    protected final void sendCommand(short s, long j) {
        // Every generic command goes out as a long OEM data write, with the short as the address.
        writeOemDataLong(s, j);
    }

    @Override // co.kr.veldazo.sled.BaseProtocol
    protected final void sendTextCommand(String str, String str2) {
        // Text commands go through register setting 73, and the last two arguments are always
        // null.
        setRegSetting(73, str, str2, null, null);
    }

    // Programs the 50 channel slots for the current region and enables those in the channel list
    static int configureChannels(SerProtocol protocol) {
        int region = protocol.frequencyConfig.getRegion();
        // If the region cannot be applied, the method stops before any channel register is
        // touched.
        if (protocol.applyRegion(region) == -1) {
            return -1;
        }
        // The config word depends on whether the region maps to RF state code 1, which
        // toRfStateCode gives for regions 1, 9, 11, 15, 19, 29, 36 and 37.
        int channelConfig = protocol.toRfStateCode(protocol.frequencyConfig.getRegion()) == 1 ? 336003840 : 336003328;
        String[] channelList = protocol.frequencyConfig.getChannelList();
        Log2.log(0, true, TAG, "channelList size = " + channelList.length);
        int[] channelIndices = new int[channelList.length];
        int status = 0;
        int pllDivMult = 0;
        // For each of the 50 slots: select the slot (3073), write the packed divider and frequency
        // (3075), write the config (3076), and disable it (3074 = 0). The slot is then re-enabled
        // if its frequency matches an entry in the channel list.
        for (int i = 0; i < 50; i++) {
            protocol.writeRegister(3073, i);
            // Region 5 builds its first 10 slots from the configured start frequency, and slots
            // from 10 on from a fixed base of 3661.
            if (region == 5) {
                int freq;
                int divider;
                if (i < 10) {
                    freq = protocol.frequencyConfig.getStartFrequency() + protocol.frequencyConfig.getChannelSpacing() * i;
                    divider = protocol.frequencyConfig.getPllDivider();
                } else {
                    freq = protocol.frequencyConfig.getChannelSpacing() * (i - 10) + 3661;
                    divider = protocol.frequencyConfig.getPllDivider();
                }
                // The low 16 bits hold the frequency value and the high 16 bits the PLL divider.
                // For example, frequency 106 with divider 5 packs to 5<<16 | 106 = 327786.
                pllDivMult = freq | (divider << 16);
                protocol.writeRegister(3075, pllDivMult);
            } else if (region != 13 && region != 14) {
                pllDivMult = (protocol.frequencyConfig.getStartFrequency() + protocol.frequencyConfig.getChannelSpacing() * i)
                        | (protocol.frequencyConfig.getPllDivider() << 16);
                Log2.log(0, true, TAG,
                        "StartFreq = " + protocol.frequencyConfig.getStartFrequency() + " ,ChannelSpacing * i = "
                        + protocol.frequencyConfig.getChannelSpacing() * i + " ,plldivmult = " + pllDivMult);
                protocol.writeRegister(3075, pllDivMult);
            } else {
                int freq;
                int divider;
                // Regions 13 and 14 use the start frequency in slot 0 and fixed values in slots 1
                // and 2. From slot 3 on, frequencies run from a base of 9204 plus spacing times (i
                // - 3).
                if (i < 3) {
                    if (i != 0) {
                        if (i == 1) {
                            pllDivMult = (protocol.frequencyConfig.getPllDivider() << 16) | 0x23dc;
                        } else if (i == 2) {
                            pllDivMult = (protocol.frequencyConfig.getPllDivider() << 16) | 0x23e8;
                        }
                    } else {
                        freq = protocol.frequencyConfig.getStartFrequency();
                        divider = protocol.frequencyConfig.getPllDivider();
                        pllDivMult = (divider << 16) | freq;
                    }
                } else {
                    freq = protocol.frequencyConfig.getChannelSpacing() * (i - 3) + 9204;
                    divider = protocol.frequencyConfig.getPllDivider();
                    pllDivMult = (divider << 16) | freq;
                }
                protocol.writeRegister(3075, pllDivMult);
            }
            protocol.writeRegister(3076, channelConfig);
            status = protocol.writeRegister(3074, 0);
            for (int j = 0; j < channelList.length; j++) {
                // Recovers a channel value from the packed word as the low 16 bits times 6 divided
                // by the divider. For example, 100 with divider 3 gives 200.0, which prints as
                // "200.0" and becomes "2000" once the dot is stripped. List entries must be in
                // that dot-free form to match.
                double channelValue = (0xffff & pllDivMult) * 6.0 / (pllDivMult >> 16);
                String channel = Double.toString(channelValue).replaceAll("\\.", "");
                Log2.log(0, true, TAG, "channelList[" + j + "] = " + channelList[j] + " ,channel = " + channel + " ,ch = " + channelValue);
                if (channelList[j].equals(channel)) {
                    // Records which slot serves each list entry. Entries that never match keep
                    // slot 0 in the array passed to setChannelIndices.
                    channelIndices[j] = i;
                    Log2.log(0, true, TAG, "set idx = " + i + ", channel = " + channel + " ,channel arr idx = " + j);
                    // Only the result of the last 3074 write survives the loop. This comes from
                    // slot 49, from its disable write or its re-enable write.
                    status = protocol.writeRegister(3074, 1);
                    j++;
                }
            }
        }
        protocol.frequencyConfig.setChannelIndices(channelIndices);
        Log2.log(0, true, TAG, "status = " + status);
        // A result of zero or less counts as a failed enable write, and the method returns -1. The
        // channel indices have already been stored at this point.
        if (status <= 0) {
            Log2.log(0, true, TAG, "enable channel data write error = " + status);
            return -1;
        }
        return 0;
    }

    @Override // co.kr.veldazo.sled.BaseProtocol
    protected final int toRfStateCode(int i) {
        switch (i) {
            case 7:
                return 4;
            case 13:
                return 2;
            case 14:
                return 3;
            case 17:
                return 7;
            case 30:
                return 6;
            case 31:
                return 5;
            case 32:
                return 8;
            case 1:
            case 9:
            case 11:
            case 15:
            case 19:
            case 29:
            case 36:
            case 37:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Returns -1 without touching any state when the reader is unavailable. Otherwise it passes
     * RS_ALL (13172735) as the second argument to updateState, sets flag 4194304 and selects
     * command 48. mapRfCommand reports that command as 51 on failure or timeout.
     */
    public final int indyAuthenticateTam1() {
        Log2.log(3, true, TAG, "indy_ND_Authenticate_TAM1");
        if (!isAvailable()) {
            return -1;
        }
        updateState(0, 13172735);
        updateState(4194304, 0);
        ChipSession.clear();
        CommandSelector.reset();
        CommandSelector.setCommand(48);
        writeRegister(61440, 48);
        return 0;
    }

    /**
     * Works like the first authentication, but with flag 8388608 and command 49 (reported as 52).
     * It loads the three arguments into 2562, 2563 and 2564 before writing start code 49.
     */
    public final int indyAuthenticateTam2(int i, int i2, int i3) {
        Log2.log(3, true, TAG, "indy_ND_Authenticate_TAM2");
        if (!isAvailable()) {
            return -1;
        }
        updateState(0, 13172735);
        updateState(8388608, 0);
        ChipSession.clear();
        CommandSelector.reset();
        CommandSelector.setCommand(49);
        writeRegister(2562, i);
        writeRegister(2563, i2);
        writeRegister(2564, i3);
        writeRegister(61440, 49);
        return 0;
    }

    /**
     * Runs as a write: flag 8, command 14 (reported as 8), bank 3 and count 1. The offset is 200
     * when i is 1, otherwise 216. Start code 17 is the same code that message 22 uses.
     */
    public final int indyActivateKey(int i) {
        Log2.log(3, true, TAG, "indy_ND_KeyActivation");
        if (!isAvailable()) {
            return -1;
        }
        updateState(0, 13172735);
        updateState(8, 0);
        ChipSession.clear();
        CommandSelector.reset();
        CommandSelector.setCommand(14);
        char[] charArray = "E200".toCharArray();
        int[] iArr = new int[100];
        // The single data word comes from the fixed hex text "E200" and is converted to words with
        // the same helper that indyWrite uses.
        HexUtils.toWords(iArr, charArray);
        writeRegister(2562, 3);
        if (i == 1) {
            writeRegister(2563, 200);
        } else {
            writeRegister(2563, 216);
        }
        writeRegister(2564, 1);
        for (int i2 = 0; i2 < 1; i2++) {
            // Each data register value carries the word index in its high 16 bits. Here the index
            // is 0, so only the word itself is written.
            writeRegister((short) (i2 + 2569), iArr[i2] | (i2 << 16));
        }
        writeRegister(61440, 17);
        return 0;
    }

    /**
     * Runs as a read: flag 4, command 13 (reported as 7), bank 3 and 8 words. The offset is 192
     * when i is 1, otherwise 208. Start code 16 is shared with message 6 and the custom read.
     */
    public final int indyVerifyKey(int i) {
        Log2.log(3, true, TAG, "indy_ND_KeyVerification");
        if (!isAvailable()) {
            return -1;
        }
        updateState(0, 13172735);
        updateState(4, 0);
        ChipSession.clear();
        CommandSelector.reset();
        CommandSelector.setCommand(13);
        writeRegister(2562, 3);
        if (i == 1) {
            writeRegister(2563, 192);
        } else {
            writeRegister(2563, 208);
        }
        writeRegister(2564, 8);
        writeRegister(61440, 16);
        return 0;
    }

    /**
     * Writes hex text to bank 3, at offset 192 when i is 1, otherwise 208. The session clear and
     * command selection happen before the length check, so rejected text still leaves command 14
     * selected.
     */
    public final int indyWrite(int i, String str) {
        Log2.log(3, true, TAG, "indyWrite");
        if (!isAvailable()) {
            return -1;
        }
        ChipSession.clear();
        CommandSelector.reset();
        CommandSelector.setCommand(14);
        int length = str.length();
        // Four hex characters make one word. For example, "ABCD1234" gives 2 words, while a
        // 6-character string returns -1 before any register write.
        if (length % 4 != 0) {
            return -1;
        }
        int i2 = length / 4;
        char[] charArray = str.toCharArray();
        int[] iArr = new int[100];
        HexUtils.toWords(iArr, charArray);
        updateState(0, getState());
        updateState(8, 0);
        writeRegister(2562, 3);
        if (i == 1) {
            writeRegister(2563, 192);
        } else {
            writeRegister(2563, 208);
        }
        writeRegister(2564, i2);
        int i3 = 0;
        // Data registers come in pages of 16: 2568 selects the page, and registers 2569 onward
        // hold the words. With 20 words, 4 spill into page 1.
        if (i2 >= 17) {
            i3 = i2 - 16;
        }
        Log2.log(3, true, TAG, "nWcount = " + i2 + " ,nWcount17Over = " + i3);
        writeRegister(2568, 0);
        // All 16 first-page registers are written even for shorter data, so array entries beyond
        // the text are sent as well.
        for (int i4 = 0; i4 < 16; i4++) {
            writeRegister((short) (i4 + 2569), iArr[i4] | (i4 << 16));
        }
        if (i3 > 0) {
            writeRegister(2568, 1);
            for (int i5 = 0; i5 < i3; i5++) {
                int i6 = i5 + 16;
                // In page 1, words keep their overall index in the high 16 bits. For example, word
                // 16 goes to register 2569 tagged with 16, and word 19 goes to 2572 tagged with
                // 19.
                int i7 = (i6 << 16) | iArr[i6];
                Log2.log(3, true, TAG, "regValue = " + i7);
                writeRegister((short) (i5 + 2569), i7);
            }
        }
        writeRegister(61440, 17);
        return 0;
    }
}
