/*
 * Exercises the event bus through a started loopback server and through a bare SimpleEventBus.
 * Ordered records each handler it runs, so the tests can check several behaviours: priority order,
 * cancellation, matching on the type argument of PacketReceiveEvent, and wrapping of handler
 * failures. They also cover register and unregister before the bus is frozen, refusal of bad
 * handler signatures, and the frozen registries of a started server.
 */
package de.brilanix.pulsar;

import de.brilanix.pulsar.event.Cancellable;
import de.brilanix.pulsar.event.Event;
import de.brilanix.pulsar.event.EventHandler;
import de.brilanix.pulsar.event.EventPriority;
import de.brilanix.pulsar.event.Listener;
import de.brilanix.pulsar.event.packet.PacketReceiveEvent;
import de.brilanix.pulsar.internal.event.EventDispatchException;
import de.brilanix.pulsar.internal.event.SimpleEventBus;
import de.brilanix.pulsar.packet.Packet;
import de.brilanix.pulsar.server.PulsarServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EventBusTest {

	/**
	 * A cancellable test event; setting fail makes the normal-priority handler throw.
	 */
	static final class Knock implements Event, Cancellable {
		private boolean cancelled;
		boolean fail;

		@Override
		public boolean cancelled() {
			return cancelled;
		}

		@Override
		public void cancelled(boolean cancelled) {
			this.cancelled = cancelled;
		}
	}

	record Apple() implements Packet {
	}

	record Pear() implements Packet {
	}

	static final class Ordered implements Listener {
		final List<String> calls = new CopyOnWriteArrayList<>();

		/**
		 * MONITOR runs last and still runs on a cancelled event, because ignoreCancelled stays
		 * false.
		 */
		@EventHandler(priority = EventPriority.MONITOR)
		public void monitor(Knock knock) {
			calls.add("monitor");
		}

		/**
		 * HIGH would run after LOW and NORMAL, but LOW has cancelled the event by then, so this
		 * handler never records.
		 */
		@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
		public void skippedOnceCancelled(Knock knock) {
			calls.add("high");
		}

		@EventHandler
		public void normal(Knock knock) {
			calls.add("normal");
			if (knock.fail) {
				throw new IllegalStateException("boom");
			}
		}

		/**
		 * LOW is the first of these priorities to run, and its cancel is what makes the HIGH
		 * handler skip.
		 */
		@EventHandler(priority = EventPriority.LOW)
		public void cancels(Knock knock) {
			calls.add("low");
			knock.cancel();
		}

		@EventHandler
		public void apples(PacketReceiveEvent<Apple> event) {
			calls.add("apple");
		}

		/**
		 * The wildcard type argument matches every packet, so this runs for Pear and Apple alike.
		 */
		@EventHandler
		public void anyPacket(PacketReceiveEvent<?> event) {
			calls.add("packet");
		}
	}

	static final Ordered LISTENER = new Ordered();
	static PulsarServer server;

	@BeforeAll
	static void start() {
		server = Loopback.server().listener(LISTENER).packet(Pear.class).start();
	}

	@AfterAll
	static void close() {
		server.close();
	}

	@Test
	void handlersRunByPriorityAndHonourCancelAndPacketFilter() {
		LISTENER.calls.clear();
		Knock knock = new Knock();
		// fire returns the event it was given, so the caller can read the cancelled flag
		// afterwards.
		assertSame(knock, server.events().fire(knock));
		assertTrue(knock.cancelled());
		assertEquals(List.of("low", "normal", "monitor"), LISTENER.calls);

		LISTENER.calls.clear();
		// No handler takes PacketReceiveEvent<Pear>, so only the wildcard one records; the
		// connection is null because neither handler reads it.
		server.events().fire(new PacketReceiveEvent<>(null, new Pear()));
		assertEquals(List.of("packet"), LISTENER.calls);
		server.events().fire(new PacketReceiveEvent<>(null, new Apple()));
		// Entries 1 and 2 are compared as a set because both matching handlers have NORMAL
		// priority and the test does not fix their order.
		assertEquals(Set.of("packet", "apple"), Set.copyOf(LISTENER.calls.subList(1, 3)));
		// Apple is registered through the apples handler's parameter, never through packet().
		assertTrue(server.packets().contains(Apple.class));

		Knock failing = new Knock();
		failing.fail = true;
		// The handler's own exception surfaces wrapped, and the wrapper's message names the
		// failing method.
		EventDispatchException failure = assertThrows(EventDispatchException.class, () -> server.events().fire(failing));
		assertTrue(failure.getMessage().contains("#normal"), failure.getMessage());
	}

	@Test
	void listenersChangedAfterAFireAreSeenBeforeFreeze() {
		// A bare bus is never frozen, so register and unregister still work after fire has run.
		SimpleEventBus bus = new SimpleEventBus();
		Ordered first = new Ordered();
		Ordered second = new Ordered();
		bus.register(first);
		bus.fire(new Knock());
		bus.register(second);
		bus.fire(new Knock());
		// second was registered after the first fire and still receives the next one, so the
		// handler set is read again on each dispatch.
		assertEquals(List.of("low", "normal", "monitor"), second.calls);
		bus.unregister(first);
		first.calls.clear();
		bus.fire(new Knock());
		// first did receive the second fire; its list is cleared afterwards, so an empty list
		// shows that unregister took effect.
		assertEquals(List.of(), first.calls);
	}

	static final class TwoParameters implements Listener {
		final List<String> calls = new CopyOnWriteArrayList<>();

		@EventHandler
		public void on(Knock knock) {
			calls.add("on");
		}

		@EventHandler
		public void twice(Knock knock, Knock other) {
		}
	}

	static final class ReturnsValue implements Listener {
		@EventHandler
		public boolean on(Knock knock) {
			return true;
		}
	}

	static final class NotAnEvent implements Listener {
		@EventHandler
		public void on(String text) {
		}
	}

	@Test
	void badHandlerSignaturesAreRefused() {
		// Each listener has one bad handler: two parameters, a non-void return, or a parameter
		// that is not an event. Starting with any of them throws IllegalArgumentException.
		for (Listener listener : List.of(new TwoParameters(), new ReturnsValue(), new NotAnEvent())) {
			assertThrows(IllegalArgumentException.class, () -> Loopback.server().listener(listener).start(), listener.getClass().getSimpleName());
		}
		SimpleEventBus bus = new SimpleEventBus();
		TwoParameters halfValid = new TwoParameters();
		// Registration is all or nothing: the valid on handler of a half-valid listener is not
		// kept either.
		assertThrows(IllegalArgumentException.class, () -> bus.register(halfValid));
		bus.fire(new Knock());
		assertEquals(List.of(), halfValid.calls);
	}

	@Test
	void registriesAreFrozenAfterStart() {
		// A started server refuses every registry change; the test expects IllegalStateException
		// even for a serializer with a null codec.
		assertThrows(IllegalStateException.class, () -> server.events().register(new Ordered()));
		assertThrows(IllegalStateException.class, () -> server.events().unregister(LISTENER));
		assertThrows(IllegalStateException.class, () -> server.packets().register(Pear.class));
		assertThrows(IllegalStateException.class, () -> server.serializers().register(String.class, null));
	}
}
