/*
 * Address, value, result and command of the last register or command reply.
 */
package co.kr.veldazo.sled;

class PacketHeader {
    private int address;
    private int value;
    private int result;
    private int command;

    /**
     * Stores address, value and result together but leaves command as it was, so a command
     * recorded earlier still reads back after a new reply; only clear or setCommand change it.
     */
    protected final void setResponse(final int address, final int value, final int result) {
        this.address = address;
        this.value = value;
        this.result = result;
    }

    /**
     * Zeroes all four fields, so after clear every getter returns 0 until setResponse or a setter
     * stores a new value.
     */
    protected final void clear() {
        this.address = 0;
        this.value = 0;
        this.result = 0;
        this.command = 0;
    }

    protected final int getAddress() {
        return this.address;
    }

    protected final int getValue() {
        return this.value;
    }

    protected final void setValue(final int value) {
        this.value = value;
    }

    protected final int getResult() {
        return this.result;
    }

    protected final void setResult(final int result) {
        this.result = result;
    }

    protected final int getCommand() {
        return this.command;
    }

    protected final void setCommand(final int command) {
        this.command = command;
    }
}
