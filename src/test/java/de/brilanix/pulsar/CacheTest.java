/*
 * Runs one loopback server and two clients for the whole class, each able to carry Score and each
 * with a Recorder, so tests can wait for specific cache events. The tests cover several paths. A
 * client subscribing to a server cache receives a copy, and changes made on any side reach every
 * other holder as REMOTE. Server-side expiry becomes a removal on clients. A disconnected client's
 * caches turn read-only, and a cache name stays bound to its key and value types. The Recorders
 * are shared, so every wait filters on cache name or key.
 */
package de.brilanix.pulsar;

import de.brilanix.pulsar.cache.CacheOrigin;
import de.brilanix.pulsar.cache.CacheState;
import de.brilanix.pulsar.cache.NetworkCache;
import de.brilanix.pulsar.client.PulsarClient;
import de.brilanix.pulsar.event.cache.CacheClearEvent;
import de.brilanix.pulsar.event.cache.CacheExpireEvent;
import de.brilanix.pulsar.event.cache.CachePutEvent;
import de.brilanix.pulsar.event.cache.CacheRemoveEvent;
import de.brilanix.pulsar.event.cache.CacheSyncEvent;
import de.brilanix.pulsar.event.connection.ConnectionCloseEvent;
import de.brilanix.pulsar.server.PulsarServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.time.Instant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

@SuppressWarnings({"rawtypes", "unchecked"})
class CacheTest {

	// Registered on all three runtimes; a type that is not registered makes cache creation throw,
	// as the Instant case shows.
	record Score(String player, int points) {
	}

	static final Loopback.Recorder SERVER = new Loopback.Recorder();
	static final Loopback.Recorder ONE = new Loopback.Recorder();
	static final Loopback.Recorder TWO = new Loopback.Recorder();
	static PulsarServer server;
	static PulsarClient one;
	static PulsarClient two;

	@BeforeAll
	static void start() {
		server = Loopback.server().serializable(Score.class).listener(SERVER).start();
		one = Loopback.client(server).serializable(Score.class).listener(ONE).connect();
		two = Loopback.client(server).serializable(Score.class).listener(TWO).connect();
	}

	@AfterAll
	static void close() {
		two.close();
		one.close();
		server.close();
	}

	@Test
	void mutationsFromEitherSideReachTheOtherSideAndEverySubscriber() throws Exception {
		NetworkCache<String, Score> master = server.cache("scores", String.class, Score.class);
		// The entry exists before the client subscribes, so it must arrive in the sync: entries()
		// == 1 checks that exactly one entry was copied.
		master.put("a", new Score("ann", 1));
		NetworkCache<String, Score> first = one.cache("scores", String.class, Score.class);
		ONE.next(CacheSyncEvent.class, event -> event.cache().equals("scores") && event.entries() == 1);
		assertEquals(CacheState.SYNCHRONIZED, first.state());
		assertEquals(new Score("ann", 1), first.get("a"));
		NetworkCache<String, Score> second = two.cache("scores", String.class, Score.class);
		// The put of b follows only after this sync, so both clients already hold the cache when
		// it is sent.
		TWO.next(CacheSyncEvent.class, event -> event.cache().equals("scores"));

		master.put("b", new Score("bob", 2));
		// The same put is LOCAL on the server that made it and REMOTE on each client that received
		// it.
		SERVER.next(CachePutEvent.class, event -> event.key().equals("b") && event.origin() == CacheOrigin.LOCAL);
		ONE.next(CachePutEvent.class, event -> event.key().equals("b") && event.origin() == CacheOrigin.REMOTE);
		TWO.next(CachePutEvent.class, event -> event.key().equals("b") && event.origin() == CacheOrigin.REMOTE);

		// A client write with a five-minute lifetime reaches the server and the other client; the
		// writing client's own event is not awaited.
		first.put("c", new Score("cy", 3), Duration.ofMinutes(5));
		SERVER.next(CachePutEvent.class, event -> event.key().equals("c") && event.origin() == CacheOrigin.REMOTE);
		TWO.next(CachePutEvent.class, event -> event.key().equals("c") && event.origin() == CacheOrigin.REMOTE);
		assertEquals(3, master.get("c").points());

		// A removal made on the second client is REMOTE for both the server and the first client.
		second.remove("a");
		SERVER.next(CacheRemoveEvent.class, event -> event.key().equals("a") && event.origin() == CacheOrigin.REMOTE);
		ONE.next(CacheRemoveEvent.class, event -> event.key().equals("a") && event.origin() == CacheOrigin.REMOTE);
		assertFalse(master.contains("a"));

		// The sizes are read only after both clients have reported the clear.
		master.clear();
		ONE.next(CacheClearEvent.class, event -> event.cache().equals("scores") && event.origin() == CacheOrigin.REMOTE);
		TWO.next(CacheClearEvent.class, event -> event.cache().equals("scores") && event.origin() == CacheOrigin.REMOTE);
		assertEquals(0, first.size());
		assertEquals(0, second.size());
	}

	@Test
	void expiryOnTheServerRemovesTheEntryOnClients() throws Exception {
		NetworkCache<String, Integer> master = server.cache("ttl", String.class, Integer.class);
		// The client subscribes while the cache is still empty, so the entry reaches it as a put
		// and not in the sync.
		NetworkCache<String, Integer> copy = one.cache("ttl", String.class, Integer.class);
		ONE.next(CacheSyncEvent.class, event -> event.cache().equals("ttl"));
		// Two hundred milliseconds lets the expiry land well inside the Recorder's five-second
		// wait.
		master.put("short", 1, Duration.ofMillis(200));
		ONE.next(CachePutEvent.class, event -> event.cache().equals("ttl"));
		// The server reports the entry as expired, while the client sees it leave as an ordinary
		// removal.
		SERVER.next(CacheExpireEvent.class, event -> event.cache().equals("ttl") && event.key().equals("short"));
		ONE.next(CacheRemoveEvent.class, event -> event.cache().equals("ttl") && event.key().equals("short"));
		assertFalse(copy.contains("short"));
	}

	@Test
	void aDisconnectedClientsCachesGoStaleOrOfflineAndRefuseWrites() throws Exception {
		Loopback.Recorder events = new Loopback.Recorder();
		// A separate client, so that closing its connection leaves the shared clients connected.
		PulsarClient three = Loopback.client(server).listener(events).connect();
		server.cache("kept", String.class, Integer.class).put("k", 1);
		NetworkCache<String, Integer> kept = three.cache("kept", String.class, Integer.class);
		events.next(CacheSyncEvent.class, event -> event.cache().equals("kept"));
		// No server cache of this name is created and no sync is awaited, so this cache has never
		// held server data when the connection drops.
		NetworkCache<String, Integer> empty = three.cache("never-served", String.class, Integer.class);
		// Only the connection closes, not the client. After that, the synced cache keeps answering
		// reads but refuses writes with IllegalStateException.
		three.connection().close();
		events.next(ConnectionCloseEvent.class, event -> true);
		assertEquals(CacheState.STALE, kept.state());
		assertEquals(CacheState.OFFLINE, empty.state());
		assertEquals(1, kept.get("k"));
		assertThrows(IllegalStateException.class, () -> kept.put("k", 2));
		three.close();
	}

	@Test
	void reusedNamesWithOtherTypesAndUnregisteredTypesAreRejected() {
		// Reusing the name with another value type is an argument error. A type the runtime cannot
		// serialize is a state error, on the server and on a client alike.
		server.cache("typed", String.class, Integer.class);
		assertThrows(IllegalArgumentException.class, () -> server.cache("typed", String.class, Long.class));
		assertThrows(IllegalStateException.class, () -> server.cache("instants", String.class, Instant.class));
		assertThrows(IllegalStateException.class, () -> one.cache("instants", Instant.class, String.class));
	}
}
