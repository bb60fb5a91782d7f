/*
 * Carries a received packet and the connection it arrived on, plus a cancellation flag that
 * handlers can set. The connection and packet are fixed at construction. The flag starts false and
 * is a plain field with no synchronization, so it should be read on the thread that set it.
 */
package de.brilanix.pulsar.event.packet;

import de.brilanix.pulsar.connection.Connection;
import de.brilanix.pulsar.event.Cancellable;
import de.brilanix.pulsar.event.Event;
import de.brilanix.pulsar.packet.Packet;

public final class PacketReceiveEvent<T extends Packet> implements Event, Cancellable {
    private final Connection connection;
    private final T packet;
    private boolean cancelled;

    public PacketReceiveEvent(Connection connection, T packet) {
        this.connection = connection;
        this.packet = packet;
    }

    public Connection connection() {
        return connection;
    }

    public T packet() {
        return packet;
    }

    @Override
    public boolean cancelled() {
        return cancelled;
    }

    @Override
    public void cancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
