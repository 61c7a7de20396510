/*
 * Answers getsysconfigs requests and saves each good server reply to a local file, so the request
 * can still be answered while offline. Both the online write and the offline read ask
 * NamedConfigService for the file name derived from the request. When nothing usable is stored,
 * the offline path answers with a bad response instead of failing.
 */
package com.dratelio.agent.handler.common;

import com.dratelio.agent.handler.AbstractMessageHandler;
import com.dratelio.agent.handler.MessageMap;
import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.service.NamedConfigService;
import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.dratelio.laptopagent.xml.usersession.SessionInfo;
import com.dratelio.model.configuration.NamedConfigurationMessageParser;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * This handler is to handle the request getsysconfigs.
 * 
 */
@MessageMap(type = "getsysconfigs")
public class GetNamedConfigurationHandler extends AbstractMessageHandler {

    private static final Logger LOGGER = Utility.getLogger(GetNamedConfigurationHandler.class);

    private NamedConfigService namedConfigService = NamedConfigService.getInstance();

    @Override
    public XMLMessage processOffline(IXMLMessage requestFromClient,
                                     SessionInfo sInfo,
                                     String serialNumber,
                                     String requestType) {

        // No stored file for this request: the client gets a bad response rather than an error.
        String fileName = namedConfigService.getLocalStoreFile(requestFromClient);
        File file = new File(fileName);
        if (!file.exists()) {
            LOGGER.error("The local storage file " + fileName + " doesn't exist.");
            return createBadResponse(requestFromClient, "Couldn't get device configuration.");
        }

        // read the response message from local storage and send it back to the client
        XMLMessage cachedResponse = NamedConfigurationMessageParser.unmarshall(file);
        // A file that exists but does not unmarshal into a message gets the same bad response.
        if (cachedResponse == null) {
            LOGGER.error("The local storage file " + fileName + " doesn't have any valid response message.");
            return createBadResponse(requestFromClient, "Couldn't get device configuration.");
        }
        // The stored reply is given the current request's session GUID, replacing whatever GUID
        // was saved with it.
        cachedResponse.setSessionGuid(requestFromClient.getSessionGuid());
        return cachedResponse;
    }

    @Override
    public XMLMessage processOnline(IXMLMessage requestFromClient,
                                    SessionInfo sInfo,
                                    String serialNumber,
                                    String requestType,
                                    IXMLMessage responseFromServer) {

        // Bad server replies are relayed unchanged and never written, so a failed request cannot
        // overwrite a stored configuration.
        if (responseFromServer != null) {
            // If this is a bad response, relay this back to the client
            if ("bad".equals(responseFromServer.getHeaderResponse().getType())) {
                // Send the bad response with the reason back to the Client
                return (XMLMessage) responseFromServer;
            }

            // write the response message into local storage
            String fileName = namedConfigService.getLocalStoreFile(requestFromClient);
            NamedConfigurationMessageParser.writeDeviceConfigurationEncrypted(fileName, (XMLMessage) responseFromServer);
        }

        return (XMLMessage) responseFromServer;
    }

}
