/*
 * Runs a Netty TCP server that tracks open connections by id, sends packets to them and keeps
 * server caches in sync with the clients that subscribe to them. Netty callbacks come in through
 * the InternalEndpoint methods: connected and disconnected keep the connection map and subscriber
 * sets up to date and fire events, cacheSubscribe sends a snapshot, and cacheMutation applies a
 * client change and broadcasts it. Local cache changes reach subscribers through the sinks set on
 * the CacheManager in the constructor. The builder creates the server and then calls
 * startInternal; close tears everything down and also works on a server that only partly started.
 */
package de.brilanix.pulsar.server;

import de.brilanix.pulsar.bootstrap.BootstrapReport;
import de.brilanix.pulsar.bootstrap.RuntimeState;
import de.brilanix.pulsar.cache.NetworkCache;
import de.brilanix.pulsar.connection.Connection;
import de.brilanix.pulsar.event.EventBus;
import de.brilanix.pulsar.event.connection.ConnectionCloseEvent;
import de.brilanix.pulsar.event.connection.ConnectionOpenEvent;
import de.brilanix.pulsar.internal.cache.CacheManager;
import de.brilanix.pulsar.internal.cache.CacheMutation;
import de.brilanix.pulsar.internal.cache.NetworkCacheImpl;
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

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PulsarServer implements InternalEndpoint, AutoCloseable {

	private final String host;
	private final int port;
	private final SimpleEventBus events;
	private final PacketRegistry packets;
	private final SerializerRegistry serializers;
	private final BinarySerializer binarySerializer;
	private final BootstrapReport bootstrapReport;
	private final PulsarLogger logger;
	private final CacheManager caches;
	private final Map<UUID, NettyConnection> connections = new ConcurrentHashMap<>();
	/**
	 * Maps each cache name to the connections subscribed to it. The sets are concurrent key sets,
	 * so broadcasts can iterate while connections join or leave.
	 */
	private final Map<String, Set<NettyConnection>> cacheSubscribers = new ConcurrentHashMap<>();
	/**
	 * Starts as FROZEN, becomes RUNNING after a successful bind and CLOSED after close.
	 */
	private volatile RuntimeState state = RuntimeState.FROZEN;
	private volatile EventLoopGroup bossGroup;
	private volatile EventLoopGroup workerGroup;
	private volatile Channel channel;

	PulsarServer(
		String host,
		int port,
		SimpleEventBus events,
		PacketRegistry packets,
		SerializerRegistry serializers,
		BinarySerializer binarySerializer,
		BootstrapReport bootstrapReport,
		PulsarLogger logger
	) {
		this.host = host;
		this.port = port;
		this.events = events;
		this.packets = packets;
		this.serializers = serializers;
		this.binarySerializer = binarySerializer;
		this.bootstrapReport = bootstrapReport;
		this.logger = logger;
		this.caches = new CacheManager(events, true);
		// Each local mutation is pushed to subscribers. A cache registered after clients
		// subscribed to its name is sent to them as a snapshot.
		this.caches.mutationSink(this::broadcastCacheMutation);
		this.caches.registrationSink(this::syncRegisteredCache);
	}

	void startInternal() {
		// The bound channel is what marks the server as started; close resets it to null.
		if (this.channel != null) {
			throw new IllegalStateException("Pulsar server is already started");
		}
		// One boss thread accepts connections; the worker group uses Netty's default thread count
		// for I/O on the accepted channels.
		this.bossGroup = new MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory());
		this.workerGroup = new MultiThreadIoEventLoopGroup(NioIoHandler.newFactory());
		try {
			ServerBootstrap bootstrap = new ServerBootstrap()
				.group(this.bossGroup, this.workerGroup)
				.channel(NioServerSocketChannel.class)
				.childHandler(new PulsarChannelInitializer(this))
				.childOption(ChannelOption.TCP_NODELAY, true)
				.childOption(ChannelOption.SO_KEEPALIVE, true);
			// Blocks until the bind completes and rethrows a bind failure, such as a port already
			// in use.
			this.channel = bootstrap.bind(new InetSocketAddress(this.host, this.port)).syncUninterruptibly().channel();
			this.state = RuntimeState.RUNNING;
			this.logger.info(LogCategory.NETWORK, "Server listening on " + this.host + ":" + this.port());
		} catch (Throwable exception) {
			// Releases both event loop groups and sets the state to CLOSED before the failure
			// propagates.
			this.close();
			throw exception;
		}
	}

	public EventBus events() {
		return this.events;
	}

	public PacketRegistry packets() {
		return this.packets;
	}

	public SerializerRegistry serializers() {
		return this.serializers;
	}

	/**
	 * The binary serializer must have compiled both the key type and the value type during
	 * bootstrap; otherwise this throws before a cache is created.
	 */
	public <K, V> NetworkCache<K, V> cache(String name, Class<K> keyType, Class<V> valueType) {
		this.ensureCompiled(keyType);
		this.ensureCompiled(valueType);
		return this.caches.cache(name, keyType, valueType);
	}

	public BootstrapReport bootstrapReport() {
		return this.bootstrapReport;
	}

	public RuntimeState state() {
		return this.state;
	}

	public Collection<Connection> connections() {
		// An immutable snapshot of the connections open at the time of the call.
		return List.copyOf(this.connections.values());
	}

	public void broadcast(Packet packet) {
		// The map iteration is weakly consistent, so a connection added or removed during the loop
		// may or may not get the packet.
		this.connections.values().forEach(connection -> connection.send(packet));
	}

	public boolean running() {
		Channel current = this.channel;
		return current != null && current.isActive();
	}

	public int port() {
		Channel current = this.channel;
		// Once bound, the port actually bound is returned, so a configured port of 0 gives the
		// port the OS chose. Before bind or after close, the configured value is returned.
		if (current != null && current.localAddress() instanceof InetSocketAddress address) {
			return address.getPort();
		}
		return this.port;
	}

	@Override
	public boolean server() {
		return true;
	}

	@Override
	public EventBus eventBus() {
		return this.events;
	}

	@Override
	public PacketRegistry packetRegistry() {
		return this.packets;
	}

	@Override
	public BinarySerializer binarySerializer() {
		return this.binarySerializer;
	}

	@Override
	public CacheManager cacheManager() {
		return this.caches;
	}

	@Override
	public PulsarLogger logger() {
		return this.logger;
	}

	@Override
	public void connected(NettyConnection connection) {
		this.connections.put(connection.id(), connection);
		this.events.fire(new ConnectionOpenEvent(connection));
	}

	@Override
	public void disconnected(NettyConnection connection) {
		this.connections.remove(connection.id());
		// Removes the connection from every subscriber set so later broadcasts skip it; empty sets
		// stay in the map.
		this.cacheSubscribers.values().forEach(subscribers -> subscribers.remove(connection));
		this.events.fire(new ConnectionCloseEvent(connection));
	}

	@Override
	public void cacheSubscribe(NettyConnection connection, String cache) {
		// A client may subscribe to a cache the server has not created yet. In that case
		// syncRegisteredCache sends the snapshot when the cache is registered.
		this.cacheSubscribers.computeIfAbsent(cache, ignored -> ConcurrentHashMap.newKeySet()).add(connection);
		NetworkCacheImpl<?, ?> networkCache = this.caches.raw(cache);
		if (networkCache != null) {
			connection.sendSnapshot(networkCache);
		}
	}

	@Override
	public void cacheMutation(NettyConnection connection, CacheMutation mutation) {
		// false means no server cache has that name; the mutation is then neither applied nor
		// broadcast.
		if (!this.caches.applyRemote(mutation)) {
			throw new ProtocolException("Mutation targets unknown server cache '" + mutation.cache() + "'");
		}
		// The mutation goes to every subscriber, including the sending connection if it is
		// subscribed.
		this.broadcastCacheMutation(mutation);
	}

	@Override
	public void close() {
		Channel current = this.channel;
		// The field is cleared first, so running() reports false and a repeated close skips the
		// channel. This also lets close run after a failed start.
		this.channel = null;
		if (current != null) {
			current.close().syncUninterruptibly();
		}
		// Closes each connection and then clears the map, so the server no longer holds them.
		this.connections.values().forEach(NettyConnection::close);
		this.connections.clear();
		this.cacheSubscribers.clear();
		this.caches.close();
		// Workers shut down before the boss group, and the code waits for each. Each field is set
		// to null first, so a repeated close does nothing more with it.
		EventLoopGroup workers = this.workerGroup;
		this.workerGroup = null;
		if (workers != null) {
			workers.shutdownGracefully().syncUninterruptibly();
		}
		EventLoopGroup boss = this.bossGroup;
		this.bossGroup = null;
		if (boss != null) {
			boss.shutdownGracefully().syncUninterruptibly();
		}
		this.state = RuntimeState.CLOSED;
	}

	private void ensureCompiled(Class<?> type) {
		if (this.binarySerializer.supports(type)) {
			return;
		}
		throw new IllegalStateException(
			"Cache type " + type.getName() + " was not registered during bootstrap. Add .serializable(" + type.getSimpleName() + ".class) before start()."
		);
	}

	private void broadcastCacheMutation(CacheMutation mutation) {
		Set<NettyConnection> subscribers = this.cacheSubscribers.get(mutation.cache());
		// If no set exists, nobody has subscribed to this name and the mutation goes nowhere.
		if (subscribers == null) {
			return;
		}
		subscribers.forEach(connection -> {
			// Closed connections that are still in the set are skipped.
			if (connection.open()) {
				connection.sendCacheMutation(mutation);
			}
		});
	}

	private void syncRegisteredCache(String name) {
		NetworkCacheImpl<?, ?> cache = this.caches.raw(name);
		Set<NettyConnection> subscribers = this.cacheSubscribers.get(name);
		// Nothing is sent unless the cache exists and at least one connection has subscribed to
		// its name.
		if (cache == null || subscribers == null) {
			return;
		}
		subscribers.forEach(connection -> connection.sendSnapshot(cache));
	}
}
