/*
 * Encodes outgoing frames and writes them to a connection's channel. Each frame starts with a
 * header from frame (a 4-byte magic, a version byte and a type byte), followed by a body built
 * with the endpoint's binary serializer; the pipeline adds the length prefix later. The body
 * layouts here must match, field for field, the readers in the inbound handler.
 */
package de.brilanix.pulsar.internal.netty;

import de.brilanix.pulsar.internal.cache.CacheMutation;
import de.brilanix.pulsar.internal.cache.CacheSnapshotEntry;
import de.brilanix.pulsar.internal.cache.NetworkCacheImpl;
import de.brilanix.pulsar.packet.Packet;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import java.util.List;

final class ProtocolWriter {
    /**
     * The reader checks this as the first int of every frame and rejects frames with any other
     * value.
     */
    static final int MAGIC = 0x5055_4C53;
    /**
     * Both peers must use the same version; the reader rejects any other.
     */
    static final int VERSION = 2;
    /**
     * 16 MiB; the pipeline decoder uses this as the largest frame length it accepts.
     */
    static final int MAX_FRAME_SIZE = 16 * 1024 * 1024;

    private ProtocolWriter() {
    }

    static void packet(NettyConnection connection, Packet packet) {
        Class<? extends Packet> type = packet.getClass();
        int wireId = connection.endpoint().packetRegistry().wireId(type);
        ByteBuf buffer = frame(connection.channel(), FrameType.PACKET);
        try {
            // Packet body: an int wire id followed by the serialized packet, read back in the same
            // order by readPacket.
            buffer.writeInt(wireId);
            connection.endpoint().binarySerializer().write(buffer, type, packet);
        } catch (RuntimeException exception) {
            // On a serialization failure the buffer is released here, since it has not yet been
            // handed to the channel.
            buffer.release();
            throw exception;
        }
        // writeAndFlush takes over the buffer, so it is not released here on success.
        connection.channel().writeAndFlush(buffer);
    }

    static void subscribe(NettyConnection connection, String cacheName) {
        ByteBuf buffer = frame(connection.channel(), FrameType.CACHE_SUBSCRIBE);
        connection.endpoint().binarySerializer().write(buffer, String.class, cacheName);
        connection.channel().writeAndFlush(buffer);
    }

    static void snapshot(NettyConnection connection, NetworkCacheImpl<?, ?> cache) {
        // Snapshot body: cache name, an int entry count, then for each entry a long TTL, the key
        // and the value, encoded with the cache's key and value types.
        List<CacheSnapshotEntry> entries = cache.snapshotEntries();
        ByteBuf buffer = frame(connection.channel(), FrameType.CACHE_SNAPSHOT);
        try {
            connection.endpoint().binarySerializer().write(buffer, String.class, cache.name());
            // The count comes from the same list that is iterated, so it matches the number of
            // entries written.
            buffer.writeInt(entries.size());
            for (CacheSnapshotEntry entry : entries) {
                buffer.writeLong(entry.ttlMillis());
                connection.endpoint().binarySerializer().write(buffer, cache.keyType(), entry.key());
                connection.endpoint().binarySerializer().write(buffer, cache.valueType(), entry.value());
            }
        } catch (RuntimeException exception) {
            buffer.release();
            throw exception;
        }
        connection.channel().writeAndFlush(buffer);
    }

    static void mutation(NettyConnection connection, CacheMutation mutation) {
        // A Clear frame carries only the cache name, so it may be sent for a cache this side does
        // not know; Put and Remove need the cache's key and value types.
        NetworkCacheImpl<?, ?> cache = connection.endpoint().cacheManager().raw(mutation.cache());
        if (cache == null && !(mutation instanceof CacheMutation.Clear)) {
            throw new IllegalStateException("Unknown cache: " + mutation.cache());
        }
        if (mutation instanceof CacheMutation.Put put) {
            ByteBuf buffer = frame(connection.channel(), FrameType.CACHE_PUT);
            try {
                connection.endpoint().binarySerializer().write(buffer, String.class, put.cache());
                // Put body order is name, TTL, key, value; readCachePut reads the fields in the
                // same order.
                buffer.writeLong(put.ttlMillis());
                connection.endpoint().binarySerializer().write(buffer, cache.keyType(), put.key());
                connection.endpoint().binarySerializer().write(buffer, cache.valueType(), put.value());
            } catch (RuntimeException exception) {
                buffer.release();
                throw exception;
            }
            connection.channel().writeAndFlush(buffer);
        } else if (mutation instanceof CacheMutation.Remove remove) {
            ByteBuf buffer = frame(connection.channel(), FrameType.CACHE_REMOVE);
            connection.endpoint().binarySerializer().write(buffer, String.class, remove.cache());
            // Remove body: the cache name, then the key encoded with the cache's key type.
            connection.endpoint().binarySerializer().write(buffer, cache.keyType(), remove.key());
            connection.channel().writeAndFlush(buffer);
        } else if (mutation instanceof CacheMutation.Clear clear) {
            ByteBuf buffer = frame(connection.channel(), FrameType.CACHE_CLEAR);
            connection.endpoint().binarySerializer().write(buffer, String.class, clear.cache());
            connection.channel().writeAndFlush(buffer);
        }
    }

    /**
     * Allocates from the channel's allocator and writes the 6-byte header; the caller owns the
     * buffer until it is written or released.
     */
    private static ByteBuf frame(Channel channel, FrameType type) {
        ByteBuf buffer = channel.alloc().buffer();
        buffer.writeInt(MAGIC);
        buffer.writeByte(VERSION);
        buffer.writeByte(type.id());
        return buffer;
    }
}
