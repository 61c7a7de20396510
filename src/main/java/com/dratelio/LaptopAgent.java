/*
 * Runs a Netty 3 TCP server on the port given by the AGENT.PORTNUMBER config property, giving each
 * accepted connection a pipeline from LaptopAgentPipelineFactory. start binds and records the
 * listening channel in a static channel group. addChannel and removeChannel let connection code
 * add or drop channels in the same group, so stop can close them all in one call. stop then
 * releases the bootstrap's thread pools. State moves from WAITING to STARTED to STOPPED; start and
 * stop don't check it, so callers must.
 */
package com.dratelio;

import com.dratelio.laptopagent.Utility;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

/**
 * 
 * AgentServer class
 */
public final class LaptopAgent {
    /**
     * enum defined for State of state.
     */
    public static enum AgentState {
        /**
         * Constant STOPPED.
         */
        STOPPED,
        /**
         * Constant STARTED.
         */
        STARTED,
        /**
         * Constant WAITING.
         */
        WAITING
    };

    /**
     * Volatile so that a thread polling getState sees a change made by the thread calling start or
     * stop.
     */
    private volatile AgentState state = AgentState.WAITING;

    /**
     * Static, so it is shared by every instance; stop on any instance closes every channel in it.
     */
    private static final ChannelGroup ALLCHANNALS = new DefaultChannelGroup("agent-server");
    /**
     * Read once at class initialisation; a missing or non-numeric property makes Integer.valueOf
     * throw and fails loading the class.
     */
    private static final int SOCKET_PORT_NUMEBR = Integer.valueOf(Utility.getConfigProperties().getProperty(
            "AGENT.PORTNUMBER"));

    private ServerBootstrap bootstrap;

    // Getting logger.
    private static Logger logger = Utility.getLogger(LaptopAgent.class);

    /**
     * stops the agent.
     * 
     * @throws IOException
     *             hiding io exception
     */
    public void stop() throws IOException {

        // Channels are closed and awaited before releaseExternalResources, which shuts down the
        // executors the channels run on.
        ChannelGroupFuture future = ALLCHANNALS.close();
        future.awaitUninterruptibly();
        // bootstrap is only assigned by start, so start must be called before stop.
        bootstrap.releaseExternalResources();
        state = AgentState.STOPPED;
    }

    /**
     * starts the service listener.
     * 
     * @throws IOException
     *             exception log
     */
    public void start() throws IOException {

        ChannelFactory factory = new NioServerSocketChannelFactory(Executors.newCachedThreadPool(),
                Executors.newCachedThreadPool());

        bootstrap = new ServerBootstrap(factory);

        bootstrap.setPipelineFactory(new LaptopAgentPipelineFactory());

        // The child. prefix applies these options to each accepted connection, not to the
        // listening socket.
        bootstrap.setOption("child.tcpNoDelay", Boolean.TRUE);
        bootstrap.setOption("child.keepAlive", Boolean.TRUE);

        // Binds on every local address at the configured port.
        Channel channel = bootstrap.bind(new InetSocketAddress(SOCKET_PORT_NUMEBR));
        ALLCHANNALS.add(channel);
        state = AgentState.STARTED;
    }

    /**
     * 
     * @param channel
     *            current channel
     */
    public static void addChannel(Channel channel) {
        logger.debug("Add channel: " + channel.getId());
        logger.debug("All channel size = " + ALLCHANNALS.size());
        ALLCHANNALS.add(channel);
        logger.debug("All channel size = " + ALLCHANNALS.size());
    }

    /**
     * 
     * @param channel
     *            current channel
     */
    public static void removeChannel(Channel channel) {
        logger.debug("Remove channel: " + channel.getId());
        logger.debug("All channel size = " + ALLCHANNALS.size());
        ALLCHANNALS.remove(channel);
        logger.debug("All channel size = " + ALLCHANNALS.size());
    }

    /**
     * 
     * @return state
     *            current state
     */
    public AgentState getState() {
        return state;
    }
}
