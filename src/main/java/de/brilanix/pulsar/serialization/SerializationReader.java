/*
 * The read side of a TypeSerializer; its calls must mirror the writer's calls in type and order.
 */
package de.brilanix.pulsar.serialization;

import java.util.UUID;

public interface SerializationReader {

	boolean readBoolean();

	byte readByte();

	short readShort();

	int readInt();

	long readLong();

	float readFloat();

	double readDouble();

	char readChar();

	String readString();

	UUID readUuid();

	byte[] readBytes();
}
