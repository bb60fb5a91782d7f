/*
 * Writes values of one type to a SerializationWriter and reads them back from a
 * SerializationReader.
 */
package de.brilanix.pulsar.serialization;

public interface TypeSerializer<T> {

	void write(SerializationWriter writer, T value);

	T read(SerializationReader reader);
}
