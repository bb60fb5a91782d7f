/*
 * Reports a key removed because its expiry time passed, with the value it held.
 */
package de.brilanix.pulsar.event.cache;

import de.brilanix.pulsar.event.Event;

public record CacheExpireEvent<K, V>(String cache, K key, V value) implements Event {
}
