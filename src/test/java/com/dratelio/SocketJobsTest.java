/*
 * Runs each socket job the way the agent dispatches it: a request is parsed from an XML string and
 * passed to LaptopAgentNettySocket.processMessage. Before each test the server status is set to
 * disconnected, so the jobs take their offline branches. Those branches work from the local login
 * cache, the outbox and cached device and configuration data. The helpers build on one another:
 * openSession calls createsession and then opensession, cachedUser seeds the login cache with a
 * server-style reply, and loggedIn combines the two into a ready session. Device requests carry a
 * random serial so that state left by earlier tests does not match. Shared registries changed by a
 * test are cleaned up in finally.
 */
package com.dratelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dratelio.agent.constant.PathConstant;
import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.agent.OfflineUpdateProvider;
import com.dratelio.laptopagent.download.DownloadModel;
import com.dratelio.laptopagent.message.MessageService;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.service.LaptopAgentFactory;
import com.dratelio.laptopagent.usersession.AgentStatus;
import com.dratelio.laptopagent.util.CryptoFunctions;
import com.dratelio.laptopagent.util.GlobalVariables;
import com.dratelio.laptopagent.xml.DeviceTypeConfig;
import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.dratelio.laptopagent.xml.XMLNotification;
import com.dratelio.laptopagent.xml.XMLParam;
import com.dratelio.laptopagent.xml.XMLParamComponent;
import com.dratelio.model.configuration.NamedConfigurationMessageParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.Test;

/**
 * The socket jobs, as the agent joins them: a parsed request through LaptopAgentNettySocket.
 * No server is reachable, so every job takes its offline branch.
 */
public class SocketJobsTest {

    /**
     * Same device-type GUID that OnlineJobsTest uses. It appears in device URIs and in pertinent
     * types.
     */
    static final String VENT = "11d4e9b8-9269-47e4-be60-2eda33d6630c";
    /**
     * The password that cachedUser stores, and that loggedIn and the password tests log in with.
     */
    static final String PASSWORD = "Secret-1";

    static XMLMessage parse(String xml) {
        return EntityFactory.getMessageProcesser()
                .parseMessage(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    static IXMLMessage send(String type, String params) throws Exception {
        // A request without a session, with params wrapped in a params element.
        return send(null, type, "<params>" + params + "</params>");
    }

    /** Sends a request of the session with the given inner XML of its request element. */
    static IXMLMessage send(String session, String type, String inner) throws Exception {
        String xml = "<message schema_version=\"1\"" + (session == null ? "" : " session_guid=\"" + session + "\"")
                + "><request type=\"" + type + "\" xaction_guid=\"x-1\">" + inner + "</request></message>";
        return LaptopAgentNettySocket.processMessage(parse(xml));
    }

    static String type(IXMLMessage reply) {
        return reply.getHeaderResponse().getType();
    }

    static String reason(IXMLMessage reply) {
        return reply.getHeaderResponse().getParams().getReason();
    }

    /** A new session, opened: createsession then opensession. */
    static String openSession() throws Exception {
        // The session ID comes from the createsession reply and is then opened with opensession. A
        // session from createsession alone is not open.
        String sid = send("createsession", "").getHeaderResponse().getParams().getSessionID();
        assertEquals("ok", type(send(sid, "opensession", "<params><sessionID>" + sid + "</sessionID></params>")));
        return sid;
    }

    /** A user in the login cache as an online login leaves it: trained on and allowed the ventilator. */
    static String cachedUser() throws Exception {
        return cachedUser("tech-" + UUID.randomUUID() + "@example.com", PASSWORD);
    }

    static String cachedUser(String user, String password) throws Exception {
        XMLParam param = new XMLParam();
        param.setUsername(user);
        param.setPassword(password);
        // The cache is filled the way an online login fills it: from an ok response whose
        // userlogin block gives the country, training and permission for the device type.
        EntityFactory.getSession().updateLoginCredential(param, parse("<message><response type=\"ok\"><userlogin>"
                + "<country>US</country><dratelio_user>No</dratelio_user><training><device_type>PB980_Ventilator</device_type></training>"
                + "<permissions><permissoin><device_type>PB980_Ventilator</device_type><user_access>1</user_access>"
                + "</permissoin></permissions></userlogin></response></message>"));
        return user;
    }

    static String login(String sid, String user, String password) throws Exception {
        // Returns only the reply type, "ok" or "bad", so tests can compare it directly.
        return type(send(sid, "login", "<params><username>" + user + "</username><password>" + password
                + "</password></params>"));
    }

    /** An opened session with a cached user logged in. */
    static String loggedIn() throws Exception {
        String sid = openSession();
        assertEquals("ok", login(sid, cachedUser(), PASSWORD));
        return sid;
    }

    static String uri(String serial) {
        return "<device_uri>{" + VENT + "}/{" + serial + "}</device_uri>";
    }

    static String serial() {
        // "SN" plus the first 8 characters of a random UUID, e.g. "SN1a2b3c4d".
        return "SN" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** A post notification of a ventilator with the given classification GUID. */
    static IXMLMessage post(String sid, String serial, String classification, String body) throws Exception {
        // classification is a raw GUID string, joined to VENT to form the pertinent type.
        return send(sid, "postnotification", "<params>" + uri(serial) + "<country>US</country></params>"
                + "<notification oid=\"n-1\"><header notification_type=\"request\" notification_action=\"post\">"
                + "<pertinent_type>" + VENT + "/" + classification + "</pertinent_type><pertinent_identifier>"
                + serial + "</pertinent_identifier></header><body>" + body + "</body></notification>");
    }

    static boolean queued(String sid) {
        // True when the outbox holds at least one entry for the session.
        return !EntityFactory.getOutboxRW().checkSessionInOutboxEmpty(sid);
    }

    @Before
    public void noServer() {
        // Set before every test, because another test class may have left the agent connected.
        AgentStatus.setServerStatus(AgentStatus.Server.disconnected);
    }

    @Test
    public void unknownEmptyAndMissingTypesGetBadRequest() throws Exception {
        for (String type : new String[] {"nosuchtype", ""}) {
            // Both an unknown type and an empty type get a bad reply that echoes the request's
            // xaction_guid.
            IXMLMessage reply = send(type, "");
            assertEquals("bad", reply.getHeaderResponse().getType());
            assertEquals("x-1", reply.getHeaderResponse().getXactionGuid());
            assertEquals("bad request", reply.getHeaderResponse().getParams().getReason());
        }
        // A request with no type attribute at all gets the same answer.
        IXMLMessage reply = LaptopAgentNettySocket.processMessage(
                parse("<message><request xaction_guid=\"x-4\"><params/></request></message>"));
        assertEquals("bad request", reason(reply));
        // no request header at all
        reply = LaptopAgentNettySocket.processMessage(parse("<message schema_version=\"1\"/>"));
        assertEquals("bad request", reason(reply));
    }

    @Test
    public void createSessionOfflineGivesLocalSession() throws Exception {
        IXMLMessage reply = send("createsession", "");
        assertEquals("ok", reply.getHeaderResponse().getType());
        assertNotNull(reply.getHeaderResponse().getParams().getSessionID());
    }

    @Test
    public void sessionsOpenAndCloseOnlyWhenKnown() throws Exception {
        String sid = openSession();
        IXMLMessage unknown = send(null, "opensession", "<params><sessionID>no-such-session</sessionID></params>");
        assertEquals("bad", type(unknown));
        assertEquals("Invalid session id", reason(unknown));
        assertEquals("ok", type(send(sid, "closesession", "<params/>")));
        // Closing a session the agent does not know is refused.
        assertEquals("bad", type(send("no-such-session", "closesession", "<params/>")));
    }

    @Test
    public void loginOfflineChecksTheLoginCache() throws Exception {
        String user = cachedUser();
        String sid = openSession();
        // A user who never logged in online is unknown offline.
        IXMLMessage unknown = send(sid, "login", "<params><username>nobody@example.com</username>"
                + "<password>x</password></params>");
        assertEquals("bad", type(unknown));
        assertEquals("Login Failed - User is not found in cache.", reason(unknown));
        // the failed login closed the session: it must be opened again
        assertEquals("bad", login(sid, user, PASSWORD));
        sid = openSession();
        // A cached user with the wrong password is refused, and the session is closed again.
        assertEquals("bad", login(sid, user, "wrong"));
        sid = openSession();
        IXMLMessage ok = send(sid, "login", "<params><username>" + user + "</username><password>" + PASSWORD
                + "</password></params>");
        assertEquals("ok", type(ok));
        assertEquals("US", ok.getHeaderResponse().getxmlUserLoginValue().getCountry());
        assertEquals("ok", type(send(sid, "logoff", "<params/>")));
        // After logoff, the session no longer passes the session check.
        assertFalse(EntityFactory.getSession().checkSession(parse("<message session_guid=\"" + sid + "\"/>")));
        // a later server reply without permissions, then one without training, clears them in the cache
        XMLParam param = new XMLParam();
        param.setUsername(user);
        param.setPassword(PASSWORD);
        String reply = "<message><response type=\"ok\"><userlogin><country>US</country><dratelio_user>No"
                + "</dratelio_user>%s</userlogin></response></message>";
        // The server reply carries training but no permissions, so the permissions stored in the
        // cache become null.
        EntityFactory.getSession().updateLoginCredential(param, parse(String.format(reply,
                "<training><device_type>PB980_Ventilator</device_type></training>")));
        assertNull(EntityFactory.getSession().getLoginInfo(user).getXMLUserPermission());
        EntityFactory.getSession().updateLoginCredential(param, parse(String.format(reply, "")));
        assertNull(EntityFactory.getSession().getLoginInfo(user).getusertraining());
    }

    @Test
    public void statusIsOfflineAndVersionFromSettings() throws Exception {
        XMLParam status = send("getstatus", "").getHeaderResponse().getParams();
        assertEquals("disconnected", status.getServerStatus());
        assertEquals("false", status.getServerAvailable());
        // The reported version comes straight from the AGENT.VERSION setting.
        assertEquals(Utility.getConfigProperties().getProperty("AGENT.VERSION"),
                LaptopAgentFactory.getAgentAPI(null).getVersion());
    }

    @Test
    public void disconnectAgentNeedsLogin() throws Exception {
        assertEquals("ok", type(send(loggedIn(), "disconnectagent", "<params/>")));
        // A session that is open but has no login is refused.
        assertEquals("Loggin Session Not available", reason(send(openSession(), "disconnectagent", "<params/>")));
        // opening a logged-in session again keeps its login
        String sid = loggedIn();
        assertEquals("ok", type(send(sid, "opensession", "<params><sessionID>" + sid + "</sessionID></params>")));
        assertEquals("ok", type(send(sid, "disconnectagent", "<params/>")));
    }

    @Test
    public void passwordsOffline() throws Exception {
        // the agent's own account is in no login cache yet, so no admin session can be had
        assertEquals("Login Failed", reason(send("forgotpassword", "<username>tech@example.com</username>")));
        // once it is, the request is queued for the ReSender
        cachedUser(EntityFactory.getStringProperties().getGwagentUser(),
                CryptoFunctions.decrypt(EntityFactory.getStringProperties().getGwagentPass()));
        IXMLMessage forgot = send("forgotpassword", "<username>tech@example.com</username>");
        assertEquals("ok", type(forgot));
        // The reply carries the admin session the request was queued under, and the outbox holds
        // entries for it.
        assertTrue(queued(forgot.getSessionGuid()));
        String sid = loggedIn();
        assertEquals("ok", type(send(sid, "changepassword", "<params><password>" + PASSWORD
                + "</password><newpassword>Secret-2</newpassword></params>")));
        // Changing the password needs the current password. Secret-2 is never stored because the
        // wrong old password fails first.
        assertEquals("old password is not correct", reason(send(sid, "changepassword",
                "<params><password>wrong</password><newpassword>Secret-2</newpassword></params>")));
    }

    @Test
    public void devicesAreCreatedOnceAndDeleted() throws Exception {
        String sid = loggedIn();
        String device = "<params>" + uri(serial()) + "<country>US</country></params>";
        assertEquals("ok", type(send(sid, "createdevice", device)));
        // Creating the same URI twice fails the second time.
        assertEquals("Device already exists", reason(send(sid, "createdevice", device)));
        assertEquals("ok", type(send(sid, "deletedevice", device)));
        // After deletion, a second delete no longer finds the device.
        assertEquals("Device not found", reason(send(sid, "deletedevice", device)));
        // Device jobs need a logged-in session, not just an open one.
        assertEquals("Loggin Session Not available", reason(send(openSession(), "createdevice", device)));
    }

    @Test
    public void statDeviceAnswersFromDeviceInfo() throws Exception {
        String sid = loggedIn();
        String serial = serial();
        String stat = "<params>" + uri(serial) + "<format>software</format></params>";
        // Before createdevice, the device is not found.
        assertEquals("Device not found", reason(send(sid, "statdevice", stat)));
        assertEquals("ok", type(send(sid, "createdevice", "<params>" + uri(serial) + "<country>US</country></params>")));
        IXMLMessage reply = send(sid, "statdevice", stat);
        // A found device gets a reply whose type is "statdevice" rather than "ok".
        assertEquals("statdevice", type(reply));
        assertEquals("US", reply.getHeaderResponse().getParams().getCountry());
        assertEquals(serial, reply.getHeaderResponse().getXmlNotification().get(0).getHeader().getPertinentIdentifier());
    }

    @Test
    public void postNotificationsOffline() throws Exception {
        String sid = loggedIn();
        String serial = serial();
        String software = "<components><component type=\"software\"><name>BD_CPU</name><revision>4.1.0</revision>"
                + "<part_number>4-076000-00</part_number><status>installed</status></component></components>";
        assertEquals("ok", type(send(sid, "createdevice", "<params>" + uri(serial) + "<country>US</country></params>")));
        // DEVICE_INFO
        assertEquals("ok", type(post(sid, serial, "16d4cc3a-625a-40ce-af43-5cc8cd6985e0", software)));
        // DEVICE_STAT
        IXMLMessage stat = post(sid, serial, "aad3bd85-f47e-49d2-85c4-b3b8fdbe9eba", "");
        assertEquals("postnotification", type(stat));
        // The stat reply reflects the software the DEVICE_INFO post just stored.
        assertEquals("BD_CPU", stat.getHeaderResponse().getXmlNotification().get(0).getBody()
                .getXMLParamSoftwareList().get(0).getComponentName());
        // the DEVICE_INFO post made the device accessible, and the stored device reads so
        assertTrue(stat.getHeaderResponse().getXmlNotification().get(0).getBody().isAccessible());
        // SYSTEMWIDE_NOTIFICATION: queued in the outbox, no reply
        String other = loggedIn();
        // A second logged-in session keeps this outbox check apart from entries queued under sid.
        assertNull(post(other, serial, "887cef1b-3a3e-4ea6-9bd7-84ce51caea74", ""));
        assertTrue(queued(other));
        // APPLICATION_CLIENT_INFO
        assertEquals("agent is running in disconnected mode.",
                reason(post(sid, serial, "93517cdc-6e15-41d5-83e1-78c5f9456782", software)));
        // the server's reply to it without notifications offers no client update
        IXMLMessage noUpdate = new MessageService().processClientSoftwareUpdates(parse("<message schema_version=\"1\" "
                + "session_guid=\"s\"><response type=\"ok\" xaction_guid=\"x\"><notifications/></response></message>"));
        assertEquals("bad", type(noUpdate));
        assertEquals("No Software Updates Found", reason(noUpdate));
        // DEVICE_RAW_LOG: the log file must exist; the upload is queued
        String log = "<logs><log name=\"LogFile.xml\"><uri_inc>%s</uri_inc></log></logs>";
        assertEquals("Log File Not Found", reason(post(sid, serial, "d0e09729-e19e-4381-b4d7-7798bf045248",
                String.format(log, new File("no-such-log.xml").getAbsolutePath()))));
        // Created in the working directory, so the queued upload refers to a file that exists.
        File logFile = File.createTempFile("raw", ".log", new File("."));
        logFile.deleteOnExit();
        String third = loggedIn();
        // The Date object is kept, so assertSame can show that no new time was stored.
        Date synced = AgentStatus.getLastUpdate();
        assertEquals("ok", type(post(third, serial, "d0e09729-e19e-4381-b4d7-7798bf045248",
                String.format(log, logFile.getAbsolutePath()))));
        assertTrue(queued(third));
        // a queued upload is no synchronization
        assertSame(synced, AgentStatus.getLastUpdate());
    }

    @Test
    public void namedConfigurationsOfflineComeFromTheirCache() throws Exception {
        String sid = loggedIn();
        // A random device type, so no cached configuration from an earlier run exists.
        String deviceType = "cfg-" + UUID.randomUUID();
        String device = "<params><device_uri>{" + deviceType + "}/{SN1}</device_uri></params>";
        assertEquals("Loggin Session Not available", reason(send(openSession(), "namedconfig", device)));
        assertEquals("Couldn't get device configuration.", reason(send(sid, "namedconfig", device)));
        assertEquals("Couldn't get device configuration.", reason(send(sid, "getsysconfigs", device)));
        // a reply the server gave earlier, cached as the agent caches it
        File cache = new File(PathConstant.NAMED_CONFIG_PATH + deviceType + ".xml");
        cache.getParentFile().mkdirs();
        cache.deleteOnExit();
        // Written encrypted, which is how the agent reads the cache.
        NamedConfigurationMessageParser.writeDeviceConfigurationEncrypted(cache.getPath(), parse("<message "
                + "session_guid=\"earlier\"><response type=\"ok\" xaction_guid=\"x-0\"><params><applied_config>"
                + "night</applied_config></params></response></message>"));
        assertEquals("night", send(sid, "namedconfig", device).getHeaderResponse().getParams().getAppliedConfig());
        IXMLMessage sysConfigs = send(sid, "getsysconfigs", device);
        assertEquals("night", sysConfigs.getHeaderResponse().getParams().getAppliedConfig());
        // The cached reply was stored with session "earlier", but the answer carries the
        // requesting session.
        assertEquals(sid, sysConfigs.getSessionGuid());
    }

    @Test
    public void registerUrlNeedsTheServer() throws Exception {
        assertEquals("This function cannot work in disconnected mode.",
                reason(send(loggedIn(), "registerurl", "<params/>")));
    }

    @Test
    public void snReprogramLogIsQueued() throws Exception {
        String sid = loggedIn();
        assertEquals("ok", type(send(sid, "snreprogramlog", "<params>" + uri(serial())
                + "<oldsn>SN-OLD</oldsn><newsn>SN-NEW</newsn></params>")));
        assertTrue(queued(sid));
    }

    @Test
    public void deviceUpdateQueuesItsDownloads() throws Exception {
        String serial = serial();
        // Port 1 on localhost, where nothing serves, so the entry can never complete.
        String url = "https://localhost:1/rss/download/" + serial + ".zip";
        XMLMessage update = parse("<message schema_version=\"1\"><response type=\"deviceupdate\" xaction_guid=\"x-2\">"
                + "<params>" + uri(serial) + "</params><notifications><notification oid=\"n-2\"><header>"
                + "<pertinent_type>" + VENT + "/efb4b1de-219c-499c-86d9-d1cef6476c8f</pertinent_type>"
                + "<pertinent_identifier>" + serial + "</pertinent_identifier></header><body><components>"
                + "<component type=\"software\"><name>BD_CPU</name><uri>" + url + "</uri><file_size>1024</file_size>"
                + "<md5>0f343b0931126a20f133d67c2b018a3b</md5><expiration>2099-12-31</expiration>"
                + "<status>update</status></component></components></body></notification></notifications>"
                + "</response></message>");
        // A deviceupdate response is returned as the same object instead of a new reply.
        assertTrue(update == LaptopAgentNettySocket.processMessage(update));
        ConcurrentHashMap<String, DownloadModel> queue = EntityFactory.getDownloadManager().getDownloadMessage()
                .getDownloadMessage();
        try {
            // The queued entry is keyed by URL and keeps the announced file size.
            assertEquals(1024, queue.get(url).getFilesize());
        } finally {
            // no server will ever serve it: leave no download in progress to the other tests
            queue.remove(url);
            // Called with the same 1024 bytes and the flag false, alongside removing the entry.
            GlobalVariables.updateTotalSize(1024, false);
        }
    }

    @Test
    public void offlineDeviceUpdateOffersTheHighestNidAndEachDocumentOnce() throws Exception {
        String software = "<component type=\"software\" software_type=\"Software\"><name>BD_CPU</name>"
                + "<part_number>SW-1</part_number><revision>%s</revision><nid>%s</nid></component>";
        // The template's %s is the slot for extra components. Here the request always reports the
        // hardware and the software with NID 10.
        String request = "<message schema_version=\"1\" session_guid=\"" + loggedIn() + "\"><request type=\"x\" "
                + "xaction_guid=\"x-5\"><params>" + uri(serial()) + "</params><notification><body><components>"
                + "<component type=\"hardware\"><name>BD_HW</name><part_number>HW-1</part_number></component>"
                + String.format(software, "1.0", "10") + "%s</components></body></notification></request></message>";
        // configured: hardware, software NID 10, 30, 20 in that order and a service manual of the hardware
        List<XMLParamComponent> all = parse(String.format(request, String.format(software, "3.0", "30")
                + String.format(software, "2.0", "20") + "<component type=\"document\"><name>Manual</name><part_number>"
                + "DOC-1</part_number><documentType>SERVICE MANUAL</documentType><external_user>Yes</external_user>"
                + "</component>")).getHeaderRequest().getXmlNotification().getBody().getXMLParamSoftwareList();
        for (XMLParamComponent component : all) {
            // Each component's hash is its key, so the relationship lists set below can refer to
            // components by key.
            component.setHash(OfflineUpdateProvider.getKeyForComponent(component));
        }
        List<String> keys = OfflineUpdateProvider.getHashList(all);
        // the hardware's entry relates it to the three revisions, the manual's to the hardware
        all.get(0).setSoftComponent(new ArrayList<String>(keys.subList(1, 4)));
        all.get(4).setSoftComponent(new ArrayList<String>(keys.subList(0, 1)));
        DeviceTypeConfig config = new DeviceTypeConfig();
        config.setHardwares(all.subList(0, 1));
        config.setHwswRelationship(all.subList(0, 1));
        config.setSoftwares(all.subList(1, 4));
        config.setDocuments(all.subList(4, 5));
        config.setDocRelationship(all.subList(4, 5));
        HashMap<String, DeviceTypeConfig> configs =
                EntityFactory.getDeviceTypeComponents().getCurrentDeviceTypeConfiguration();
        // Registered under the device type the cached users are trained on, and removed in finally
        // so other tests see the registry as before.
        configs.put("PB980_Ventilator", config);
        try {
            List<XMLNotification> offered = OfflineUpdateProvider.deviceUpdateResponse(
                    parse(String.format(request, ""))).getHeaderResponse().getXmlNotification();
            // NID 30 (revision 3.0) is offered, NID 20 is not, and the manual appears once: two
            // notifications in all.
            assertEquals(2, offered.size());
            assertEquals("3.0", offered.get(0).getBody().getXMLParamSoftwareList().get(0).getSoftwareRevision());
            assertEquals("Manual", offered.get(1).getBody().getXMLParamSoftwareList().get(0).getComponentName());
        } finally {
            configs.remove("PB980_Ventilator");
        }
    }

    @Test
    public void startedAgentAnswersAFramedMessage() throws Exception {
        int port;
        // Port 0 asks the system for a free port. The socket is closed before the agent binds that
        // port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Set before start, because the agent reads its port when it starts.
        Utility.getConfigProperties().setProperty("AGENT.PORTNUMBER", String.valueOf(port));
        LaptopAgent agent = new LaptopAgent();
        agent.start();
        try (Socket socket = new Socket("localhost", port)) {
            socket.setSoTimeout(30000);
            OutputStream out = socket.getOutputStream();
            // Raw XML is written with no length prefix, as a device tool writes it.
            out.write(("<message schema_version=\"1\"><request type=\"createsession\" xaction_guid=\"x-3\"/>"
                    + "</message>").getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = socket.getInputStream();
            StringBuilder reply = new StringBuilder();
            byte[] buffer = new byte[4096];
            // The reply may arrive in several reads, so reading continues until the closing tag
            // appears.
            while (reply.indexOf("</message>") < 0) {
                int n = in.read(buffer);
                // read returns -1 once the agent closes the connection, and the test then fails.
                assertFalse("connection closed before the reply", n < 0);
                reply.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
            }
            XMLMessage message = parse(reply.toString());
            assertEquals("ok", type(message));
            assertEquals("x-3", message.getHeaderResponse().getXactionGuid());
        } finally {
            // Stopped in finally, so the port and the agent's threads are released even if an
            // assertion fails.
            agent.stop();
        }
    }
}
