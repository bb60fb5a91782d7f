/*
 * Connects to one server over TCP through Netty and acts as the client-side endpoint that the
 * channel initializer it is handed calls back into. connectInternal builds the event loop, blocks
 * until the socket is connected, and then waits for the event loop to finish the activation work.
 * The connected and disconnected callbacks keep the current connection in a volatile field. The
 * send path, the cache manager's mutation and subscribe sinks, and close each read that field once
 * into a local. close releases the connection, the caches and the event loop in that order, and it
 * also runs when a connect attempt fails.
 */
package de.brilanix.pulsar.client;

import de.brilanix.pulsar.bootstrap.BootstrapReport;
import de.brilanix.pulsar.bootstrap.RuntimeState;
import de.brilanix.pulsar.cache.NetworkCache;
import de.brilanix.pulsar.connection.Connection;
import de.brilanix.pulsar.event.EventBus;
import de.brilanix.pulsar.event.connection.ConnectionCloseEvent;
import de.brilanix.pulsar.event.connection.ConnectionOpenEvent;
import de.brilanix.pulsar.internal.cache.CacheManager;
import de.brilanix.pulsar.internal.cache.CacheMutation;
import de.brilanix.pulsar.internal.event.SimpleEventBus;
import de.brilanix.pulsar.internal.netty.InternalEndpoint;
import de.brilanix.pulsar.internal.netty.NettyConnection;
import de.brilanix.pulsar.internal.netty.ProtocolException;
import de.brilanix.pulsar.internal.netty.PulsarChannelInitializer;
import de.brilanix.pulsar.internal.serialization.BinarySerializer;
import de.brilanix.pulsar.logging.LogCategory;
import de.brilanix.pulsar.logging.PulsarLogger;
import de.brilanix.pulsar.packet.Packet;
import de.brilanix.pulsar.packet.PacketRegistry;
import de.brilanix.pulsar.serialization.SerializerRegistry;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.InetSocketAddress;

public final class PulsarClient implements InternalEndpoint, AutoCloseable {

	private final String host;
	private final int port;
	private final SimpleEventBus events;
	private final PacketRegistry packets;
	private final SerializerRegistry serializers;
	private final BinarySerializer binarySerializer;
	private final BootstrapReport bootstrapReport;
	private final PulsarLogger logger;
	private final CacheManager caches;
	/**
	 * Starts at FROZEN because the builder has already run bootstrap before it constructs the
	 * client; connectInternal moves it to RUNNING and close moves it to CLOSED.
	 */
	private volatile RuntimeState state = RuntimeState.FROZEN;
	/**
	 * A non-null group means a connect has already started, so this field doubles as the guard in
	 * connectInternal; close resets it to null.
	 */
	private volatile EventLoopGroup eventLoopGroup;
	/**
	 * Set by connected, cleared by disconnected or close; null whenever no connection is
	 * established.
	 */
	private volatile NettyConnection connection;

	PulsarClient(String host, int port, SimpleEventBus events, PacketRegistry packets,
	             SerializerRegistry serializers, BinarySerializer binarySerializer, BootstrapReport bootstrapReport, PulsarLogger logger) {
		this.host = host;
		this.port = port;
		this.events = events;
		this.packets = packets;
		this.serializers = serializers;
		this.binarySerializer = binarySerializer;
		this.bootstrapReport = bootstrapReport;
		this.logger = logger;
		this.caches = new CacheManager(events, false);
		// Both sinks forward cache traffic through whichever connection is current at call time
		// and drop it while there is none.
		this.caches.mutationSink(this::sendCacheMutation);
		this.caches.subscribeSink(this::subscribeCache);
	}

	void connectInternal() {
		if (eventLoopGroup != null) {
			throw new IllegalStateException("Pulsar client is already connected or connecting");
		}
		eventLoopGroup = new MultiThreadIoEventLoopGroup(NioIoHandler.newFactory());
		try {
			// TCP_NODELAY turns off Nagle batching so small packets go out immediately, and
			// SO_KEEPALIVE lets the OS detect dead peers.
			new Bootstrap()
				.group(eventLoopGroup)
				.channel(NioSocketChannel.class)
				.handler(new PulsarChannelInitializer(this))
				.option(ChannelOption.TCP_NODELAY, true)
				.option(ChannelOption.SO_KEEPALIVE, true)
				.connect(new InetSocketAddress(host, port))
				.syncUninterruptibly()
				// channelActive runs in the event-loop task that completed the connect future; wait until it has run
				.channel().eventLoop().submit(() -> {
				}).syncUninterruptibly();
			// Reached only after the connect future and the queued no-op task have both completed.
			state = RuntimeState.RUNNING;
			logger.info(LogCategory.NETWORK, "Connected to " + host + ":" + port);
		} catch (Throwable exception) {
			close();
			throw exception;
		}
	}

	public EventBus events() {
		return events;
	}

	public PacketRegistry packets() {
		return packets;
	}

	public SerializerRegistry serializers() {
		return serializers;
	}

	/**
	 * Returns null when no connection is established.
	 */
	public Connection connection() {
		return connection;
	}

	/**
	 * Sends {@code packet} to the server.
	 *
	 * @param packet packet instance
	 * @throws IllegalStateException if the client is not connected
	 */
	public void send(Packet packet) {
		// Throws IllegalStateException instead of queueing when there is no open connection.
		requireConnection().send(packet);
	}

	/**
	 * Creates or returns a replicated cache. The key and value types must have been registered as
	 * serializable during client bootstrap.
	 */
	public <K, V> NetworkCache<K, V> cache(String name, Class<K> keyType, Class<V> valueType) {
		// Both types are checked before the cache exists, so an unregistered type fails here with
		// a hint rather than later during serialization.
		ensureCompiled(keyType);
		ensureCompiled(valueType);
		return caches.cache(name, keyType, valueType);
	}

	public BootstrapReport bootstrapReport() {
		return bootstrapReport;
	}

	public RuntimeState state() {
		return state;
	}

	public boolean connected() {
		// Read once so that the null check and open() apply to the same connection even if a
		// callback replaces the field in between.
		NettyConnection current = connection;
		return current != null && current.open();
	}

	@Override
	public boolean server() {
		return false;
	}

	@Override
	public EventBus eventBus() {
		return events;
	}

	@Override
	public PacketRegistry packetRegistry() {
		return packets;
	}

	@Override
	public BinarySerializer binarySerializer() {
		return binarySerializer;
	}

	@Override
	public CacheManager cacheManager() {
		return caches;
	}

	@Override
	public PulsarLogger logger() {
		return logger;
	}

	@Override
	public void connected(NettyConnection connection) {
		this.connection = connection;
		caches.connected();
		events.fire(new ConnectionOpenEvent(connection));
	}

	@Override
	public void disconnected(NettyConnection connection) {
		// Compared by identity so that a late disconnect from an older connection cannot clear a
		// newer one.
		if (this.connection == connection) this.connection = null;
		caches.disconnected();
		events.fire(new ConnectionCloseEvent(connection));
	}

	@Override
	public void cacheSubscribe(NettyConnection connection, String cache) {
		// Subscriptions only flow from client to server, so receiving one on the client is treated
		// as a protocol error.
		throw new ProtocolException("Client cannot receive cache subscriptions");
	}

	@Override
	public void cacheMutation(NettyConnection connection, CacheMutation mutation) {
		// applyRemote returns false when no local cache has the mutation's name.
		if (!caches.applyRemote(mutation)) {
			throw new ProtocolException("Mutation targets unknown client cache '" + mutation.cache() + "'");
		}
	}

	@Override
	public void close() {
		// The field is cleared before the connection is closed, so the send path and the sinks
		// already see no connection during shutdown.
		NettyConnection current = connection;
		connection = null;
		if (current != null) current.close();
		caches.disconnected();
		caches.close();
		EventLoopGroup group = eventLoopGroup;
		eventLoopGroup = null;
		// Blocks until the event loop has terminated.
		if (group != null) group.shutdownGracefully().syncUninterruptibly();
		state = RuntimeState.CLOSED;
	}

	private void ensureCompiled(Class<?> type) {
		if (binarySerializer.supports(type)) return;
		throw new IllegalStateException("Cache type " + type.getName() + " was not registered during bootstrap. "
			+ "Add .serializable(" + type.getSimpleName() + ".class) before connect().");
	}

	private void sendCacheMutation(CacheMutation mutation) {
		NettyConnection current = connection;
		// Without an open connection the mutation is not sent.
		if (current == null || !current.open()) return;
		current.sendCacheMutation(mutation);
	}

	private void subscribeCache(String cache) {
		NettyConnection current = connection;
		if (current == null || !current.open()) return;
		current.subscribe(cache);
	}

	private NettyConnection requireConnection() {
		NettyConnection current = connection;
		// An established connection that is no longer open counts as disconnected.
		if (current == null || !current.open()) {
			throw new IllegalStateException("Pulsar client is not connected");
		}
		return current;
	}
}
