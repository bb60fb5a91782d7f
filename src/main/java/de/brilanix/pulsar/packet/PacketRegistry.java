/*
 * Maps packet classes to 32-bit wire ids and keeps the reverse wire-id-to-class map for decoding.
 * Each wire id is a hash of a logical id, which is the trimmed @PacketType value or, failing that,
 * the class name. Registration and logger changes are allowed only until freeze; lookups work at
 * any time. A wire id is claimed with putIfAbsent before the definition is stored, so a second
 * class that hashes to the same id is rejected with both names in the message.
 */
package de.brilanix.pulsar.packet;

import de.brilanix.pulsar.logging.LogCategory;
import de.brilanix.pulsar.logging.PulsarLogger;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PacketRegistry {

	private final Map<Integer, Class<? extends Packet>> byWireId = new ConcurrentHashMap<>();
	private final Map<Class<? extends Packet>, PacketDefinition> byType = new ConcurrentHashMap<>();
	/**
	 * Volatile, so a freeze on one thread is seen by registrations on others.
	 */
	private volatile boolean frozen;
	/**
	 * May be null; registration then logs nothing.
	 */
	private volatile PulsarLogger logger;

	public PacketRegistry() {
		this(null);
	}

	public PacketRegistry(PulsarLogger logger) {
		this.logger = logger;
	}

	public PacketRegistry logger(PulsarLogger logger) {
		this.ensureMutable();
		this.logger = logger;
		return this;
	}

	public PacketRegistry register(Class<? extends Packet> type) {
		this.ensureMutable();
		if (type == null) {
			throw new IllegalArgumentException("Packet type must not be null");
		}
		// Registering the same class again does nothing, so overlapping varargs lists and repeated
		// calls do no harm.
		if (this.byType.containsKey(type)) {
			return this;
		}
		String logicalId = this.resolveLogicalId(type);
		int wireId = wireId(logicalId);
		// putIfAbsent returns the class that already holds this id. Only a different class counts
		// as a collision; the same class is accepted.
		Class<? extends Packet> existing = this.byWireId.putIfAbsent(wireId, type);
		if (existing != null && existing != type) {
			// The colliding class may hold the id before its definition is stored, so its logical
			// id is worked out again from the class in that case.
			String existingId = this.byType.get(existing) == null ? this.resolveLogicalId(existing) : this.byType.get(existing).logicalId();
			throw new IllegalArgumentException("Packet wire id collision "
					+ Integer.toUnsignedString(wireId)
					+ " between '" + existingId + "' (" + existing.getName() + ") and '" + logicalId + "' (" + type.getName() + "). Use distinct @PacketType values.");
		}
		this.byType.put(type, new PacketDefinition(wireId, logicalId, type));
		this.logDebug("Registered packet " + Integer.toUnsignedString(wireId) + " -> " + logicalId + " (" + type.getName() + ")");
		return this;
	}

	@SafeVarargs
	public final PacketRegistry register(Class<? extends Packet>... types) {
		for (Class<? extends Packet> type : types) {
			this.register(type);
		}
		return this;
	}

	/**
	 * Returns null for an unknown wire id instead of throwing, unlike wireId(Class) and id.
	 */
	public Class<? extends Packet> type(int wireId) {
		return this.byWireId.get(wireId);
	}

	public int wireId(Class<? extends Packet> type) {
		PacketDefinition definition = this.byType.get(type);
		if (definition == null) {
			throw new IllegalStateException("Packet " + type.getName() + " is not registered. Register packets before start/connect.");
		}
		return definition.wireId();
	}

	public String id(Class<? extends Packet> type) {
		PacketDefinition definition = this.byType.get(type);
		if (definition == null) {
			throw new IllegalStateException("Packet " + type.getName() + " is not registered. Register packets before start/connect.");
		}
		return definition.logicalId();
	}

	public boolean contains(Class<? extends Packet> type) {
		return this.byType.containsKey(type);
	}

	public Collection<Class<? extends Packet>> types() {
		// An immutable snapshot; later registrations do not appear in it.
		return List.copyOf(this.byType.keySet());
	}

	public int size() {
		return this.byType.size();
	}

	public boolean frozen() {
		return this.frozen;
	}

	/**
	 * Freezing is one-way; nothing here clears the flag.
	 */
	public void freeze() {
		this.frozen = true;
		this.logDebug("Packet registry frozen with " + this.byType.size() + " packets");
	}

	/**
	 * 32-bit FNV-1a over the UTF-8 bytes. It starts from the offset basis, XORs in each byte as an
	 * unsigned value and multiplies by the prime, and int overflow wraps. The result can be
	 * negative, which is why messages print it with toUnsignedString.
	 */
	public static int wireId(String logicalId) {
		byte[] bytes = logicalId.getBytes(StandardCharsets.UTF_8);
		int hash = 0x811c9dc5;
		for (byte value : bytes) {
			hash ^= value & 0xff;
			hash *= 0x01000193;
		}
		return hash;
	}

	private String resolveLogicalId(Class<? extends Packet> type) {
		PacketType annotation = type.getAnnotation(PacketType.class);
		if (annotation == null) {
			return type.getName();
		}
		// Whitespace is trimmed, so " chat " and "chat" give the same wire id. A blank value is
		// rejected rather than hashed.
		String value = annotation.value().trim();
		if (value.isEmpty()) {
			throw new IllegalArgumentException("@PacketType value must not be blank: " + type.getName());
		}
		return value;
	}

	private void ensureMutable() {
		if (this.frozen) {
			throw new IllegalStateException("Pulsar packet registry is frozen. Register packets before start/connect.");
		}
	}

	private void logDebug(String message) {
		// Reads the volatile field once, so the null check and the call use the same logger.
		PulsarLogger current = this.logger;
		if (current != null) {
			current.debug(LogCategory.REGISTRY, message);
		}
	}

	private record PacketDefinition(int wireId, String logicalId, Class<? extends Packet> type) {
	}
}
