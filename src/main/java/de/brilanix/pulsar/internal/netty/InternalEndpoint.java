/*
 * Contract that a client or server endpoint offers the Netty layer: the shared services used for
 * encoding and dispatch, plus the callbacks the inbound handler calls on connect, disconnect,
 * cache subscribe and cache mutation.
 */
package de.brilanix.pulsar.internal.netty;

import de.brilanix.pulsar.event.EventBus;
import de.brilanix.pulsar.internal.cache.CacheManager;
import de.brilanix.pulsar.internal.cache.CacheMutation;
import de.brilanix.pulsar.internal.serialization.BinarySerializer;
import de.brilanix.pulsar.logging.LogCategory;
import de.brilanix.pulsar.logging.PulsarLogger;
import de.brilanix.pulsar.packet.PacketRegistry;

public interface InternalEndpoint {
    boolean server();
    EventBus eventBus();
    PacketRegistry packetRegistry();
    BinarySerializer binarySerializer();
    CacheManager cacheManager();
    PulsarLogger logger();

    void connected(NettyConnection connection);
    void disconnected(NettyConnection connection);
    void cacheSubscribe(NettyConnection connection, String cacheName);
    void cacheMutation(NettyConnection connection, CacheMutation mutation);

    /**
     * By default it only logs the failure with the peer address; the inbound handler closes the
     * channel afterwards.
     */
    default void exception(NettyConnection connection, Throwable throwable) {
        logger().error(LogCategory.CONNECTION, "Connection error from " + connection.remoteAddress(), throwable);
    }
}
