/*
 * The command in progress, shared by every part of the protocol: reset before each command, then
 * select (or setCommand) records its code; mapRfCommand turns it into a result message code.
 */
package co.kr.veldazo.sled;

class CommandSelector {
    private static int command;

    protected static void reset() {
        command = 0;
    }

    protected static void select(final int code) {
        command = code;
    }

    protected static void setCommand(final int code) {
        command = code;
    }

    protected static void setCode(final int code) {
        command = code;
    }

    protected static int getCommand() {
        return command;
    }
}
