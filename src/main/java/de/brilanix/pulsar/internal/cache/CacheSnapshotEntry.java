/*
 * One entry in a snapshot transfer; ttlMillis is the remaining lifetime in milliseconds, or -1
 * when the entry never expires.
 */
package de.brilanix.pulsar.internal.cache;

public record CacheSnapshotEntry(Object key, Object value, long ttlMillis) {
}
