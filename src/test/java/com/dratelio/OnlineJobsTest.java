/*
 * Drives the agent's server-facing paths end to end against a separate server process that RssStub
 * launches before each test and stops once after the whole class. Each request is built as an XML
 * string, parsed with the agent's message processor and handed straight to
 * LaptopAgentNettySocket.processMessage, so no socket is opened. Assertions check two things: the
 * agent's reply, and the server process's own output lines, read through RssStub.last, which
 * returns the newest line with a given prefix. Agent state held by EntityFactory singletons and
 * the outbox carries over from test to test. For that reason tests use random user names, serials
 * and file names so that entries from earlier tests never match. A test that stops the server may
 * leave it down, because the next @Before starts it again.
 */
package com.dratelio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dratelio.agent.constant.PathConstant;
import com.dratelio.laptopagent.connection.RssConnectionFactory;
import com.dratelio.laptopagent.download.Caching;
import com.dratelio.laptopagent.download.DownloadManager;
import com.dratelio.laptopagent.message.MessageService;
import com.dratelio.laptopagent.message.xml.FailedUploadIndexCRUD;
import com.dratelio.laptopagent.purgeprocess.PurgeFunctions;
import com.dratelio.laptopagent.resender.ReSender;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.usersession.AgentStatus;
import com.dratelio.laptopagent.util.HwSwConfig;
import com.dratelio.laptopagent.util.CryptoFunctions;
import com.dratelio.laptopagent.xml.ComGUID;
import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.dratelio.laptopagent.xml.XMLParamComponent;
import com.dratelio.laptopagent.xml.XMLParamLog;
import com.dratelio.laptopagent.xml.logupload.XMLFailedLogUploadFile;
import com.dratelio.laptopagent.xml.mailbox.IndexMessage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The agent's online paths against the RSS server stand-in: connection check, sessions and login,
 * ReSender, log upload, downloads.
 */
public class OnlineJobsTest {

    /**
     * Device-type GUID placed inside the braces of every device_uri and as the first half of every
     * pertinent_type this class builds.
     */
    private static final String PB980 = "11d4e9b8-9269-47e4-be60-2eda33d6630c";

    /** The prep-step mapping that downloads file by, loaded as the agent's start does. */
    @BeforeClass
    public static void startUp() {
        // Runs once, before the first server start, so the rules are in place before any post can
        // queue a download.
        EntityFactory.getPrepStep().loadPrepStepRuleToH2(PathConstant.BUSINESS_RULES_INDEX);
    }

    @Before
    public void serverUp() throws Exception {
        // RssStub.start only launches a process when none is running, and it always re-checks the
        // connection. Every test therefore begins online, whether the previous test left the
        // server up or stopped it.
        RssStub.start();
    }

    /** Leaves the agent offline, as the other tests expect it. */
    @AfterClass
    public static void serverDown() throws Exception {
        RssStub.stop();
        // The check runs after the process is gone, so it fails, and the agent records itself as
        // disconnected for the test classes that run next.
        RssConnectionFactory.getCurrentConnection().isConnected();
    }

    static IXMLMessage send(String session, String type, String body) throws Exception {
        // The session_guid attribute is left out when session is null, which is how createsession
        // is sent. The xaction_guid is "x-" plus the type, e.g. "x-login".
        String xml = "<message schema_version=\"1\"" + (session == null ? "" : " session_guid=\"" + session + "\"")
                + "><request type=\"" + type + "\" xaction_guid=\"x-" + type + "\">" + body + "</request></message>";
        XMLMessage request = EntityFactory.getMessageProcesser()
                .parseMessage(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return LaptopAgentNettySocket.processMessage(request);
    }

    static String login(String user) throws Exception {
        // The session ID comes from the createsession reply. The password is derived from the user
        // name, e.g. user "tech-log" logs in with "pw-tech-log".
        String session = send(null, "createsession", "<params/>").getHeaderResponse().getParams().getSessionID();
        IXMLMessage reply = send(session, "login", "<params><username>" + user + "</username><password>pw-" + user
                + "</password></params>");
        // Asserted here, so every caller receives a session that has already logged in through the
        // server.
        assertEquals("ok", reply.getHeaderResponse().getType());
        return session;
    }

    static IXMLMessage post(String session, String serial, String classification, String body) throws Exception {
        // classification must be the name of a ComGUID.ComGuidId constant, because valueOf throws
        // IllegalArgumentException for any other string. For example, "SYSTEMWIDE_NOTIFICATION"
        // becomes pertinent_type PB980 + "/" + that constant's GUID.
        return send(session, "postnotification", "<params><device_uri>{" + PB980 + "}/{" + serial + "}</device_uri></params>"
                + "<notification><header><pertinent_type>" + PB980 + "/" + ComGUID.getGUID(ComGUID.ComGuidId.valueOf(classification)) + "</pertinent_type><pertinent_identifier>" + serial
                + "</pertinent_identifier></header><body>" + body + "</body></notification>");
    }

    static File served(String name, int size) throws Exception {
        // Random bytes, so a wrong or partial download cannot match the source by chance when the
        // test compares the two files byte for byte.
        byte[] data = new byte[size];
        new Random().nextBytes(data);
        // The file is written into the directory whose path RssStub passes to the server process
        // on its command line; url() then addresses it under /files/.
        File file = new File(RssStub.FILES, name);
        Files.write(file.toPath(), data);
        return file;
    }

    static String url(File served) {
        // The host and port come from the web-service address that RssStub.start put into the
        // configuration, so the URL follows whatever port was chosen.
        return "https://" + EntityFactory.getConfProperties().getServerWebserviceUrl() + "/files/" + served.getName();
    }

    static String cached(String url) throws Exception {
        // Polls every 100 ms, at most 300 times (about 30 seconds), because downloads finish on
        // another thread.
        for (int i = 0; i < 300 && new Caching().getCachedFilePath(url, false) == null; i++) {
            Thread.sleep(100);
        }
        // One final lookup after the loop; it is still null if the download never reached the
        // cache.
        return new Caching().getCachedFilePath(url, false);
    }

    @Test
    public void connectionCheckerSeesTheServer() throws Exception {
        // RssStub.start already ran the check, so this call confirms the result and refreshes the
        // server status that is read next.
        assertTrue(RssConnectionFactory.getCurrentConnection().isConnected());
        assertEquals("connected", AgentStatus.getServerStatus());
        // a server that answers the check with an error is not connected
        String check = EntityFactory.getStringProperties().getConnectionCheckURL();
        // A path the server process answers with an error, so the same check must now report
        // disconnected.
        EntityFactory.getStringProperties().setConnectionCheckURL("/rss/no-such-check");
        try {
            assertFalse(RssConnectionFactory.getCurrentConnection().isConnected());
            assertEquals("disconnected", AgentStatus.getServerStatus());
        } finally {
            // Restored in finally so that a failed assertion cannot leave later tests with a check
            // URL that never succeeds.
            EntityFactory.getStringProperties().setConnectionCheckURL(check);
        }
    }

    @Test
    public void catalogEntriesWithAndWithoutNamesAreMergedSideBySide() throws Exception {
        XMLParamComponent named = new XMLParamComponent();
        named.setComponentName("BD_CPU");
        XMLParamComponent hashOnly = new XMLParamComponent();
        hashOnly.setHash("relationship-1");
        // In both calls the component passed in is placed after the existing list entry, whichever
        // of the two carries the name. Neither entry replaces the other.
        assertEquals(Arrays.asList(hashOnly, named), new HwSwConfig().updateComponentHash(named, Arrays.asList(hashOnly)));
        assertEquals(Arrays.asList(named, hashOnly), new HwSwConfig().updateComponentHash(hashOnly, Arrays.asList(named)));
    }

    @Test
    public void sessionAndLoginGoThroughTheServer() throws Exception {
        // A fresh random name, so the login-cache lookup below can only succeed through this
        // test's own login.
        String user = "tech-" + UUID.randomUUID();
        String session = login(user);
        // The server process logs each message as "message <type> <session> -> <result>".
        // startsWith allows for further text after that prefix.
        assertTrue(RssStub.last("message createsession ").startsWith("message createsession " + session + " -> ok"));
        assertTrue(RssStub.last("message login ").startsWith("message login " + session + " -> ok"));
        // Shows that an online login also fills the agent's local login cache.
        assertNotNull(EntityFactory.getSession().getLoginInfo(user));
        assertEquals("ok", send(session, "logoff", "<params><username>" + user + "</username></params>")
                .getHeaderResponse().getType());
        assertEquals("ok", send(session, "closesession", "<params/>").getHeaderResponse().getType());
        assertEquals("message closesession " + session + " -> ok", RssStub.last("message closesession "));
    }

    /** Runs the ReSender once, as its thread does, and gives the outbox status of the serial's requests. */
    static String resentStatus(String serial) throws Exception {
        // The pass runs on a thread named "ReSender" and is joined, so it has finished before the
        // outbox index is read below.
        Thread resender = new Thread("ReSender") {
            public void run() {
                new ReSender().reSendUndeliveredRequests(true);
            }
        };
        resender.start();
        resender.join();
        String status = null;
        // The outbox index file is located at the configured mail directory plus the configured
        // outbox file name.
        for (IndexMessage queued : EntityFactory.getOutboxRW().readOutboxIndex(EntityFactory.getConfProperties()
                .getMailDirectory() + File.separator + EntityFactory.getConfProperties().getMailDirectoryOutboxFile())
                .getMessage()) {
            // Every entry is scanned and the last match in index order wins. The result is null
            // when no entry has the serial.
            status = serial.equals(queued.getSerialNumber()) ? queued.getStatus() : status;
        }
        return status;
    }

    @Test
    public void requestQueuedWhileServerDownIsResentAndDelivered() throws Exception {
        String session = login("tech-resend");
        // The server is stopped before the post, so the agent's own connection check fails and the
        // request goes to the outbox instead of to the server.
        RssStub.stop();
        assertFalse(RssConnectionFactory.getCurrentConnection().isConnected());
        // A random serial, so resentStatus cannot pick up an outbox entry left by an earlier test.
        String serial = "SNR" + new Random().nextInt(100000);
        post(session, serial, "SYSTEMWIDE_NOTIFICATION", "");
        RssStub.start();
        // Restarting the server alone does not deliver anything; the one ReSender pass run by
        // resentStatus has to mark the entry DELIVERED.
        assertEquals("DELIVERED", resentStatus(serial));
        assertTrue(RssStub.last("message postnotification ").endsWith("-> ok"));
        // a request queued after a delivered one is data ready
        RssStub.stop();
        assertFalse(RssConnectionFactory.getCurrentConnection().isConnected());
        // The suffix "b" gives the second request its own serial, distinct from the one already
        // delivered.
        post(session, serial + "b", "SYSTEMWIDE_NOTIFICATION", "");
        assertEquals("true", send(session, "getstatus", "<params/>").getHeaderResponse().getParams().getData());
    }

    @Test
    public void upgradeAuditQueuedWhileServerDownIsResentAndDelivered() throws Exception {
        RssStub.stop();
        assertFalse(RssConnectionFactory.getCurrentConnection().isConnected());
        // The agent's own account is put into the login cache, so that it can obtain an admin
        // session while the server is down.
        String agent = SocketJobsTest.cachedUser(EntityFactory.getStringProperties().getGwagentUser(),
                CryptoFunctions.decrypt(EntityFactory.getStringProperties().getGwagentPass()));
        // The marker has the form name:version:flag, the same content the boot-loader test expects
        // BootLoader to write.
        Files.write(new File(EntityFactory.getConfProperties().getCurrentPath(), "resource/AgentUpgraded").toPath(),
                "LaptopAgent:1.1:false".getBytes(StandardCharsets.UTF_8));
        // Reads the marker while offline, so the resulting clientupgrade audit ends up in the
        // outbox.
        PurgeFunctions.checkAgentUpgraded();
        RssStub.start();
        // The audit is queued under the serial "ADMINISTRATIVE_AGENT", not under a device serial.
        assertEquals("DELIVERED", resentStatus("ADMINISTRATIVE_AGENT"));
        assertTrue(RssStub.last("message clientupgrade ").endsWith(" upgraded -> ok"));
        // the agent's account leaves the login cache, as SocketJobsTest expects it
        EntityFactory.getSession().removeUserDetails(SocketJobsTest.parse("<message><request type=\"logoff\"><params>"
                + "<username>" + agent + "</username></params></request></message>"));
    }

    @Test
    public void rawLogPostUploadsItsFile() throws Exception {
        String session = login("tech-log");
        File log = File.createTempFile("device-", ".log");
        // A 1,500,000-byte random file, so the byte comparison below proves the whole upload
        // arrived intact.
        byte[] content = new byte[1500000];
        new Random().nextBytes(content);
        Files.write(log.toPath(), content);
        // Resets the last-update time to the epoch, so the check after the upload shows that the
        // upload advanced it.
        AgentStatus.setLastUpdate(new Date(0));
        post(session, "SNL1", "DEVICE_RAW_LOG", "<logs><log name=\"" + log.getName() + "\"><uri_inc>"
                + log.getAbsolutePath() + "</uri_inc></log></logs>");
        assertEquals("uploadlog " + log.getName() + " -> ok", RssStub.last("uploadlog "));
        // The server process stores each upload under rss-uploads, using the log's file name.
        assertArrayEquals(content, Files.readAllBytes(new File("rss-uploads", log.getName()).toPath()));
        assertTrue(AgentStatus.getLastUpdate().getTime() > 0);
        // an empty failed-upload index, as an interrupted write leaves it, is read as empty
        Files.write(new File(EntityFactory.getConfProperties().getMailDirectory() + File.separator
                + EntityFactory.getConfProperties().getEncryptedDir() + File.separator + EntityFactory.getConfProperties()
                .getPostNotifyLogs(), EntityFactory.getConfProperties().getFailedUploadIndex()).toPath(), new byte[0]);
        File next = File.createTempFile("device-", ".log");
        Files.write(next.toPath(), content);
        post(session, "SNL2", "DEVICE_RAW_LOG", "<logs><log name=\"" + next.getName() + "\"><uri_inc>"
                + next.getAbsolutePath() + "</uri_inc></log></logs>");
        assertEquals("uploadlog " + next.getName() + " -> ok", RssStub.last("uploadlog "));
        // a log post whose files all went up on an earlier attempt is done without another upload
        File sent = File.createTempFile("device-", ".log");
        // Built without a session or params, because it goes straight to MessageService and not
        // through the socket dispatch.
        XMLMessage again = EntityFactory.getMessageProcesser().parseMessage(new ByteArrayInputStream(("<message schema_version=\"1\">"
                + "<request type=\"postnotification\" xaction_guid=\"x-again\"><notification><header><pertinent_type>" + PB980 + "/"
                + ComGUID.getGUID(ComGUID.ComGuidId.DEVICE_RAW_LOG) + "</pertinent_type><pertinent_identifier>SNL3</pertinent_identifier></header>"
                + "<body><logs><log name=\"" + sent.getName() + "\"><uri_inc>" + sent.getAbsolutePath() + "</uri_inc></log></logs></body>"
                + "</notification></request></message>").getBytes(StandardCharsets.UTF_8)));
        XMLFailedLogUploadFile earlier = new XMLFailedLogUploadFile();
        earlier.setPostNotifyRequest(again.getHeaderRequest());
        // Lists every log of the request as already uploaded, so the index records an earlier
        // attempt that sent them all.
        earlier.setUploadedFiles(new ArrayList<XMLParamLog>(again.getHeaderRequest().getXmlNotification().getBody().getXMLParamLogList()));
        FailedUploadIndexCRUD.updateUploadFailureIndex(earlier);
        // Sent directly to the server; the reply is still ok.
        assertEquals("ok", new MessageService().sendMessageToServer(again).getHeaderResponse().getType());
        // The newest uploadlog line names some other file, which shows this file was not uploaded
        // again.
        assertNotEquals("uploadlog " + sent.getName() + " -> ok", RssStub.last("uploadlog "));
    }

    @Test
    public void announcedComponentIsDownloadedIntoTheCache() throws Exception {
        // A 200,000-byte file with a random name, so its cache entry cannot come from an earlier
        // run.
        File component = served("component-" + UUID.randomUUID() + ".bin", 200000);
        String session = login("tech-download");
        // The test relies on this post leading the agent to fetch the served file. cached() then
        // waits for the download thread to finish.
        assertEquals("ok", post(session, "SND1", "DEVICE_INFO",
                "<components><component type=\"software\"><name>x</name></component></components>")
                .getHeaderResponse().getType());
        String cached = cached(url(component));
        assertNotNull(cached);
        // Canonical paths are compared so that "..", relative segments or links cannot make a path
        // inside the cache look as if it were outside, or the reverse.
        assertTrue(new File(cached).getCanonicalPath().startsWith(
                new File(EntityFactory.getConfProperties().getCacheDirectory()).getCanonicalPath()));
        assertArrayEquals(Files.readAllBytes(component.toPath()), Files.readAllBytes(new File(cached).toPath()));
    }

    @Test
    public void interruptedDownloadResumesFromItsLength() throws Exception {
        // Of the 300,000 bytes, the first 100,000 are written below as the partial local copy.
        File component = served("resumed-" + UUID.randomUUID() + ".bin", 300000);
        byte[] data = Files.readAllBytes(component.toPath());
        String url = url(component);
        File partial = new File(EntityFactory.getConfProperties().getCacheDirectory(), "partial-" + component.getName());
        partial.getParentFile().mkdirs();
        Files.write(partial.toPath(), Arrays.copyOf(data, 100000));
        DownloadManager manager = EntityFactory.getDownloadManager();
        // Queues the download with its full length and its SHA-1 as hex, so the finished file can
        // be checked against the whole source.
        manager.addDownload(url, data.length, Hex.encodeHexString(MessageDigest.getInstance("SHA-1").digest(data)),
                null, null, null, null);
        // Points the queued entry at the partial file, so the download continues from that file's
        // length instead of starting over.
        manager.getDownloadMessage().getDownloadMessage().get(url).setLocalpath(partial.getPath());
        manager.startDownload(true);
        assertEquals(partial.getPath(), cached(url));
        // The server process logs the Range header it received. With 100,000 bytes already
        // present, the request asks for offset 100000 to the end.
        assertEquals("download " + component.getName() + " bytes=100000-", RssStub.last("download " + component.getName()));
        // The partial file now equals the source, so exactly the remaining 200,000 bytes were
        // appended.
        assertArrayEquals(data, Files.readAllBytes(partial.toPath()));
    }
}
