/*
 * Connection view over one Netty channel, holding a random id and the endpoint whose registry and
 * serializer ProtocolWriter uses to encode frames. Sending a packet fails on a closed channel,
 * whereas the cache methods quietly do nothing.
 */
package de.brilanix.pulsar.internal.netty;

import de.brilanix.pulsar.connection.Connection;
import de.brilanix.pulsar.internal.cache.CacheMutation;
import de.brilanix.pulsar.internal.cache.NetworkCacheImpl;
import de.brilanix.pulsar.packet.Packet;

import io.netty.channel.Channel;

import java.net.SocketAddress;
import java.util.UUID;

public final class NettyConnection implements Connection {
    /**
     * A fresh random id per instance, so a reconnect over a new channel gets a new id.
     */
    private final UUID id = UUID.randomUUID();
    private final Channel channel;
    private final InternalEndpoint endpoint;

    NettyConnection(Channel channel, InternalEndpoint endpoint) {
        this.channel = channel;
        this.endpoint = endpoint;
    }

    @Override
    public UUID id() {
        return id;
    }

    @Override
    public SocketAddress remoteAddress() {
        return channel.remoteAddress();
    }

    @Override
    public boolean open() {
        return channel.isActive();
    }

    @Override
    public void send(Packet packet) {
        // Unlike the cache methods below, a closed channel is an error here, so callers learn that
        // the packet was not sent.
        if (!open()) throw new IllegalStateException("Connection is closed");
        ProtocolWriter.packet(this, packet);
    }

    public void sendCacheMutation(CacheMutation mutation) {
        if (!open()) return;
        ProtocolWriter.mutation(this, mutation);
    }

    public void subscribe(String cacheName) {
        if (!open()) return;
        ProtocolWriter.subscribe(this, cacheName);
    }

    public void sendSnapshot(NetworkCacheImpl<?, ?> cache) {
        if (!open()) return;
        ProtocolWriter.snapshot(this, cache);
    }

    @Override
    public void close() {
        channel.close();
    }

    Channel channel() {
        return channel;
    }

    InternalEndpoint endpoint() {
        return endpoint;
    }
}
