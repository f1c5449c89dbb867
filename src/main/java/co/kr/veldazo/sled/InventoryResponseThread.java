/*
 * Waits in a background thread for the module to confirm that an inventory has stopped, the way
 * SDResponseThread waits for the SLED's reply: on timeout stop reads status "-32". A zero timeout
 * picks SDResponseThread's default.
 */
package co.kr.veldazo.sled;

class InventoryResponseThread extends SDResponseThread {

    public InventoryResponseThread(ReaderBase protocol, long timeout) {
        super(protocol, timeout);
    }
}
