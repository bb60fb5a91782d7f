/*
 * Reports a cache filled from a snapshot, with the snapshot's entry count.
 */
package de.brilanix.pulsar.event.cache;

import de.brilanix.pulsar.event.Event;

public record CacheSyncEvent(String cache, int entries) implements Event {
}
