/*
 * Callback interface for open and close signals, link results and incoming Message2 packets.
 */
package app.galnezo;

import device.link.LinkResult;

public interface ProtocolListener
{
    void onRequest(LinkResult result);

    void onPacket(Message2 message);

    void onOpen();

    void onClose();
}
