/*
 * Reads the values a TypeSerializer asks for from a Netty ByteBuf, moving its reader index
 * forward, in the widths BinarySerializationWriter uses to write them. Strings and byte arrays go
 * through SerializerCompiler's shared helpers. A UUID comes back as two longs.
 */
package de.brilanix.pulsar.internal.serialization;

import de.brilanix.pulsar.serialization.SerializationReader;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

final class BinarySerializationReader implements SerializationReader {
    private final ByteBuf buffer;

    BinarySerializationReader(ByteBuf buffer) {
        this.buffer = buffer;
    }

    @Override
    public boolean readBoolean() {
        return buffer.readBoolean();
    }

    @Override
    public byte readByte() {
        return buffer.readByte();
    }

    @Override
    public short readShort() {
        return buffer.readShort();
    }

    @Override
    public int readInt() {
        return buffer.readInt();
    }

    @Override
    public long readLong() {
        return buffer.readLong();
    }

    @Override
    public float readFloat() {
        return buffer.readFloat();
    }

    @Override
    public double readDouble() {
        return buffer.readDouble();
    }

    @Override
    public char readChar() {
        return buffer.readChar();
    }

    @Override
    public String readString() {
        return SerializerCompiler.readString(buffer);
    }

    @Override
    public UUID readUuid() {
        // Java evaluates arguments left to right, so the first long read becomes the most
        // significant bits, the order writeUuid writes them in.
        return new UUID(buffer.readLong(), buffer.readLong());
    }

    @Override
    public byte[] readBytes() {
        return SerializerCompiler.readBytes(buffer);
    }
}
