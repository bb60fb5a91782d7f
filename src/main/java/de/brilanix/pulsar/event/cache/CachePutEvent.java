/*
 * Reports a cache write with the replaced value (null if there was none), the new value and the
 * origin.
 */
package de.brilanix.pulsar.event.cache;

import de.brilanix.pulsar.cache.CacheOrigin;
import de.brilanix.pulsar.event.Event;

public record CachePutEvent<K, V>(String cache, K key, V oldValue, V value, CacheOrigin origin) implements Event {
}
