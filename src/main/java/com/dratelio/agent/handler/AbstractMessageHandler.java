/*
 * Routes one client request either to the server or to a local offline fallback, and leaves the
 * per-type work to subclasses through processOnline and processOffline. handleMessage first looks
 * up the agent's local session for the request. It may bring an offline session back online by
 * starting a server session through ReSender, and it swaps the local session GUID for the server
 * one before sending. After the server call it swaps the local GUID back and picks exactly one of
 * the two abstract methods from the resulting state. The protected helpers build bad and OK
 * replies that echo the request's schema version, session GUID and transaction GUID.
 */
package com.dratelio.agent.handler;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.files.OutboxIndexReadWrite;
import com.dratelio.laptopagent.message.MessageService;
import com.dratelio.laptopagent.resender.ReSender;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.usersession.AgentStatus;
import com.dratelio.laptopagent.usersession.UserSession;
import com.dratelio.laptopagent.util.UtilityFunctions;
import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.dratelio.laptopagent.xml.usersession.SessionInfo;

import org.apache.log4j.Logger;

public abstract class AbstractMessageHandler implements MessageHandler {

    private static Logger logger = Utility.getLogger(AbstractMessageHandler.class);
    
    /**
     * One MessageService per handler instance. MessageHandlerFactory builds a new handler for
     * every call, so this service is not shared between requests.
     */
    private MessageService messageService = new MessageService();

    /**
     * Only ONLINE leads to processOnline. UNKNOW (server reported connected but no reply came
     * back) and OFFLINE both fall through to processOffline in the switch below.
     */
    private static final short SESSION_STATE_ONLINE = 0;
    private static final short SESSION_STATE_UNKNOW = 1;
    private static final short SESSION_STATE_OFFLINE = 2;
   
    @Override
    public IXMLMessage handleMessage(XMLMessage xmlMessage) {
        logger.debug("xmlMessage = " + xmlMessage);
        logger.debug("xmlMessage.getHeaderResponse = " + xmlMessage.getHeaderResponse());
        String serialNumber = UtilityFunctions.getDeviceSerialNumber(xmlMessage);
        logger.debug("serialNumber = " + serialNumber);
        UserSession us = EntityFactory.getSession();
        SessionInfo sInfo = null;
        // Messages replayed on the thread named ReSender never get a SessionInfo. For them sInfo
        // stays null and none of the session swapping below applies.
        if (!"ReSender".equals(Thread.currentThread().getName())) {
            if (xmlMessage.getSessionGuid() != null) {
                sInfo = us.getSessionInfo(xmlMessage.getSessionGuid());
            }
        }
        // Session promotion runs only when the server is connected, on ordinary request threads,
        // and never for createsession or opensession requests.
        if (AgentStatus.getServerStatus().equals(AgentStatus.Server.connected.toString()) 
                && !"ReSender".equals(Thread.currentThread().getName()) 
                && !"ConnectionChecker".equals(Thread.currentThread().getName())
                && !xmlMessage.getHeaderRequest().getType().equals("createsession")) {
            if (!xmlMessage.getHeaderRequest().getType().equals("opensession")) {
                if (sInfo != null) {
                    if (sInfo.getType() == SessionInfo.OFFLINE) {
                        // An offline session is switched back online only when the outbox index
                        // holds nothing queued for it. Otherwise it stays offline and the request
                        // is answered by processOffline below.
                        if (isEmptySession(xmlMessage.getSessionGuid())) {
                            sInfo.setType(SessionInfo.ONLINE);
                            // A server session is started only when no online ID is stored yet.
                            // Login requests use startNewSessionWithoutLogin and all others use
                            // startNewSession, and whatever ID comes back is stored.
                            if (sInfo.getOnlineSessionID() == null) {
                                ReSender rs = new ReSender();
                                String sid = null;
                                if (xmlMessage.getHeaderRequest().getType().equals("login")) {
                                    sid = rs.startNewSessionWithoutLogin(xmlMessage);
                                } else {
                                    sid = rs.startNewSession(xmlMessage);
                                }
                                sInfo.setOnlineSessionID(sid);
                            }
                        } else {
                            logger.debug("session is not empty, sessionID:" + xmlMessage.getSessionGuid());
                        }
                    }
                    // Rewrites the outgoing GUID to the server-side ID. Example: local ID L is
                    // mapped to online ID O, so the message is sent with O, and after the reply
                    // both request and response are set back to L.
                    if (sInfo.getOnlineSessionID() != null) {
                        if (sInfo.getType() == SessionInfo.ONLINE) {
                            xmlMessage.setSessionGuid(sInfo.getOnlineSessionID());
                        }
                    }
                }
            }
        }
        
        String requestType = xmlMessage.getHeaderRequest().getType();
        logger.debug("requestType = " + requestType);
        IXMLMessage response = null;
        short flag = SESSION_STATE_UNKNOW;
        // An offline session never contacts the server here. The server is tried only for ReSender
        // replays, online sessions, or a createsession request that has no session.
        if (sInfo != null && sInfo.getType() == SessionInfo.OFFLINE) {
            flag = SESSION_STATE_OFFLINE;
        } else {
            if ("ReSender".equals(Thread.currentThread().getName()) 
                    || (sInfo != null && sInfo.getType() == SessionInfo.ONLINE) 
                    || (sInfo == null && xmlMessage.getHeaderRequest().getType().equals("createsession"))) {
                if (AgentStatus.getServerStatus().equals(AgentStatus.Server.connected.toString())) {
                    response = messageService.sendMessageToServer(xmlMessage);
                    // Restores the local session ID on both request and response, so processOnline
                    // and the client work with the agent's ID rather than the server's.
                    if (response != null) {
                        flag = SESSION_STATE_ONLINE;
                        if (sInfo != null) {
                            if (sInfo.getOnlineSessionID() != null) {
                                if (sInfo.getType() == SessionInfo.ONLINE) {
                                    response.setSessionGuid(sInfo.getSessionID());
                                    xmlMessage.setSessionGuid(sInfo.getSessionID());
                                }
                            }
                        }
                    } else {
                        // The server was reported connected but returned nothing, so the flag
                        // becomes UNKNOW and the request is answered offline, still with the local
                        // session ID restored.
                        flag = SESSION_STATE_UNKNOW;
                        if (sInfo != null && sInfo.getOnlineSessionID() != null && sInfo.getType() == SessionInfo.ONLINE) {
                            xmlMessage.setSessionGuid(sInfo.getSessionID());
                        }
                    }
                } else {
                    // Server not connected: the session is marked offline, so the next request
                    // goes straight to the offline branch. ReSender replays leave the session type
                    // untouched.
                    if (sInfo != null) {
                        if (!"ReSender".equals(Thread.currentThread().getName())) {
                            sInfo.setType(SessionInfo.OFFLINE);
                        }
                    }
                    flag = SESSION_STATE_OFFLINE;
                }
            } else {
                flag = SESSION_STATE_OFFLINE;
            }
        }
        logger.debug("flag = " + flag);
        // Only the online branch receives the server reply. processOffline gets none and must
        // answer from local data.
        switch (flag) {
        case SESSION_STATE_ONLINE:
            response = this.processOnline(xmlMessage, sInfo, serialNumber, requestType, response);
            break;
        case SESSION_STATE_OFFLINE:
        case SESSION_STATE_UNKNOW:
        default:
            response = this.processOffline(xmlMessage, sInfo, serialNumber, requestType);
            break;
        }
        logger.debug("response = " + response);
        return response;
    }
    
    /**
     * True when the outbox index reports no queued messages for this session ID. The check is
     * delegated entirely to OutboxIndexReadWrite.
     */
    private boolean isEmptySession(String sessionID) {
        OutboxIndexReadWrite oi = EntityFactory.getOutboxRW();
        return oi.checkSessionInOutboxEmpty(sessionID);
    }
    
    /**
     * process this online call
     * 
     * @param requestToServer
     * @param sInfo
     * @param serialNumber
     * @param requestType
     * @param responseFromServer
     * @return XMLMessage - response
     */
    public abstract XMLMessage processOnline(IXMLMessage requestToServer, SessionInfo sInfo, 
            String serialNumber, String requestType, IXMLMessage responseFromServer);

    /**
     * process the off call if we have local file parse it and send response. otherwise send back bad response set
     * BAD in header and reason in body
     * @param clientRequest
     * @param sInfo
     * @param serialNumber
     * @param requestType
     * @return
     */
    public abstract XMLMessage processOffline(IXMLMessage clientRequest, SessionInfo sInfo, String serialNumber,
            String requestType);

    /**
     * Get the xactionId from the message
     * @return String 
     */
    protected String getXActionGuid(IXMLMessage xmlMessage) {
        // Prefers the request header's transaction GUID, falls back to the response header's, and
        // returns null when the message has neither header.
        String xActionGuid = null;

        if (xmlMessage.getHeaderRequest() != null) {
            xActionGuid = xmlMessage.getHeaderRequest().getXactionGuid();
        } else if (xmlMessage.getHeaderResponse() != null) {
            // this is a response message, get the transaction Guid
            xActionGuid = xmlMessage.getHeaderResponse().getXactionGuid();
        }

        return xActionGuid;
    }

    /**
     * Creates a bad response with a reason
     * @param statMessage - the original request for stat.
     * @param reason - The reason for a bad response
     * @return XMLMessage - a bad response with reason
     */
    protected XMLMessage createBadResponse(IXMLMessage statMessage, String reason) {
        // Both the bad status value and the reason element name come from string properties; only
        // the reason text is supplied by the caller.
        String xActionGuid = getXActionGuid(statMessage);

        // Create a new response, which is bad
        XMLMessage response = 
            UtilityFunctions.createResponse ( statMessage.getSchemaVersion(),
                                              statMessage.getSessionGuid(),
                                              EntityFactory.getStringProperties().getBad(),
                                              xActionGuid,
                                              EntityFactory.getStringProperties().getReason(), 
                                              reason );
        return response;
    }
    
    /**
     * Creates an OK response
     * 
     * @return the OK response
     */
    protected XMLMessage createSuccessResponse(IXMLMessage statMessage) {
        // Echoes the same schema version, session GUID and transaction GUID as createBadResponse,
        // but with the OK status and no reason element.
        String xActionGuid = getXActionGuid(statMessage);

        // Create a new response, which is OK
        XMLMessage response = 
            UtilityFunctions.createResponse (statMessage.getSchemaVersion(),
                                             statMessage.getSessionGuid(),
                                             EntityFactory.getStringProperties().getOk(),
                                             xActionGuid,
                                             null, null ); 
        
        return response;
    }

}
