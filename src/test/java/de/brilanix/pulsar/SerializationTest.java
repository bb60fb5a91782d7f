/*
 * Sends one packet whose record components cover the supported shapes over loopback and compares
 * the received components with the sent ones. It also checks which types are refused before
 * anything is sent. Tag travels only through its registered TypeSerializer, which calls each
 * reader and writer method once. The other components use the codecs the runtime builds at
 * bootstrap.
 */
package de.brilanix.pulsar;

import de.brilanix.pulsar.client.PulsarClient;
import de.brilanix.pulsar.event.EventHandler;
import de.brilanix.pulsar.event.Listener;
import de.brilanix.pulsar.event.packet.PacketReceiveEvent;
import de.brilanix.pulsar.internal.serialization.SerializationException;
import de.brilanix.pulsar.internal.serialization.SerializerCompiler;
import de.brilanix.pulsar.logging.NoOpPulsarLogger;
import de.brilanix.pulsar.packet.Packet;
import de.brilanix.pulsar.serialization.SerializationReader;
import de.brilanix.pulsar.serialization.SerializationWriter;
import de.brilanix.pulsar.serialization.SerializerRegistry;
import de.brilanix.pulsar.serialization.TypeSerializer;
import de.brilanix.pulsar.server.PulsarServer;

import org.junit.jupiter.api.Test;

import java.lang.reflect.RecordComponent;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SerializationTest {

	enum Color { RED, GREEN }

	/**
	 * A record that refers to its own type; the test sends a two-node chain ending in null.
	 */
	record Node(String name, Node next) {
	}

	/** Not a record: only its registered TypeSerializer can carry it. */
	static final class Tag {
		final Object[] values;

		Tag(Object... values) {
			this.values = values;
		}

		@Override
		public boolean equals(Object other) {
			// Deep equality, so the byte array at index 10 compares by content.
			return other instanceof Tag tag && Arrays.deepEquals(values, tag.values);
		}

		@Override
		public int hashCode() {
			return Arrays.deepHashCode(values);
		}
	}

	/**
	 * Writes the eleven values in index order and reads them back in that order. The casts assume
	 * a Tag built with exactly these types at these positions.
	 */
	static final TypeSerializer<Tag> TAGS = new TypeSerializer<>() {
		@Override
		public void write(SerializationWriter writer, Tag tag) {
			Object[] v = tag.values;
			writer.writeBoolean((Boolean) v[0]);
			writer.writeByte((Byte) v[1]);
			writer.writeShort((Short) v[2]);
			writer.writeInt((Integer) v[3]);
			writer.writeLong((Long) v[4]);
			writer.writeFloat((Float) v[5]);
			writer.writeDouble((Double) v[6]);
			writer.writeChar((Character) v[7]);
			writer.writeString((String) v[8]);
			writer.writeUuid((UUID) v[9]);
			writer.writeBytes((byte[]) v[10]);
		}

		@Override
		public Tag read(SerializationReader reader) {
			// Java evaluates constructor arguments left to right, so the reads happen in the order
			// the writer wrote them.
			return new Tag(reader.readBoolean(), reader.readByte(), reader.readShort(), reader.readInt(), reader.readLong(),
				reader.readFloat(), reader.readDouble(), reader.readChar(), reader.readString(), reader.readUuid(), reader.readBytes());
		}
	};

	/**
	 * Includes a null boxed value, an empty Optional, non-ASCII text, a map of lists, primitive
	 * and object arrays (one element null), a recursive record and a custom-codec type.
	 */
	record Everything(int number, long big, double ratio, boolean flag, char letter, Integer boxed, Integer missing,
	                  String text, UUID id, byte[] bytes, Color color, Optional<String> present, Optional<String> absent,
	                  List<String> list, Set<Integer> set, Map<String, List<Long>> map, int[] ints, String[] names,
	                  Node node, Tag tag) implements Packet {
	}

	record NotRegistered() implements Packet {
	}

	/**
	 * Object has no codec, so bootstrap fails and names the type in its message.
	 */
	record Unsupported(Object anything) implements Packet {
	}

	/**
	 * Holds itself through a List next to an Object, so compiling it fails; the test then checks
	 * that the List<Tree> component type was not left supported.
	 */
	record Tree(List<Tree> children, Object anything) {
	}

	/**
	 * A raw List gives no element type, and bootstrap rejects it as missing generic information.
	 */
	record RawList(@SuppressWarnings("rawtypes") List values) implements Packet {
	}

	static final class Receiver implements Listener {
		final BlockingQueue<Everything> received = new LinkedBlockingQueue<>();

		@EventHandler
		public void on(PacketReceiveEvent<Everything> event) {
			received.add(event.packet());
		}
	}

	@Test
	void everySupportedShapeSurvivesTheWire() throws Exception {
		Receiver receiver = new Receiver();
		// Both sides register the Tag codec. The client also registers Everything, while the
		// server gets it only from the Receiver's handler parameter.
		PulsarServer server = Loopback.server().serializer(Tag.class, TAGS).listener(receiver).start();
		PulsarClient client = Loopback.client(server).serializer(Tag.class, TAGS).packet(Everything.class).connect();
		Everything sent = new Everything(-7, Long.MAX_VALUE, 0.25, true, 'ß', 42, null,
			"grüße", UUID.randomUUID(), new byte[] {1, 2, 3}, Color.GREEN, Optional.of("here"), Optional.empty(),
			List.of("a", "b"), Set.of(1, 2, 3), Map.of("k", List.of(1L, 2L)), new int[] {4, 5}, new String[] {"x", null},
			new Node("head", new Node("tail", null)),
			new Tag(true, (byte) -1, (short) 300, 70_000, -5L, 1.5F, -2.25, 'λ', "tag", UUID.randomUUID(), new byte[] {9}));
		client.send(sent);
		// Components are compared as arrays so that array-valued components compare by content; a
		// record's own equals would compare them by reference.
		assertArrayEquals(components(sent), components(Loopback.poll(receiver.received)));

		// A packet type the client never registered throws on the sending client.
		IllegalStateException unregistered = assertThrows(IllegalStateException.class, () -> client.send(new NotRegistered()));
		assertTrue(unregistered.getMessage().contains("not registered"), unregistered.getMessage());
		client.close();
		server.close();
	}

	@Test
	void unsupportedTypesAreRejectedAtBootstrap() {
		SerializationException unsupported = assertThrows(SerializationException.class,
			() -> Loopback.server().packet(Unsupported.class).start());
		assertTrue(unsupported.getMessage().contains("Unsupported type: java.lang.Object"), unsupported.getMessage());
		SerializationException raw = assertThrows(SerializationException.class,
			() -> Loopback.server().packet(RawList.class).start());
		assertTrue(raw.getMessage().contains("Generic type information"), raw.getMessage());

		// A standalone compiler with an empty registry and a logger that discards output.
		SerializerCompiler compiler = new SerializerCompiler(new SerializerRegistry(), NoOpPulsarLogger.INSTANCE);
		assertThrows(SerializationException.class, () -> compiler.compile(Tree.class));
		assertFalse(compiler.freeze().supports(Tree.class.getRecordComponents()[0].getGenericType()));
	}

	/**
	 * Reads each record component through its accessor, in declaration order.
	 */
	private static Object[] components(Record record) throws ReflectiveOperationException {
		RecordComponent[] components = record.getClass().getRecordComponents();
		Object[] values = new Object[components.length];
		for (int i = 0; i < components.length; i++) {
			values[i] = components[i].getAccessor().invoke(record);
		}
		return values;
	}
}
