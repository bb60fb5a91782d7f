/*
 * Starts a loopback server with one explicitly named packet, one listener and one custom
 * serializer, then checks each count in its bootstrap report. The expected numbers show that a
 * packet type named only in a handler parameter is registered as well, and that total time
 * includes compilation time.
 */
package de.brilanix.pulsar;

import de.brilanix.pulsar.bootstrap.BootstrapReport;
import de.brilanix.pulsar.event.EventHandler;
import de.brilanix.pulsar.event.Listener;
import de.brilanix.pulsar.event.connection.ConnectionOpenEvent;
import de.brilanix.pulsar.event.packet.PacketReceiveEvent;
import de.brilanix.pulsar.packet.Packet;
import de.brilanix.pulsar.serialization.SerializationReader;
import de.brilanix.pulsar.serialization.SerializationWriter;
import de.brilanix.pulsar.serialization.TypeSerializer;
import de.brilanix.pulsar.server.PulsarServer;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BootstrapReportTest {

	record Ping(String text) implements Packet {
	}

	/**
	 * Named only through the onPong parameter of Both, which is why the report expects two
	 * packets; its List<Ping> component adds one more serializable type.
	 */
	record Pong(List<Ping> pings) implements Packet {
	}

	static final class Both implements Listener {
		@EventHandler
		public void onPong(PacketReceiveEvent<Pong> event) {
		}

		@EventHandler
		public void onOpen(ConnectionOpenEvent event) {
		}
	}

	/**
	 * A hand-written codec that carries a StringBuilder as its string form; it is the one
	 * serializer the report counts.
	 */
	static final TypeSerializer<StringBuilder> BUILDERS = new TypeSerializer<>() {
		@Override
		public void write(SerializationWriter writer, StringBuilder value) {
			writer.writeString(value.toString());
		}

		@Override
		public StringBuilder read(SerializationReader reader) {
			return new StringBuilder(reader.readString());
		}
	};

	@Test
	void reportCountsWhatBootstrapRegisteredAndCompiled() {
		PulsarServer server = Loopback.server().packet(Ping.class).listener(new Both())
			.serializer(StringBuilder.class, BUILDERS).start();
		BootstrapReport report = server.bootstrapReport();
		server.close();
		assertEquals(2, report.packets());
		assertEquals(1, report.serializers());
		assertEquals(1, report.listeners());
		// Both handlers count, although one takes a packet event and the other a connection event.
		assertEquals(2, report.eventHandlers());
		// 19 built-in codecs, StringBuilder, Ping, Pong and List<Ping>
		assertEquals(23, report.serializableTypes());
		assertTrue(report.totalNanos() >= report.compilationNanos());
	}
}
