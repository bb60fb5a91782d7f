/*
 * Checks the start and stop sequence of a loopback server and its clients, and that a failed
 * connect or bind leaves no event-loop thread behind. The first test takes a server through async
 * start, two client connections and both closes. It waits for the matching open and close events
 * on each side. The second test takes a port that is closed again, so connects to it are refused,
 * and holds another port open, so binding to it fails.
 */
package de.brilanix.pulsar;

import de.brilanix.pulsar.bootstrap.RuntimeState;
import de.brilanix.pulsar.client.PulsarClient;
import de.brilanix.pulsar.event.connection.ConnectionCloseEvent;
import de.brilanix.pulsar.event.connection.ConnectionOpenEvent;
import de.brilanix.pulsar.server.PulsarServer;

import org.junit.jupiter.api.Test;

import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LifecycleTest {

	@Test
	void serverAndClientOpenAndCloseWithEventsOnBothSides() throws Exception {
		Loopback.Recorder serverEvents = new Loopback.Recorder();
		Loopback.Recorder clientEvents = new Loopback.Recorder();
		// startAsync returns a future, and get waits at most five seconds for the running server.
		PulsarServer server = Loopback.server().listener(serverEvents).startAsync().get(5, TimeUnit.SECONDS);
		assertEquals(RuntimeState.RUNNING, server.state());
		assertTrue(server.running());
		// The builder asks for port 0, so a positive value shows that the bound port was read
		// back.
		assertTrue(server.port() > 0);

		PulsarClient client = Loopback.client(server).listener(clientEvents).connect();
		assertEquals(RuntimeState.RUNNING, client.state());
		assertTrue(client.connected());
		// the client's open event has fired by the time connect() returns
		assertInstanceOf(ConnectionOpenEvent.class, clientEvents.events.poll());
		// Unlike the client's open event, the server's may still be in flight, so it is awaited
		// and not polled.
		serverEvents.next(ConnectionOpenEvent.class, event -> true);
		assertEquals(1, server.connections().size());

		// This client has no recorder, but its connection still produces open and close events on
		// the server.
		PulsarClient second = Loopback.client(server).connectAsync().get(5, TimeUnit.SECONDS);
		assertTrue(second.connected());
		second.close();

		client.close();
		// State and connected change as soon as close returns; the close event itself is awaited.
		assertEquals(RuntimeState.CLOSED, client.state());
		assertFalse(client.connected());
		clientEvents.next(ConnectionCloseEvent.class, event -> true);
		// Two server close events are awaited, one for each client; only after both is the
		// connection list empty.
		serverEvents.next(ConnectionCloseEvent.class, event -> true);
		serverEvents.next(ConnectionCloseEvent.class, event -> true);
		assertTrue(server.connections().isEmpty());

		server.close();
		assertEquals(RuntimeState.CLOSED, server.state());
		assertFalse(server.running());
	}

	@Test
	void failedConnectOrBindLeavesNothingRunning() throws Exception {
		int port;
		// Binding port 0 and closing the socket at once leaves a port with no listener, so
		// connects to it are refused.
		try (ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		// Threads alive now are remembered, so that only threads started by the failing runtimes
		// are checked later.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Loopback.Recorder events = new Loopback.Recorder();
		assertThrows(ConnectException.class, () -> Pulsar.client().address("127.0.0.1", port).logging(false).listener(events).connect());
		ExecutionException failed = assertThrows(ExecutionException.class,
			() -> Pulsar.client().address("127.0.0.1", port).logging(false).connectAsync().get(5, TimeUnit.SECONDS));
		assertInstanceOf(ConnectException.class, failed.getCause());
		// A failed connect fires nothing on the listener it was given, not even a close event.
		assertTrue(events.events.isEmpty());
		// The socket stays open for the whole check, so the server's bind to the same port fails.
		try (ServerSocket taken = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			assertThrows(BindException.class, () -> Pulsar.server().host("127.0.0.1").port(taken.getLocalPort()).logging(false).start());
		}
		// the failed client and server shut their event loops down: none of their threads stays alive
		List<Thread> loops = Thread.getAllStackTraces().keySet().stream()
			.filter(thread -> !before.contains(thread) && thread.getName().startsWith("multiThreadIoEventLoopGroup"))
			.toList();
		// Each thread gets up to five seconds to finish, because shutdown may still be under way
		// when the failure is thrown.
		for (Thread loop : loops) {
			loop.join(5_000);
			assertFalse(loop.isAlive(), loop.getName());
		}
	}
}
