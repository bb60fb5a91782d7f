package de.brilanix.pulsar.client;

import de.brilanix.pulsar.event.Listener;
import de.brilanix.pulsar.internal.bootstrap.BootstrapArtifacts;
import de.brilanix.pulsar.internal.bootstrap.PulsarBootstrap;
import de.brilanix.pulsar.logging.ConsolePulsarLogger;
import de.brilanix.pulsar.logging.LogLevel;
import de.brilanix.pulsar.logging.NoOpPulsarLogger;
import de.brilanix.pulsar.logging.PulsarLogger;
import de.brilanix.pulsar.packet.Packet;
import de.brilanix.pulsar.packet.PacketRegistry;
import de.brilanix.pulsar.serialization.SerializerRegistry;
import de.brilanix.pulsar.serialization.TypeSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fluent configuration entry for a Pulsar client.
 */
public final class PulsarClientBuilder {

	private String host = "127.0.0.1";
	private int port = 8080;
	private PulsarLogger logger = new ConsolePulsarLogger();
	private final PacketRegistry packets;
	private final SerializerRegistry serializers = new SerializerRegistry();
	private final List<Listener> listeners = new ArrayList<>();
	/**
	 * A LinkedHashSet ignores repeated registrations of the same type and keeps the registration
	 * order.
	 */
	private final Set<Type> serializableTypes = new LinkedHashSet<>();

	public PulsarClientBuilder() {
		// Field initializers run before this body, so the registry receives the default console
		// logger.
		this.packets = new PacketRegistry(logger);
	}

	public PulsarClientBuilder host(String host) {
		this.host = host;
		return this;
	}

	public PulsarClientBuilder port(int port) {
		// Accepts 0 through 65535; the host is not validated.
		if (port < 0 || port > 65535) throw new IllegalArgumentException("Invalid port: " + port);
		this.port = port;
		return this;
	}

	public PulsarClientBuilder address(String host, int port) {
		return host(host).port(port);
	}

	public PulsarClientBuilder packet(Class<? extends Packet> packet) {
		packets.register(packet);
		return this;
	}

	@SafeVarargs
	public final PulsarClientBuilder packets(Class<? extends Packet>... packets) {
		this.packets.register(packets);
		return this;
	}

	public PulsarClientBuilder listener(Listener listener) {
		listeners.add(listener);
		return this;
	}

	public PulsarClientBuilder serializable(Type type) {
		serializableTypes.add(type);
		return this;
	}

	public PulsarClientBuilder serializable(Class<?> type) {
		return serializable((Type) type);
	}

	@SafeVarargs
	public final PulsarClientBuilder serializables(Class<?>... types) {
		for (Class<?> type : types) serializable(type);
		return this;
	}

	public <T> PulsarClientBuilder serializer(Class<T> type, TypeSerializer<T> serializer) {
		serializers.register(type, serializer);
		return this;
	}

	public PulsarClientBuilder logger(PulsarLogger logger) {
		// A null logger becomes the no-op logger, and the packet registry is switched to it so its
		// output follows the builder's logger.
		this.logger = logger == null ? NoOpPulsarLogger.INSTANCE : logger;
		packets.logger(this.logger);
		return this;
	}

	public PulsarClientBuilder logging(boolean enabled) {
		return logger(enabled ? new ConsolePulsarLogger() : NoOpPulsarLogger.INSTANCE);
	}

	public PulsarClientBuilder logLevel(LogLevel level) {
		// A console logger is adjusted in place; any other logger, including the no-op one, is
		// replaced, so logging(false) followed by logLevel(level) turns console logging back on at
		// that level.
		if (logger instanceof ConsolePulsarLogger console) {
			console.level(level);
			return this;
		}
		return logger(new ConsolePulsarLogger(level));
	}

	/**
	 * Creates the client and synchronously connects or fails.
	 */
	public PulsarClient connect() {
		// Each call runs bootstrap again, but it reuses this builder's packet and serializer
		// registries, which the client then exposes directly.
		BootstrapArtifacts bootstrap = PulsarBootstrap.prepare(packets, serializers, listeners, serializableTypes, logger);
		PulsarClient client = new PulsarClient(host, port, bootstrap.events(), packets, serializers,
			bootstrap.serializer(), bootstrap.report(), logger);
		// If this throws, the client has already closed itself and is never returned.
		client.connectInternal();
		return client;
	}

	/**
	 * Asynchronously creates and connects the client on a virtual thread.
	 */
	public CompletableFuture<PulsarClient> connectAsync() {
		// Each call gets its own executor, with virtual threads named from pulsar-connect-0
		// upward.
		ExecutorService executor = Executors.newThreadPerTaskExecutor(
			Thread.ofVirtual().name("pulsar-connect-", 0).factory());
		CompletableFuture<PulsarClient> future = CompletableFuture.supplyAsync(this::connect, executor);
		// The executor is shut down whether connect succeeds or fails; a failure completes the
		// future exceptionally.
		future.whenComplete((ignored, throwable) -> executor.shutdown());
		return future;
	}
}
