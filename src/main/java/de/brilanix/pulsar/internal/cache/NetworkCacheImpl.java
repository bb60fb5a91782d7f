/*
 * Holds one named key/value cache whose writes are mirrored to a peer through CacheManager. Local
 * put, remove and clear check writability, change the map, fire a cache event and emit a mutation.
 * The apply methods take the same paths with REMOTE origin and emit nothing. Each entry stores an
 * absolute expiry time and a unique generation. An authoritative cache schedules removal on the
 * shared scheduler and broadcasts expiries, while the other side drops expired entries silently
 * when they are read. The two snapshot conversions translate between absolute expiry times and
 * relative TTLs.
 */
package de.brilanix.pulsar.internal.cache;

import de.brilanix.pulsar.cache.CacheOrigin;
import de.brilanix.pulsar.cache.CacheState;
import de.brilanix.pulsar.cache.NetworkCache;
import de.brilanix.pulsar.event.EventBus;
import de.brilanix.pulsar.event.cache.CacheClearEvent;
import de.brilanix.pulsar.event.cache.CacheExpireEvent;
import de.brilanix.pulsar.event.cache.CachePutEvent;
import de.brilanix.pulsar.event.cache.CacheRemoveEvent;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class NetworkCacheImpl<K, V> implements NetworkCache<K, V> {
    /**
     * TTL marker for entries without expiry; it is stored as an expiry time of 0 in the entry.
     */
    static final long FOREVER = -1;

    private final String name;
    private final Class<K> keyType;
    private final Class<V> valueType;
    private final EventBus events;
    private final CacheManager manager;
    private final ScheduledExecutorService scheduler;
    /**
     * True on the server side: the cache then schedules expiry tasks, broadcasts expiries and
     * starts SYNCHRONIZED instead of OFFLINE.
     */
    private final boolean authoritative;
    private final Map<K, CacheEntry<V>> entries = new ConcurrentHashMap<>();
    /**
     * Every stored entry takes a fresh number from here. This lets an expiry task tell the entry
     * it was scheduled for apart from a later replacement under the same key.
     */
    private final AtomicLong generations = new AtomicLong();
    private volatile CacheState state;

    NetworkCacheImpl(String name, Class<K> keyType, Class<V> valueType, EventBus events,
                     CacheManager manager, ScheduledExecutorService scheduler, boolean authoritative) {
        this.name = name;
        this.keyType = keyType;
        this.valueType = valueType;
        this.events = events;
        this.manager = manager;
        this.scheduler = scheduler;
        this.authoritative = authoritative;
        this.state = authoritative ? CacheState.SYNCHRONIZED : CacheState.OFFLINE;
    }

    @Override
    public String name() {
        return name;
    }

    public Class<K> keyType() {
        return keyType;
    }

    public Class<V> valueType() {
        return valueType;
    }

    @Override
    public V get(K key) {
        // Expired entries count as absent, and reading one can remove it.
        CacheEntry<V> entry = liveEntry(key);
        return entry == null ? null : entry.value();
    }

    @Override
    public Optional<V> find(K key) {
        return Optional.ofNullable(get(key));
    }

    @Override
    public boolean contains(K key) {
        return liveEntry(key) != null;
    }

    @Override
    public V put(K key, V value) {
        manager.ensureWritable();
        return putInternal(key, value, FOREVER, CacheOrigin.LOCAL, true);
    }

    /**
     * A positive Duration below one millisecond, such as 500 microseconds, becomes 0 in toMillis
     * and is then rejected by putInternal.
     */
    @Override
    public V put(K key, V value, Duration ttl) {
        manager.ensureWritable();
        if (ttl == null || ttl.isZero() || ttl.isNegative()) {
            throw new IllegalArgumentException("TTL must be greater than zero");
        }
        return putInternal(key, value, ttl.toMillis(), CacheOrigin.LOCAL, true);
    }

    @Override
    public V remove(K key) {
        manager.ensureWritable();
        return removeInternal(key, CacheOrigin.LOCAL, true, null);
    }

    @Override
    public void clear() {
        manager.ensureWritable();
        clearInternal(CacheOrigin.LOCAL, true);
    }

    /**
     * Purges expired entries first so they are not counted; concurrent writes can still change the
     * size right afterwards.
     */
    @Override
    public int size() {
        purgeExpiredLocally();
        return entries.size();
    }

    /**
     * Returns an unmodifiable copy of the live values, unaffected by later changes.
     */
    @Override
    public Map<K, V> snapshot() {
        purgeExpiredLocally();
        Map<K, V> values = new LinkedHashMap<>();
        entries.forEach((key, entry) -> values.put(key, entry.value()));
        return Map.copyOf(values);
    }

    @Override
    public CacheState state() {
        return state;
    }

    void state(CacheState state) {
        this.state = state;
    }

    /**
     * The casts throw ClassCastException when a remote key or value does not match this cache's
     * classes.
     */
    void applyRemotePut(Object key, Object value, long ttlMillis) {
        putInternal(keyType.cast(key), valueType.cast(value), ttlMillis, CacheOrigin.REMOTE, false);
    }

    void applyRemoteRemove(Object key) {
        removeInternal(keyType.cast(key), CacheOrigin.REMOTE, false, null);
    }

    void applyRemoteClear() {
        clearInternal(CacheOrigin.REMOTE, false);
    }

    /**
     * Replaces everything without firing events or scheduling expiry tasks, so finite entries are
     * removed only by the checks in reads, size and snapshots. Each relative TTL is added to one
     * shared now: a 3000 ms TTL applied at 10_000 expires at 13_000.
     */
    void applySnapshot(List<CacheSnapshotEntry> snapshot) {
        // Clearing first drops keys that are missing from the snapshot.
        entries.clear();
        long now = System.currentTimeMillis();
        for (CacheSnapshotEntry item : snapshot) {
            K key = keyType.cast(item.key());
            V value = valueType.cast(item.value());
            long generation = generations.incrementAndGet();
            long expiresAt = item.ttlMillis() == FOREVER ? 0 : now + item.ttlMillis();
            entries.put(key, new CacheEntry<>(value, expiresAt, generation));
        }
    }

    public List<CacheSnapshotEntry> snapshotEntries() {
        purgeExpiredLocally();
        long now = System.currentTimeMillis();
        return entries.entrySet().stream()
                .map(entry -> {
                    CacheEntry<V> cached = entry.getValue();
                    // Converts an absolute expiry back to a remaining TTL: an entry expiring at
                    // 10_500, read at 10_200, goes out as 300. The floor of 1 keeps the TTL
                    // positive, so it is never 0 and never mistaken for FOREVER.
                    long ttl = cached.infinite() ? FOREVER : Math.max(1L, cached.expiresAtMillis() - now);
                    return new CacheSnapshotEntry(entry.getKey(), cached.value(), ttl);
                })
                .toList();
    }

    /**
     * Shared by local and remote puts. Each write takes a new generation, so any pending expiry
     * task for the key's previous entry no longer matches and does nothing. Only an authoritative
     * cache schedules expiry; the other side relies on read-time checks. The put event fires
     * before the mutation is emitted. Both the event and the return value carry the replaced
     * value, whether or not that value had already expired.
     */
    private V putInternal(K key, V value, long ttlMillis, CacheOrigin origin, boolean emit) {
        if (key == null) {
            throw new IllegalArgumentException("Cache key must not be null");
        }
        if (value == null) {
            throw new IllegalArgumentException("Cache value must not be null");
        }
        // Accepts only FOREVER or a positive number of milliseconds. This check also applies to
        // TTLs that arrive with remote puts.
        if (ttlMillis != FOREVER && ttlMillis <= 0) {
            throw new IllegalArgumentException("TTL must be greater than zero or FOREVER");
        }
        long generation = generations.incrementAndGet();
        // FOREVER is stored as 0, the value the entry treats as never expiring.
        long expiresAt = ttlMillis == FOREVER ? 0 : System.currentTimeMillis() + ttlMillis;
        CacheEntry<V> previous = entries.put(key, new CacheEntry<>(value, expiresAt, generation));
        if (authoritative && ttlMillis != FOREVER) {
            scheduleExpiry(key, generation, ttlMillis);
        }
        events.fire(new CachePutEvent<>(name, key, previous == null ? null : previous.value(), value, origin));
        if (emit) {
            manager.emit(new CacheMutation.Put(name, key, value, ttlMillis));
        }
        return previous == null ? null : previous.value();
    }

    /**
     * With expired null, this is a plain remove that fires CacheRemoveEvent. With an expired
     * entry, remove(key, expired) succeeds only while the map still holds that exact entry,
     * because records compare value, expiry and generation. A newer put is therefore left alone,
     * and CacheExpireEvent fires instead. When nothing was removed, it returns null and fires
     * nothing.
     */
    private V removeInternal(K key, CacheOrigin origin, boolean emit, CacheEntry<V> expired) {
        CacheEntry<V> removed = expired == null ? entries.remove(key) : entries.remove(key, expired) ? expired : null;
        if (removed == null) {
            return null;
        }
        if (expired != null) {
            events.fire(new CacheExpireEvent<>(name, key, removed.value()));
        } else {
            events.fire(new CacheRemoveEvent<>(name, key, removed.value(), origin));
        }
        if (emit) {
            manager.emit(new CacheMutation.Remove(name, key));
        }
        return removed.value();
    }

    /**
     * Fires one CacheClearEvent, not one per entry, carrying the count read just before the map is
     * cleared.
     */
    private void clearInternal(CacheOrigin origin, boolean emit) {
        int size = entries.size();
        entries.clear();
        events.fire(new CacheClearEvent(name, size, origin));
        if (emit) {
            manager.emit(new CacheMutation.Clear(name));
        }
    }

    /**
     * Returns the entry if it never expires or its expiry time is still ahead. On the
     * authoritative side, an expired entry goes to expire(), which fires CacheExpireEvent and
     * broadcasts the removal. Otherwise it is dropped silently by a conditional remove that keeps
     * any entry written in the meantime. In both cases the caller gets null.
     */
    private CacheEntry<V> liveEntry(K key) {
        CacheEntry<V> entry = entries.get(key);
        if (entry == null || entry.infinite()) {
            return entry;
        }
        if (entry.expiresAtMillis() > System.currentTimeMillis()) {
            return entry;
        }
        if (authoritative) {
            expire(key, entry.generation());
        } else {
            entries.remove(key, entry);
        }
        return null;
    }

    /**
     * Applies liveEntry's expiry handling to every entry; ConcurrentHashMap iteration tolerates
     * the removals made while it runs.
     */
    private void purgeExpiredLocally() {
        long now = System.currentTimeMillis();
        entries.forEach((key, entry) -> {
            if (!entry.infinite() && entry.expiresAtMillis() <= now) {
                if (authoritative) {
                    expire(key, entry.generation());
                } else {
                    entries.remove(key, entry);
                }
            }
        });
    }

    private void scheduleExpiry(K key, long generation, long ttlMillis) {
        // Captures the generation so the task can detect that the key was overwritten before it
        // ran.
        scheduler.schedule(() -> expire(key, generation), ttlMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * For example, a put of k with 1000 ms gets generation 5, and a second put of k gets
     * generation 6. When the 1000 ms task runs, it finds 6 and returns. It also returns while the
     * entry's expiry time is still ahead. The Remove mutation is emitted here only when
     * removeInternal actually removed the entry, so losing a race with another remover emits
     * nothing.
     */
    private void expire(K key, long generation) {
        CacheEntry<V> current = entries.get(key);
        if (current == null || current.generation() != generation) {
            return;
        }
        if (!current.infinite() && current.expiresAtMillis() > System.currentTimeMillis()) {
            return;
        }
        V removed = removeInternal(key, CacheOrigin.LOCAL, false, current);
        if (removed != null) {
            manager.emit(new CacheMutation.Remove(name, key));
        }
    }
}
