/*
 * Builds and sends register-level commands for an RFID reader over the serial protocol base, and
 * derives the reader's channel frequencies. Tag operations (write, lock, kill, block write, block
 * erase, permalock) follow one pattern: they check isAvailable, reset the shared TagAccessResult
 * and IndyCommand state, mark a per-operation state flag, write parameter registers, and write a
 * command code to register 0xf000 last. They return 0 once the command is sent and -1 if it is
 * rejected. Profile and firmware updates run on worker threads that set updateInProgress and
 * report start and end through sendMessage codes. Setting readers either format cached
 * ReaderConfig values or issue register reads and wait for settingResponse, while applyRegion
 * loads the static ReaderConfig channel parameters that the frequency methods then use.
 */
package co.kr.veldazo.sled;

import java.io.File;
import java.util.ArrayList;

class SerProtocol extends SerialProtocolBase {

    static final String TAG = SerProtocol.class.getSimpleName();
    /**
     * Built with this instance at field initialization; being final, the same handler serves the
     * object for its whole life.
     */
    protected final SerialHandler serialHandler = new SerialHandler(this);
    private AccessCmdTimeoutThread accessCmdTimeoutThread;
    private String firmwareInfo;

    /**
     * Returns -1 when the reader is unavailable or data is not whole 16-bit words, otherwise 0 as
     * soon as the registers are written; the tag's reply arrives later through the shared result
     * state. The command id recorded in IndyCommand is the value passed as region.
     */
    protected final int writeIndyData(int tagType, int startPage, String data,
                                      String password, int region) {
        Log2.log(3, true, TAG, "indyWrite");

        if(!this.isAvailable()) {
            return -1;
        } else {
            // The shared result and command state are reset before validation, so a rejected
            // length still leaves them cleared.
            TagAccessResult.clear();
            IndyCommand.reset();
            IndyCommand.setCommand(region);
            int dataLen = data.length();
            // Each word is four hex characters: "ABCD1234" has length 8, giving dataLen 2, while
            // "ABC" is rejected with -1.
            if(dataLen % 4 != 0) {
                return -1;
            } else {
                dataLen /= 4;
                char[] dataBuffer = data.toCharArray();
                int[] sndBuffer = new int[100];
                // Converts the hex characters into word values in sndBuffer; the loops below read
                // the words from this buffer.
                ConvertUtil.hexToWords(sndBuffer, dataBuffer);

                int accPassword = ConvertUtil.parseHex(password);
                // The current state is written back at position 0 and flag 8 is cleared; each tag
                // operation uses its own power of two here (8 write, 16 lock, 32 kill, 64 block
                // write, 128 block erase, 256 permalock).
                int pcWord = this.getState();
                this.updateState(0, pcWord);
                this.updateState(8, 0);
                // Register roles shared by the write, block write and erase paths: 2562 tag type,
                // 2563 start page, 2564 length, 2566 access password.
                this.writeRegister(2562, tagType);
                this.writeRegister(2563, startPage);
                this.writeRegister(2566, accPassword);
                this.writeRegister(2564, dataLen);
                int remaining;

                // the first 16 words go in one bank, the rest in a second one
                if(dataLen >= 17) {
                    // Words past the first 16 go to the second bank: dataLen 20 gives remaining 4,
                    // while dataLen 16 or less gives 0 and the second bank is skipped.
                    remaining = dataLen - 16;
                } else {
                    remaining = 0;
                }

                // Register 2568 selects the bank that registers 2569 onward address; bank 0 must
                // be chosen before the first 16 words are written.
                this.writeRegister(2568, 0);

                // All 16 slots are written even when dataLen is smaller, with the buffer's later
                // entries as data. Shift binds tighter than |, so each value is the word index in
                // the high half and the data word in the low half: index 3 with word 0x1234 gives
                // 0x00031234.
                for(int i = 0; i < 16; ++i) {
                    this.writeRegister((short)(i + 2569), sndBuffer[i] | i << 16);
                }

                if(remaining > 0) {
                    // Switching to bank 1 makes registers 2569 onward carry words 16 and up.
                    this.writeRegister(2568, 1);

                    for(int i = 0; i < remaining; ++i) {
                        int wordIndex = i + 16;
                        // Same packing as bank 0, with the absolute word index: the second word of
                        // this bank (i = 1) carries index 17, so the high half is 0x0011.
                        int currentState = wordIndex << 16 | sndBuffer[wordIndex];
                        Log2.log(3, true, TAG, "regValue = " + currentState);
                        this.writeRegister((short)(i + 2569), currentState);
                    }
                }

                // The command code goes last, after every parameter register; codes per operation
                // are 17 write, 18 lock, 19 kill, 31 block write, 30 block erase, 46 permalock.
                this.writeRegister(0xf000, 17);
                return 0;
            }
        }
    }

    /**
     * Combines the first hex word of accessPassword and of lockType into one lock value for
     * register 2565; privilegePassword goes to 2566. Returns -1 if unavailable, else 0.
     */
    protected final int lockRegion(String lockType, String accessPassword, String privilegePassword) {
        Log2.log(3, true, TAG, "indyLock");

        if(!this.isAvailable()) {
            return -1;
        } else {
            int pcWord = this.getState();
            this.updateState(0, pcWord);
            this.updateState(16, 0);
            TagAccessResult.clear();
            IndyCommand.reset();
            IndyCommand.setCommand(12);
            // Only used as the command code written to 0xf000.
            short sndPktLen = 18;
            char[] dataBuffer1 = accessPassword.toCharArray();
            char[] dataBuffer2 = lockType.toCharArray();
            int[] sndBuffer1 = new int[16];
            ConvertUtil.hexToWords(sndBuffer1, dataBuffer1);
            int[] sndBuffer2 = new int[16];
            ConvertUtil.hexToWords(sndBuffer2, dataBuffer2);
            // pcWord is reused here to hold the parsed privilegePassword.
            pcWord = ConvertUtil.parseHex(privilegePassword);
            // lockType sits above bit 10 and the accessPassword word below it: if the first words
            // come out as 3 and 1, lockOp is 3 | (1 << 10) = 1027.
            int lockOp = sndBuffer1[0] | sndBuffer2[0] << 10;
            this.writeRegister(2566, pcWord);
            this.writeRegister(2565, lockOp);
            this.writeRegister(0xf000, sndPktLen);
            return 0;
        }
    }

    /**
     * Sends a kill command with the parsed pcEpcString word in register 2567 and the kill password
     * in 2566; returns -1 if unavailable, else 0.
     */
    protected final int killTag(String pcEpcString, String killPassword) {
        Log2.log(3, true, TAG, "indyKill");

        if(!this.isAvailable()) {
            return -1;
        } else {
            int pcWord = this.getState();
            this.updateState(0, pcWord);
            this.updateState(32, 0);
            TagAccessResult.clear();
            IndyCommand.reset();
            IndyCommand.setCommand(10);
            // pcWord is reused below to hold the parsed killPassword.
            int pcEpcStringVal = ConvertUtil.parseHexWord(pcEpcString);
            pcWord = ConvertUtil.parseHex(killPassword);
            this.writeRegister(2567, pcEpcStringVal);
            this.writeRegister(2566, pcWord);
            this.writeRegister(0xf000, 19);
            return 0;
        }
    }

    /**
     * Same length rule and parameter registers as writeIndyData, but without bank selection; each
     * data register takes two buffer entries.
     */
    protected final int writeBlock(int tagType, int startPage, String data, String password) {
        Log2.log(3, true, TAG, "indyBlockWrite");

        if(!this.isAvailable()) {
            return -1;
        } else {
            TagAccessResult.clear();
            IndyCommand.reset();
            IndyCommand.setCommand(2);
            int dataLen = data.length();
            if(dataLen % 4 != 0) {
                return -1;
            } else {
                dataLen /= 4;
                char[] dataBuffer = data.toCharArray();
                int[] sndBuffer = new int[100];
                ConvertUtil.hexToWords(sndBuffer, dataBuffer);

                int accPassword = ConvertUtil.parseHex(password);
                int pcWord = this.getState();
                this.updateState(0, pcWord);
                this.updateState(64, 0);
                this.writeRegister(2562, tagType);
                this.writeRegister(2563, startPage);
                this.writeRegister(2566, accPassword);
                this.writeRegister(2564, dataLen);

                // Register 2569 + i gets entry 2i in the high half and 2i + 1 in the low half: i =
                // 1 combines entries 2 and 3. dataLen registers are written, reading 2 * dataLen
                // buffer entries.
                for(int i = 0; i < dataLen; ++i) {
                    this.writeRegister((short)(i + 2569), sndBuffer[i * 2] << 16 | sndBuffer[i * 2 + 1]);
                }

                this.writeRegister(0xf000, 31);
                return 0;
            }
        }
    }

    /**
     * No data is sent; pages goes into the length register 2564 and selects how many pages from
     * startPage are erased. Returns -1 if unavailable, else 0.
     */
    protected final int eraseBlock(int tagType, int startPage, int pages, String accessPassword) {
        Log2.log(3, true, TAG, "indyBlockErase");

        if(!this.isAvailable()) {
            return -1;
        } else {
            int pcWord = this.getState();
            this.updateState(0, pcWord);
            this.updateState(128, 0);
            TagAccessResult.clear();
            IndyCommand.reset();
            IndyCommand.setCommand(9);
            int password = ConvertUtil.parseHex(accessPassword);
            this.writeRegister(2562, tagType);
            this.writeRegister(2563, startPage);
            this.writeRegister(2564, pages);
            this.writeRegister(2566, password);
            this.writeRegister(0xf000, 30);
            return 0;
        }
    }

    /**
     * Note the argument order (startPage, pages, tagType, ...) differs from eraseBlock. Returns -1
     * if unavailable, else 0.
     */
    protected final int permaLockBlock(int startPage, int pages, int tagType, String accessPassword) {
        Log2.log(3, true, TAG, "indyBlockPermaLock");

        if(!this.isAvailable()) {
            return -1;
        } else {
            int pcWord = this.getState();
            this.updateState(0, pcWord);
            this.updateState(256, 0);
            TagAccessResult.clear();
            IndyCommand.reset();
            IndyCommand.setCommand(7);
            char[] dataBuffer1 = "0000".toCharArray();
            char[] dataBuffer2 = "0000".toCharArray();
            int[] sndBuffer1 = new int[16];
            ConvertUtil.hexToWords(sndBuffer1, dataBuffer1);
            int[] sndBuffer2 = new int[16];
            ConvertUtil.hexToWords(sndBuffer2, dataBuffer2);
            int password = ConvertUtil.parseHex(accessPassword);
            // Register 2586 is set to 49 and 2562 is fixed at 3, independent of the arguments.
            this.writeRegister(2586, 49);
            this.writeRegister(2562, 3);
            this.writeRegister(2563, startPage);
            this.writeRegister(2564, pages);
            // tagType goes into 2569, the first data register in the write paths, not into 2562.
            this.writeRegister(2569, tagType);
            this.writeRegister(2566, password);
            this.writeRegister(0xf000, 46);
            return 0;
        }
    }

    /**
     * Runs on the caller's thread and neither checks isAvailable nor sets updateInProgress;
     * upgradeFirmware calls it from its worker thread. Progress goes out as message 53 (start) and
     * 55 (end) with 0 on success and -1 on failure.
     */
    protected final boolean updateDynProfileInternal() {
        Log2.log(3, true, TAG, "indyUpdateDYNProfile1Internal");
        ProfileUpdater updater = new ProfileUpdater(this);
        boolean params = updater.start();
        boolean reg0101 = true;
        boolean reg0104 = false;
        if(params) {
            this.sendMessage(0, 53, 0, (Object) null);
            reg0101 = updater.writeDefaultProfile();
        } else {
            this.sendMessage(0, 53, -1, (Object) null);
        }

        // finish runs even when start failed, so the updater is closed on every path; message 55
        // is 0 only if start, write and finish all succeeded.
        reg0104 = updater.finish();
        if(params && reg0101 && reg0104) {
            this.sendMessage(0, 55, 0, (Object) null);
        } else {
            this.sendMessage(0, 55, -1, (Object) null);
        }

        // The result is true in every case; callers learn the outcome only from message 55.
        return true;
    }

    /**
     * Returns -1 if unavailable, -13 if the file does not exist, else 0 right away while the
     * profile is written on a background thread.
     */
    protected final int updateDynProfileFromFile(final String path) {
        Log2.log(3, true, TAG, "indyUpdateDYNProfile");
        if(!this.isAvailable()) {
            return -1;
        } else if(!(new File(path)).exists()) {
            return -13;
        } else {
            Thread thread = new Thread() {
                @Override
                public final void run() {
                    ProfileUpdater updater = new ProfileUpdater(SerProtocol.this);
                    boolean reg0101 = true;
                    boolean reg0104 = false;
                    boolean params = updater.start();
                    // updateInProgress is set only after start() returns and cleared right after
                    // finish(), so it does not cover the start step.
                    updateInProgress = true;
                    if(params) {
                        sendMessage(0, 53, 0, (Object) null);
                        reg0101 = updater.writeProfile(path);
                    } else {
                        sendMessage(0, 53, -1, (Object) null);
                    }

                    reg0104 = updater.finish();
                    updateInProgress = false;
                    if(params && reg0101 && reg0104) {
                        // The final message is posted 1000 ms later for both outcomes, while the
                        // start message (53) is sent at once.
                        sendDelayedMessage(0, 55, 0, 1000L);
                    } else {
                        sendDelayedMessage(0, 55, -1, 1000L);
                    }
                }
            };
            thread.setName("indyUpdateDYNProfile");
            thread.start();
            return 0;
        }
    }

    /**
     * Same flow as updateDynProfileFromFile but writes the default profile, so there is no file
     * check and -13 is never returned.
     */
    protected final int updateDynProfile() {
        Log2.log(3, true, TAG, "indyUpdateDYNProfile");
        if(!this.isAvailable()) {
            return -1;
        } else {
            Thread thread = new Thread() {
                @Override
                public final void run() {
                    ProfileUpdater updater = new ProfileUpdater(SerProtocol.this);
                    boolean reg0101 = true;
                    boolean reg0104 = false;
                    boolean params = updater.start();
                    updateInProgress = true;
                    if(params) {
                        sendMessage(0, 53, 0, (Object) null);
                        reg0101 = updater.writeDefaultProfile();
                    } else {
                        sendMessage(0, 53, -1, (Object) null);
                    }

                    reg0104 = updater.finish();
                    updateInProgress = false;
                    if(params && reg0101 && reg0104) {
                        sendDelayedMessage(0, 55, 0, 1000L);
                    } else {
                        sendDelayedMessage(0, 55, -1, 1000L);
                    }
                }
            };
            thread.setName("indyUpdateDYNProfile");
            thread.start();
            return 0;
        }
    }

    /**
     * Returns -1 if unavailable, -13 if the file is missing, else 0 while the upgrade runs on a
     * thread. Progress uses first argument 1 with message 48 (start) and 50 (end).
     */
    protected final int upgradeFirmware(final String firmwareFilePath) {
        Log2.log(3, true, TAG, "indyUpgradeFW");

        if(!this.isAvailable()) {
            return -1;
        } else if(! (new File(firmwareFilePath)).exists()) {
            return -13;
        } else {
            // Computed on the calling thread before the worker starts, and handed to
            // FWUpgradeUtils along with the reboot-related flags, here both false.
            final String sdResponse = this.processSdCommandString((byte) 0);
            Thread thread = new Thread() {
                @Override
                public final void run() {
                    FWUpgradeUtils upgradeUtils = new FWUpgradeUtils(SerProtocol.this, sdResponse, false, false);
                    updateInProgress = true;
                    // The dynamic profile is rewritten before the firmware is prepared, so its own
                    // 53 and 55 messages come before message 48.
                    updateDynProfileInternal();
                    boolean params = upgradeUtils.prepare(firmwareFilePath);
                    boolean result = false;
                    if(params) {
                        SerProtocol.this.sendMessage(1, 48, 0, (Object) null);
                        result = upgradeUtils.upload(firmwareFilePath);
                    } else {
                        SerProtocol.this.sendMessage(1, 48, -1, (Object) null);
                    }

                    boolean reg0101 = upgradeUtils.finish();
                    updateInProgress = false;

                    if(params && result && reg0101) {
                        // Success is reported after 2000 ms; failure is reported at once.
                        SerProtocol.this.sendDelayedMessage(1, 50, 0, 2000L);
                    } else {
                        SerProtocol.this.sendMessage(1, 50, -1, (Object) null);
                    }

                }
            };
            thread.setName("sledUpdateFW");
            thread.start();
            return 0;
        }
    }    

    /**
     * Like upgradeFirmware, but the caller's norebootFlag is passed to FWUpgradeUtils and no
     * profile update runs first.
     */
    protected final int upgradeFirmwareWithFlag(final String firmwareFilePath, final boolean norebootFlag) {
        Log2.log(3, true, TAG, "indyUpgradeFW");

        if(!this.isAvailable()) {
            return -1;
        } else if(! (new File(firmwareFilePath)).exists()) {
            return -13;
        } else {
            final String sdResponse = this.processSdCommandString((byte) 0);
            Thread thread = new Thread() {
                @Override
                public final void run() {
                    FWUpgradeUtils upgradeUtils = new FWUpgradeUtils(SerProtocol.this, sdResponse, norebootFlag, false);
                    boolean params = upgradeUtils.prepare(firmwareFilePath);
                    boolean result = false;
                    // Here updateInProgress is set only after prepare() has run.
                    updateInProgress = true;

                    if(params) {
                        SerProtocol.this.sendMessage(1, 48, 0, (Object) null);
                        result = upgradeUtils.upload(firmwareFilePath);
                    } else {
                        SerProtocol.this.sendMessage(1, 48, -1, (Object) null);
                    }

                    boolean reg0101 = upgradeUtils.finish();
                    updateInProgress = false;

                    if(params && result && reg0101) {
                        SerProtocol.this.sendDelayedMessage(1, 50, 0, 2000L);
                    } else {
                        SerProtocol.this.sendMessage(1, 50, -1, (Object) null);
                    }

                }
            };
            thread.setName("sledUpdateFW");
            thread.start();
            return 0;
        }
    }


    /**
     * Uses FirmwareProfileUpdater with message codes 23 (start) and 25 (end) under first argument
     * 0; returns -1 if unavailable, -13 if the file is missing, else 0.
     */
    protected final int updateFirmware(final String firmwareFilePath) {
        Log2.log(3, true, TAG, "indyUpgradeFW");
        if(!this.isAvailable()) {
            return -1;
        } else if(! (new File(firmwareFilePath)).exists()) {
            return -13;
        } else {
            Thread thread = new Thread() {
                @Override
                public final void run() {
                    FirmwareProfileUpdater updater = new FirmwareProfileUpdater(SerProtocol.this);
                    boolean reg0101 = false;
                    boolean started = updater.start();
                    boolean params = false;
                    updateInProgress = true;
                    if(started) {
                        SerProtocol.this.sendMessage(0, 23, 0, (Object) null);
                        reg0101 = updater.upload(firmwareFilePath);
                    } else {
                        SerProtocol.this.sendMessage(0, 23, -1, (Object) null);
                    }

                    params = updater.finish();
                    // Setting 36 is read after finish and before updateInProgress is cleared.
                    SerProtocol.this.getRegSetting(36);
                    updateInProgress = false;
                    if(started && reg0101 && params) {
                        // Both outcomes are posted 4000 ms later.
                        SerProtocol.this.sendDelayedMessage(0, 25, 0, 4000L);
                    } else {
                        SerProtocol.this.sendDelayedMessage(0, 25, -1, 4000L);
                    }
                }
            };
            thread.setName("indyUpdateFW");
            thread.start();
            return 0;
        }
    }

    /**
     * Formats cached ReaderConfig values as decimal strings without touching registers; returns
     * null if unavailable and an empty string for any id not listed.
     */
    protected final String getSetting(int setting) {
        Log2.log(3, true, TAG, "indyGetSetting");
        if (!this.isAvailable()) {
            return null;
        } else {
            String configBuffer = "";

            switch (setting) {
                case 5:
                    configBuffer = String.format("%d", new Object[]{Integer.valueOf(ReaderConfig.getSetting5())});
                    break;
                default:
                    break;
                case 17:
                    String version = String.format("%d", new Object[]{Integer.valueOf(ReaderConfig.getSetting17())});
                    configBuffer = version;
                    break;
                case 21:
                    // Setting 21 returns this literal, not a value read from the reader.
                    String fixedVersion = "6.73.00.00";
                    configBuffer = fixedVersion;
                    break;
                case 25:
                    String setting25 = String.format("%d", new Object[]{Integer.valueOf(ReaderConfig.getSetting25())});
                    configBuffer = setting25;
                    break;
                case 38:
                    configBuffer = String.format("%d", new Object[]{Integer.valueOf(ReaderConfig.getSetting38())});
                    break;
                case 39:
                    configBuffer = String.format("%d", new Object[]{Integer.valueOf(ReaderConfig.getSetting39())});
                    break;
                case 45:
                    byte[] bleMajorId = new byte[4];

                    for(int index = 0; index < 4; ++index) {
                        // Splits the 32-bit value into bytes, most significant first: shift binds
                        // looser than -, and & looser than >>, so 0x01020304 gives {1, 2, 3, 4}.
                        bleMajorId[index] = (byte)(ReaderConfig.getSetting45() >> 24 - index * 8 & 255);
                    }

                    // Values of zero or less yield the literal "0" in place of the converted
                    // bytes.
                    configBuffer = String.format("%s", new Object[]{ReaderConfig.getSetting45() > 0?ConvertUtil.bytesToString(bleMajorId):"0"});
                    break;
                case 51:
                    configBuffer = String.format("%d", new Object[]{Integer.valueOf(ReaderConfig.getSetting51())});
                    break;
                case 52:
                    configBuffer = String.format("%d", new Object[]{Integer.valueOf(ReaderConfig.getSetting52())});
                    break;
                case 61:
                    // The boolean is reported as "1" or "0".
                    configBuffer = String.format("%d", new Object[]{Integer.valueOf(ReaderConfig.isSetting61() ? 1 : 0)});
                    break;
                case 62:
                    configBuffer = String.format("%d", new Object[]{Integer.valueOf(ReaderConfig.getSetting62())});
                    break;
                case 63:
                    configBuffer = String.format("%d", new Object[]{Integer.valueOf(ReaderConfig.getSetting63())});
            }

            return configBuffer;
        }
    }

    /**
     * Maps a setting id to an OEM address, reads it and waits for the reply; returns the reply as
     * an int, or -1 if unavailable, for an unknown id, a failed read or a null reply.
     */
    protected final int getOemSetting(int setting) {
        Log2.log(3, true, TAG, "indyGetOemSetting");
        if(!this.isAvailable()) {
            return -1;
        } else {
            this.updateState(0, this.getState());
            this.updateState(2048, 0);
            IndyCommand.reset();
            // The command id is recorded before the read is issued.
            IndyCommand.setCommand(setting);
            int ret;
            // Supported ids and their OEM addresses: 11 to 172, 24 to 140, 35 to 164, 44 to 166,
            // 68 to 963, 74 to 55.
            switch (setting) {
                case 11:
                    ret = this.readOemData((short) 172);
                    break;
                case 24:
                    ret = this.readOemData((short) 140);
                    break;
                case 35:
                    ret = this.readOemData((short) 164);
                    break;
                case 44:
                    ret = this.readOemData((short) 166);
                    break;
                case 68:
                    ret = this.readOemData((short) 963);
                    break;
                case 74:
                    ret = this.readOemData((short) 55);
                    break;
                default:
                    // The state is restored before returning so the flag set above is not left in
                    // place.
                    this.updateState(0, this.getState());
                    return -1;
            }

            if (ret <= 0) {
                this.updateState(0, this.getState());
                return -1;
            } else {
                // Blocks until the response thread has filled settingResponse, which is then
                // parsed.
                this.startIndySettingResponseThread();
                Log2.log(3, true, TAG, "end indyGetOemSetting");
                return this.settingResponse == null ? -1 : ConvertUtil.toInt(this.settingResponse);
            }
        }
    }

    /**
     * Returns null if unavailable; otherwise records command 30 and returns what
     * readSelectionCriterias produces.
     */
    protected final SelectionCriterias getRegSelSetting() {
        Log2.log(3, true, TAG, "indyGetRegSelSetting");
        if (!this.isAvailable()) {
            return null;
        } else {
            IndyCommand.reset();
            IndyCommand.setCommand(30);
            SelectionCriterias selSettings = this.readSelectionCriterias();
            Log2.log(3, true, TAG, "end indyGetRegSelSetting");
            return selSettings;
        }
    }

    /**
     * Returns one frequency string per channel of the region, placed in a randomly shuffled hop
     * order.
     */
    protected final String[] getRegionFrequencies(int region) {
        Log2.log(0, true, TAG, "region Idx = " + region);
        // The return value is ignored: an unknown region leaves the previous ReaderConfig
        // parameters in place and they are used below, while -1 loads the default region.
        this.applyRegion(region);
        ReaderConfig.resetHopTable();
        boolean isFound = false;

        int hopTable;
        int i;
        // shuffle the channels into a random hop order without repeats
        for(hopTable = 0; hopTable < ReaderConfig.getChannelCount(); ++hopTable) {
            // Draws a candidate channel index by truncating randomUniform(channel count) to int;
            // hopTable serves as the slot counter here and later as the packed channel value.
            i = (int)randomUniform((double)ReaderConfig.getChannelCount());
            isFound = false;

            for(int prev = 0; prev < hopTable; ++prev) {
                if(ReaderConfig.getHopIndex(prev) == i) {
                    isFound = true;
                    break;
                }
            }

            if(isFound) {
                // A candidate already used by an earlier slot undoes the increment, so the same
                // slot is drawn again: with 4 channels, slots 0 and 1 both drawing 2 makes slot 1
                // retry.
                --hopTable;
            } else {
                ReaderConfig.setHopIndex(hopTable, i);
            }
        }

        // each entry packs the channel value in the low 16 bits and the divider in the high 16 bits
        String[] frequencies = new String[ReaderConfig.getChannelCount()];
        // Region 5 uses two channel runs: indices 0 to 9 start at the first channel, and index 10
        // onward starts at 3661 with the same step.
        if(region == 5) {
            for(i = 0; i < ReaderConfig.getChannelCount(); ++i) {
                if(i >= 10) {
                    // With region 5 (first 3611, step 2), index 9 gives 3629 and index 10 gives
                    // 3661. Addition binds tighter than |, so the channel value stays in the low
                    // half and the divider goes above it.
                    hopTable = ReaderConfig.getChannelStep() * (i - 10) + 3661 | ReaderConfig.getDivider() << 16;
                } else {
                    hopTable = ReaderConfig.getFirstChannel() + ReaderConfig.getChannelStep() * i | ReaderConfig.getDivider() << 16;
                }

                // The channel value is times 6 over the divider: 3661 * 6 / 24 = 915.25.
                double frequency = ((double)(hopTable & '\uffff') * 6.0D / (double)(hopTable >> 16));
                // Removing the dot turns 915.25 into "91525"; a value like 917.3 gives "9173", so
                // the string length varies with the decimals.
                String frequencyString = Double.toString(frequency).replaceAll("\\.", "");
                // Channel i's frequency is stored at its shuffled slot, so the array reads in hop
                // order.
                frequencies[ReaderConfig.getHopIndex(i)] = frequencyString;
            }
        } else if(region != 13 && region != 14) {
            for(i = 0; i < ReaderConfig.getChannelCount(); ++i) {
                // Linear spacing from the first channel: region 2 (3611, step 2, divider 24) gives
                // 902.75 and then 903.25, each step adding 0.5.
                hopTable = ReaderConfig.getFirstChannel() + ReaderConfig.getChannelStep() * i | ReaderConfig.getDivider() << 16;
                double frequency = ((double)(hopTable & '\uffff') * 6.0D / (double)(hopTable >> 16));
                String last_str = Double.toString(frequency).replaceAll("\\.", "");
                frequencies[ReaderConfig.getHopIndex(i)] = last_str;
            }
        } else {
            for(i = 0; i < ReaderConfig.getChannelCount(); ++i) {
                switch(i) {
                case 0:
                    // Regions 13 and 14 use a fixed first three channels, then a run from 9204
                    // onward.
                    hopTable = ReaderConfig.getFirstChannel() | ReaderConfig.getDivider() << 16;
                    break;
                case 1:
                    // The char literals act as their numeric values: 0x23DC is 9180 (918.0,
                    // "9180") and 0x23E8 is 9192 (919.2, "9192").
                    hopTable = '\u23dc' | ReaderConfig.getDivider() << 16;
                    break;
                case 2:
                    hopTable = '\u23e8' | ReaderConfig.getDivider() << 16;
                    break;
                default:
                    // Index 3 gives 9204, which is 920.4; with step 2 and divider 60 each further
                    // index adds 0.2, so region 14's last index, 18, gives 9234.
                    hopTable = ReaderConfig.getChannelStep() * (i - 3) + 9204 | ReaderConfig.getDivider() << 16;
                }

                double frequency = ((double)(hopTable & '\uffff') * 6.0D / (double)(hopTable >> 16));
                String frequencyString = Double.toString(frequency).replaceAll("\\.", "");
                frequencies[ReaderConfig.getHopIndex(i)] = frequencyString;
            }
        }

        return frequencies;
    }

    /**
     * Lists the frequencies of channels whose on-state reads as 1, in channel order; returns null
     * if the region from OEM setting 11 is not one applyRegion knows.
     */
    protected final String[] getActiveChannels() {
        ArrayList<String> list = new ArrayList<>();
        // If the OEM read fails it returns -1, which applyRegion treats as a request for the
        // default region, so only an unknown region id yields -1 here.
        int regionResult = this.applyRegion(this.getOemSetting(11));
        int[] onStates = null;
        if (regionResult == -1) {
            return null;
        }
        Log2.log(3, true, TAG, "indyGetRegChannelSetting");
        String[] channels;
        if (!this.isAvailable()) {
            channels = null;
        } else {
            this.updateState(0, this.getState());
            IndyCommand.reset();
            IndyCommand.setCommand(66);
            // Command 66 reads one frequency string per channel; entries are null where a read
            // failed.
            channels = this.readChannelFrequencies();
            Log2.log(3, true, TAG, "end indyGetRegEnableChannelSetting");
        }
        Log2.log(3, true, TAG, "indyGetRegIsONChannel");
        if (this.isAvailable()) {
            this.updateState(0, this.getState());
            IndyCommand.reset();
            IndyCommand.setCommand(67);
            // Command 67 reads one on-state per channel, in the same index order as the
            // frequencies.
            onStates = this.readChannelOnStates();
            Log2.log(3, true, TAG, "end indyGetRegIsONChannel");
        }
        // The loop runs over ReaderConfig's channel count, which applyRegion set above, so both
        // arrays line up by index.
        for (int i = 0; i < ReaderConfig.getChannelCount(); ++i) {
            if (onStates[i] == 1) {
                list.add(channels[i]);
            }
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * For each channel index: set flag 512, write the index to register 3073, read register 3075
     * and wait for the reply. The list always has one entry per channel, null for a failed read or
     * an unavailable reader.
     */
    private String[] readChannelFrequencies() {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < ReaderConfig.getChannelCount(); ++i) {
            Log2.log(3, true, TAG, "indyGetRegSettingChannel");
            String value = null;
            if (this.isAvailable()) {
                this.updateState(512, 0);
                this.writeRegister(3073, i);
                // A read result of zero or less restores the state and leaves this entry null.
                if (this.readRegister(3075) <= 0) {
                    this.updateState(0, this.getState());
                } else {
                    this.startIndySettingResponseThread();
                    Log2.log(3, true, TAG, "end indyGetRegSettingChannel");
                    if (this.settingResponse != null) {
                        value = this.settingResponse;
                    }
                }
            }
            list.add(value);
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Same per-channel sequence as readChannelFrequencies, reading register 3074 and parsing each
     * reply as an int.
     */
    private int[] readChannelOnStates() {
        int[] onStates = new int[ReaderConfig.getChannelCount()];
        for (int i = 0; i < ReaderConfig.getChannelCount(); ++i) {
            Log2.log(3, true, TAG, "indyGetRegSettingOnChannel");
            String value = null;
            if (this.isAvailable()) {
                this.updateState(512, 0);
                this.writeRegister(3073, i);
                if (this.readRegister(3074) <= 0) {
                    this.updateState(0, this.getState());
                } else {
                    this.startIndySettingResponseThread();
                    Log2.log(3, true, TAG, "end indyGetRegSettingOnChannel");
                    if (this.settingResponse != null) {
                        value = this.settingResponse;
                    }
                }
            }
            // A failed read or an unavailable reader leaves value null, and Integer.parseInt then
            // throws NumberFormatException.
            onStates[i] = Integer.parseInt(value);
        }
        return onStates;
    }

    // sets channel count, first channel, channel step and divider for the region
    private int applyRegion(int region) {
        // Returns 0 for a known region and -1 otherwise, leaving ReaderConfig unchanged. -1 means
        // no region was read, so the default is loaded and its stored id is used.
        if (region == -1) {
            ReaderConfig.setRegionDefault(1);
            region = ReaderConfig.getRegion();
        }
        // Several ids share one parameter set, such as 1 and 31 or 2, 33 and 35. The
        // step-to-divider ratio fixes the spacing: step 6 with divider 60 gives 0.6, step 2 with
        // 24 gives 0.5, step 2 with 48 gives 0.25.
        switch (region) {
            case 0:
                ReaderConfig.setChannelCount(6);
                ReaderConfig.setFirstChannel(9173);
                ReaderConfig.setChannelStep(6);
                ReaderConfig.setDivider(60);
                break;
            case 1:
            case 31:
                ReaderConfig.setChannelCount(4);
                ReaderConfig.setFirstChannel(8657);
                ReaderConfig.setChannelStep(6);
                ReaderConfig.setDivider(60);
                break;
            case 2:
            case 33:
            case 35:
                ReaderConfig.setChannelCount(50);
                ReaderConfig.setFirstChannel(3611);
                ReaderConfig.setChannelStep(2);
                ReaderConfig.setDivider(24);
                break;
            case 3:
                ReaderConfig.setChannelCount(12);
                ReaderConfig.setFirstChannel(3681);
                ReaderConfig.setChannelStep(2);
                ReaderConfig.setDivider(24);
                break;
            case 4:
                ReaderConfig.setChannelCount(4);
                ReaderConfig.setFirstChannel(3701);
                ReaderConfig.setChannelStep(2);
                ReaderConfig.setDivider(24);
                break;
            case 5:
                ReaderConfig.setChannelCount(35);
                ReaderConfig.setFirstChannel(3611);
                ReaderConfig.setChannelStep(2);
                ReaderConfig.setDivider(24);
                break;
            case 6:
            case 10:
                ReaderConfig.setChannelCount(4);
                ReaderConfig.setFirstChannel(3693);
                ReaderConfig.setChannelStep(2);
                ReaderConfig.setDivider(24);
                break;
            case 7:
                ReaderConfig.setChannelCount(16);
                // Region 7 starts at 7365 * 6 / 48 = 920.625 and moves in 0.25 steps over 16
                // channels.
                ReaderConfig.setFirstChannel(7365);
                ReaderConfig.setChannelStep(2);
                ReaderConfig.setDivider(48);
                break;
            case 8:
            case 22:
            case 25:
                ReaderConfig.setChannelCount(10);
                ReaderConfig.setFirstChannel(3681);
                ReaderConfig.setChannelStep(2);
                ReaderConfig.setDivider(24);
                break;
            case 9:
                ReaderConfig.setChannelCount(4);
                ReaderConfig.setFirstChannel(8651);
                ReaderConfig.setChannelStep(6);
                ReaderConfig.setDivider(60);
                break;
            case 11:
            case 15:
            case 19:
                ReaderConfig.setChannelCount(4);
                ReaderConfig.setFirstChannel(8657);
                ReaderConfig.setChannelStep(6);
                ReaderConfig.setDivider(60);
                break;
            case 12:
                ReaderConfig.setChannelCount(1);
                ReaderConfig.setFirstChannel(3665);
                ReaderConfig.setChannelStep(2);
                ReaderConfig.setDivider(24);
                break;
            case 13:
                ReaderConfig.setChannelCount(6);
                ReaderConfig.setFirstChannel(9168);
                ReaderConfig.setChannelStep(2);
                ReaderConfig.setDivider(60);
                break;
            case 14:
                ReaderConfig.setChannelCount(19);
                ReaderConfig.setFirstChannel(9168);
                ReaderConfig.setChannelStep(2);
                ReaderConfig.setDivider(60);
                break;
            case 16:
                ReaderConfig.setChannelCount(8);
                ReaderConfig.setFirstChannel(3677);
                ReaderConfig.setChannelStep(2);
                ReaderConfig.setDivider(24);
                break;
            case 17:
                ReaderConfig.setChannelCount(2);
                ReaderConfig.setFirstChannel(8677);
                ReaderConfig.setChannelStep(2);
                ReaderConfig.setDivider(60);
                break;
            case 18:
                ReaderConfig.setChannelCount(11);
                ReaderConfig.setFirstChannel(3689);
                ReaderConfig.setChannelStep(2);
                ReaderConfig.setDivider(24);
                break;
            case 20:
            case 32:
                ReaderConfig.setChannelCount(25);
                ReaderConfig.setFirstChannel(3661);
                ReaderConfig.setChannelStep(2);
                ReaderConfig.setDivider(24);
                break;
            case 21:
                ReaderConfig.setChannelCount(4);
                ReaderConfig.setFirstChannel(3673);
                ReaderConfig.setChannelStep(2);
                ReaderConfig.setDivider(24);
                break;
            case 23:
                ReaderConfig.setChannelCount(17);
                ReaderConfig.setFirstChannel(9156);
                ReaderConfig.setChannelStep(2);
                ReaderConfig.setDivider(60);
                break;
            case 24:
            case 27:
                ReaderConfig.setChannelCount(12);
                ReaderConfig.setFirstChannel(3689);
                ReaderConfig.setChannelStep(2);
                ReaderConfig.setDivider(24);
                break;
            case 26:
                ReaderConfig.setChannelCount(22);
                ReaderConfig.setFirstChannel(3665);
                ReaderConfig.setChannelStep(2);
                ReaderConfig.setDivider(24);
                break;
            case 28:
                ReaderConfig.setChannelCount(10);
                ReaderConfig.setFirstChannel(3673);
                ReaderConfig.setChannelStep(2);
                ReaderConfig.setDivider(24);
                break;
            case 29:
            case 36:
                ReaderConfig.setChannelCount(3);
                ReaderConfig.setFirstChannel(8663);
                ReaderConfig.setChannelStep(6);
                ReaderConfig.setDivider(60);
                break;
            case 30:
                ReaderConfig.setChannelCount(12);
                ReaderConfig.setFirstChannel(3661);
                ReaderConfig.setChannelStep(2);
                ReaderConfig.setDivider(24);
                break;
            case 34:
                ReaderConfig.setChannelCount(10);
                ReaderConfig.setFirstChannel(3681);
                ReaderConfig.setChannelStep(2);
                ReaderConfig.setDivider(24);
                break;
            case 37:
                ReaderConfig.setChannelCount(4);
                ReaderConfig.setFirstChannel(8663);
                ReaderConfig.setChannelStep(6);
                ReaderConfig.setDivider(60);
                break;
            // An unknown id changes nothing, so the caller must check for -1 before relying on the
            // channel parameters.
            default:
                return -1;
        }
        return 0;
    }
}
