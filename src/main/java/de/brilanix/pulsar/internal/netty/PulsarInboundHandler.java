/*
 * Decodes inbound frames for one channel and hands their contents to the endpoint. Each frame's
 * header is checked and its type byte selects a reader; packets become PacketReceiveEvents on the
 * event bus, and cache frames become subscribe, snapshot or mutation calls. channelActive must run
 * first to create the connection that the readers pass on, and any exception reaches
 * exceptionCaught, which reports it and closes the channel.
 */
package de.brilanix.pulsar.internal.netty;

import de.brilanix.pulsar.event.packet.PacketReceiveEvent;
import de.brilanix.pulsar.internal.cache.CacheMutation;
import de.brilanix.pulsar.internal.cache.CacheSnapshotEntry;
import de.brilanix.pulsar.internal.cache.NetworkCacheImpl;
import de.brilanix.pulsar.packet.Packet;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.ArrayList;
import java.util.List;

final class PulsarInboundHandler extends SimpleChannelInboundHandler<ByteBuf> {
    private final InternalEndpoint endpoint;
    /**
     * Set in channelActive; the initializer makes a new handler per channel, so this field belongs
     * to one connection only.
     */
    private NettyConnection connection;

    PulsarInboundHandler(InternalEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    @Override
    public void channelActive(ChannelHandlerContext context) {
        connection = new NettyConnection(context.channel(), endpoint);
        // The endpoint is told before the activation event moves on down the pipeline.
        endpoint.connected(connection);
        context.fireChannelActive();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext context, ByteBuf buffer) {
        validateHeader(buffer);
        FrameType type = FrameType.byId(buffer.readUnsignedByte());
        switch (type) {
            case PACKET -> readPacket(buffer);
            case CACHE_SUBSCRIBE -> readSubscribe(buffer);
            case CACHE_SNAPSHOT -> readSnapshot(buffer);
            case CACHE_PUT -> readCachePut(buffer);
            case CACHE_REMOVE -> readCacheRemove(buffer);
            case CACHE_CLEAR -> readCacheClear(buffer);
        }
        // If a reader consumed less than the whole frame, the two sides disagree on a layout, so
        // leftover bytes are treated as an error rather than ignored.
        if (buffer.isReadable()) {
            throw new ProtocolException("Trailing bytes after " + type + " frame: " + buffer.readableBytes());
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext context) {
        // Null if the channel closed before channelActive ran.
        if (connection != null) endpoint.disconnected(connection);
        context.fireChannelInactive();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable cause) {
        if (connection != null) endpoint.exception(connection, cause);
        // Every exception, including a ProtocolException or an EventDispatchException from fire,
        // closes the channel.
        context.close();
    }

    private void validateHeader(ByteBuf buffer) {
        // 6 bytes is the minimum header: 4 for the magic, 1 for the version and 1 for the type,
        // which the caller reads.
        if (buffer.readableBytes() < 6) throw new ProtocolException("Frame is too small");
        int magic = buffer.readInt();
        if (magic != ProtocolWriter.MAGIC) throw new ProtocolException("Invalid Pulsar frame magic");
        int version = buffer.readUnsignedByte();
        if (version != ProtocolWriter.VERSION) {
            throw new ProtocolException("Unsupported Pulsar protocol version: " + version);
        }
    }

    private void readPacket(ByteBuf buffer) {
        int wireId = buffer.readInt();
        Class<? extends Packet> type = endpoint.packetRegistry().type(wireId);
        if (type == null) {
            // Printed unsigned, so an id whose top bit is set shows as a positive number.
            throw new ProtocolException("Unknown packet wire id " + Integer.toUnsignedString(wireId)
                    + ". Register the packet on both endpoints before start/connect.");
        }
        Packet packet = endpoint.binarySerializer().read(buffer, type);
        // Handlers run on this I/O thread before the next frame is read; a failing handler ends
        // the connection through exceptionCaught.
        endpoint.eventBus().fire(new PacketReceiveEvent<>(connection, packet));
    }

    private void readSubscribe(ByteBuf buffer) {
        // Only a server accepts subscriptions and only a client accepts snapshots; a frame in the
        // other direction is a protocol error.
        if (!endpoint.server()) throw new ProtocolException("Client endpoint received CACHE_SUBSCRIBE frame");
        String cache = endpoint.binarySerializer().read(buffer, String.class);
        endpoint.cacheSubscribe(connection, cache);
    }

    private void readSnapshot(ByteBuf buffer) {
        if (endpoint.server()) throw new ProtocolException("Server endpoint received CACHE_SNAPSHOT frame");
        String name = endpoint.binarySerializer().read(buffer, String.class);
        NetworkCacheImpl<?, ?> cache = endpoint.cacheManager().raw(name);
        if (cache == null) throw new ProtocolException("Received snapshot for unknown cache '" + name + "'");
        int size = buffer.readInt();
        // The count is bounded to 0..1,000,000 before allocating, so a corrupt count cannot size a
        // huge list.
        if (size < 0 || size > 1_000_000) throw new ProtocolException("Invalid cache snapshot size: " + size);
        List<CacheSnapshotEntry> entries = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            long ttlMillis = buffer.readLong();
            Object key = endpoint.binarySerializer().read(buffer, cache.keyType());
            Object value = endpoint.binarySerializer().read(buffer, cache.valueType());
            entries.add(new CacheSnapshotEntry(key, value, ttlMillis));
        }
        // Entries are collected fully before applySnapshot, so a decoding failure part way through
        // never reaches the cache.
        endpoint.cacheManager().applySnapshot(name, entries);
    }

    private void readCachePut(ByteBuf buffer) {
        String name = endpoint.binarySerializer().read(buffer, String.class);
        // The TTL comes before the key on the wire, so it is read before the cache lookup supplies
        // the key and value types.
        long ttlMillis = buffer.readLong();
        NetworkCacheImpl<?, ?> cache = requireCache(name);
        Object key = endpoint.binarySerializer().read(buffer, cache.keyType());
        Object value = endpoint.binarySerializer().read(buffer, cache.valueType());
        // Unlike snapshots, mutations are not checked for direction here; the endpoint decides
        // what to do with them.
        endpoint.cacheMutation(connection, new CacheMutation.Put(name, key, value, ttlMillis));
    }

    private void readCacheRemove(ByteBuf buffer) {
        String name = endpoint.binarySerializer().read(buffer, String.class);
        NetworkCacheImpl<?, ?> cache = requireCache(name);
        Object key = endpoint.binarySerializer().read(buffer, cache.keyType());
        endpoint.cacheMutation(connection, new CacheMutation.Remove(name, key));
    }

    private void readCacheClear(ByteBuf buffer) {
        // No cache lookup: a Clear needs no key or value types, so an unknown name reaches the
        // endpoint unchecked.
        String name = endpoint.binarySerializer().read(buffer, String.class);
        endpoint.cacheMutation(connection, new CacheMutation.Clear(name));
    }

    private NetworkCacheImpl<?, ?> requireCache(String name) {
        NetworkCacheImpl<?, ?> cache = endpoint.cacheManager().raw(name);
        if (cache == null) throw new ProtocolException("Received mutation for unknown cache '" + name + "'");
        return cache;
    }
}
