package de.brilanix.pulsar.cache;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;

/**
 * Named cache whose mutations are propagated over the network.
 *
 * @param <K> cache key type
 * @param <V> cache value type
 */
public interface NetworkCache<K, V> {

	/** Cache name shared between server and client. */
	String name();

	/** Returns the value associated with {@code key}, or {@code null}. */
	V get(K key);

	/** Returns the value associated with {@code key}. */
	Optional<V> find(K key);

	/** Returns whether {@code key} exists in the local cache. */
	boolean contains(K key);

	/** Stores {@code value} and propagates the mutation. */
	V put(K key, V value);

	/** Stores {@code value} until {@code ttl} elapses and propagates the mutation. */
	V put(K key, V value, Duration ttl);

	/** Removes {@code key} and propagates the removal. */
	V remove(K key);

	/** Removes all entries and propagates the clear. */
	void clear();

	/** Number of local entries. */
	int size();

	/** Returns a copy of the local cache. */
	Map<K, V> snapshot();

	/** Current synchronization state. */
	CacheState state();
}
