/*
 * Starts a server that answers each Ping with a Pong and connects two clients that register their
 * packets in different ways. It checks that packets travel both ways and that a broadcast reaches
 * both clients. It also checks where wire ids come from: a @PacketType name where one is given,
 * otherwise the class name. Two classes sharing a name are refused at registration, and so is a
 * blank name.
 */
package de.brilanix.pulsar;

import de.brilanix.pulsar.client.PulsarClient;
import de.brilanix.pulsar.event.EventHandler;
import de.brilanix.pulsar.event.Listener;
import de.brilanix.pulsar.event.packet.PacketReceiveEvent;
import de.brilanix.pulsar.packet.Packet;
import de.brilanix.pulsar.packet.PacketRegistry;
import de.brilanix.pulsar.packet.PacketType;
import de.brilanix.pulsar.server.PulsarServer;

import org.junit.jupiter.api.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PacketTest {

	@PacketType("test:ping")
	record Ping(String text) implements Packet {
	}

	record Pong(String text) implements Packet {
	}

	@PacketType("test:same")
	record First() implements Packet {
	}

	@PacketType("test:same")
	record Second() implements Packet {
	}

	/**
	 * A name made only of whitespace counts as blank.
	 */
	@PacketType(" ")
	record Blank() implements Packet {
	}

	static final class Answering implements Listener {
		@EventHandler
		public void onPing(PacketReceiveEvent<Ping> event) {
			event.connection().send(new Pong("re: " + event.packet().text()));
		}
	}

	static final class Collecting implements Listener {
		final BlockingQueue<String> received = new LinkedBlockingQueue<>();

		@EventHandler
		public void onPong(PacketReceiveEvent<Pong> event) {
			received.add(event.packet().text());
		}
	}

	@Test
	void packetsTravelBothWaysAndBroadcastReachesEveryClient() throws Exception {
		// the server names Ping only through its listener's PacketReceiveEvent<Ping> parameter
		PulsarServer server = Loopback.server().packet(Pong.class).listener(new Answering()).start();
		assertTrue(server.packets().contains(Ping.class));
		// Ping's id is hashed from its @PacketType value and Pong's from its fully qualified class
		// name, both through PacketRegistry.wireId.
		assertEquals(PacketRegistry.wireId("test:ping"), server.packets().wireId(Ping.class));
		assertEquals(PacketRegistry.wireId(Pong.class.getName()), server.packets().wireId(Pong.class));

		Collecting first = new Collecting();
		Collecting second = new Collecting();
		PulsarClient one = Loopback.client(server).packets(Ping.class, Pong.class).listener(first).connect();
		one.send(new Ping("hello"));
		assertEquals("re: hello", Loopback.poll(first.received));

		// This client names Ping explicitly and Pong only through the parameter of its Collecting
		// listener, yet still receives Pong.
		PulsarClient two = Loopback.client(server).packet(Ping.class).listener(second).connect();
		two.send(new Ping("sync"));
		assertEquals("re: sync", Loopback.poll(second.received));
		// Broadcast goes to every connected client, so each Collecting queue gets one all.
		server.broadcast(new Pong("all"));
		assertEquals("all", Loopback.poll(first.received));
		assertEquals("all", Loopback.poll(second.received));

		two.close();
		one.close();
		server.close();
	}

	@Test
	void wireIdCollisionAndBlankPacketTypeAreRejected() {
		// The collision is found as the second class is registered on the builder; start is never
		// reached. The blank name below fails the same way on a client builder.
		IllegalArgumentException collision = assertThrows(IllegalArgumentException.class,
			() -> Pulsar.server().logging(false).packets(First.class, Second.class));
		assertTrue(collision.getMessage().contains("collision"), collision.getMessage());
		IllegalArgumentException blank = assertThrows(IllegalArgumentException.class,
			() -> Pulsar.client().logging(false).packet(Blank.class));
		assertTrue(blank.getMessage().contains("blank"), blank.getMessage());
	}
}
