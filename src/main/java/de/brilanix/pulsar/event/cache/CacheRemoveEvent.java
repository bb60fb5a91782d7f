/*
 * Reports a key removed from a cache, with the value it held and the origin.
 */
package de.brilanix.pulsar.event.cache;

import de.brilanix.pulsar.cache.CacheOrigin;
import de.brilanix.pulsar.event.Event;

public record CacheRemoveEvent<K, V>(String cache, K key, V value, CacheOrigin origin) implements Event {
}
