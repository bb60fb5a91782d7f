/*
 * Builds each new socket channel's pipeline: length-prefix framing in both directions, then a
 * fresh inbound handler bound to the endpoint.
 */
package de.brilanix.pulsar.internal.netty;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

public final class PulsarChannelInitializer extends ChannelInitializer<SocketChannel> {
    private final InternalEndpoint endpoint;

    public PulsarChannelInitializer(InternalEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    @Override
    protected void initChannel(SocketChannel channel) {
        ChannelPipeline pipeline = channel.pipeline();
        // Accepts lengths up to MAX_FRAME_SIZE from a 4-byte prefix at offset 0 and strips those 4
        // bytes, so the handler sees only the header and body.
        pipeline.addLast("pulsar-frame-decoder",
                new LengthFieldBasedFrameDecoder(ProtocolWriter.MAX_FRAME_SIZE, 0, 4, 0, 4));
        pipeline.addLast("pulsar-frame-encoder", new LengthFieldPrepender(4));
        pipeline.addLast("pulsar-handler", new PulsarInboundHandler(endpoint));
    }
}
