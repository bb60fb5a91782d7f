/*
 * Appends each value a TypeSerializer hands it to a Netty ByteBuf at its writer index. Primitives
 * use ByteBuf's fixed big-endian widths, and strings and byte arrays use SerializerCompiler's
 * helpers. BinarySerializationReader reads the same sequence back, so a serializer's write and
 * read must call matching methods in the same order.
 */
package de.brilanix.pulsar.internal.serialization;

import de.brilanix.pulsar.serialization.SerializationWriter;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

final class BinarySerializationWriter implements SerializationWriter {
    private final ByteBuf buffer;

    BinarySerializationWriter(ByteBuf buffer) {
        this.buffer = buffer;
    }

    @Override
    public void writeBoolean(boolean value) {
        buffer.writeBoolean(value);
    }

    @Override
    public void writeByte(byte value) {
        buffer.writeByte(value);
    }

    @Override
    public void writeShort(short value) {
        buffer.writeShort(value);
    }

    @Override
    public void writeInt(int value) {
        buffer.writeInt(value);
    }

    @Override
    public void writeLong(long value) {
        buffer.writeLong(value);
    }

    @Override
    public void writeFloat(float value) {
        buffer.writeFloat(value);
    }

    @Override
    public void writeDouble(double value) {
        buffer.writeDouble(value);
    }

    @Override
    public void writeChar(char value) {
        // Two bytes: one UTF-16 code unit.
        buffer.writeChar(value);
    }

    @Override
    public void writeString(String value) {
        SerializerCompiler.writeString(buffer, value);
    }

    @Override
    public void writeUuid(UUID value) {
        // Most significant half first, the order readUuid rebuilds it in.
        buffer.writeLong(value.getMostSignificantBits());
        buffer.writeLong(value.getLeastSignificantBits());
    }

    @Override
    public void writeBytes(byte[] value) {
        SerializerCompiler.writeBytes(buffer, value);
    }
}
