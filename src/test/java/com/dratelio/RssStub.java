/*
 * Starts the RSS server as a child JVM that runs a single Java source file, and aims the agent's
 * configuration and TLS trust store at it. start picks a free port once and keeps it across
 * restarts, so the web-service address written into the configuration stays valid. It then waits
 * for the child's "listening" line and hands the rest of the child's output to a reader thread
 * that appends each line to OUT. stop only kills the process, so a later start relaunches it on
 * the same port. last scans OUT for a prefix.
 */
package com.dratelio;

import com.dratelio.laptopagent.connection.RssConnectionFactory;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.usersession.AgentStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs stubs/RssServerStub, the stand-in for the RSS server, the README's way from the install
 * folder, on a free port of the loopback name rss.medvendor.example, and points the agent at it.
 */
final class RssStub {

    static final String HOST = "rss.medvendor.example";
    static final File FILES = new File("rss-test-files");
    /** The stand-in's output lines: one a message, upload or download it served. */
    static final List<String> OUT = new CopyOnWriteArrayList<String>();
    private static int port;
    private static Process process;

    private RssStub() {
    }

    static synchronized void start() throws Exception {
        if (port == 0) {
            // Binding port 0 with backlog 1 lets the system pick a free port. The socket is closed
            // right away so the child process can bind that port.
            try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
                port = free.getLocalPort();
            }
            FILES.mkdirs();
        }
        if (process == null) {
            // The classpath uses ':' as separator. Error output is merged into standard output, so
            // both the reader thread and the wait loop see everything.
            process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "la.jar:lib/*",
                    "../stubs/RssServerStub.java", HOST + ":" + port, FILES.getPath()).redirectErrorStream(true).start();
            final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = out.readLine();
            // Blocks until the child reports it is listening, or until its output ends. Lines read
            // here are not added to OUT.
            while (line != null && !line.contains("listening")) {
                line = out.readLine();
            }
            // Each launch gets its own reader thread. The thread ends when the child's output
            // closes after stop.
            new Thread() {
                public void run() {
                    try {
                        for (String l = out.readLine(); l != null; l = out.readLine()) {
                            OUT.add(l);
                        }
                    } catch (Exception e) {
                        OUT.add(e.toString());
                    }
                }
            }.start();
            // The JVM trust store is pointed at rss-stub.p12, so the agent's HTTPS calls accept
            // the child's certificate.
            System.setProperty("javax.net.ssl.trustStore", new File("rss-stub.p12").getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            EntityFactory.getConfProperties().setServerWebserviceUrl(HOST + ":" + port);
        }
        // Runs on every start, including when the process is already running, so the agent is
        // reopened and its connection state re-checked.
        AgentStatus.setClientClosed(false);
        RssConnectionFactory.getCurrentConnection().isConnected();
    }

    static synchronized void stop() throws Exception {
        if (process != null) {
            process.destroy();
            process.waitFor();
            process = null;
        }
    }

    /** The last output line that starts with the prefix, or null. */
    static String last(String prefix) {
        String found = null;
        for (String line : OUT) {
            // Walks the whole list so that the newest match wins; it returns null when no line
            // starts with the prefix.
            found = line.startsWith(prefix) ? line : found;
        }
        return found;
    }
}
