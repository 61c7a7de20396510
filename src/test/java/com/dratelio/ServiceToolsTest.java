/*
 * Runs the agent's command-line tools and utilities the way their users do, inside the install
 * folder that serves as the working directory. Tests that change files there first move the
 * affected paths aside with saved() and put them back with restore() in a finally block, so the
 * folder ends up as it was before. Tools with a main method run in a child JVM through run(),
 * which returns the exit code and the output as one string. Socket requests go through send(),
 * which feeds the agent's Netty handler in-process. Shared configuration changed during a test is
 * restored in finally.
 */
package com.dratelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.dratelio.laptopagent.LoadProperties;
import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.agent.AgentLoaderFactory;
import com.dratelio.laptopagent.log.LoggingParser;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.util.CryptoFunctions;
import com.dratelio.laptopagent.xml.log.XMLLogMessage;
import com.dratelio.laptopagent.xml.mailbox.IndexMessage;
import com.dratelio.laptopagent.xml.prepstep.XmlClientList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Test;

/**
 * BootLoader, Encryptor/Decryptor, the EncryptTask Ant example, XmlClientList and MIM logging, as
 * their users run them, in the install folder (the working directory).
 */
public class ServiceToolsTest {

    /**
     * The java launcher of the JVM running the tests, so child tools use the same Java version.
     */
    private static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

    /** Moves the given install-folder paths aside for a test and puts them back after it. */
    private static List<File[]> saved(String... paths) throws Exception {
        // Any leftover ".saved-by-test" copy is deleted first, so a copy from an aborted run never
        // replaces the real file.
        List<File[]> moved = new ArrayList<File[]>();
        for (String path : paths) {
            File f = new File(path);
            File keep = new File(path + ".saved-by-test");
            FileUtils.deleteQuietly(keep);
            if (f.exists()) {
                Files.move(f.toPath(), keep.toPath());
            }
            // The pair is recorded even when the path did not exist. That way restore also deletes
            // whatever the test created there.
            moved.add(new File[] {f, keep});
        }
        return moved;
    }

    private static void restore(List<File[]> moved) throws Exception {
        for (File[] pair : moved) {
            // The test's version is deleted first, then the saved copy is moved back. If no copy
            // exists, the path is simply left absent.
            FileUtils.deleteQuietly(pair[0]);
            if (pair[1].exists()) {
                Files.move(pair[1].toPath(), pair[0].toPath());
            }
        }
    }

    private static String run(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(JAVA);
        cmd.add("-cp");
        // Joined with File.pathSeparator, so the classpath works on both Windows and Unix.
        cmd.add("la.jar" + File.pathSeparator + "lib/*");
        for (String a : args) {
            cmd.add(a);
        }
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The whole output is read before waitFor, so a child that fills the pipe buffer cannot
        // block forever.
        String out = IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8).trim();
        // For example, a tool that exits with 0 after printing "first value" gives "0:first
        // value".
        return p.waitFor() + ":" + out;
    }

    /** A request of the given type, sent to the agent's socket handler as a device tool sends it. */
    private static String send(String type) {
        // DecoderEmbedder runs the handler in-process. offer passes it the raw string and poll
        // returns the reply it produced.
        DecoderEmbedder<String> socket = new DecoderEmbedder<String>(new LaptopAgentNettySocket());
        socket.offer("<message schema_version=\"1\"><request type=\"" + type + "\" xaction_guid=\"mim-" + type
                + "\"><params/></request></message>");
        String reply = socket.poll();
        socket.finish();
        return reply;
    }

    @Test
    public void bootLoaderUpdateInstallsNewestSoftwareAppliesNewestRulesAndMarksDelivered() throws Exception {
        // Every path that updateAgent reads or writes is moved aside, so the test starts from its
        // own inputs only.
        List<File[]> moved = saved("resource/mail/inboxindex.xml", "resource/mail/inbox", "resource/cache",
                "resource/rules", "resource/AgentUpgraded", "resource/Agentupdate", "resource/installed.log");
        try {
            File input = new File("test-classes/bootloader");
            FileUtils.copyDirectory(new File(input, "cache"), new File("resource/cache"));
            for (File f : new File("resource/cache").listFiles()) {
                // The cached installers have to be executable for the update to run them.
                f.setExecutable(true);
            }
            for (File f : new File(input, "inbox").listFiles()) {
                // Inbox messages and the inbox index are stored encrypted, the form the agent
                // reads them in.
                FileUtils.writeStringToFile(new File("resource/mail/inbox", f.getName()),
                        CryptoFunctions.encrypt(FileUtils.readFileToString(f, StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            }
            FileUtils.writeStringToFile(new File("resource/mail/inboxindex.xml"), CryptoFunctions.encrypt(
                    FileUtils.readFileToString(new File(input, "inboxindex.xml"), StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

            // The Windows host stand-in's way (stubs/WindowsHost.java): process support first, then os.name.
            Class.forName("java.lang.ProcessImpl");
            String osName = System.getProperty("os.name");
            System.setProperty("os.name", "Windows 10");
            try {
                // The loader is picked while os.name reads as Windows. os.name is restored in
                // finally so later tests see the real system.
                AgentLoaderFactory.getAgentLoader();
            } finally {
                System.setProperty("os.name", osName);
            }
            // updateAgent is private and static, so reflection is used and the call is made with a
            // null target.
            Method updateAgent = BootLoader.class.getDeclaredMethod("updateAgent");
            updateAgent.setAccessible(true);
            updateAgent.invoke(null);

            // The installer wrote its name, version and the "/S" argument, which shows the newest
            // software was installed.
            assertEquals("LaptopAgent 1.1 installed /S", FileUtils.readFileToString(new File("resource/installed.log"),
                    StandardCharsets.UTF_8).trim());
            assertEquals("LaptopAgent:1.1:false", FileUtils.readFileToString(new File("resource/AgentUpgraded"),
                    StandardCharsets.UTF_8).trim());
            // Only the newer rule file (4) remains, so the older one (3) was replaced.
            assertTrue(new File("resource/rules/encagentrules-4.drl").isFile());
            assertFalse(new File("resource/rules/encagentrules-3.drl").exists());
            List<IndexMessage> index = EntityFactory.getInboxRW().readInboxIndex().getMessage();
            // All three inbox messages are checked, and each one has to be DELIVERED.
            assertEquals(3, index.size());
            for (IndexMessage m : index) {
                assertEquals("DELIVERED", m.getStatus());
            }
        } finally {
            restore(moved);
        }
    }

    @Test
    public void bootLoaderRestartWaitsForTheNextTwoOClock() throws Exception {
        BootLoader.scheduleAgentRestart();
        Thread.sleep(500);
        // The private static flag is read by reflection half a second after scheduling.
        Field scheduled = BootLoader.class.getDeclaredField("agentRestartScheduled");
        scheduled.setAccessible(true);
        assertFalse(scheduled.getBoolean(null));
    }

    @Test
    public void encryptorAndDecryptorRoundTripWithAndWithoutSalt() throws Exception {
        // Arguments are the plain text, the password and the salt flag. Output is "0:" followed by
        // the cipher text.
        String salted = run("com.dratelio.Encryptor", "first value", "pw1", "true");
        // split with limit 2 keeps any ':' that appears inside the cipher text.
        assertEquals("0", salted.split(":", 2)[0]);
        assertEquals("0:first value", run("com.dratelio.Decryptor", salted.split(":", 2)[1], "pw1", "true"));
        String zero = run("com.dratelio.Encryptor", "second value", "pw2", "false");
        // Without salt, encrypting the same input twice gives the same output.
        assertEquals(zero, run("com.dratelio.Encryptor", "second value", "pw2", "false"));
        assertEquals("0:second value", run("com.dratelio.Decryptor", zero.split(":", 2)[1], "pw2", "false"));
        // With the wrong number of arguments the tool exits with 1 and prints its usage line.
        assertEquals("1:plainText Password [true|false]", run("com.dratelio.Encryptor", "only", "two"));
        assertEquals("1:plainText Password [true|false]", run("com.dratelio.Decryptor", "x"));
    }

    @Test
    public void antEncryptTaskEncryptsFilesThatLoadEncryptedPropertiesReads() throws Exception {
        File dir = new File("encrypt-test");
        FileUtils.deleteQuietly(dir);
        try {
            FileUtils.writeStringToFile(new File(dir, "one.properties"), "AGENT.HOST=localhost\n", StandardCharsets.UTF_8);
            FileUtils.writeStringToFile(new File(dir, "two.properties"), "A=1\nB=two\n", StandardCharsets.UTF_8);
            // The Ant project is configured from the install folder's build.xml, with the
            // directory and include pattern as user properties. init has to run before
            // configureProject.
            Project project = new Project();
            project.setUserProperty("basedir", LoadProperties.currentPath());
            project.setUserProperty("encrypt.dir", dir.getName());
            project.setUserProperty("encrypt.includes", "*.properties");
            project.init();
            ProjectHelper.configureProject(project, new File(LoadProperties.currentPath(), "build.xml"));
            project.executeTarget("encrypt");

            // After the task runs, the property name no longer appears in plain text.
            assertFalse(FileUtils.readFileToString(new File(dir, "one.properties"), StandardCharsets.UTF_8).contains("AGENT"));
            assertEquals("localhost", LoadProperties.loadEncryptedProperties("encrypt-test/one.properties").getProperty("AGENT.HOST"));
            Properties two = LoadProperties.loadEncryptedProperties("encrypt-test/two.properties");
            assertEquals("1", two.getProperty("A"));
            assertEquals("two", two.getProperty("B"));
        } finally {
            FileUtils.deleteQuietly(dir);
        }
    }

    @Test
    public void xmlClientListPrintsTheClientsOfItsFile() throws Exception {
        File file = new File("/Users/jdoe/Downloads/clientlist.xml");
        // The test is skipped unless the file is absent and its directory is available, so a file
        // that already exists there is never touched.
        assumeTrue(!file.exists() && (file.getParentFile().isDirectory() || file.getParentFile().mkdirs()));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            Files.copy(new File("test-classes/clientlist.xml").toPath(), file.toPath());
            // System.out is captured to collect what main prints. The finally block puts the real
            // stream back.
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            XmlClientList.main(new String[0]);
        } finally {
            System.setOut(out);
            file.delete();
        }
        assertEquals("XmlClientList [client=[XmlClient [guid=5b1e0c9a-7d2f-4c61-9a0e-3f4b2d8c1a01, name=North Clinic], "
                + "XmlClient [guid=9e4a6b2c-1f3d-4e85-b7c0-6d2e8f4a9b03, name=South Hospital]]]",
                printed.toString("UTF-8").trim());
    }

    @Test
    public void mimLogsEachSocketMessageOnlyWhenEnabled() throws Exception {
        // The log path is the current path and the API log name joined without a separator.
        File log = new File(EntityFactory.getConfProperties().getCurrentPath() + EntityFactory.getConfProperties().getAgentApiXml());
        List<File[]> moved = saved(log.getPath());
        // The live configuration object is changed in place and reset to its earlier value in
        // finally.
        Properties conf = Utility.getConfigProperties();
        String enabled = conf.getProperty("AGENT.ENABLE.MIM");
        try {
            conf.setProperty("AGENT.ENABLE.MIM", "no");
            assertTrue(send("nosuchtype").contains("bad request"));
            // With MIM disabled the request is still answered, but no log file is created.
            assertFalse(log.exists());
            conf.setProperty("AGENT.ENABLE.MIM", "yes");
            send("createsession");
            send("nosuchtype");
            List<XMLLogMessage> entries = LoggingParser.parseMessage(log).getMessages();
            // Exactly one entry per message, in the order the messages were sent.
            assertEquals(2, entries.size());
            assertEquals("createsession", entries.get(0).getMessageType());
            assertEquals("nosuchtype", entries.get(1).getMessageType());
            assertEquals("mim-nosuchtype", entries.get(1).getActionID());
        } finally {
            conf.setProperty("AGENT.ENABLE.MIM", enabled);
            restore(moved);
        }
    }
}
