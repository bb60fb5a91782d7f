/*
 * Reports a cleared cache with its removed-entry count and its origin.
 */
package de.brilanix.pulsar.event.cache;

import de.brilanix.pulsar.cache.CacheOrigin;
import de.brilanix.pulsar.event.Event;

public record CacheClearEvent(String cache, int removedEntries, CacheOrigin origin) implements Event {
}
