/*
 * Immutable holder for one queued link command: its code, reply timeout, payload length and data,
 * and whether it goes out as a raw frame. Every field is final and is set once in the constructor.
 */
package app.galnezo;

/**
 * A link command waiting in GalnezoHandler's queue. timeout is its reply watchdog in
 * milliseconds; raw sends it in the 0x55 0xaa frame. The pause between commands
 * (defaultTimeout) stays with the handler.
 */
class QueuedCommand {
    final int command;
    final int timeout;
    final int length;
    final int[] data;
    final boolean raw;

    QueuedCommand(int command, int timeout, int defaultTimeout, int length, int[] data, boolean raw) {
        this.command = command;
        this.timeout = timeout;
        this.length = length;
        this.data = data;
        this.raw = raw;
    }
}
