/*
 * Test-only helpers. The server builder asks for port 0, so it takes any free port, and the client
 * builder reads that port back from the running server. Logging is off so that tests print
 * nothing. poll fails the test after five seconds rather than blocking forever.
 */
package de.brilanix.pulsar;

import de.brilanix.pulsar.client.PulsarClientBuilder;
import de.brilanix.pulsar.event.Event;
import de.brilanix.pulsar.event.EventHandler;
import de.brilanix.pulsar.event.Listener;
import de.brilanix.pulsar.server.PulsarServer;
import de.brilanix.pulsar.server.PulsarServerBuilder;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertNotNull;

/** Builders bound to loopback, and a listener that records every event it is handed. */
final class Loopback {

	private Loopback() {
	}

	static PulsarServerBuilder server() {
		return Pulsar.server().host("127.0.0.1").port(0).logging(false);
	}

	static PulsarClientBuilder client(PulsarServer server) {
		return Pulsar.client().address("127.0.0.1", server.port()).logging(false);
	}

	static <T> T poll(BlockingQueue<T> queue) throws InterruptedException {
		T value = queue.poll(5, TimeUnit.SECONDS);
		assertNotNull(value, "nothing arrived within 5 seconds");
		return value;
	}

	static final class Recorder implements Listener {
		final BlockingQueue<Event> events = new LinkedBlockingQueue<>();

		/**
		 * Taking the base Event type makes this handler receive every event the bus fires.
		 */
		@EventHandler
		public void on(Event event) {
			events.add(event);
		}

		/** Waits for the next recorded event of {@code type} that matches {@code filter}, skipping others. */
		<E extends Event> E next(Class<E> type, Predicate<E> filter) throws InterruptedException {
			// Each poll removes an event, so skipped events are lost to later calls; the loop ends
			// only on a match or when poll fails the test.
			while (true) {
				Event event = poll(events);
				if (type.isInstance(event) && filter.test(type.cast(event))) {
					return type.cast(event);
				}
			}
		}
	}
}
