/*
 * Describes a peer link by id and remote address, with an open-state check, packet sending and
 * closing.
 */
package de.brilanix.pulsar.connection;

import de.brilanix.pulsar.packet.Packet;

import java.net.SocketAddress;
import java.util.UUID;

public interface Connection {
    UUID id();
    SocketAddress remoteAddress();
    boolean open();
    void send(Packet packet);
    void close();
}
