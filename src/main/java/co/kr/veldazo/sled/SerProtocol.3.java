/*
 * Parses each reply packet from the serial reader according to the state that getState() reports
 * when it arrives. States 512, 2048, 4096, 8192, 16384 and 32768 expect fixed-layout replies:
 * analyzeResponse pulls values from fixed offsets, caches some in readerSettings, publishes a
 * result through setStatus and passes that state to updateState(0, ...). Every other state goes
 * through processCmdPackets, which reads a packet type and handles inventory, tag-access and
 * carrier packets. It returns the type, and analyzeResponse uses it to schedule SerialHandler
 * messages, retry access commands or report results through sendMessage. The two methods share
 * packetHeader, inventoryRound, firmwareInfo and frequency, so a carrier packet affects later
 * inventory text and an inventory packet can feed a later tag-access result.
 */
package co.kr.veldazo.sled;

/**
 * Relies on inherited ReaderBase members (packetHeader, readerSettings, inventoryRound, the state
 * and status calls, sendMessage and the various mode flags) that both methods read and write.
 */
class SerProtocol extends ReaderBase {
    static final String TAG = SerProtocol.class.getSimpleName();

    /**
     * Inventory text saved while state bit 1 is set; the next tag-access packet with data prefixes
     * it to its hex payload, sends the pair as message 18 and resets it to null.
     */
    private String firmwareInfo;
    private InventoryControl inventoryControl;
    /**
     * Checked at COMMAND_BEGIN so that any running access-command thread is stopped before a new
     * timeout thread is started.
     */
    private AccessCmdResponseThread accessCmdResponseThread;
    /**
     * Text such as "902.500", built from the last carrier-info packet and appended as ":freq:" to
     * inventory reports when includeFrequency is set; it stays null until a carrier packet with at
     * least four digits arrives.
     */
    private String frequency = null;

    /**
     * Receives delayed message codes (0x05, 0x20, and 6 or 22 to 27 for access retries) that
     * analyzeResponse schedules after a command ends.
     */
    protected final SerialHandler serialHandler = new SerialHandler(this);

    /**
     * Returns the packet type from processCmdPackets for every state except the six fixed-layout
     * states, which return 0; whatever branch runs, the matching updateState call happens even
     * when the packet is too short to parse.
     */
    protected final int analyzeResponse(byte[] pkt) {
        int state = getState();
        // Sets a default first, so any path that doesn't call setStatus again (short packet,
        // unmatched address, unexpected result byte) leaves "-1" as the reported status.
        setStatus("-1");

        Log2.log(3, true, TAG, "analyze state = " + state);
        PacketUtil.dumpPacket(pkt, pkt.length);

        // Only the 2053 to 2060 address branch uses this index, to hex-encode the packet from byte
        // 4 to its end.
        int hexIndex = 4;
        // Reported as the tag error when the tag-access packet gave a tag error code of zero.
        int defaultError = -1;

        if (state == 512) {
            if (pkt.length >= 8) {
                // Register replies carry the address as a short at offset 3 and the value as an
                // int at offset 7; the third field is unused here and set to 0.
                packetHeader.setResponse(PacketUtil.readShort(pkt, 3), PacketUtil.readInt(pkt, 7), 0);
                if (packetHeader.getAddress() == 1798) {
                    int value = PacketUtil.readInt(pkt, 7);
                    // A value of -1 is taken as "nothing new", so the cached setting is kept and
                    // reported instead; the same pattern repeats for the registers below.
                    if (value != -1) {
                        readerSettings.setReg0706Value(value);
                    }
                    // Reported with integer division by 10, so a cached 305 is published as "30".
                    setStatus(Integer.toString(readerSettings.getReg0706Value() / 10));
                } else if (packetHeader.getAddress() == 3097) {
                    int value = PacketUtil.readInt(pkt, 7);
                    if (value != -1) {
                        // The raw int is turned into hex text and passed to
                        // PacketUtil.convertHexString; the converted result, not the raw value, is
                        // stored and reported.
                        String hex = Integer.toHexString(value);
                        int converted = PacketUtil.convertHexString(hex);
                        Log2.log(3, true, TAG, "DYN RF MODE = (int)" + value + " ,x = 0x" + hex + " ,r = " + converted);
                        readerSettings.setDynRfMode(converted);
                    }
                    Log2.log(3, true, TAG, "DYN RF MODE = " + readerSettings.getDynRfMode());
                    setStatus(Integer.toString(readerSettings.getDynRfMode()));
                } else if (packetHeader.getAddress() == 3098) {
                    int value = PacketUtil.readInt(pkt, 7);
                    if (value != -1) {
                        String hex = Integer.toHexString(value);
                        int converted = PacketUtil.convertHexString(hex);
                        Log2.log(3, true, TAG, "DYN START Q = (int)" + value + " ,x = 0x" + hex + " ,r = " + converted);
                        readerSettings.setDynStartQ(converted);
                    }
                    Log2.log(3, true, TAG, "DYN START Q = " + readerSettings.getDynStartQ());
                    setStatus(Integer.toString(readerSettings.getDynStartQ()));
                } else if (packetHeader.getAddress() == 3099) {
                    int value = PacketUtil.readInt(pkt, 7);
                    if (value != -1) {
                        String hex = Integer.toHexString(value);
                        int converted = PacketUtil.convertHexString(hex);
                        Log2.log(3, true, TAG, "DYN MODE SQEUENCE = (int)" + value + " ,x = 0x" + hex + " ,r = " + converted);
                        readerSettings.setDynModeSequence(converted);
                    }
                    Log2.log(3, true, TAG, "DYN MODE SQEUENCE = " + readerSettings.getDynModeSequence());
                    setStatus(Integer.toString(readerSettings.getDynModeSequence()));
                } else if (packetHeader.getAddress() == 3100) {
                    int value = PacketUtil.readInt(pkt, 7);
                    if (value != -1) {
                        String hex = Integer.toHexString(value);
                        int converted = PacketUtil.convertHexString(hex);
                        Log2.log(3, true, TAG, "DYN MIN_MAX_Q_PER_MODE = (int)" + value + " ,x = 0x" + hex + " ,r = " + converted);
                        readerSettings.setDynMinMaxQPerMode(converted);
                    }
                    Log2.log(3, true, TAG, "DYN MIN_MAX_Q_PER_MODE = " + readerSettings.getDynMinMaxQPerMode());
                    setStatus(Integer.toString(readerSettings.getDynMinMaxQPerMode()));
                } else if (packetHeader.getAddress() == 513) {
                    int value = PacketUtil.readInt(pkt, 7);
                    if (value != -1) {
                        readerSettings.setCarrierValue(value);
                    }
                    Log2.log(3, true, TAG, "carier v = " + value);
                    setStatus(Integer.toString(readerSettings.getCarrierValue()));
                } else if (packetHeader.getAddress() == 3075) {
                    int value = PacketUtil.readInt(pkt, 7);
                    if (value != -1) {
                        // low 16 bits * 6 / high 16 bits, written without the decimal point
                        String ratio = Double.toString((0xffff & value) * 6.0 / (value >> 16)).replaceAll("\\.", "");
                        // Example: value 0x00020003 gives low half 3 and high half 2, so 3 * 6.0 /
                        // 2 = 9.0, stored as "90".
                        readerSettings.setRatio(ratio);
                    }
                    setStatus(readerSettings.getRatio());
                } else if (packetHeader.getAddress() == 3074) {
                    int value = PacketUtil.readInt(pkt, 7);
                    if (value != -1) {
                        readerSettings.setRegC02Value(value);
                    }
                    setStatus(Integer.toString(readerSettings.getRegC02Value()));
                } else if (packetHeader.getAddress() == 2321) {
                    // Addresses 2321 to 2324 (0x0911 to 0x0914) are only logged and dumped, so
                    // status stays "-1".
                    int value = PacketUtil.readInt(pkt, 7);
                    Log2.log(3, true, TAG, "# 0x0911 = " + value);
                    PacketUtil.dumpPacket(pkt, pkt.length);
                } else if (packetHeader.getAddress() == 2322) {
                    int value = PacketUtil.readInt(pkt, 7);
                    Log2.log(3, true, TAG, "# 0x0912 = " + value);
                    PacketUtil.dumpPacket(pkt, pkt.length);
                } else if (packetHeader.getAddress() == 2323) {
                    int value = PacketUtil.readInt(pkt, 7);
                    Log2.log(3, true, TAG, "# 0x0913 = " + value);
                    PacketUtil.dumpPacket(pkt, pkt.length);
                } else if (packetHeader.getAddress() == 2324) {
                    int value = PacketUtil.readInt(pkt, 7);
                    Log2.log(3, true, TAG, "# 0x0914 = " + value);
                    PacketUtil.dumpPacket(pkt, pkt.length);
                } else if (packetHeader.getAddress() == 2309) {
                    int value = PacketUtil.readInt(pkt, 7);
                    if (value != -1) {
                        readerSettings.setReg0905Value(value);
                    }
                    setStatus(Integer.toString(readerSettings.getReg0905Value()));
                } else if (packetHeader.getAddress() == 2307) {
                    int value = PacketUtil.readInt(pkt, 7);
                    if (value != -1) {
                        // three 4-bit fields packed into one register
                        readerSettings.setReg0903Low(value & 0xf);
                        // Example: 0x321 gives Low 1, Mid 2 and High 3.
                        readerSettings.setReg0903Mid(value >> 4 & 0xf);
                        readerSettings.setReg0903High(value >> 8 & 0xf);
                    }
                    // The command that asked for this register decides which nibble is reported:
                    // 33 gives Low, 26 High and 28 Mid; any other command leaves "-1".
                    if (packetHeader.getCommand() == 33) {
                        setStatus(Integer.toString(readerSettings.getReg0903Low()));
                    } else if (packetHeader.getCommand() == 26) {
                        setStatus(Integer.toString(readerSettings.getReg0903High()));
                    } else if (packetHeader.getCommand() == 28) {
                        setStatus(Integer.toString(readerSettings.getReg0903Mid()));
                    }
                } else if (packetHeader.getAddress() == 1797) {
                    int value = PacketUtil.readInt(pkt, 7);
                    if (value != -1) {
                        readerSettings.setReg0705Value(value);
                    }
                    setStatus(Integer.toString(readerSettings.getReg0705Value()));
                } else if (packetHeader.getAddress() == 0) {
                    // version text built from bytes 7 down to 4, middle parts padded to two digits
                    String major = Integer.toString(PacketUtil.parseInt(Byte.toString(pkt[7]), 10));
                    // A one-character part gets a leading "0", so the two middle parts are always
                    // two characters wide before the last byte's text is appended.
                    String minorText = Byte.toString(pkt[6]);
                    String version;
                    if (minorText.length() < 2) {
                        version = major + "0" + minorText;
                    } else {
                        version = major + Integer.toString(PacketUtil.parseNumber(minorText), 10);
                    }
                    String patchText = Byte.toString(pkt[5]);
                    setStatus((patchText.length() < 2 ? version + "0" + patchText
                            : version + Integer.toString(PacketUtil.parseNumber(patchText), 10))
                            + Integer.toString(PacketUtil.parseInt(Byte.toString(pkt[4]), 10)));
                } else if (packetHeader.getAddress() == 2919) {
                    setStatus(Integer.toString(PacketUtil.readInt(pkt, 7)));
                } else if (packetHeader.getAddress() == 2920) {
                    setStatus(Integer.toString(PacketUtil.readInt(pkt, 7)));
                } else if (packetHeader.getAddress() == 2927) {
                    setStatus(Integer.toString(PacketUtil.readInt(pkt, 7)));
                } else if (packetHeader.getAddress() == 64959) {
                    // Here the value is re-read as a short: 64959 reports "0" and 64958 reports
                    // "-1"; any other value also leaves "-1".
                    packetHeader.setValue(PacketUtil.readShort(pkt, 7));
                    if (packetHeader.getValue() == 64959) {
                        setStatus(Integer.toString(0));
                    } else if (packetHeader.getValue() == 64958) {
                        setStatus(Integer.toString(-1));
                    }
                } else if (packetHeader.getAddress() == 2049) {
                    // Masking with ~0 (all bits set) leaves the int unchanged, so the status is
                    // its plain decimal text.
                    setStatus(Integer.toString(PacketUtil.readInt(pkt, 7) & ~0));
                } else if (packetHeader.getAddress() == 2050) {
                    setStatus(Integer.toString(PacketUtil.readInt(pkt, 7) & ~0));
                } else if (packetHeader.getAddress() == 2051) {
                    setStatus(Integer.toString(PacketUtil.readInt(pkt, 7) & ~0));
                } else if (packetHeader.getAddress() == 2052) {
                    setStatus(Integer.toString(PacketUtil.readInt(pkt, 7) & ~0));
                } else if (packetHeader.getAddress() != 2053 && packetHeader.getAddress() != 2054
                        && packetHeader.getAddress() != 2055 && packetHeader.getAddress() != 2056
                        && packetHeader.getAddress() != 2057 && packetHeader.getAddress() != 2058
                        && packetHeader.getAddress() != 2059 && packetHeader.getAddress() != 2060) {
                    packetHeader.getAddress();
                } else {
                    StringBuilder builder = new StringBuilder();
                    for (; hexIndex < pkt.length; hexIndex++) {
                        // Each byte becomes two uppercase hex digits, so bytes 0x0A, 0xFF give
                        // "0AFF".
                        builder.append(String.format("%02X", pkt[hexIndex] & 0xff));
                    }
                    setStatus(builder.toString());
                }
            }
            updateState(0, 512);
        } else if (state == 2048) {
            if (pkt.length >= 48) {
                // These replies use a wider layout: address at offset 27, value at 31 and a third
                // field at 47, so at least 48 bytes are needed.
                packetHeader.setResponse(PacketUtil.readInt(pkt, 27), PacketUtil.readInt(pkt, 31), PacketUtil.readInt(pkt, 47));
                if (packetHeader.getAddress() == 0xac) {
                    readerSettings.setRegion(packetHeader.getValue());
                    setStatus(Integer.toString(readerSettings.getRegion()));
                } else if (packetHeader.getAddress() == 0x8c) {
                    // Only the bits above the low byte are kept: a value of 0x1234 is stored as
                    // 0x12 (18).
                    readerSettings.setReg8CValue(packetHeader.getValue() >> 8);
                    setStatus(Integer.toString(readerSettings.getReg8CValue()));
                } else if (packetHeader.getAddress() == 0xa4) {
                    readerSettings.setRegA4Value(packetHeader.getValue());
                    setStatus(Integer.toString(readerSettings.getRegA4Value()));
                } else if (packetHeader.getAddress() == 0xa6) {
                    readerSettings.setRegA6Value(packetHeader.getValue());
                    setStatus(Integer.toString(readerSettings.getRegA6Value() / 10));
                } else if (packetHeader.getAddress() == 0x3c3) {
                    readerSettings.setReg3C3Value(packetHeader.getValue());
                    setStatus(Integer.toString(readerSettings.getReg3C3Value()));
                } else if (packetHeader.getAddress() == 0x37) {
                    readerSettings.setReg37Value(packetHeader.getValue());
                    setStatus(Integer.toString(readerSettings.getReg37Value()));
                }
            }
            updateState(0, 2048);
        } else if (state == 4096) {
            if (pkt.length >= 32) {
                // Any reply of at least 32 bytes counts as success here; the int at offset 31 is
                // stored but not checked.
                packetHeader.setResult(PacketUtil.readInt(pkt, 31));
                setStatus(Integer.toString(0));
            }
            updateState(0, 4096);
        } else if (state == 8192) {
            if (pkt.length >= 64) {
                // Byte 60 is a signed byte; only a value of 14 reports success.
                packetHeader.setResult(pkt[60]);
                if (packetHeader.getResult() == 14) {
                    setStatus(Integer.toString(0));
                }
            }
            updateState(0, 8192);
        } else if (state == 16384) {
            if (pkt.length >= 16) {
                // Byte 12 must be exactly 0 for success.
                packetHeader.setResult(pkt[12]);
                if (packetHeader.getResult() == 0) {
                    setStatus(Integer.toString(0));
                }
            }
            updateState(0, 16384);
        } else {
            // State 32768 skips packet-type parsing and goes to the byte-12 check at the end; all
            // other states are handled by processCmdPackets.
            if (state != 32768) {
                int packetType = processCmdPackets(pkt);
                // Type 1 is COMMAND_END. Bit 2 of the state is checked before bit 1, so when both
                // are set only message 0x05 is scheduled, after the configured command delay.
                if (packetType == 1) {
                    if ((state & 2) > 0) {
                        serialHandler.sendEmptyMessageDelayed(0x05, readerSettings.getCommandDelay());
                    } else if ((state & 1) > 0) {
                        serialHandler.sendEmptyMessageDelayed(0x20, readerSettings.getCommandDelay());
                    } else {
                        // Only the mapped commands 51, 52 and 7 to 16 go on to retry or result
                        // reporting; any other command just ends the state and returns.
                        int command = mapRfCommand(packetHeader.getCommand());
                        if (command != 51 && command != 52) {
                            switch (command) {
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                                break;
                            default:
                                updateState(0, getState());
                                return packetType;
                            }
                        }

                        if (inventoryRound.needsRetry()) {
                            // Once the retry count from settings is reached, the state ends and
                            // the command is reported with code -32 and no data.
                            if (inventoryRound.isRetryLimitReached(readerSettings.getAccessRetryCount())) {
                                updateState(0, getState());

                                sendMessage(0, command, -32, (Object) null);
                                return packetType;
                            }

                            // The exact state picks the handler message that repeats the access
                            // command after the retry delay (4 to 6, 8 to 22, 16 to 23, 32 to 24,
                            // 64 to 25, 256 to 26, 128 to 27); any other state ends instead of
                            // retrying.
                            if (state == 4) {
                                serialHandler.sendEmptyMessageDelayed(6, readerSettings.getAccessRetryDelay());
                            } else if (state == 8) {
                                serialHandler.sendEmptyMessageDelayed(22, readerSettings.getAccessRetryDelay());
                            } else if (state == 16) {
                                serialHandler.sendEmptyMessageDelayed(23, readerSettings.getAccessRetryDelay());
                            } else if (state == 32) {
                                serialHandler.sendEmptyMessageDelayed(24, readerSettings.getAccessRetryDelay());
                            } else if (state == 64) {
                                serialHandler.sendEmptyMessageDelayed(25, readerSettings.getAccessRetryDelay());
                            } else if (state == 256) {
                                serialHandler.sendEmptyMessageDelayed(26, readerSettings.getAccessRetryDelay());
                            } else if (state == 128) {
                                serialHandler.sendEmptyMessageDelayed(27, readerSettings.getAccessRetryDelay());
                            } else {
                                updateState(0, getState());
                            }
                        } else {
                            updateState(0, getState());

                            // Any counted success reports code 0; only states 4, 0x400000 and
                            // 0x800000 attach the tag data saved by the tag-access packet.
                            if (inventoryRound.getSuccessCount() > 0) {
                                if (state != 4 && state != 0x400000 && state != 0x800000)
                                    sendMessage(0, command, 0, (Object) null);
                                else
                                    sendMessage(0, command, 0, (Object) inventoryRound.getTagData());
                            } else if (inventoryRound.getTagErrorCount() > 0) {
                                // With no success but tag errors, the tag error code is reported,
                                // or -1 when that code is zero.
                                sendMessage(0, command, inventoryRound.getTagErrorCode() != 0
                                        ? inventoryRound.getTagErrorCode() : defaultError, (Object) null);
                            } else {
                                // With neither successes nor tag errors, the access error code is
                                // reported, or -32 when it is zero.
                                sendMessage(0, command, inventoryRound.getAccessErrorCode() == 0
                                        ? -32 : inventoryRound.getAccessErrorCode(), (Object) null);
                            }
                        }
                    }
                } else if (packetType == 0xff0) {
                    Log2.log(3, false, "PCP", "AnalyzerRF::RF_PACKET_TYPE_18K6C_INVENTORY_START");
                    // The start packet is acted on only while state bit 2 is clear and
                    // isAvailable() holds; otherwise it is just logged.
                    if ((state & 2) == 0) {
                        Log2.log(3, true, TAG, "indyInventory");
                        if (isAvailable()) {
                            updateState(0, getState());
                            sendData(new byte[] { 33, 1 });
                            inventoryControl.clear();
                            updateState(2, 0);

                            // packetHeader and inventoryRound are reset before the register write,
                            // so the later COMMAND_END handling reads command 0x12 and counters
                            // from this run only.
                            packetHeader.clear();
                            packetHeader.setCommand(0x12);

                            inventoryRound.reset();

                            writeRegister(0xf000, 0xf);
                        }
                    }
                } else if (packetType == 0xff1) {
                    Log2.log(3, false, "PCP", "AnalyzerRF::RF_PACKET_TYPE_STOP_OPERATION");
                    // A stop packet calls stop() directly, whatever the current state.
                    stop();
                } else if (packetType == 0xfcbf) {
                    Log2.log(3, false, "PCP", "AnalyzerRF::RF_PACKET_TYPE_ABORT_OPERATION");
                    setStatus("0");
                    updateState(0, 2);
                } else if (packetType == -3 && getState() != 2) {
                    updateState(0, getState());
                }
                return packetType;
            }

            if (pkt.length >= 16) {
                packetHeader.setResult(pkt[12]);

                // For state 32768, a byte-12 result of 9 or 10 counts as success.
                if ((packetHeader.getResult() == 10) || (packetHeader.getResult() == 9)) {
                    setStatus(Integer.toString(0));
                }
            }
            updateState(0, 32768);
        }

        return 0;
    }

    /**
     * Reads the flags from byte 1, the type as a short at offset 3 and the length as a short at
     * offset 5, then handles the packet by type. It returns the type for every known type, -1 for
     * an inventory packet with flag bit 0 set, and -3 for an unknown type.
     */
    private int processCmdPackets(byte[] pkt) {
        Log2.log(3, true, TAG, "processCmdPackets");

        byte flags = pkt[1];
        int type = PacketUtil.readShort(pkt, 3);
        int len = PacketUtil.readShort(pkt, 5);

        Log2.log(3, false, "PCP", "processCmdPackets::impinJ pkt::flags = " + flags + " ,type = " + type + " ,len = " + len);

        switch (type) {
        case 0x0E:
            Log2.log(3, false, "PCP", "RF_PACKET_TYPE_COMMAND_ACTIVE");
            break;
        case 0x901:
            Log2.log(3, false, "PCP", "HST_INV_CFG");
            break;
        case 0xfcbf:
            Log2.log(3, false, "PCP", "RF_PACKET_TYPE_ABORT_OPERATION");
            break;
        case 0xff0:
            Log2.log(3, false, "PCP", "INVENTORY_START");
            break;
        case 0xff1:
            Log2.log(3, false, "PCP", "STOP_OPERATION");
            break;
        case 0: { // 0x0000
            Log2.log(3, false, "PCP", "COMMAND_BEGIN");

            if (accessCmdResponseThread != null) {
                stopAccessCmdResponseThread();
            }

            // Command 5 gets a timeout equal to the cached 0x0705 register value plus 1000 (2000
            // becomes 3000) unless accessCmdSkipTimer is set; mapped commands 8 to 16 get a
            // timeout of 0, and any other command gets none.
            int command = mapRfCommand(packetHeader.getCommand());
            if (command != 5) {
                switch (command) {
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                    startAccessCmdTimeoutResponseThread(0L);
                    break;
                default:
                    break;
                }
            } else if (!accessCmdSkipTimer) {
                startAccessCmdTimeoutResponseThread((long) (readerSettings.getReg0705Value() + 1000));
            }

            setStatus("0");
            break;
        }
        case 1: // 0x0001
            Log2.log(3, false, "PCP", "COMMAND_END");

            // COMMAND_END stops the timeout thread started at COMMAND_BEGIN before analyzeResponse
            // handles the type-1 result.
            stopAccessCmdTimeoutResponseThread();

            setStatus("0");
            break;
        case 2: // 0x0002
            Log2.log(3, false, "PCP", "RF_PACKET_TYPE_ANTENNA_CYCLE_BEGIN");
            break;
        case 3: // 0x0003
            Log2.log(3, false, "PCP", "RF_PACKET_TYPE_ANTENNA_BEGIN");
            break;
        case 4: // 0x0004
            Log2.log(3, false, "PCP", "RF_PACKET_TYPE_18K6C_INVENTORY_ROUND_BEGIN");
            break;
        case 5: { // 0x0005
            Log2.log(3, false, "PCP", "RF_PACKET_TYPE_18K6C_INVENTORY");

            // The length field counts 4-byte words, and three of them are header, so len 8 gives
            // 20 payload bytes; len 3 or less skips the packet.
            int totalLen = (len - 3) * 4;
            if (totalLen > 0) {
                if ((flags & 1) != 0) {
                    // -1 matches none of the types analyzeResponse acts on, so such a packet
                    // produces no report.
                    return -1;
                }

                // The mask 0xc001fc covers every state from 4 to 256 plus 0x400000 and 0x800000,
                // the access states that analyzeResponse retries or reports, so inventory packets
                // are counted and reported only outside them.
                if ((getState() & 0xc001fc) == 0) {
                    inventoryRound.incrementInventoryCount();

                    // In inventory mode 0 only the first tag of a round is reported, and that
                    // first tag also ends state 2; later packets are dropped.
                    if (readerSettings.getInventoryMode() == 0) {
                        if (inventoryRound.getInventoryCount() != 1) {
                            break;
                        }
                        updateState(0, 2);
                    }

                    // the top two flag bits give the padding byte count
                    int epcLen = totalLen - (flags >> 6 & 3) - 2;
                    // The EPC starts at offset 20, so a negative length or one past the packet end
                    // drops the packet.
                    if (epcLen < 0 || epcLen > pkt.length - 20) {
                        break;
                    }
                    byte[] epc = new byte[epcLen];

                    try {
                        System.arraycopy(pkt, 20, epc, 0, epcLen);
                    } catch (ArrayIndexOutOfBoundsException ex) {
                        ex.printStackTrace();
                    }

                    StringBuilder tagResponse = new StringBuilder(toHexPayload(epc, hexEncoded));

                    if (pkt.length > 17) {
                        // Byte 18 is taken as an unsigned phase from 0 to 255.
                        short phase = (short) (pkt[18] & 0xff);

                        if (!locationMode && !suppressRssi) {
                            if (readerSettings.getRssiMode() > 0) {
                                // Bytes 16 (low) and 17 (high) form a signed 16-bit value in
                                // tenths: 0x2E, 0xFD give 0xFD2E = -722, so rssi -72.2.
                                double rssi = (short) ((pkt[17] & 0xff) << 8 | pkt[16] & 0xff) / 10.0;

                                tagResponse.append(";rssi:");
                                tagResponse.append(rssi);
                                if (includePhase) {
                                    tagResponse.append(":pha:");
                                    tagResponse.append(phase);
                                }
                                if (includeFrequency && frequency != null) {
                                    tagResponse.append(":freq:");
                                    tagResponse.append(frequency);
                                }
                            }

                            // While state bit 1 is set the tag text is saved for the following
                            // tag-access packet rather than sent.
                            if ((getState() & 1) > 0) {
                                firmwareInfo = tagResponse.toString();
                                break;
                            }
                            // The tag is sent as message 5 only while some state is set.
                            if (getState() != 0) {
                                sendMessage(0, 5, 0, (Object) tagResponse.toString());
                            }
                            break;
                        }

                        // This code is reached only when locationMode or suppressRssi is set.
                        double rssi = (short) ((pkt[17] & 0xff) << 8 | pkt[16] & 0xff) / 10.0;

                        if (locationMode) {
                            tagResponse.append(";loc:");
                            tagResponse.append(PacketUtil.rssiToLocation(rssi));
                            if (includePhase) {
                                tagResponse.append(":pha:");
                                tagResponse.append(phase);
                            }
                            if (includeFrequency && frequency != null) {
                                tagResponse.append(":freq:");
                                tagResponse.append(frequency);
                            }
                            sendMessage(0, 5, 0, (Object) tagResponse.toString());
                            break;
                        }

                        // With RSSI suppressed and no location mode, only the location value from
                        // rssiToLocation is sent, as an Integer object, without the EPC.
                        sendObjectMessage(Integer.valueOf(PacketUtil.rssiToLocation(rssi)));
                    }
                }
            }
            break;
        }
        case 0x06: { // 0x0006
            Log2.log(3, false, "PCP", "RF_PACKET_TYPE_18K6C_TAG_ACCESS");

            // The same top two flag bits give the number of padding bytes to trim from the read
            // data.
            int padding = flags >> 6 & 3;
            int accessCommand = pkt[12] & 0xff;

            // Error codes are stored on every tag-access packet, even successful ones; the byte at
            // 13 and the short at 15 are what analyzeResponse reports later.
            inventoryRound.setTagErrorCode(pkt[13] & 0xff);
            inventoryRound.setAccessErrorCode(PacketUtil.readShort(pkt, 15));

            // A tag error counts only while the round has no success, so one good response
            // outweighs later failures.
            if ((flags & 2) > 0) {
                if (inventoryRound.getSuccessCount() == 0) {
                    inventoryRound.addTagError();
                }
                break;
            }

            // Access errors are remapped only while there is no success: 65535 becomes 10, and 2,
            // 3 and 4 become 12, 13 and 14; other codes stay as they are.
            if ((flags & 1) > 0) {
                if (inventoryRound.getSuccessCount() == 0) {
                    int total = inventoryRound.getAccessErrorCode();

                    if (total == 65535) {
                        total = 10;
                    } else if ((total == 2) || (total == 3) || (total == 4)) {
                        total += 10;
                    }

                    inventoryRound.setAccessErrorCode(total);
                }
                break;
            }

            // Every access packet without error flags counts as a success, even a command whose
            // data isn't kept below.
            inventoryRound.addSuccess();

            // Only access commands 0xC2, 0x30 and 0x31 carry data to copy.
            if ((0xC2 != accessCommand) && (0x30 != accessCommand) && (0x31 != accessCommand)) {
                break;
            }

            // Works out to len * 4 - 12, so len 6 gives 12 data bytes before padding is removed.
            int dataLen = len * 4 + 8 - 24 + 4;

            // Data is kept only from the first success of a round, or from every success while
            // state bit 1 is set.
            if (dataLen > 0 && ((inventoryRound.getSuccessCount() == 1) || ((getState() & 1) > 0))) {
                int copyLen = dataLen - padding;
                if (copyLen < 0 || copyLen > pkt.length - 20) {
                    break;
                }
                byte[] data = new byte[copyLen];
                System.arraycopy(pkt, 20, data, 0, copyLen);

                String hexStr = toHexPayload(data, false);

                if (hexStr != null) {
                    if ((getState() & 1) > 0) {
                        // Joins the inventory text saved earlier with the read data as message 18
                        // and clears the saved text, so each inventory text is used once.
                        hexStr = firmwareInfo + "^custom=" + hexStr;
                        firmwareInfo = null;

                        sendMessage(0, 18, 0, (Object) hexStr);
                    } else {
                        getState();
                    }
                }

                if (hexStr != null) {
                    // Saved so analyzeResponse can attach it when it reports states 4, 0x400000 or
                    // 0x800000.
                    inventoryRound.setTagData(hexStr);
                }
            }
            break;
        }
        case 0x07:
            Log2.log(3, false, "PCP", "RF_PACKET_TYPE_ANTENNA_CYCLE_END");
            break;
        case 0x08:
            Log2.log(3, false, "PCP", "RF_PACKET_TYPE_ANTENNA_END");
            break;
        case 0x09:
            Log2.log(3, false, "PCP", "RF_PACKET_TYPE_18K6C_INVENTORY_ROUND_END");
            break;
        case 0x0A:
            Log2.log(3, false, "PCP", "RF_PACKET_TYPE_INVENTORY_CYCLE_BEGIN");
            break;
        case 0x0B:
            Log2.log(3, false, "PCP", "RF_PACKET_TYPE_INVENTORY_CYCLE_END");
            break;
        case 0x0C: { // 0x000C
            Log2.log(3, false, "PCP", "RF_PACKET_TYPE_CARRIER_INFO");

            // Bytes 12 to 14 are combined low byte first, then narrowed to a signed short, so only
            // bytes 12 and 13 remain in the value.
            int carrier = (short) ((pkt[14] & 0xff) << 16 | (pkt[13] & 0xff) << 8 | pkt[12] & 0xff);

            boolean scaled;

            // in these regions the carrier value is reported in units of 250
            switch (readerSettings.getRegion()) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 10:
            case 12:
            case 16:
            case 18:
            case 20:
            case 21:
            case 22:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 30:
            case 32:
            case 33:
            case 34:
            case 35:
                scaled = true;
                break;
            default:
                scaled = false;
                break;
            }

            if (scaled) {
                // Example: 3610 becomes 902500.
                carrier *= 250;
            }

            // Counts decimal digits: 902500 has 6, so the divisor is 1000 and the text is
            // "902.500". A value of zero or below, or with fewer than four digits, leaves
            // frequency unchanged; with seven or more digits the divisor stays 10.
            int digitCount = (int) (Math.log10(carrier) + 1.0);
            int divisor = 10;
            if (digitCount == 4) {
                divisor = 10;
            } else if (digitCount == 5) {
                divisor = 100;
            } else if (digitCount == 6) {
                divisor = 1000;
            }

            if (digitCount >= 4) {
                int freq = carrier / divisor;
                int freq2 = carrier % divisor;
                frequency = new StringBuilder(String.format("%d.%d", freq, freq2)).toString();
            }
            break;
        }
        default:
            Log2.log(3, false, "PCP", "default error pkt_type = " + type);
            // An unknown type returns -3, which makes analyzeResponse end the current state unless
            // that state is 2.
            return -3;
        }
        return type;
    }

}
