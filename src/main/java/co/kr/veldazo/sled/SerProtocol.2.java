/*
 * Turns device responses into status strings, choosing the handling by the state inherited from
 * BaseProtocol. analyzeSD reads that state and first resets the status to "-1". It then requires
 * at least six bytes and a byte 5 that isValidCommand accepts for the state, and stores a string
 * taken from the response. Most states also ask isConnected and store "-5" when it is false.
 * Accepted responses end with updateState(0, getState()); rejected ones return early and keep the
 * "-1" status. The method returns 0 on every path, so callers learn the outcome from the status or
 * state, not from the return value.
 */
package co.kr.veldazo.sled;

import android.util.Log;

/**
 * Adds a serial handler and a response analyser to BaseProtocol; getState, setStatus, updateState,
 * sendMessage and the payload extractors used below are not declared here, so they are inherited.
 */
class SerProtocol extends BaseProtocol {
    /**
     * Static log tag; getSimpleName gives "SerProtocol", which labels the debug line analyzeSD
     * writes for each response.
     */
    static final String TAG = SerProtocol.class.getSimpleName();

    /**
     * Created during field initialization, after BaseProtocol's constructor has finished, and
     * given this instance; being final, the same handler stays attached for the object's whole
     * life.
     */
    protected final SerialHandler serialHandler = new SerialHandler(this);

    // Handles an SD response: the current state selects how the received bytes are checked
    // and turned into a status string. Short or mismatching responses leave the state unchanged.
    protected final int analyzeSD(final byte[] data) {
        // The local copy is what every isValidCommand call receives, while the closing updateState
        // calls getState again rather than using this value.
        int state = getState();
        // Set before any check, so a response rejected by the length or byte-5 test leaves "-1" as
        // the status a caller reads.
        setStatus("-1");
        Log2.log(Log.DEBUG, true, TAG, "analyzeSD::state = " + state);
        // Every case tests the length before reading data[5]: a 5-byte response returns 0 without
        // touching index 5, so no ArrayIndexOutOfBoundsException occurs. Where nothing runs before
        // the length test, a null array throws NullPointerException at data.length.
        switch (state) {
            // This state, like 66128, 66144 and 66448, skips isConnected and stores getResult's
            // string directly, so a disconnected reply is not reported as "-5".
            case 66112:
                if (data.length < 6) return 0;
                // A false result returns before setStatus and before updateState, so the status
                // stays "-1" and the state is not advanced by this response.
                if (!isValidCommand(state, data[5])) return 0;
                setStatus(getResult(data));
                break;
            case 66128:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                setStatus(getResult(data));
                break;
            case 66144:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                setStatus(getResult(data));
                break;
            // 65552 and 65568 store the fixed string "0" once the two checks pass; nothing past
            // byte 5 is read and isConnected is not consulted.
            case 65552:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                setStatus("0");
                break;
            case 66640: {
                // Sent before the length and command checks, so the message goes out even when
                // this response is then rejected and the status stays "-1".
                sendMessage(4, 0x5A, 0, null);
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                setStatus(getResult(data));
                break;
            }
            case 65568:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                setStatus("0");
                break;
            // 65584, 66064 and 66944 store getPayload's string without an isConnected check,
            // unlike the other getPayload states further down.
            case 65584:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                setStatus(getPayload(data));
                break;
            case 66448:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                setStatus(getResult(data));
                break;
            case 66064:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                setStatus(getPayload(data));
                break;
            case 66944:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                setStatus(getPayload(data));
                break;
            // From this case on, each listed state also calls isConnected; a false result stores
            // "-5" instead of the payload, yet the command check has already passed, so
            // updateState still runs afterwards.
            case 66080:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    // 66080, 65616, 66400 and 66560 are the states that read the reply with
                    // getVersionPayload.
                    setStatus(getVersionPayload(data));
                } else {
                    // Integer.toString(-5) yields the string "-5", the same value every
                    // connected-check branch stores on failure.
                    setStatus(Integer.toString(-5));
                }
                break;
            case 65616:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getVersionPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            // 66832, 66864, 66896 and 66928 use getPresetPayload; their neighbours 66816, 66848,
            // 66880 and 66912 use plain getPayload instead.
            case 66832:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPresetPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 66864:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPresetPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 66896:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPresetPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 66928:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPresetPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 66400:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getVersionPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 66560:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getVersionPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            // The getPayload states from here to 66048 share identical handling with the default
            // branch, so removing one of these cases would not change its behaviour.
            case 66704:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 66672:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 65632:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 65648:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 65664:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 66576:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 66592: {
                // Prints the raw bytes before the length check, so short and mismatching replies
                // are dumped too; this is the only state that prints the response.
                PacketUtil.printBytes(data, data.length);
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            }
            case 65680:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 66384:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 66048:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            // These "0" states (65792, 65808, 65824, 65888, 66336, 65872, 66352, 65840) report
            // success without reading a payload, but still store "-5" when isConnected is false.
            case 65792:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus("0");
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 65808: {
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus("0");
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            }
            // 66688 and 66656 take the same getPayload path as the generic states; the braces add
            // no separate scope that is used.
            case 66688: {
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            }
            case 66656: {
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            }
            case 65824: {
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus("0");
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            }
            case 65888: {
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus("0");
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            }
            // Here isConnected guards getPayload, so for these states a disconnected reply reads
            // as "-5" rather than as payload text.
            case 66816:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 66848:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 66880:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 66912:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 66336:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus("0");
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            // 65904, 65920, 66368 and 65936 follow the generic getPayload handling as well.
            case 65904:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 65920:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 66368:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 65936:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 65872: {
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus("0");
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            }
            case 66352: {
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus("0");
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            }
            case 65840: {
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus("0");
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            }
            // The only state that reads its reply with getRtcPayload.
            case 65856: {
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getRtcPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            }
            // 66160, 66176, 66192, 66304 and 66320 use getResult like the first group, but these
            // check isConnected first, so a disconnected reply stores "-5" here where the first
            // group would store the result.
            case 66160:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getResult(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 66176:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getResult(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 66192:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getResult(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 66304:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getResult(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 66320:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getResult(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            // Any state not listed gets the generic handling: length and byte-5 checks, then
            // getPayload or "-5". A new state needing another extractor, or no isConnected check,
            // must therefore be given its own case.
            default:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
        }
        // Reached only through a break, that is after the response passed both checks. It receives
        // 0 and the state as read now, which can differ from the local copy if any call in the
        // chosen branch changed it.
        updateState(0, getState());
        // The same 0 is returned for accepted and rejected responses, so callers must check the
        // status ("-1" for rejected, "-5" for not connected, otherwise the stored string) to tell
        // them apart.
        return 0;
    }
}
