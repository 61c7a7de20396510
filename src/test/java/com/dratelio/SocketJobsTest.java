package com.dratelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.XMLMessage;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The socket jobs, as the agent joins them: a parsed request through LaptopAgentNettySocket.
 */
public class SocketJobsTest {

    static IXMLMessage send(String type, String params) throws Exception {
        String xml = "<message schema_version=\"1\"><request type=\"" + type + "\" xaction_guid=\"x-1\">"
                + "<params>" + params + "</params></request></message>";
        XMLMessage request = EntityFactory.getMessageProcesser()
                .parseMessage(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return LaptopAgentNettySocket.processMessage(request);
    }

    @Test
    public void unknownAndEmptyTypesGetBadRequest() throws Exception {
        for (String type : new String[] {"nosuchtype", ""}) {
            IXMLMessage reply = send(type, "");
            assertEquals("bad", reply.getHeaderResponse().getType());
            assertEquals("x-1", reply.getHeaderResponse().getXactionGuid());
            assertEquals("bad request", reply.getHeaderResponse().getParams().getReason());
        }
    }

    @Test
    public void createSessionOfflineGivesLocalSession() throws Exception {
        IXMLMessage reply = send("createsession", "");
        assertEquals("ok", reply.getHeaderResponse().getType());
        assertNotNull(reply.getHeaderResponse().getParams().getSessionID());
    }
}
