/*
 * Drives the laptop agent's notification handling end to end. Each test feeds the agent parsed
 * server replies to seed its state, then sends client requests through
 * LaptopAgentNettySocket.processMessage and checks the replies, the inbox index and the files on
 * disk. All tests share the agent's static state: the EntityFactory singletons, the inbox and
 * outbox files, the download cache and the GlobalVariables counters. Tests therefore use fresh
 * random serials, and they reset any global they change in a finally block. The usual order is
 * login, then device, then inbox or cached, and only then the request under test, because each
 * request needs the session, device info and stored notification made before it.
 */
package com.dratelio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dratelio.agent.constant.PathConstant;
import com.dratelio.laptopagent.agent.AgentUpdate;
import com.dratelio.laptopagent.download.Caching;
import com.dratelio.laptopagent.message.MessageService;
import com.dratelio.laptopagent.purgeprocess.Purge;
import com.dratelio.laptopagent.rules.DroolsEngine;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.util.CryptoFunctions;
import com.dratelio.laptopagent.util.GlobalVariables;
import com.dratelio.laptopagent.util.UtilityFunctions;
import com.dratelio.laptopagent.xml.ComGUID;
import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.dratelio.laptopagent.xml.XMLNotification;
import com.dratelio.laptopagent.xml.XMLParam;
import com.dratelio.laptopagent.xml.XMLParamComponent;
import com.dratelio.laptopagent.xml.device.XMLDevice;
import com.dratelio.laptopagent.xml.mailbox.InboxIndex;
import com.dratelio.laptopagent.xml.mailbox.IndexMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

/**
 * Business rules, notifications and documents (getheaders, getnotification, inbox state,
 * postnotification documents and configurations, prep steps, start-up and purge), as the agent
 * joins them: requests through LaptopAgentNettySocket, the server's replies built the way the
 * agent parses them.
 */
public class NotificationJobsTest {

    /**
     * The device type GUID of the ventilator. It forms the pertinent_type prefix and the first
     * brace group of every device_uri built below.
     */
    static final String VENT = ComGUID.getGUID(ComGUID.ComGuidId.PB980_Ventilator);

    /**
     * Encodes the XML as UTF-8 and runs it through the agent's own message parser. Test replies
     * are therefore read the same way the agent reads real server traffic.
     */
    static XMLMessage parse(String xml) throws Exception {
        return EntityFactory.getMessageProcesser().parseMessage(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Wraps a body in a request envelope with a fixed xaction_guid. A null session leaves out the
     * session_guid attribute, which is how createsession is sent before any session exists.
     */
    static IXMLMessage send(String type, String session, String body) throws Exception {
        return LaptopAgentNettySocket.processMessage(parse("<message schema_version=\"1\""
                + (session == null ? "" : " session_guid=\"" + session + "\"") + "><request type=\"" + type
                + "\" xaction_guid=\"x-5\">" + body + "</request></message>"));
    }

    /**
     * Reads the reason text from the reply's response params, which is where the agent reports a
     * refused request.
     */
    static String reason(IXMLMessage reply) {
        return reply.getHeaderResponse().getParams().getReason();
    }

    /** A session of a user the server logged in before (its cached login), logged in offline. */
    static String login(String user) throws Exception {
        // The login reply the agent caches for the user: country US, training and user_access 2
        // for PB980_Ventilator only. The prepsteps test depends on that training list, which holds
        // no other device type.
        XMLMessage serverReply = parse("<message><response type=\"ok\"><userlogin><country>US</country><dratelio_user>true</dratelio_user>"
                + "<training><device_type>PB980_Ventilator</device_type></training><permissions><permissoin>"
                + "<device_type>PB980_Ventilator</device_type><user_access>2</user_access></permissoin></permissions>"
                + "</userlogin></response></message>");
        XMLParam params = new XMLParam();
        params.setUsername(user);
        params.setPassword("pw");
        params.setPrepstepEnabled("true");
        // The credentials must be cached before the login request, because login is then checked
        // against this cached entry with the same username and password "pw".
        EntityFactory.getSession().updateLoginCredential(params, serverReply);
        // createsession returns the session GUID, and opensession must follow before login will
        // accept it.
        String session = send("createsession", null, "").getHeaderResponse().getParams().getSessionID();
        send("opensession", session, "");
        IXMLMessage reply = send("login", session, "<params><username>" + user + "</username><password>pw</password></params>");
        // The assertion message prints the reply params, so a failed login shows the agent's
        // reason.
        assertEquals(String.valueOf(reply.getHeaderResponse().getParams()), "ok", reply.getHeaderResponse().getType());
        return session;
    }

    /** A device the server knows: its DEVICE_INFO reply carries the device's component checksum. */
    static String device(String session, String country) throws Exception {
        // A serial such as "SN" plus the first eight characters of a random UUID. Each test gets
        // its own device and inbox entries in the shared agent state.
        String serial = "SN" + UUID.randomUUID().toString().substring(0, 8);
        // The componentChecksum "CK-" plus the serial is repeated in the notification replies
        // built by inbox, so both describe the same device.
        XMLMessage serverReply = parse("<message schema_version=\"1\" session_guid=\"" + session + "\">"
                + "<response type=\"ok\" xaction_guid=\"x-5\"><params><device_uri>{" + VENT + "}/{" + serial + "}</device_uri>"
                + "<country>" + country + "</country><componentChecksum>CK-" + serial + "</componentChecksum></params></response></message>");
        // Stores the device with its country. A device of an embargoed country is not stored, so
        // later requests for it report "Device not found".
        EntityFactory.getIdentification().updateDeviceInfo(serverReply, false);
        return serial;
    }

    /**
     * Same as the four-argument form with nothing added to the component.
     */
    static String inbox(String serial, String status, String uri) throws Exception {
        return inbox(serial, status, uri, "");
    }

    /** The server's notification for the device, its component ending with more, stored in its inbox; returns its OID. */
    static String inbox(String serial, String status, String uri, String more) throws Exception {
        // The more string is spliced in before the closing component tag. A caller can add
        // elements such as file_size and md5, or close this component and open a second one.
        XMLMessage serverReply = parse("<message schema_version=\"1\"><response type=\"notifications\" xaction_guid=\"x-5\">"
                + "<notifications><notification><header notification_type=\"response\" notification_action=\"get\">"
                + "<pertinent_type>" + VENT + "/" + ComGUID.getGUID(ComGUID.ComGuidId.DEVICE_UPGRADE_PACKAGE) + "</pertinent_type>"
                + "<pertinent_identifier>" + serial + "</pertinent_identifier></header><body><components>"
                + "<component type=\"software\"><name>Vent SW</name><revision>2.0</revision><part_number>P1</part_number>"
                + "<softwareStatus>" + status + "</softwareStatus><uri>" + uri + "</uri><nid>1</nid>" + more + "</component>"
                + "</components></body></notification></notifications>"
                + "<params><device_uri>{" + VENT + "}/{" + serial + "}</device_uri><componentChecksum>CK-" + serial
                + "</componentChecksum></params></response></message>");
        // Storing writes the notification file and its inbox index entry. The OID is then read
        // from the same reply object, after storeMessage has run.
        new MessageService().storeMessage(serverReply);
        return serverReply.getHeaderResponse().getXmlNotification().get(0).getOid();
    }

    /** A download as the server serves it (a zip, AES-encrypted per DOWNLOAD_FILE_ENCRYPT_*), cached for uri. */
    static File cached(String uri, String entry, byte[] content) throws Exception {
        // Builds the zip in memory with one entry of the given name and content. Closing the
        // stream in try-with-resources finishes the zip before its bytes are read.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(content);
        }
        // The same 16 bytes serve as both the AES-128 key and the CBC IV, so the agent can decrypt
        // the file as it decrypts real downloads.
        byte[] key = "LaptopAgentIV16c".getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        // Each call writes a new uniquely named file under resource/cache. Repeated calls never
        // overwrite an earlier download.
        File file = new File("resource/cache/" + UUID.randomUUID() + "Cipher.zip").getAbsoluteFile();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), cipher.doFinal(zip.toByteArray()));
        // Registers the file in the cache config under the uri. A later getnotification for a
        // notification whose component has this uri finds the file here and downloads nothing.
        new Caching().updateCacheConfig(file.getPath(), uri, "0", null, "PB980_Ventilator");
        return file;
    }

    /** A postnotification of the given type classification for the device. */
    static IXMLMessage post(String session, String serial, ComGUID.ComGuidId type, String body) throws Exception {
        // The params carry the device_uri in the form "{type GUID}/{serial}", which the agent uses
        // to look up the device.
        return send("postnotification", session, "<notification><header notification_type=\"request\" notification_action=\"post\">"
                + "<pertinent_type>" + VENT + "/" + ComGUID.getGUID(type) + "</pertinent_type><pertinent_identifier>" + serial
                + "</pertinent_identifier></header><body>" + body + "</body></notification>"
                + "<params><device_uri>{" + VENT + "}/{" + serial + "}</device_uri></params>");
    }

    /**
     * Builds one component element. The more string is inserted inside the opening tag, so callers
     * can add attributes such as required="true".
     */
    static String component(String type, String name, String revision, String more) {
        return "<component type=\"" + type + "\"" + more + "><name>" + name + "</name><part_number>P1</part_number><revision>" + revision + "</revision></component>";
    }

    /** The inbox index entry of the oid, read under the index's lock as the purge thread writes it. */
    static IndexMessage indexEntry(String oid) {
        // Locks around the read so the index is never read while the Purge thread is halfway
        // through rewriting it. The finally block releases the lock on every path, including the
        // early return.
        GlobalVariables.getInboxIndexLock().lock();
        try {
            for (IndexMessage entry : EntityFactory.getInboxRW().readInboxIndex().getMessage()) {
                // Matches by substring because the index stores the notification's file path,
                // which contains the OID.
                if (entry.getFilePath().contains(oid)) {
                    return entry;
                }
            }
            // Null means the OID has no entry, which is what the expunge and purge tests expect
            // after removal.
            return null;
        } finally {
            GlobalVariables.getInboxIndexLock().unlock();
        }
    }

    /**
     * Collects the OIDs of the listed headers in reply order, so a test can compare them against
     * an exact list.
     */
    static List<String> headerOids(IXMLMessage reply) {
        List<String> oids = new ArrayList<String>();
        for (XMLNotification n : reply.getHeaderResponse().getXmlNotification()) {
            oids.add(n.getOid());
        }
        return oids;
    }

    /**
     * Checks the start-up state from the shipped business rules: one Drools rule in its package,
     * an embargo list that includes IR but not US, and the prep-step mapping loaded into H2. It
     * also checks how a download URL maps to a cache path.
     */
    @Test
    public void startUpLoadsRulesEmbargoAndPrepStepMapping() throws Exception {
        assertNotNull(EntityFactory.getDroolsEngine().getKnowledege().getKsession());
        assertEquals(1, EntityFactory.getDroolsEngine().getKnowledege().getKbase().getKnowledgePackage("com.dratelio.laptopagent.rules").getRules().size());
        assertTrue(EntityFactory.getDeviceEmbargo().loadCountryListFile(PathConstant.BUSINESS_RULES_INDEX) != null);
        assertTrue(EntityFactory.getDeviceEmbargo().isEmbargoed("IR"));
        assertFalse(EntityFactory.getDeviceEmbargo().isEmbargoed("US"));
        EntityFactory.getPrepStep().loadPrepStepRuleToH2(PathConstant.BUSINESS_RULES_INDEX);
        String path = new Caching().getDownloadFilePath("https://rss/sw/vent.zip", "PB980_Ventilator");
        // A known device type gets a cache path under Ventilation and then the type's folder.
        assertTrue(path, path.contains("Ventilation" + File.separator + "PB980_Ventilator" + File.separator));
        assertFalse(new Caching().getDownloadFilePath("https://rss/sw/x.zip", "UNKNOWN").contains("Ventilation"));
        String bare = new Caching().getDownloadFilePath("https://rss.medvendor.example:8443/files/manual", "UNKNOWN");
        // A URL whose last segment has no extension gets a file name made only of lowercase hex
        // digits.
        assertTrue(bare, new File(bare).getName().matches("[0-9a-f]+"));
        // The query string "?rev=2" does not end up in the file name, which still ends in .zip.
        assertTrue(new Caching().getDownloadFilePath("https://rss/sw/vent.zip?rev=2", "UNKNOWN").endsWith(".zip"));
    }

    /**
     * Updates only the trade embargo rule, to revision 2, from a new country file, and checks that
     * the other two rules stay at revision 1. It also checks that a new DroolsEngine loads every
     * encrypted .drl found in resource/rules.
     */
    @Test
    public void aRuleUpdateReplacesOnlyItsOwnRule() throws Exception {
        File update = new File("resource/cache/" + UUID.randomUUID() + "/tradeembargo.xml");
        update.getParentFile().mkdirs();
        Files.write(update.toPath(), "<countries><country><name>IR</name></country><country><name>XX</name></country></countries>"
                .getBytes(StandardCharsets.UTF_8));
        // Starts from the embargo rule's current component and changes only its revision and local
        // path. processAgentRules can then tell which rule the update replaces.
        XMLParamComponent rule = EntityFactory.getDeviceEmbargo().getBaseRuleComponent();
        rule.setSoftwareRevision("2");
        rule.setLocalPath(update.getPath());
        AgentUpdate.processAgentRules(rule);
        List<String> rules = new ArrayList<String>();
        for (XMLParamComponent current : AgentUpdate.getAgentRulesVersion()) {
            rules.add(current.getComponentName() + " " + current.getSoftwareRevision());
        }
        // The expected list gives the order in which getAgentRulesVersion returns the rules. Only
        // the embargo entry has moved to revision 2.
        assertEquals(List.of("Notification rules 1", "Prep step mapping 1", "Trade embargo countries 2"), rules);
        // The embargo list is reloaded from the rules index. XX, which is only in the new file,
        // shows the update took effect.
        EntityFactory.getDeviceEmbargo().loadCountryListFile(PathConstant.BUSINESS_RULES_INDEX);
        assertTrue(EntityFactory.getDeviceEmbargo().isEmbargoed("XX"));
        assertNotNull(new DroolsEngine().getKnowledege().getKsession());
        File v2 = new File("resource/rules/enc" + UUID.randomUUID() + ".v2.drl");
        // The rule text is stored encrypted with CryptoFunctions, as the engine expects. The file
        // is deleted in the finally block so that DroolsEngine instances built by other tests do
        // not load this extra package.
        Files.write(v2.toPath(), CryptoFunctions.encrypt("package com.dratelio.rules.v2\nrule \"v2\"\nwhen\nthen\nend\n").getBytes(StandardCharsets.UTF_8));
        try {
            assertNotNull(new DroolsEngine().getKnowledege().getKbase().getKnowledgePackage("com.dratelio.rules.v2"));
        } finally {
            v2.delete();
        }
    }

    /**
     * getheaders lists the released notification and leaves out the recalled one. It also marks
     * the recalled notification DELETED in the inbox index, as the later assertion shows.
     */
    @Test
    public void getHeadersListsWhatRulesAllowAndTheRecallRuleWithdraws() throws Exception {
        String session = login("headers.user");
        String serial = device(session, "US");
        String kept = inbox(serial, "Released", "https://rss/sw/" + serial + "-a.zip");
        String recalled = inbox(serial, "Recalled", "https://rss/sw/" + serial + "-b.zip");
        IXMLMessage reply = send("getheaders", session, "<params><device_uri>{" + VENT + "}/{" + serial + "}</device_uri></params>");
        assertEquals("headers", reply.getHeaderResponse().getType());
        assertEquals(List.of(kept), headerOids(reply));
        assertEquals(MessageService.DeleteStatus.DELETED.toString(), indexEntry(recalled).getDeleteStatus());
        // a stored reply of two notifications keeps the '/' of its upgrade package type
        String upgrade = VENT + "/" + ComGUID.getGUID(ComGUID.ComGuidId.DEVICE_UPGRADE_PACKAGE);
        // This notification header has no notification_type or action attributes. Two copies of it
        // go into one reply, and both are stored and listed.
        String two = "<notification><header><pertinent_type>" + upgrade + "</pertinent_type><pertinent_identifier>" + serial
                + "</pertinent_identifier></header><body><components><component type=\"software\"><name>Vent SW</name><uri>https://rss/sw/" + serial + "-c.zip</uri></component></components></body></notification>";
        new MessageService().storeMessage(parse("<message schema_version=\"1\"><response type=\"notifications\" xaction_guid=\"x-5\"><notifications>" + two + two
                + "</notifications><params><device_uri>{" + VENT + "}/{" + serial + "}</device_uri><componentChecksum>CK-" + serial + "</componentChecksum></params></response></message>"));
        List<XMLNotification> headers = send("getheaders", session, "<params><device_uri>{" + VENT + "}/{" + serial + "}</device_uri></params>").getHeaderResponse().getXmlNotification();
        assertEquals(2, headers.size());
        for (XMLNotification header : headers) {
            // Each header keeps the full "device GUID/package GUID" pertinent type, with its '/'
            // intact.
            assertEquals(upgrade, header.getHeader().getPertinentType());
        }

        // NOSUCHSN was never registered through device, so the agent has no device info for it.
        IXMLMessage unknown = send("getheaders", session, "<params><device_uri>{" + VENT + "}/{NOSUCHSN}</device_uri></params>");
        assertEquals("Device not found", reason(unknown));
    }

    @Test
    public void getHeadersOfAVentilatorWaitsForADownloadInProgress() throws Exception {
        String session = login("downloading.user");
        String serial = device(session, "US");
        inbox(serial, "Released", "https://rss/sw/" + serial + ".zip");
        GlobalVariables.setTotalSize(1024);
        try {
            assertEquals("Downloading in progress", reason(send("getheaders", session, "<params><device_uri>{" + VENT + "}/{" + serial + "}</device_uri></params>")));
        } finally {
            GlobalVariables.setTotalSize(0);
        }
    }

    /**
     * A DEVICE_STAT post sent offline is answered with type postnotification. It does not change
     * which headers getheaders lists afterwards.
     */
    @Test
    public void getHeadersStillListsAfterAnOfflineDeviceStat() throws Exception {
        String session = login("stat.user");
        String serial = device(session, "US");
        String kept = inbox(serial, "Released", "https://rss/sw/" + serial + ".zip");
        assertEquals("postnotification", post(session, serial, ComGUID.ComGuidId.DEVICE_STAT, "").getHeaderResponse().getType());
        assertEquals(List.of(kept), headerOids(send("getheaders", session, "<params><device_uri>{" + VENT + "}/{" + serial + "}</device_uri></params>")));
    }

    @Test
    public void getHeadersRefusesADeviceOfAnEmbargoedCountry() throws Exception {
        String session = login("embargo.user");
        // a trade-embargo country (the shipped rule) gets no device info, so no headers
        String refused = device(session, "IR");
        assertEquals("Device not found", reason(send("getheaders", session, "<params><device_uri>{" + VENT + "}/{" + refused + "}</device_uri></params>")));
        String serial = device(session, "RU");
        inbox(serial, "Released", "https://rss/sw/" + serial + ".zip");
        // the server's device embargo list, as the catalog sync hands it on
        EntityFactory.getDeviceEmbargo().setDeviceEmbargoList("RU,BY");
        try {
            IXMLMessage reply = send("getheaders", session, "<params><device_uri>{" + VENT + "}/{" + serial + "}</device_uri></params>");
            assertEquals("Country code violation", reason(reply));
        } finally {
            EntityFactory.getDeviceEmbargo().setDeviceEmbargoList(null);
        }
    }

    @Test
    public void getNotificationChecksDecryptsAndUnzipsTheCachedDownload() throws Exception {
        String session = login("notification.user");
        String serial = device(session, "US");
        String uri = "https://rss/sw/" + serial + ".zip";
        byte[] software = "vent software image".getBytes(StandardCharsets.UTF_8);
        File cipher = cached(uri, "vent.bin", software);
        String oid = inbox(serial, "Released", uri, "<file_size>" + cipher.length() + "</file_size><md5>"
                + DigestUtils.shaHex(Files.readAllBytes(cipher.toPath())) + "</md5>");
        IXMLMessage reply = send("getnotification", session, "<params><notification_oid>" + oid + "</notification_oid></params>");
        XMLParamComponent component = reply.getHeaderResponse().getXmlNotification().get(0).getBody().getXMLParamSoftwareList().get(0);
        assertTrue(component.getLocalPath(), component.getLocalPath().endsWith("vent.bin"));
        assertArrayEquals(software, Files.readAllBytes(new File(component.getLocalPath()).toPath()));
        // After extraction the filesize reports the unpacked content, 19 bytes here, not the size
        // of the encrypted file.
        assertEquals(String.valueOf(software.length), component.getFilesize());
        // a cached file that is not the one the server announced is refused
        String other = "https://rss/sw/" + serial + "-2.zip";
        String refused = inbox(serial, "Released", other, "<file_size>" + cached(other, "vent.bin", software).length()
                + "</file_size><md5>" + DigestUtils.shaHex("announced") + "</md5>");
        assertEquals("Downloaded file md5 not matched", reason(send("getnotification", session, "<params><notification_oid>" + refused + "</notification_oid></params>")));
        // a download whose zip is damaged leaves no extracted file behind
        String damaged = "https://rss/sw/" + serial + "-3.zip";
        byte[] image = new byte[5000];
        // Random bytes barely compress, so the ciphertext holds more than 5000 bytes and offset
        // 2000 falls inside it.
        new Random().nextBytes(image);
        File download = cached(damaged, serial + "-3.bin", image);
        byte[] data = Files.readAllBytes(download.toPath());
        // Flipping one bit in CBC ciphertext garbles that 16-byte block and flips the matching bit
        // in the next block. The zip is damaged, yet it still decrypts and keeps its padding.
        data[2000] ^= 1;
        Files.write(download.toPath(), data);
        // The announced size and digest are those of the damaged file, so the size and checksum
        // checks pass and only unzipping can fail.
        send("getnotification", session, "<params><notification_oid>" + inbox(serial, "Released", damaged, "<file_size>" + data.length
                + "</file_size><md5>" + DigestUtils.shaHex(data) + "</md5>") + "</notification_oid></params>");
        assertFalse(new File(download.getParentFile(), serial + "-3.bin").exists());

        assertEquals("Bad notification_Oid", reason(send("getnotification", session, "<params></params>")));
        // An eight-character OID prefix matches no stored notification.
        assertEquals("No notification found", reason(send("getnotification", session, "<params><notification_oid>" + oid.substring(0, 8) + "</notification_oid></params>")));
        // a notification queued offline (on top of the outbox) is read back from the outbox
        post(session, serial, ComGUID.ComGuidId.SYSTEMWIDE_NOTIFICATION, "");
        // The OID of the notification just queued is the name, without .xml, of the file in the
        // first outbox index entry.
        String queued = new File(EntityFactory.getOutboxRW().readOutboxIndex(EntityFactory.getConfProperties().getMailDirectory() + File.separator
                + EntityFactory.getConfProperties().getMailDirectoryOutboxFile()).getMessage().get(0).getFilePath()).getName().replace(".xml", "");
        IXMLMessage outbox = send("getnotification", session, "<params><notification_oid>" + queued + "</notification_oid></params>");
        assertEquals(serial, outbox.getHeaderRequest().getXmlNotification().getHeader().getPertinentIdentifier());
        assertEquals("No notification found", reason(send("getnotification", session, "<params><notification_oid>" + queued.substring(0, 8) + "</notification_oid></params>")));
        // The session "no-session" was never created, and the agent answers with a type error
        // rather than a session error.
        assertEquals("Request was not the correct type", reason(send("getnotification", "no-session", "<params><notification_oid>" + oid + "</notification_oid></params>")));
    }

    @Test
    public void aRepeatedNotificationGoesIntoTheFileOfTheFirstThatWaitsForItsDownloads() throws Exception {
        String serial = "SN" + UUID.randomUUID().toString().substring(0, 8);
        String uri = "https://rss/sw/" + serial + ".zip";
        String more = "https://rss/sw/" + serial + "-fw.zip";
        String first = inbox(serial, "Released", uri);
        try {
            // The more string closes the first component and opens a "Vent FW" component with a
            // new uri and file_size 10. The helper's own closing tag then ends this second
            // component.
            assertEquals(first, inbox(serial, "Released", uri, "</component><component type=\"software\"><name>Vent FW</name><uri>"
                    + more + "</uri><file_size>10</file_size>"));
            assertEquals(List.of(indexEntry(first).getFilePath()),
                    EntityFactory.getDownloadManager().getDownloadMessage().getDownloadMessage().get(more).getMessageList());
        } finally {
            // no server will ever serve it: leave no download in progress to the other tests
            EntityFactory.getDownloadManager().getDownloadMessage().getDownloadMessage().remove(more);
            // Takes back the file_size of 10 that was added to the global total when the download
            // was queued. Without this, later getheaders calls would report a download in
            // progress.
            GlobalVariables.updateTotalSize(10, false);
        }
    }

    @Test
    public void deleteUndeleteUpdateAndExpungeChangeTheInboxIndex() throws Exception {
        String session = login("inbox.user");
        String serial = device(session, "US");
        String oid = inbox(serial, "Released", "https://rss/sw/" + serial + ".zip");
        inbox(serial, "Released", "https://rss/sw/" + serial + "-2.zip");
        String params = "<params><notification_oid>" + oid + "</notification_oid></params>";
        // A request with only the first eight characters of the OID is refused as unknown.
        assertEquals("Unknown notification ID", reason(send("deletenotification", session, params.replace(oid, oid.substring(0, 8)))));
        List<IndexMessage> before = EntityFactory.getInboxRW().readInboxIndex().getMessage();
        assertEquals("ok", send("deletenotification", session, params).getHeaderResponse().getType());
        List<IndexMessage> after = EntityFactory.getInboxRW().readInboxIndex().getMessage();
        // Deleting marks the status but keeps every entry in the same order with the same file
        // path.
        for (int i = 0; i < before.size(); i++) {
            assertEquals(before.get(i).getFilePath(), after.get(i).getFilePath());
        }
        assertEquals(MessageService.DeleteStatus.DELETED.toString(), indexEntry(oid).getDeleteStatus());
        // A second delete of an entry that is already deleted is refused as unknown.
        assertEquals("Unknown notification ID", reason(send("deletenotification", session, params)));
        assertEquals("ok", send("undeletenotification", session, params).getHeaderResponse().getType());
        assertEquals(MessageService.DeleteStatus.UNDELETED.toString(), indexEntry(oid).getDeleteStatus());
        // updatenotification is refused with "Device information not found", even though this
        // device was registered through device.
        assertEquals("Device information not found", reason(send("updatenotification", session, params)));
        File file = new File(indexEntry(oid).getFilePath());
        assertTrue(file.exists());
        // Expunge removes both the index entry and the notification file. A repeated expunge then
        // finds no entry.
        assertEquals("ok", send("expunge", session, params).getHeaderResponse().getType());
        assertEquals(null, indexEntry(oid));
        assertFalse(file.exists());
        assertEquals("Unknown notification ID", reason(send("expunge", session, params)));
    }

    @Test
    public void serviceManualPostOpensItsPdf() throws Exception {
        String session = login("document.user");
        byte[] pdf = "%PDF-1.4 manual".getBytes(StandardCharsets.UTF_8);
        File manual = cached("https://rss/doc/manual.zip", "manual-" + UUID.randomUUID() + ".pdf", pdf);
        // The checksum is the SHA-1 hex digest of the encrypted cached file, as in
        // getnotification.
        String sha1 = DigestUtils.shaHex(Files.readAllBytes(manual.toPath()));
        IXMLMessage reply = post(session, "SN-DOC", ComGUID.ComGuidId.SERVICE_MANUAL, "<components><component type=\"document\">"
                + "<name>Service manual</name><location>" + manual + "</location><file_size>" + manual.length() + "</file_size>"
                + "<md5>" + sha1 + "</md5></component></components>");
        String opened = reply.getHeaderResponse().getXmlNotification().get(0).getBody().getXMLParamSoftwareList().get(0).getLocalPath();
        assertTrue(opened, opened.endsWith(".pdf"));
        assertArrayEquals(pdf, Files.readAllBytes(new File(opened).toPath()));

        // The content is the same PDF bytes, but the zip entry is named .txt. The refusal
        // therefore follows the extracted file's name, not its content.
        File notes = cached("https://rss/doc/notes.zip", "notes-" + UUID.randomUUID() + ".txt", pdf);
        IXMLMessage notPdf = post(session, "SN-DOC", ComGUID.ComGuidId.RELEASE_NOTES, "<components><component type=\"document\">"
                + "<name>Release notes</name><location>" + notes + "</location><file_size>" + notes.length() + "</file_size>"
                + "<md5>" + DigestUtils.shaHex(Files.readAllBytes(notes.toPath())) + "</md5></component></components>");
        assertEquals("File is not pdf format", reason(notPdf));
        IXMLMessage badSum = post(session, "SN-DOC", ComGUID.ComGuidId.SERVICE_MANUAL, "<components><component type=\"document\">"
                + "<name>Service manual</name><location>" + manual + "</location><file_size>" + manual.length() + "</file_size>"
                + "<md5>0000</md5></component></components>");
        // With the checksum "0000" the reply reason is "File is not found", not a checksum
        // mismatch.
        assertEquals("File is not found", reason(badSum));
    }

    @Test
    public void matchAndSyncOfNamedConfigurations() throws Exception {
        String session = login("config.user");
        String ventSw = component("software", "Vent SW", "1.0", "");
        // the server's named configurations of the device type, as the agent caches them
        String cfg = "<config type=\"software\"><name>c</name><revision>1</revision>";
        new File(PathConstant.NAMED_CONFIG_PATH).mkdirs();
        // The agent reads this cache as an encrypted file at NAMED_CONFIG_PATH plus the type GUID
        // plus ".xml".
        Files.write(new File(PathConstant.NAMED_CONFIG_PATH + VENT + ".xml").toPath(), CryptoFunctions.encrypt(
                "<message><response type=\"ok\"><notifications><notification><body><device_config>"
                + "<devicetype_guid>" + VENT + "</devicetype_guid>"
                + "<system_config><name>Standard</name>" + cfg + component("software", "Vent SW", "1.0", " required=\"true\"") + "</config></system_config>"
                + "<system_config><name>Extended</name>" + cfg + component("software", "Vent SW", "1.0", " required=\"true\"")
                + component("software", "Extra SW", "1.0", "") + "</config></system_config>"
                + "<system_config><name>Other</name>" + cfg + component("software", "Other SW", "1.0", " required=\"true\"") + "</config></system_config>"
                + "</device_config><devicetype_config><devicetype_guid>" + VENT + "</devicetype_guid>"
                + "<system_config type=\"wrong_software\"><name>Bad SW</name><revision>1</revision><update_time>t</update_time><checksum>c</checksum>"
                + "<config type=\"SOFTWARE\"><name>c</name><revision>1</revision>" + ventSw + "</config></system_config>"
                + "</devicetype_config></body></notification></notifications></response></message>").getBytes(StandardCharsets.UTF_8));

        IXMLMessage matched = post(session, "SN-CFG", ComGUID.ComGuidId.MATCH_SYS_CONFIG, "<components>" + ventSw + "</components>");
        assertEquals("ok", matched.getHeaderResponse().getType());
        // Standard and Extended both require only Vent SW 1.0, which the device reports.
        // Extended's Extra SW is not marked required. Other requires Other SW, which the device
        // lacks, so it is left out.
        assertEquals(List.of("Standard", "Extended"), ((XMLMessage) matched).getHeaderResponse().getMatchedSysCfg());
        // An empty body has no components to match.
        assertEquals("Device components are missed.", reason(post(session, "SN-CFG", ComGUID.ComGuidId.MATCH_SYS_CONFIG, "")));

        XMLMessage synced = (XMLMessage) post(session, "SN-CFG", ComGUID.ComGuidId.SYNC_DEVICE_CONFIG, "<devicetype_config>"
                + "<devicetype_guid>" + VENT + "</devicetype_guid><system_config type=\"running_config\"><name>Now</name><revision>1</revision>"
                + "<update_time>t</update_time><checksum>c</checksum><config type=\"SOFTWARE\"><name>c</name><revision>1</revision>"
                + ventSw + "</config></system_config></devicetype_config>");
        assertEquals("ok", synced.getHeaderResponse().getType());
        // The cached devicetype_config holds a system_config of type wrong_software with the same
        // Vent SW component, and the sync reply carries this warning.
        assertEquals("It's a warning configuration because of the wrong software", synced.getWarning());
        assertEquals("No running configuration in the request from client.",
                reason(post(session, "SN-CFG", ComGUID.ComGuidId.SYNC_DEVICE_CONFIG, "")));
    }

    @Test
    public void installAckUpdatesTheDeviceInfo() throws Exception {
        String session = login("ack.user");
        String serial = device(session, "US");
        post(session, serial, ComGUID.ComGuidId.DEVICE_INFO, "<components>" + component("software", "Vent SW", "1.0", "") + "</components>");
        IXMLMessage ack = post(session, serial, ComGUID.ComGuidId.DEVICE_SOFTWARE_DOWNLOAD_ACK, "<components>"
                + component("software", "Vent SW", "2.0", "").replace("</revision>", "</revision><status>installed</status>") + "</components>");
        assertEquals("ok", ack.getHeaderResponse().getType());
        // Reads back the device record from the device info file under the current path, keyed by
        // type GUID and serial.
        XMLDevice device = UtilityFunctions.getDeviceInfo(EntityFactory.getConfProperties().getCurrentPath()
                + EntityFactory.getConfProperties().getDeviceInfo(), VENT, serial);
        assertEquals("2.0", device.getDeviceSoftwareList().get(0).getSoftwareRevision());
        // A firmware ack sent without a valid session is refused before its content is looked at.
        assertEquals("User Session not valid", reason(post("no-session", serial, ComGUID.ComGuidId.DEVICE_FIRMWARE_DOWNLOAD_ACK,
                "<components>" + component("firmware", "Vent FW", "2.0", "") + "</components>")));
        // a client application's own ack (its serial is its device type) without a status, or without a component
        assertEquals("ok", post(session, "PB980_Ventilator", ComGUID.ComGuidId.DEVICE_SOFTWARE_DOWNLOAD_ACK,
                "<components>" + component("software", "Vent SW", "2.0", "") + "</components>").getHeaderResponse().getType());
        // The firmware ack with an empty components element is also answered ok.
        assertEquals("ok", post(session, "PB980_Ventilator", ComGUID.ComGuidId.DEVICE_FIRMWARE_DOWNLOAD_ACK, "<components/>").getHeaderResponse().getType());
    }

    @Test
    public void prepStepsAreSavedForTrainedDeviceTypesOnly() throws Exception {
        String session = login("prep.user");
        IXMLMessage saved = send("prepsteps", session, "<params><device_types><device_type>PB980_Ventilator</device_type></device_types></params>");
        assertEquals("ok", saved.getHeaderResponse().getType());
        // The saved types are read back from the session's login info for the user name.
        assertEquals(List.of("PB980_Ventilator"), EntityFactory.getSession().getLoginInfo("prep.user").getPrepstepsDevicetypes());
        assertEquals("cannot to prepstep not trained device types.",
                reason(send("prepsteps", session, "<params><device_types><device_type>VLLS10</device_type></device_types></params>")));
        // With no valid session the reply is "invalid session.", even for an empty type list.
        assertEquals("invalid session.", reason(send("prepsteps", "no-session", "<params><device_types></device_types></params>")));
    }

    @Test
    public void purgeRemovesWhatHasExpiredAndKeepsTheRest() throws Exception {
        String session = login("purge.user");
        String serial = device(session, "US");
        String expired = inbox(serial, "Released", "https://rss/sw/" + serial + "-old.zip");
        String kept = inbox(serial, "Released", "https://rss/sw/" + serial + "-new.zip");
        send("deletenotification", session, "<params><notification_oid>" + expired + "</notification_oid></params>");
        // Marks the notification DELIVERED, so that, together with its deleted status and the
        // backdated delivery date, it is a notification purge removes.
        EntityFactory.getOtherNotification().changeStatus(expired, "delivery", MessageService.DeliveryStatus.DELIVERED.toString(), "1", session, "x-5", null);
        // delivered eight days ago
        InboxIndex index = EntityFactory.getInboxRW().readInboxIndex();
        for (IndexMessage entry : index.getMessage()) {
            if (entry.getFilePath().contains(expired)) {
                entry.setLastDeliveryAttemptDate(EntityFactory.getStringProperties().getDateFormatForMilliSeconds()
                        .format(new Date(System.currentTimeMillis() - 8L * 24 * 3600 * 1000)));
            }
        }
        // The whole index is written back after the edit, so the purge thread reads the backdated
        // date.
        EntityFactory.getInboxRW().writeInboxIndex(index);
        File expiredFile = new File(indexEntry(expired).getFilePath());
        File oldExtract = new File(EntityFactory.getConfProperties().getCacheDirectory(), serial + "-old.bin");
        File newExtract = new File(EntityFactory.getConfProperties().getCacheDirectory(), serial + "-new.bin");
        Files.write(oldExtract.toPath(), new byte[1]);
        Files.write(newExtract.toPath(), new byte[1]);
        // 2 × 24 × 3600 × 1000 = 172,800,000 ms backdates only the old extract. The new one keeps
        // its fresh timestamp and is expected to survive.
        oldExtract.setLastModified(System.currentTimeMillis() - 2L * 24 * 3600 * 1000);

        Thread purge = new Thread(new Purge());
        purge.start();
        // Polls every 100 ms for at most 100 rounds, about 10 seconds, stopping as soon as both
        // expired items are gone.
        for (int i = 0; i < 100 && (indexEntry(expired) != null || oldExtract.exists()); i++) {
            Thread.sleep(100);
        }
        // The thread is interrupted before the assertions, so it does not keep running into later
        // tests.
        purge.interrupt();
        assertEquals(null, indexEntry(expired));
        assertFalse(expiredFile.exists());
        assertNotNull(indexEntry(kept));
        assertFalse(oldExtract.exists());
        assertTrue(newExtract.exists());
    }
}
