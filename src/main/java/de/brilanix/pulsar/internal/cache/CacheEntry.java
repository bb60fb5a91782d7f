package de.brilanix.pulsar.internal.cache;

/**
 * generation tells successive writes to the same key apart, so an expiry task can recognise its
 * own write.
 */
record CacheEntry<V>(V value, long expiresAtMillis, long generation) {

    // An expiry timestamp of 0 marks an entry that never expires.
    boolean infinite() {
        return expiresAtMillis == 0;
    }
}
