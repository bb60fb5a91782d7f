/*
 * The three kinds of cache change sent between peers: put, remove and clear, each naming its
 * target cache. A put's ttlMillis uses -1 for an entry that never expires.
 */
package de.brilanix.pulsar.internal.cache;

public sealed interface CacheMutation permits CacheMutation.Put, CacheMutation.Remove, CacheMutation.Clear {
    String cache();

    record Put(String cache, Object key, Object value, long ttlMillis) implements CacheMutation {
    }

    record Remove(String cache, Object key) implements CacheMutation {
    }

    record Clear(String cache) implements CacheMutation {
    }
}
