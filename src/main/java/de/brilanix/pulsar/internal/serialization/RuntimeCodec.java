/*
 * Contract for a compiled codec: write one value to a ByteBuf, read one back.
 */
package de.brilanix.pulsar.internal.serialization;

import io.netty.buffer.ByteBuf;

interface RuntimeCodec {
    void write(ByteBuf buffer, Object value);

    Object read(ByteBuf buffer);
}
