/*
 * Waits in a background thread for the RFID module's reply to a settings or update command, the
 * way SDResponseThread waits for the SLED's: on timeout the waiting command reads status "-32".
 * The timeout is 1000 ms for a SerProtocol and 5000 ms otherwise.
 */
package co.kr.veldazo.sled;

class IndySettingResponseThread extends SDResponseThread {

    public IndySettingResponseThread(ReaderBase protocol) {
        super(protocol, protocol instanceof SerProtocol ? 1000L : 5000L);
    }
}
