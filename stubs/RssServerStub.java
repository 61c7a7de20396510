/*
 * RssServerStub: a plain stand-in for the remote RSS server, which commands the agents and cannot
 * be had here. It answers what la/connection/WsRssConnection sends (the connection test, the
 * encrypted message post and the multipart log upload) and serves the file repository that
 * la/download/DownloadManager reads with HTTPS range requests. It is no part of the agent.
 *
 * Run in the install folder (target/), after mapping the server's name to this machine
 * (127.0.0.1 rss.medvendor.example in /etc/hosts):
 *   java -cp 'la.jar:lib/*' ../stubs/RssServerStub.java [host:port [files-dir]]
 * host:port defaults to SERVER.WEBSERVICE.URL of resource/conf.properties and must name a loopback
 * address; the paths come from strings.properties in la.jar and the jasypt password from PASSWORD
 * of conf.properties. Files in files-dir (default rss-files/) are served under /files/ and
 * announced to DEVICE_INFO posts; its catalog.json, if there, is the hardware/software catalog.
 * Uploaded logs are decrypted into rss-uploads/. The certificate is made once by keytool into rss-stub.p12; the
 * agent's JVM trusts it with -Djavax.net.ssl.trustStore=rss-stub.p12
 * -Djavax.net.ssl.trustStorePassword=changeit.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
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
    /** Every user is trained on, and may download for, the device types of strings.properties. */
    static final StringBuilder USER = new StringBuilder("<userlogin><training>");
    static String base;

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
        Element message = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        Element request = first(message, "request");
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
            Element params = first(request, "params");
            out = params == null || text(params, "username").isEmpty() || text(params, "password").isEmpty()
                    ? bad(head + esc(session), xaction, "Login Failed")
                    : head + esc(session) + "\"><response type=\"ok" + xaction + "<params/>" + USER;
        } else if ("postnotification".equals(type)) {
            out = notification(head + esc(session), xaction, first(request, "notification"), xml(first(request, "params")));
        } else {
            if ("closesession".equals(type)) {
                SESSIONS.remove(session);
            }
            out = head + esc(session) + "\"><response type=\"ok" + xaction + xml(first(request, "params"));
        }
        System.out.println("message " + type + " " + session + " -> " + out.replaceAll("(?s).*<response type=\"([^\"]*)\".*", "$1"));
        return out + "</response></message>";
    }

    /** HW_SW_CONFIG gets the catalog or "Up to Date"; DEVICE_INFO gets one notification a served file. */
    static String notification(String head, String xaction, Element notification, String params) throws Exception {
        Element header = notification == null ? null : first(notification, "header");
        String pertinent = header == null ? "" : text(header, "pertinent_type");
        String classification = pertinent.contains("/") ? pertinent.substring(pertinent.indexOf('/') + 1).replaceAll("[{}]", "").trim() : "";
        File catalog = new File(FILES, "catalog.json");
        if (classification.equalsIgnoreCase(TYPES.getProperty("HW_SW_CONFIG"))) {
            String reason = catalog.isFile() ? new String(Files.readAllBytes(catalog.toPath()), StandardCharsets.UTF_8) : "Up to Date";
            return head + "\"><response type=\"ok" + xaction + "<params><reason>" + esc(reason) + "</reason></params>";
        }
        File[] files = FILES.listFiles(f -> f.isFile() && !f.equals(catalog));
        if (!classification.equalsIgnoreCase(TYPES.getProperty("DEVICE_INFO")) || files == null || files.length == 0) {
            return head + "\"><response type=\"ok" + xaction + params;
        }
        Arrays.sort(files);
        String copy = xml(header);
        StringBuilder notifications = new StringBuilder(), sums = new StringBuilder();
        for (File f : files) {
            String sha1 = sha1(f);
            sums.append(sha1);
            notifications.append("<notification>").append(copy).append("<body><components><component type=\"software\"><name>")
                    .append(esc(f.getName())).append("</name><uri>").append(base).append("/files/").append(esc(f.getName()))
                    .append("</uri><file_size>").append(f.length()).append("</file_size><md5>").append(sha1)
                    .append("</md5></component></components></body></notification>");
        }
        return head + "\"><response type=\"deviceupdate" + xaction + "<params><componentChecksum>"
                + sha1(sums.toString().getBytes(StandardCharsets.UTF_8)) + "</componentChecksum></params><notifications>"
                + notifications + "</notifications>";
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
            Element message = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            System.out.println("uploadlog " + fileName + " -> ok");
            reply(ex, 200, TEXT.encrypt("<message schema_version=\"" + esc(message.getAttribute("schema_version"))
                    + "\" session_guid=\"" + esc(message.getAttribute("session_guid")) + "\"><response type=\"ok\" xaction_guid=\""
                    + esc(first(message, "request").getAttribute("xaction_guid")) + "\"/></message>"));
        } catch (Exception e) {
            System.out.println("uploadlog failed: " + e);
            reply(ex, 400, "bad upload");
        }
    }

    /** A file of rss-files/, from the start of its Range header on, as 206. */
    static void download(HttpExchange ex) throws java.io.IOException {
        File f = new File(FILES, new File(ex.getRequestURI().getPath()).getName());
        String range = ex.getRequestHeaders().getFirst("Range");
        System.out.println("download " + f.getName() + " " + range);
        if (!f.isFile()) {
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

    static Element first(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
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

    static String text(Element parent, String name) {
        Element e = first(parent, name);
        return e == null ? "" : e.getTextContent().trim();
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
