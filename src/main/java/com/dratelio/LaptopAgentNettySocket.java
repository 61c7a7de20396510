/*
 * Serves one device tool connection over Netty 3 and turns each received text frame into one reply
 * on the same channel. On connect and close the channel is added to or removed from the registry
 * kept by LaptopAgent. Each frame is parsed into an XMLMessage and copied to the MIM service.
 * processMessage then routes it by type to AgentAPI, MessageService or MessageDispatcher, and the
 * reply is marshalled back to text and written. Any exception raised while handling a frame is
 * logged and the connection is closed.
 */
package com.dratelio;

import com.dratelio.agent.handler.MessageDispatcher;
import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.agent.AgentUpdate;
import com.dratelio.laptopagent.message.MessageService;
import com.dratelio.laptopagent.service.AgentAPI;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.service.LaptopAgentFactory;
import com.dratelio.laptopagent.util.properties.StringProperties;
import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.XMLGetHeaderMessage;
import com.dratelio.laptopagent.xml.XMLHeaderMessageProcesser;
import com.dratelio.laptopagent.xml.XMLMessage;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * Handler of one device tool connection: each frame is one message, answered with one message.
 */
public class LaptopAgentNettySocket extends SimpleChannelUpstreamHandler {

    private static Logger logger = Utility.getLogger(LaptopAgentNettySocket.class);

    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
        // Every open connection is registered here, so LaptopAgent can reach all device tools that
        // are connected.
        LaptopAgent.addChannel(e.getChannel());
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
        // Also runs after exceptionCaught closes the channel, so a failed connection leaves the
        // registry too.
        LaptopAgent.removeChannel(e.getChannel());
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        // The cast requires an upstream decoder that yields String frames; any other type throws
        // ClassCastException, which reaches exceptionCaught. The text is turned back into UTF-8
        // bytes because the processor parses from a stream.
        XMLMessage request = EntityFactory.getMessageProcesser().parseMessage(
                new ByteArrayInputStream(((String) e.getMessage()).getBytes(StandardCharsets.UTF_8)));
        // Each message a device tool sends is handed to the MIM service (AGENT.ENABLE.MIM).
        AgentUpdate.logMessageToMIM(request);
        IXMLMessage response = processMessage(request);
        // Get-header replies have their own JAXB root class and need XMLHeaderMessageProcesser;
        // every other non-null reply is cast to XMLMessage. A null reply writes nothing, so the
        // tool receives no answer.
        if (response instanceof XMLGetHeaderMessage) {
            e.getChannel().write(XMLHeaderMessageProcesser.marshallToString((XMLGetHeaderMessage) response));
        } else if (response != null) {
            e.getChannel().write(EntityFactory.getMessageProcesser().marshallToString((XMLMessage) response));
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        logger.error("Error in message processing", e.getCause());
        // Closing drops the connection rather than replying, so one bad frame ends the session for
        // that tool.
        e.getChannel().close();
    }

    /**
     * Routes a message by its request type to the agent API or the message dispatcher.
     * @param message the request
     * @return the reply
     * @throws Exception an error of the job
     */
    public static IXMLMessage processMessage(XMLMessage message) throws Exception {
        StringProperties strings = EntityFactory.getStringProperties();
        AgentAPI api = LaptopAgentFactory.getAgentAPI(null);
        // A device update comes in as a message with only a response header, so it is matched on
        // the response type before the request type is read; such a message has no request type to
        // match.
        if (message.getHeaderRequest() == null && message.getHeaderResponse() != null
                && strings.getDeviceupdate().equals(message.getHeaderResponse().getType())) {
            return api.deviceUpdate(message);
        }
        // With no request header the type is null; every literal comparison below is then false
        // and the message falls through to the dispatcher.
        String type = message.getHeaderRequest() == null ? null : message.getHeaderRequest().getType();
        // The first eight types come from StringProperties and the rest are literals. All
        // comparisons are case-sensitive, so "auditlog" would not match "AuditLog".
        if (strings.getCreatesession().equals(type)) {
            return api.createSession(message);
        } else if (strings.getOpensession().equals(type)) {
            return api.openSession(message);
        } else if (strings.getClosesession().equals(type)) {
            return api.closeSession(message);
        } else if (strings.getLogin().equals(type)) {
            return api.loginSession(message);
        } else if (strings.getLogoff().equals(type)) {
            return api.logoffSession(message);
        } else if (strings.getPostnotification().equals(type)) {
            return api.postNotification(message);
        } else if (strings.getChangePassword().equals(type)) {
            return api.changePassword(message);
        } else if (strings.getNamedConfigMsgType().equals(type)) {
            return api.getNamedConfiguration(message);
        } else if ("createdevice".equals(type)) {
            return api.createDevice(message);
        } else if ("deletedevice".equals(type)) {
            return api.deleteDevice(message);
        } else if ("getheaders".equals(type)) {
            return api.getHeaders(message);
        } else if ("getnotification".equals(type)) {
            return api.getNotification(message);
        } else if ("deletenotification".equals(type)) {
            return api.deleteNotification(message);
        } else if ("undeletenotification".equals(type)) {
            return api.undeleteNotification(message);
        } else if ("updatenotification".equals(type)) {
            return api.updateNotification(message);
        } else if ("expunge".equals(type)) {
            return api.expungeNotification(message);
        } else if ("getstatus".equals(type)) {
            return api.getStatus(message);
        } else if ("disconnectagent".equals(type)) {
            return api.disconnectAgent(message);
        } else if ("forgotpassword".equals(type)) {
            return api.forgotUserPassword(message);
        } else if ("prepsteps".equals(type)) {
            return api.prepstepsDownloading(message);
        } else if ("registerurl".equals(type)) {
            return api.getRegisterURL(message);
        } else if ("snreprogramlog".equals(type)) {
            return api.snReprogramLog(message);
        } else if ("clientupgrade".equals(type) || "AuditLog".equals(type)) {
            // the agent's own audits, replayed from the outbox by the ReSender
            return new MessageService().storeMessage(message);
        }
        // statdevice, getsysconfigs and any unknown type: the dispatcher answers bad request
        // where no handler takes the type.
        return MessageDispatcher.processMessage(message);
    }
}
