/*
 * Builds the pipeline Netty installs on each new connection. Inbound bytes are cut into frames at
 * a fixed end token, decoded as UTF-8 strings and passed to a new LaptopAgentNettySocket. Strings
 * written back are encoded as UTF-8.
 */
package com.dratelio;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.frame.DelimiterBasedFrameDecoder;
import org.jboss.netty.handler.codec.string.StringDecoder;
import org.jboss.netty.handler.codec.string.StringEncoder;
import org.jboss.netty.util.CharsetUtil;

/**
 * 
 * LaptopAgentPipeline factory.
 */
public class LaptopAgentPipelineFactory implements ChannelPipelineFactory {

    private static final String FRAMER = "Framer";
    private static final String DECODER = "Decoder";
    private static final String ENCODER = "Encoder";
    private static final String HANDLER = "Handler";
    /**
     * Maximum frame length in bytes; input exceeding it before the end token is found is rejected
     * by the decoder.
     */
    private static final int MAX_BUFFER = 1024000;
    private static final byte[] XML_END_TOKEN = new byte[] { 60, 47, 109, 101, 115, 115, 97, 103, 101, 62 };

   

    private static ChannelBuffer xmlEndBuffer = ChannelBuffers.wrappedBuffer(XML_END_TOKEN);

    /**
     * this function generates the pipeline
     * @throws Exception
     *            exception will be thrown
     * @return the built pipeline.
     */
    @Override
    public final ChannelPipeline getPipeline() throws Exception {

        ChannelPipeline pipeline = Channels.pipeline();

        // false keeps the end token in each frame, so the handler receives the message text
        // including its closing token.
        pipeline.addLast(FRAMER, new DelimiterBasedFrameDecoder(MAX_BUFFER, false, xmlEndBuffer));
        pipeline.addLast(DECODER, new StringDecoder(CharsetUtil.UTF_8));
        pipeline.addLast(ENCODER, new StringEncoder(CharsetUtil.UTF_8));
        // getPipeline runs once per connection, so each connection gets its own handler instance.
        pipeline.addLast(HANDLER, new LaptopAgentNettySocket());
        return pipeline;
    }
}
