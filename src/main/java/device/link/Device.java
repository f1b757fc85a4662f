/*
 * Device link: open, close, send ints, receive into an IntRingBuffer reporting a LinkResult.
 */
package device.link;

public interface Device {

    void open();
    void close();

    LinkResult receive(String deviceAddress, IntRingBuffer ringBuffer);

    boolean isConnected();
    boolean isAvailable();
    void    send(int[] sendBuffer, int offset, int size);
    String[] getDeviceNames();
}
