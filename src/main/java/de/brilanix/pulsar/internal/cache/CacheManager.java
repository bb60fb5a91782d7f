/*
 * Keeps one network cache per name and connects them to whatever layer installs the three sinks.
 * Local writes leave through the mutation sink, and newly created caches are announced through the
 * registration sink. Client caches ask for their contents through the subscribe sink. Incoming
 * data returns through applyRemote and applySnapshot, while connected and disconnected drive each
 * cache's state. A server instance is writable at all times, and a client only while connected.
 * All caches share one scheduler thread for timed expiry, which close stops.
 */
package de.brilanix.pulsar.internal.cache;

import de.brilanix.pulsar.cache.CacheState;
import de.brilanix.pulsar.cache.NetworkCache;
import de.brilanix.pulsar.event.EventBus;
import de.brilanix.pulsar.event.cache.CacheSyncEvent;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

public final class CacheManager implements AutoCloseable {
    /**
     * A concurrent map, so the get and putIfAbsent in cache() work when several threads ask for
     * the same name.
     */
    private final Map<String, NetworkCacheImpl<?, ?>> caches = new ConcurrentHashMap<>();
    private final EventBus events;
    private final boolean server;
    private final ScheduledExecutorService scheduler;
    /**
     * Every sink starts as a no-op, so mutations, registrations and subscriptions raised before a
     * sink is installed are dropped. The fields are volatile so a sink replaced on one thread is
     * seen by the others.
     */
    private volatile Consumer<CacheMutation> mutationSink = mutation -> {
    };
    private volatile Consumer<String> subscribeSink = cache -> {
    };
    private volatile Consumer<String> registrationSink = cache -> {
    };
    /**
     * Starts equal to server, so a server counts as connected from the start and never fails
     * ensureWritable.
     */
    private volatile boolean connected;

    public CacheManager(EventBus events, boolean server) {
        this.events = events;
        this.server = server;
        // One daemon thread, named with a counter starting at 0, runs the expiry tasks of every
        // cache and does not keep the JVM alive.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(
                Thread.ofPlatform().daemon().name("pulsar-cache-expiry-", 0).factory());
        this.connected = server;
    }

    /**
     * Returns the cache for the name, creating it on first use. The key and value classes must be
     * the identical Class objects, so asking for String/Integer after String/Long throws. Creation
     * uses putIfAbsent. When another thread wins that race, its cache is returned after the same
     * type check and no sink is called, so the registration and first subscription happen once per
     * name.
     */
    @SuppressWarnings("unchecked")
    public <K, V> NetworkCache<K, V> cache(String name, Class<K> keyType, Class<V> valueType) {
        validateName(name);
        NetworkCacheImpl<?, ?> existing = caches.get(name);
        if (existing != null) {
            if (existing.keyType() != keyType || existing.valueType() != valueType) {
                throw new IllegalArgumentException("Cache '" + name + "' already exists with different key/value types");
            }
            return (NetworkCache<K, V>) existing;
        }
        NetworkCacheImpl<K, V> created = new NetworkCacheImpl<>(name, keyType, valueType, events, this, scheduler, server);
        NetworkCacheImpl<?, ?> raced = caches.putIfAbsent(name, created);
        NetworkCacheImpl<?, ?> result = raced == null ? created : raced;
        if (result.keyType() != keyType || result.valueType() != valueType) {
            throw new IllegalArgumentException("Cache '" + name + "' already exists with different key/value types");
        }
        if (raced == null) {
            // A connected client also marks the new cache SYNCING and requests its contents. A
            // disconnected client leaves it to connected() to do both.
            registrationSink.accept(name);
            if (!server && connected) {
                created.state(CacheState.SYNCING);
                subscribeSink.accept(name);
            }
        }
        return (NetworkCache<K, V>) result;
    }

    /**
     * Returns null for a name that has no cache.
     */
    public NetworkCacheImpl<?, ?> raw(String name) {
        return caches.get(name);
    }

    /**
     * Returns a copy, so callers iterate a fixed list even while caches are being added.
     */
    public Collection<NetworkCacheImpl<?, ?>> all() {
        return List.copyOf(caches.values());
    }

    public void mutationSink(Consumer<CacheMutation> sink) {
        this.mutationSink = sink;
    }

    public void subscribeSink(Consumer<String> sink) {
        this.subscribeSink = sink;
    }

    public void registrationSink(Consumer<String> sink) {
        this.registrationSink = sink;
    }

    /**
     * Runs before every local write; on a server it never throws.
     */
    public void ensureWritable() {
        if (!server && !connected) {
            throw new IllegalStateException("Cannot mutate a network cache while the Pulsar client is disconnected");
        }
    }

    public void emit(CacheMutation mutation) {
        mutationSink.accept(mutation);
    }

    /**
     * Applies a change received from the peer through the cache's apply methods, which do not emit
     * it again, so it is not echoed back. Returns false when no cache has that name or the
     * mutation is of none of the three handled kinds.
     */
    public boolean applyRemote(CacheMutation mutation) {
        NetworkCacheImpl<?, ?> cache = caches.get(mutation.cache());
        if (cache == null) {
            return false;
        }
        if (mutation instanceof CacheMutation.Put put) {
            cache.applyRemotePut(put.key(), put.value(), put.ttlMillis());
            return true;
        }
        if (mutation instanceof CacheMutation.Remove remove) {
            cache.applyRemoteRemove(remove.key());
            return true;
        }
        if (mutation instanceof CacheMutation.Clear) {
            cache.applyRemoteClear();
            return true;
        }
        return false;
    }

    /**
     * Replaces a cache's whole content, marks it SYNCHRONIZED and fires CacheSyncEvent with the
     * entry count. Snapshots for unknown names are ignored.
     */
    public void applySnapshot(String name, List<CacheSnapshotEntry> entries) {
        NetworkCacheImpl<?, ?> cache = caches.get(name);
        if (cache == null) {
            return;
        }
        cache.applySnapshot(entries);
        cache.state(CacheState.SYNCHRONIZED);
        events.fire(new CacheSyncEvent(name, entries.size()));
    }

    /**
     * On a client, every cache, empty or not, goes back to SYNCING and requests a fresh snapshot.
     * A server only records the flag.
     */
    public void connected() {
        this.connected = true;
        if (server) {
            return;
        }
        caches.values().forEach(cache -> {
            cache.state(CacheState.SYNCING);
            subscribeSink.accept(cache.name());
        });
    }

    public void disconnected() {
        this.connected = false;
        if (server) {
            return;
        }
        // size() purges expired entries first. A cache still holding entries becomes STALE, so its
        // old data stays readable, and an empty one becomes OFFLINE.
        caches.values().forEach(cache -> cache.state(cache.size() == 0 ? CacheState.OFFLINE : CacheState.STALE));
    }

    @Override
    public void close() {
        // Stops the shared expiry thread and drops its pending tasks.
        scheduler.shutdownNow();
    }

    /**
     * Names must be non-null, not blank and at most 128 characters long.
     */
    private void validateName(String name) {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Cache name must not be blank");
        }
        if (name.length() > 128) {
            throw new IllegalArgumentException("Cache name is too long");
        }
    }
}
