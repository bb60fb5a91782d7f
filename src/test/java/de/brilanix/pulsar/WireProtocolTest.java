/*
 * Checks that malformed frames sent over raw sockets make the server close only that socket and
 * report a typed error, while an ordinary client connection keeps working. Each case writes a
 * hand-built frame behind a four-byte length prefix, waits for the server to hang up, then takes
 * the next logged throwable and checks its class and message prefix. Finally the client sends a
 * Tagged packet that Echo returns, showing the server still serves it.
 */
package de.brilanix.pulsar;

import de.brilanix.pulsar.client.PulsarClient;
import de.brilanix.pulsar.event.EventHandler;
import de.brilanix.pulsar.event.Listener;
import de.brilanix.pulsar.event.packet.PacketReceiveEvent;
import de.brilanix.pulsar.internal.netty.ProtocolException;
import de.brilanix.pulsar.internal.serialization.SerializationException;
import de.brilanix.pulsar.logging.LogCategory;
import de.brilanix.pulsar.logging.LogLevel;
import de.brilanix.pulsar.logging.PulsarLogger;
import de.brilanix.pulsar.packet.Packet;
import de.brilanix.pulsar.packet.PacketRegistry;
import de.brilanix.pulsar.server.PulsarServer;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WireProtocolTest {

	/**
	 * Header values of a valid PACKET frame; each bad case changes one of them or what follows the
	 * header.
	 */
	private static final int MAGIC = 0x5055_4C53;
	private static final int VERSION = 2;
	private static final int PACKET = 1;

	enum Color { RED }

	record Tagged(Color color, String text, List<Integer> values) implements Packet {
	}

	/**
	 * Echo sends every received Tagged back on the connection it came from, which gives the
	 * closing round trip its reply.
	 */
	static final class Echo implements Listener {
		@EventHandler
		public void on(PacketReceiveEvent<Tagged> event) {
			event.connection().send(event.packet());
		}
	}

	/**
	 * The frame holds the body only; the test adds the length prefix when sending.
	 */
	record Bad(String message, Class<? extends RuntimeException> type, byte[] frame) {
	}

	/** Keeps what the server reports as connection errors. */
	static final class Errors implements PulsarLogger {
		final BlockingQueue<Throwable> thrown = new LinkedBlockingQueue<>();

		@Override
		public boolean enabled(LogLevel level, LogCategory category) {
			return level == LogLevel.ERROR;
		}

		@Override
		public void log(LogLevel level, LogCategory category, String message, Throwable throwable) {
			thrown.add(throwable);
		}
	}

	@Test
	void badFramesCloseOnlyTheirConnection() throws Exception {
		Errors errors = new Errors();
		PulsarServer server = Loopback.server().logger(errors).listener(new Echo()).start();
		Loopback.Recorder events = new Loopback.Recorder();
		PulsarClient client = Loopback.client(server).packet(Tagged.class).listener(events).connect();

		// Each case breaks one rule: for example tagged("RED", 2, 1) is a well-formed frame, so
		// appending a single zero byte leaves exactly one trailing byte, and wire id 7 follows a
		// valid header but names no registered packet.
		List<Bad> cases = List.of(
			new Bad("Invalid Pulsar frame magic", ProtocolException.class, header(0x1234_5678, VERSION, PACKET)),
			new Bad("Unsupported Pulsar protocol version: 9", ProtocolException.class, header(MAGIC, 9, PACKET)),
			new Bad("Unknown frame type: 99", ProtocolException.class, header(MAGIC, VERSION, 99)),
			new Bad("Unknown packet wire id", ProtocolException.class, concat(header(MAGIC, VERSION, PACKET), new byte[] {0, 0, 0, 7})),
			new Bad("Trailing bytes after PACKET frame: 1", ProtocolException.class, concat(tagged("RED", 2, 1), new byte[] {0})),
			new Bad("Unknown " + Color.class.getName() + " enum constant: BLUE", SerializationException.class, tagged("BLUE", 2, 1)),
			new Bad("Invalid string length: 1000", SerializationException.class, tagged("RED", 1000, 1)),
			new Bad("Invalid collection size: -1", SerializationException.class, tagged("RED", 2, -1)));

		for (Bad bad : cases) {
			try (Socket socket = new Socket("127.0.0.1", server.port())) {
				socket.setSoTimeout(5_000);
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				// The prefix counts only the frame bytes, as a big-endian four-byte int.
				out.writeInt(bad.frame().length);
				out.write(bad.frame());
				out.flush();
				socket.getInputStream().readAllBytes(); // returns once the server has closed the connection
			}
			// Taking one error per socket before opening the next keeps each assertion paired with
			// its own frame.
			Throwable thrown = Loopback.poll(errors.thrown);
			assertInstanceOf(bad.type(), thrown);
			// The actual message is passed as the failure text so a mismatch shows what the server
			// reported.
			assertTrue(thrown.getMessage().startsWith(bad.message()), thrown.getMessage());
		}

		// The client's connection was open throughout all eight failures, so it must still be up
		// and served.
		assertTrue(client.connected());
		client.send(new Tagged(Color.RED, "still served", List.of(1)));
		Tagged echoed = (Tagged) events.next(PacketReceiveEvent.class, event -> true).packet();
		assertEquals("still served", echoed.text());
		client.close();
		server.close();
	}

	/**
	 * Six bytes: a four-byte magic, then one byte each for version and frame type.
	 */
	private static byte[] header(int magic, int version, int type) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(magic);
		out.writeByte(version);
		out.writeByte(type);
		return bytes.toByteArray();
	}

	/** A Tagged packet frame whose text claims {@code textLength} bytes and whose list claims {@code listSize} elements. */
	private static byte[] tagged(String color, int textLength, int listSize) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(header(MAGIC, VERSION, PACKET));
		// The wire id comes from the registry, so the server resolves it to Tagged.
		out.writeInt(PacketRegistry.wireId(Tagged.class.getName()));
		out.writeBoolean(true);
		out.writeBoolean(true);
		// String length counts UTF-8 bytes; for ASCII names like RED and BLUE that equals the
		// character count.
		out.writeInt(color.length());
		out.write(color.getBytes(StandardCharsets.UTF_8));
		out.writeBoolean(true);
		// Only the two bytes of "hi" follow, so a claimed length of 2 is exact and 1000 overstates
		// it.
		out.writeInt(textLength);
		out.write(new byte[] {'h', 'i'});
		out.writeBoolean(true);
		// A negative size writes no elements because the loop body never runs.
		out.writeInt(listSize);
		for (int i = 0; i < listSize; i++) {
			out.writeBoolean(true);
			out.writeInt(i);
		}
		return bytes.toByteArray();
	}

	private static byte[] concat(byte[] first, byte[] second) {
		// copyOf zero-pads to the joined length, and arraycopy then fills the tail from second.
		byte[] joined = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, joined, first.length, second.length);
		return joined;
	}
}
