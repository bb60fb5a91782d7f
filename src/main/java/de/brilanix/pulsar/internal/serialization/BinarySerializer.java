/*
 * Looks up a prebuilt codec by exact Type and uses it to write a value into a Netty ByteBuf or
 * read one back. The codec table is copied once at construction and not changed afterwards, so
 * every call sees the same set of types. A type missing from the table fails with
 * SerializationException instead of being compiled on demand.
 */
package de.brilanix.pulsar.internal.serialization;

import io.netty.buffer.ByteBuf;

import java.lang.reflect.Type;
import java.util.Map;

public final class BinarySerializer {
    private final Map<Type, RuntimeCodec> codecs;

    BinarySerializer(Map<Type, RuntimeCodec> codecs) {
        this.codecs = Map.copyOf(codecs);
    }

    public void write(ByteBuf buffer, Type type, Object value) {
        requireCodec(type).write(buffer, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T read(ByteBuf buffer, Type type) {
        return (T) requireCodec(type).read(buffer);
    }

    public boolean supports(Type type) {
        return codecs.containsKey(type);
    }

    public int compiledTypes() {
        return codecs.size();
    }

    private RuntimeCodec requireCodec(Type type) {
        RuntimeCodec codec = codecs.get(type);
        if (codec != null) {
            return codec;
        }

        throw new SerializationException(
                "Type " + type.getTypeName() +
                        " was not compiled during Pulsar bootstrap. " +
                        "Register it with .serializable(...) before start/connect."
        );
    }
}
