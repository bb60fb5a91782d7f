/*
 * The write side handed to a TypeSerializer; each call appends one value, which a reader must
 * later request with the same type at the same position.
 */
package de.brilanix.pulsar.serialization;

import java.util.UUID;

public interface SerializationWriter {

	void writeBoolean(boolean value);

	void writeByte(byte value);

	void writeShort(short value);

	void writeInt(int value);

	void writeLong(long value);

	void writeFloat(float value);

	void writeDouble(double value);

	void writeChar(char value);

	void writeString(String value);

	void writeUuid(UUID value);

	void writeBytes(byte[] value);
}
