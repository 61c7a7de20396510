/*
 * RssServerStub: a plain stand-in for the remote RSS server, which commands the agents and cannot
 * be had here. It answers what src/main/java/com/dratelio/laptopagent/connection/WsRssConnection.java
 * sends (the connection test, the encrypted message post and the multipart log upload) and serves
 * the file repository that src/main/java/com/dratelio/laptopagent/download/DownloadManager.java
 * reads with HTTPS range requests. It is no part of the agent.
 *
 * Run in the install folder (target/), after mapping the server's name to this machine
 * (127.0.0.1 rss.medvendor.example in /etc/hosts):
 *   java -cp 'la.jar:lib/*' ../stubs/RssServerStub.java [host:port [files-dir]]
 * host:port defaults to SERVER.WEBSERVICE.URL of resource/conf.properties and must name a loopback
 * address; the paths come from strings.properties in la.jar and the jasypt password from PASSWORD
 * of conf.properties. Files in files-dir (default rss-files/) are served under /files/ as they lie,
 * each described by its sidecar <file>.properties: those at its top are announced to DEVICE_INFO
 * posts, those of client/ and agent/ offered to APPLICATION_CLIENT_INFO posts of device tools and of
 * the agent's update check. Read from it when there: catalog.json (the hardware/software catalog),
 * embargo.properties (the device embargo countries), users.properties (a user's country and
 * dratelio_user), namedconfig/<device type GUID>.xml (a device type's named configurations); the
 * README tells their formats. What it was told of a device (createdevice, DEVICE_INFO posts)
 * answers statdevice and DEVICE_STAT posts. Uploaded logs are decrypted into rss-uploads/. The
 * certificate is made once by keytool into rss-stub.p12; the agent's JVM trusts it with
 * -Djavax.net.ssl.trustStore=rss-stub.p12 -Djavax.net.ssl.trustStorePassword=changeit.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jasypt.encryption.pbe.StandardPBEByteEncryptor;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RssServerStub {

    static final String STORE = "rss-stub.p12", STORE_PASS = "changeit";
    static final File UPLOADS = new File("rss-uploads");
    static File FILES = new File("rss-files");
    /** CryptoFunctions.encryptFile encrypts 1 MiB chunks; each grows by 16 bytes. */
    static final int CHUNK = 1048576 + 16;

    static final StandardPBEStringEncryptor TEXT = new StandardPBEStringEncryptor();
    static final StandardPBEByteEncryptor BYTES = new StandardPBEByteEncryptor();
    static final Properties TYPES = new Properties();
    static final Set<String> SESSIONS = ConcurrentHashMap.newKeySet();
    /** What it was told of each device, by "type GUID/serial". */
    static final Map<String, Device> DEVICES = new ConcurrentHashMap<>();
    /** Every user is trained on, and may download for, the device types of strings.properties. */
    static final StringBuilder USER = new StringBuilder("<training>");
    static String base;

    /** A device's country and components, and the component checksum last announced to it. */
    static class Device {
        String country = "", components = "", checksum;
    }

    public static void main(String[] args) throws Exception {
        Properties conf = new Properties(), strings = new Properties();
        try (InputStream in = new FileInputStream("resource/conf.properties")) {
            conf.load(in);
        }
        try (InputStream in = new FileInputStream("resource/devicetypes.ini")) {
            TYPES.load(in);
        }
        try (InputStream in = RssServerStub.class.getClassLoader().getResourceAsStream("strings.properties")) {
            strings.load(in);
        }
        StringBuilder permissions = new StringBuilder();
        for (String key : new String[] {"VENTILATOR", "EMERALD", "SCD"}) {
            String type = esc(strings.getProperty(key));
            USER.append("<device_type>").append(type).append("</device_type>");
            permissions.append("<permissoin><device_type>").append(type).append("</device_type><user_access>1</user_access></permissoin>");
        }
        USER.append("</training><permissions>").append(permissions).append("</permissions></userlogin>");
        TEXT.setPassword(conf.getProperty("PASSWORD"));
        BYTES.setPassword(conf.getProperty("PASSWORD"));
        String hostPort = args.length > 0 ? args[0] : conf.getProperty("SERVER.WEBSERVICE.URL");
        FILES = args.length > 1 ? new File(args[1]) : FILES;
        String host = hostPort.split(":")[0];
        InetAddress address = InetAddress.getByName(host);
        if (!address.isLoopbackAddress()) {
            throw new IllegalArgumentException(host + " is not mapped to a loopback address");
        }
        base = strings.getProperty("PROTOCOL") + hostPort;

        HttpsServer server = HttpsServer.create(new InetSocketAddress(address, Integer.parseInt(hostPort.split(":")[1])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(host)));
        server.createContext(strings.getProperty("SERVER_WEBSERVICE_URL_CONNECTTEST"), ex -> reply(ex, 200, "connected"));
        server.createContext(strings.getProperty("SERVER_WEBSERVICE_URL_SENDMESSAGE"), ex -> {
            String request = TEXT.decrypt(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim());
            try {
                reply(ex, 200, TEXT.encrypt(answer(request)));
            } catch (Exception e) {
                System.out.println("message failed: " + e);
                reply(ex, 400, "bad message");
            }
        });
        server.createContext(strings.getProperty("SERVER_WEBSERVICE_URL_UPLOADLOG"), RssServerStub::upload);
        server.createContext("/files/", RssServerStub::download);
        server.start();
        System.out.println("RSS stand-in listening on " + base + " (" + address.getHostAddress() + ")");
    }

    /** A key pair for the host, made by keytool once. */
    static SSLContext sslContext(String host) throws Exception {
        if (!new File(STORE).exists()) {
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", STORE,
                    "-storetype", "PKCS12", "-storepass", STORE_PASS, "-alias", "rss", "-keyalg", "RSA",
                    "-validity", "3650", "-dname", "CN=" + host, "-ext", "SAN=dns:" + host).inheritIO().start().waitFor();
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(STORE)) {
            store.load(in, STORE_PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, STORE_PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** The reply to one decrypted message, built from its request. */
    static String answer(String xml) throws Exception {
        Element message = parse(xml.getBytes(StandardCharsets.UTF_8));
        Element request = first(message, "request"), params = first(request, "params");
        String type = request.getAttribute("type"), session = message.getAttribute("session_guid");
        String head = "<message schema_version=\"" + esc(message.getAttribute("schema_version")) + "\" session_guid=\"";
        String xaction = "\" xaction_guid=\"" + esc(request.getAttribute("xaction_guid")) + "\">";
        String out;
        if ("createsession".equals(type)) {
            session = UUID.randomUUID().toString();
            SESSIONS.add(session);
            out = head + session + "\"><response type=\"ok" + xaction + "<params><sessionID>" + session + "</sessionID></params>";
        } else if (!SESSIONS.contains(session)) {
            out = bad(head + esc(session), xaction, "Invalid session id");
        } else if ("login".equals(type)) {
            out = text(params, "username").isEmpty() || text(params, "password").isEmpty()
                    ? bad(head + esc(session), xaction, "Login Failed")
                    : head + esc(session) + "\"><response type=\"ok" + xaction + "<params/>" + login(text(params, "username"));
        } else if ("postnotification".equals(type)) {
            out = notification(head + esc(session), xaction, params, first(request, "notification"));
        } else if ("statdevice".equals(type)) {
            out = stat(head + esc(session), xaction, key(params, null));
        } else if ("namedconfig".equals(type) || "getsysconfigs".equals(type)) {
            File named = new File(FILES, "namedconfig/" + key(params, null).split("/", 2)[0] + ".xml");
            Element response = named.isFile() ? first(parse(Files.readAllBytes(named.toPath())), "response") : null;
            out = response == null ? bad(head + esc(session), xaction, "No named configuration for the device type")
                    : head + esc(session) + "\"><response type=\"ok" + xaction + xml(params) + xml(first(response, "notifications"));
        } else {
            if ("createdevice".equals(type)) {
                told(key(params, null), params, null);
            } else if ("deletedevice".equals(type)) {
                DEVICES.remove(key(params, null));
            } else if ("closesession".equals(type)) {
                SESSIONS.remove(session);
            }
            out = head + esc(session) + "\"><response type=\"ok" + xaction + xml(params);
        }
        String reason = text(params, "reason");
        System.out.println("message " + type + " " + session + (reason.isEmpty() ? "" : " " + reason) + " -> "
                + out.replaceAll("(?s).*<response type=\"([^\"]*)\".*", "$1"));
        return out + "</response></message>";
    }

    /** The login values of a user: "country,dratelio_user" of users.properties, else US,Yes. */
    static String login(String user) throws IOException {
        String[] values = (load(new File(FILES, "users.properties"), new Properties()).getProperty(user, "US,Yes") + ",Yes").split(",");
        return "<userlogin><country>" + esc(values[0].trim()) + "</country><dratelio_user>" + esc(values[1].trim()) + "</dratelio_user>" + USER;
    }

    /**
     * HW_SW_CONFIG gets the catalog or "Up to Date" and the embargo countries; DEVICE_STAT the
     * device's stat; DEVICE_INFO one notification a served file of the top folder, and
     * APPLICATION_CLIENT_INFO one notification of the files of agent/ (the agent's update check)
     * or client/ that the request does not list; else, or with no file, the request's params.
     */
    static String notification(String head, String xaction, Element params, Element notification) throws Exception {
        Element header = first(notification, "header"), components = first(first(notification, "body"), "components");
        String[] pertinent = text(header, "pertinent_type").replaceAll("[{}\\s]", "").split("/", -1);
        String classification = pertinent.length > 1 ? pertinent[1] : "", key = key(params, header);
        if (is(classification, "HW_SW_CONFIG")) {
            File catalog = new File(FILES, "catalog.json");
            String reason = catalog.isFile() ? new String(Files.readAllBytes(catalog.toPath()), StandardCharsets.UTF_8) : "Up to Date";
            return head + "\"><response type=\"ok" + xaction + "<params><reason>" + esc(reason) + "</reason>"
                    + element("country", load(new File(FILES, "embargo.properties"), new Properties()).getProperty("countries")) + "</params>";
        } else if (is(classification, "DEVICE_STAT")) {
            return stat(head, xaction, key);
        }
        boolean offer = is(classification, "APPLICATION_CLIENT_INFO");
        File[] files = offer ? served(new File(FILES, is(pertinent[0], "ADMINISTRATIVE_AGENT") ? "agent" : "client"))
                : is(classification, "DEVICE_INFO") ? served(FILES) : new File[0];
        Device device = is(classification, "DEVICE_INFO") ? told(key, params, components) : null;
        StringBuilder notifications = new StringBuilder(), software = new StringBuilder(), others = new StringBuilder(), sums = new StringBuilder();
        for (int i = 0; i < files.length; i++) {
            Properties about = describe(files[i], i + 1);
            if (offer && lists(components, about)) {
                continue;
            }
            String sha1 = sha1(files[i]), kind = about.getProperty("type");
            StringBuilder component = new StringBuilder("<component type=\"").append(esc(kind)).append("\">");
            for (String name : about.stringPropertyNames()) {
                component.append(name.equals("type") ? "" : element(name, about.getProperty(name)));
            }
            component.append("<uri>").append(base).append("/files/").append(esc(FILES.toURI().relativize(files[i].toURI()).getPath()))
                    .append("</uri><file_size>").append(files[i].length()).append("</file_size><md5>").append(sha1).append("</md5></component>");
            sums.append(sha1);
            (kind.equalsIgnoreCase("software") ? software : others).append(component);
            String document = TYPES.getProperty(about.getProperty("documentType", "").trim().toUpperCase().replace(' ', '_'), TYPES.getProperty("OTHER"));
            notifications.append(offer ? "" : "<notification>" + header(pertinent[0] + "/" + (kind.equalsIgnoreCase("document") ? document
                    : TYPES.getProperty("DEVICE_UPGRADE_PACKAGE")), key.split("/", 2)[1]) + "<body><components>" + component + "</components></body></notification>");
        }
        if (sums.length() == 0) {
            return head + "\"><response type=\"ok" + xaction + xml(params);
        }
        String checksum = sha1(sums.toString().getBytes(StandardCharsets.UTF_8));
        if (device != null) {
            device.checksum = checksum;
        }
        return head + "\"><response type=\"deviceupdate" + xaction + "<params>" + children(params) + element("componentChecksum", checksum)
                + "</params><notifications>" + (offer ? "<notification>" + header(pertinent[0] + "/" + TYPES.getProperty("DEVICE_UPGRADE_PACKAGE"),
                text(header, "pertinent_identifier")) + "<body><components>" + software + others + "</components></body></notification>"
                : notifications) + "</notifications>";
    }

    /** statdevice and DEVICE_STAT: the device's country and components, with the checksum last announced to it. */
    static String stat(String head, String xaction, String key) {
        Device device = DEVICES.get(key);
        if (device == null) {
            return bad(head, xaction, "Device not found");
        }
        String[] uri = key.split("/", 2);
        return head + "\"><response type=\"ok" + xaction + "<params><device_uri>{" + esc(uri[0]) + "}/{" + esc(uri[1]) + "}</device_uri>"
                + element("country", device.country) + element("componentChecksum", device.checksum) + "</params><notifications><notification>"
                + header(uri[0] + "/" + TYPES.getProperty("DEVICE_STAT"), uri[1]) + "<body><components>" + device.components
                + "</components></body></notification></notifications>";
    }

    /** Records what a request tells of a device: its country, and its components when it lists them. */
    static Device told(String key, Element params, Element components) throws Exception {
        Device device = DEVICES.computeIfAbsent(key, k -> new Device());
        device.country = text(params, "country").isEmpty() ? device.country : text(params, "country");
        device.components = components == null ? device.components : children(components);
        return device;
    }

    /** A device's key, "type GUID/serial": from the device_uri of the params, else from the notification header. */
    static String key(Element params, Element header) {
        String uri = text(params, "device_uri");
        return (uri.contains("/") ? uri : text(header, "pertinent_type").split("/", 2)[0] + "/" + text(header, "pertinent_identifier"))
                .replaceAll("[{}\\s]", "");
    }

    /**
     * A served file's description: its sidecar <file>.properties over the defaults type=software,
     * name and part_number the file's name, revision=1, nid its place in its folder,
     * softwareStatus=Released, status=update.
     */
    static Properties describe(File file, int place) throws IOException {
        Properties about = new Properties();
        about.setProperty("type", "software");
        about.setProperty("name", file.getName());
        about.setProperty("part_number", file.getName());
        about.setProperty("revision", "1");
        about.setProperty("nid", String.valueOf(place));
        about.setProperty("softwareStatus", "Released");
        about.setProperty("status", "update");
        return load(new File(file.getPath() + ".properties"), about);
    }

    /** True when the request's components hold the described one: same type, name and revision. */
    static boolean lists(Element components, Properties about) {
        for (Node n = components == null ? null : components.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && about.getProperty("type").equalsIgnoreCase(((Element) n).getAttribute("type"))
                    && about.getProperty("name").equals(text((Element) n, "name"))
                    && about.getProperty("revision").equals(text((Element) n, "revision"))) {
                return true;
            }
        }
        return false;
    }

    /** The files a folder serves, by name: not its folders, sidecars, settings or catalog. */
    static File[] served(File folder) {
        File[] files = folder.listFiles(f -> f.isFile() && !f.getName().endsWith(".properties") && !f.getName().equals("catalog.json"));
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    /** The multipart log upload: the xmlMessage field and the encrypted content file. */
    static void upload(HttpExchange ex) throws java.io.IOException {
        try {
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
            byte[] body = ex.getRequestBody().readAllBytes();
            String xml = null, fileName = null;
            byte[] content = null;
            for (int at = indexOf(body, boundary, 0); at >= 0; ) {
                int next = indexOf(body, boundary, at + boundary.length);
                if (next < 0) {
                    break;
                }
                int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at) + 4;
                String headers = new String(body, at, start - at, StandardCharsets.ISO_8859_1);
                byte[] part = Arrays.copyOfRange(body, start, next - 2);
                if (headers.contains("name=\"xmlMessage\"")) {
                    xml = TEXT.decrypt(new String(part, StandardCharsets.UTF_8).trim());
                } else if (headers.contains("name=\"content\"")) {
                    fileName = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                    content = part;
                }
                at = next;
            }
            UPLOADS.mkdirs();
            try (OutputStream out = Files.newOutputStream(new File(UPLOADS, new File(fileName).getName()).toPath())) {
                for (int i = 0; i < content.length; i += CHUNK) {
                    out.write(BYTES.decrypt(Arrays.copyOfRange(content, i, Math.min(content.length, i + CHUNK))));
                }
            }
            Element message = parse(xml.getBytes(StandardCharsets.UTF_8));
            System.out.println("uploadlog " + fileName + " -> ok");
            reply(ex, 200, TEXT.encrypt("<message schema_version=\"" + esc(message.getAttribute("schema_version"))
                    + "\" session_guid=\"" + esc(message.getAttribute("session_guid")) + "\"><response type=\"ok\" xaction_guid=\""
                    + esc(first(message, "request").getAttribute("xaction_guid")) + "\"/></message>"));
        } catch (Exception e) {
            System.out.println("uploadlog failed: " + e);
            reply(ex, 400, "bad upload");
        }
    }

    /** A file of rss-files/ or its folders, from the start of its Range header on, as 206. */
    static void download(HttpExchange ex) throws java.io.IOException {
        File f = new File(FILES, ex.getRequestURI().getPath().substring("/files/".length()));
        String range = ex.getRequestHeaders().getFirst("Range");
        System.out.println("download " + f.getName() + " " + range);
        if (!f.isFile() || !f.getCanonicalPath().startsWith(FILES.getCanonicalPath() + File.separator)) {
            reply(ex, 404, "not found");
            return;
        }
        long from = range != null && range.startsWith("bytes=") ? Long.parseLong(range.substring(6).split("-")[0]) : 0;
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (f.length() - 1) + "/" + f.length());
        ex.sendResponseHeaders(range == null ? 200 : 206, f.length() - from);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    static String bad(String head, String xaction, String reason) {
        return head + "\"><response type=\"bad" + xaction + "<params><reason>" + reason + "</reason></params>";
    }

    static void reply(HttpExchange ex, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Element parse(byte[] xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
    }

    static Element first(Element parent, String name) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }

    /** The element as text ("" for none): a reply echoes the request's params, as the agent reads them back. */
    static String xml(Element element) throws Exception {
        if (element == null) {
            return "";
        }
        StringWriter copy = new StringWriter();
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.transform(new DOMSource(element), new StreamResult(copy));
        return copy.toString();
    }

    /** The child elements as text: a reply carries the request's params, as the agent reads them back. */
    static String children(Element parent) throws Exception {
        StringBuilder copy = new StringBuilder();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            copy.append(n instanceof Element ? xml((Element) n) : "");
        }
        return copy.toString();
    }

    static String text(Element parent, String name) {
        Element e = first(parent, name);
        return e == null ? "" : e.getTextContent().trim();
    }

    /** The element, or "" for no value. */
    static String element(String name, String value) {
        return value == null || value.isEmpty() ? "" : "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    static String header(String pertinentType, String identifier) {
        return "<header notification_type=\"response\" notification_action=\"get\"><pertinent_type>" + esc(pertinentType)
                + "</pertinent_type><pertinent_identifier>" + esc(identifier) + "</pertinent_identifier></header>";
    }

    /** Is the GUID the one devicetypes.ini gives the identifier? */
    static boolean is(String guid, String name) {
        return guid.equalsIgnoreCase(TYPES.getProperty(name));
    }

    /** The properties of the file, if there, over those given. */
    static Properties load(File file, Properties properties) throws IOException {
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }
        return properties;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static int indexOf(byte[] data, byte[] what, int from) {
        for (int i = from; i <= data.length - what.length; i++) {
            int j = 0;
            while (j < what.length && data[i + j] == what[j]) {
                j++;
            }
            if (j == what.length) {
                return i;
            }
        }
        return -1;
    }

    static String sha1(File f) throws Exception {
        return sha1(Files.readAllBytes(f.toPath()));
    }

    static String sha1(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
