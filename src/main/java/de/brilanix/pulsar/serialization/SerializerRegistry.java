/*
 * Holds one custom TypeSerializer for each exact class in a concurrent map, and accepts
 * registrations only until freeze. A later register for the same class replaces the earlier
 * serializer, whereas packet registration ignores a repeat. A lookup matches only the exact class
 * key, not a supertype, and returns null for a class with no serializer.
 */
package de.brilanix.pulsar.serialization;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SerializerRegistry {

	private final Map<Class<?>, TypeSerializer<?>> serializers = new ConcurrentHashMap<>();
	private volatile boolean frozen;

	public <T> SerializerRegistry register(Class<T> type, TypeSerializer<T> serializer) {
		this.ensureMutable();
		if (type == null) {
			throw new IllegalArgumentException("Serializer type must not be null");
		}
		if (serializer == null) {
			throw new IllegalArgumentException("Serializer must not be null");
		}
		this.serializers.put(type, serializer);
		return this;
	}

	@SuppressWarnings("unchecked")
	public <T> TypeSerializer<T> serializer(Class<T> type) {
		// The unchecked cast holds because register only stores a Class<T> together with a
		// TypeSerializer<T>.
		return (TypeSerializer<T>) this.serializers.get(type);
	}

	public boolean contains(Class<?> type) {
		return this.serializers.containsKey(type);
	}

	public Collection<Class<?>> types() {
		return List.copyOf(this.serializers.keySet());
	}

	public int size() {
		return this.serializers.size();
	}

	public boolean frozen() {
		return this.frozen;
	}

	public void freeze() {
		this.frozen = true;
	}

	private void ensureMutable() {
		if (this.frozen) {
			throw new IllegalStateException("Pulsar serializer registry is frozen. Register serializers before start/connect.");
		}
	}
}
