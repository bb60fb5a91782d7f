/*
 * Collects the server configuration (address, packet classes, custom serializers, listeners, types
 * to compile and the logger) and gives it to PulsarBootstrap in start. The artifacts it returns
 * are used to build and bind a PulsarServer. The packet registry is updated each time the logger
 * changes, so registration debug output goes to the current logger. Packet and serializer
 * registrations are checked when they are made; serializable types and listeners are only
 * collected until start.
 */
package de.brilanix.pulsar.server;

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
 * Builder for server-only Pulsar applications.
 */
public final class PulsarServerBuilder {

	/**
	 * Listens on all IPv4 interfaces on port 8080 unless changed.
	 */
	private String host = "0.0.0.0";
	private int port = 8080;
	private PulsarLogger logger = new ConsolePulsarLogger();
	/**
	 * Field initializers run in order, so this registry gets the default console logger set on the
	 * line above.
	 */
	private final PacketRegistry packets = new PacketRegistry(this.logger);
	private final SerializerRegistry serializers = new SerializerRegistry();
	private final List<Listener> listeners = new ArrayList<>();
	/**
	 * LinkedHashSet drops duplicate types and keeps the order in which they were added for
	 * bootstrap.
	 */
	private final Set<Type> serializableTypes = new LinkedHashSet<>();

	public PulsarServerBuilder host(String host) {
		this.host = host;
		return this;
	}

	public PulsarServerBuilder port(int port) {
		// 0 is accepted; binding to it lets the OS pick a port, which PulsarServer.port() then
		// reports.
		if (port < 0 || port > 65535) {
			throw new IllegalArgumentException("Invalid port: " + port);
		}
		this.port = port;
		return this;
	}

	public PulsarServerBuilder packet(Class<? extends Packet> packet) {
		this.packets.register(packet);
		return this;
	}

	@SafeVarargs
	public final PulsarServerBuilder packets(Class<? extends Packet>... packets) {
		this.packets.register(packets);
		return this;
	}

	public PulsarServerBuilder listener(Listener listener) {
		this.listeners.add(listener);
		return this;
	}

	public PulsarServerBuilder serializable(Type type) {
		this.serializableTypes.add(type);
		return this;
	}

	public PulsarServerBuilder serializable(Class<?> type) {
		return this.serializable((Type) type);
	}

	@SafeVarargs
	public final PulsarServerBuilder serializables(Class<?>... types) {
		for (Class<?> type : types) {
			this.serializable(type);
		}
		return this;
	}

	public <T> PulsarServerBuilder serializer(Class<T> type, TypeSerializer<T> serializer) {
		this.serializers.register(type, serializer);
		return this;
	}

	public PulsarServerBuilder logger(PulsarLogger logger) {
		// null means no logging. The packet registry gets the new logger too, which throws if that
		// registry is already frozen.
		this.logger = logger == null ? NoOpPulsarLogger.INSTANCE : logger;
		this.packets.logger(this.logger);
		return this;
	}

	public PulsarServerBuilder logging(boolean enabled) {
		return this.logger(enabled ? new ConsolePulsarLogger() : NoOpPulsarLogger.INSTANCE);
	}

	public PulsarServerBuilder logLevel(LogLevel level) {
		// Changes an existing console logger in place. Any other logger, including the no-op one,
		// is replaced by a new console logger at this level with every category enabled, so
		// logLevel after logging(false) turns logging back on.
		if (this.logger instanceof ConsolePulsarLogger console) {
			console.level(level);
			return this;
		}
		return this.logger(new ConsolePulsarLogger(level));
	}

	public PulsarServer start() {
		// A bootstrap failure propagates before any server exists. A bind failure is thrown from
		// startInternal after the server has closed itself.
		BootstrapArtifacts bootstrap = PulsarBootstrap.prepare(this.packets, this.serializers, this.listeners, this.serializableTypes, this.logger);
		PulsarServer server = new PulsarServer(
			this.host,
			this.port,
			bootstrap.events(),
			this.packets,
			this.serializers,
			bootstrap.serializer(),
			bootstrap.report(),
			this.logger
		);
		server.startInternal();
		return server;
	}

	/**
	 * Starts the server on a virtual thread. The returned future either contains the running server
	 * or completes exceptionally if bootstrap compilation, registration, or bind fails.
	 */
	public CompletableFuture<PulsarServer> startAsync() {
		// Each call gets its own executor, which runs start on one virtual thread (the first name
		// is pulsar-start-0). The executor is shut down when the future completes, normally or
		// exceptionally.
		ExecutorService executor = Executors.newThreadPerTaskExecutor(
			Thread.ofVirtual().name("pulsar-start-", 0L).factory()
		);
		CompletableFuture<PulsarServer> future = CompletableFuture.supplyAsync(this::start, executor);
		future.whenComplete((ignored, throwable) -> executor.shutdown());
		return future;
	}
}
