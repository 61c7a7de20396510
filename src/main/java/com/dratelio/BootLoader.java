/*
 * Supervises the agent process by keeping it running, updating it before it starts, and restarting
 * it once a day. start arms a daily timer and then loops every ten seconds. On each pass, if the
 * agent loader reports the agent is not running, the loop first calls updateAgent and then starts
 * the agent. updateAgent asks the server for headers and fetches each listed notification. From
 * those it picks the newest software component and the newest business rule per name, installs
 * them, purges extracted cache files and marks the notifications delivered. The timer thread and
 * stop only set volatile flags, which the loop reads on its next pass.
 */
package com.dratelio;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.agent.AgentLoaderFactory;
import com.dratelio.laptopagent.agent.AgentUpdate;
import com.dratelio.laptopagent.device.Notification;
import com.dratelio.laptopagent.files.FileIO;
import com.dratelio.laptopagent.message.MessageService;
import com.dratelio.laptopagent.purgeprocess.PurgeFunctions;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.utility.MessageGenerator;
import com.dratelio.laptopagent.utility.MessageValidator;
import com.dratelio.laptopagent.xml.ComGUID;
import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.dratelio.laptopagent.xml.XMLNotification;
import com.dratelio.laptopagent.xml.XMLParamComponent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;

public final class BootLoader {

    private BootLoader() {

    }

    /**
     * logger.
     */
    private static Logger logger = Utility.getLoggerFromBootLoader(BootLoader.class);

    /**
     * Equals 86,400,000 milliseconds, which still fits in an int.
     */
    private static final int PERIOD_ONE_DAY = 1000 * 60 * 60 * 24;
    /**
     * Ten seconds between supervision passes, so a scheduled restart or a stop request is acted on
     * within about that long.
     */
    private static final int BOOTLOADER_SLEEP_TIME = 10000;
    /**
     * Written by the timer thread and cleared by the loop; volatile so the loop thread sees the
     * timer's write.
     */
    private static volatile boolean agentRestartScheduled = false;
    /**
     * Read only after the loop's sleep, so the pass in progress finishes before the loop exits.
     */
    private static volatile boolean stopBootLoader = false;

    /**
     * @param args
     *            has command line argument 'start' or 'stop'
     */
    public static void main(String[] args) {
        // Exactly one argument is required; a single argument other than start or stop does
        // nothing.
        if (args.length != 1) {
            usage();
            System.exit(1);
        }
        logger.debug("args[0] = " + args[0]);
        if ("start".equals(args[0])) {
            // Blocks in the supervision loop until the stop flag is seen.
            start();
        } else if ("stop".equals(args[0])) {
            stop();
        }
    }

    private static void stop() {
        stopBootLoader = true;
        logger.info("boot loader stop called");
    }

    public static void start() {
        logger.info("boot loader start called");
        scheduleAgentRestart();
        while (true) {
            // An update runs only before starting an agent found not running; the scheduled
            // restart below skips updateAgent.
            if (!(AgentLoaderFactory.getAgentLoader().agentRunning())) {
                updateAgent();
                AgentLoaderFactory.getAgentLoader().startAgent();
            }
            // agentReStart
            if (agentRestartScheduled) {
                logger.info("Agent restart as scheduled");
                // The scheduled restart is a plain stop followed by a start.
                AgentLoaderFactory.getAgentLoader().stopAgent();
                AgentLoaderFactory.getAgentLoader().startAgent();
                agentRestartScheduled = false;
            }
            try {
                Thread.sleep(BOOTLOADER_SLEEP_TIME);
            } catch (InterruptedException e) {
                logger.error("Thread exception");
            }
            if (stopBootLoader) {
                break;
            }
        }

    }

    /**
     * Timer(String) creates a non-daemon thread, so the timer keeps firing for as long as the
     * process lives.
     */
    protected static void scheduleAgentRestart() {
        logger.info("Schedule agent restart timer task");
        Timer timer = new Timer("AgentRestartTimer");
        // schedule the timer to repeat every 24 hours.
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                logger.info("Agent restart scheduled");
                agentRestartScheduled = true;
            }
        };
        Calendar calendar = Calendar.getInstance();
        // First run is at the next 02:00: today's if it is still ahead, else tomorrow's (a past
        // first time would make Timer run the task at once and restart a running agent).
        calendar.set(Calendar.HOUR_OF_DAY, 2);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // For example, called at 14:30, today's 02:00 is already past, so the first run is
        // tomorrow at 02:00; called at 01:15, it runs today at 02:00.
        if (calendar.getTime().before(new Date())) {
            calendar.add(Calendar.DATE, 1);
        }

        // At a fixed rate, each later run is timed from the first run rather than from the
        // previous one.
        timer.scheduleAtFixedRate(tt, calendar.getTime(), PERIOD_ONE_DAY);

    }

    private static void updateAgent() {
        logger.info("Updating Agent");

        try {
            // A single transaction GUID is shared by the getheaders request, every
            // getnotifications request and the delivery status changes.
            String xActionGUID = UUID.randomUUID().toString();
            // The device URI is the administrative agent GUID in braces, a slash, then the literal
            // name in braces.
            String deviceURI = "{" + ComGUID.getGUID(ComGUID.ComGuidId.ADMINISTRATIVE_AGENT) + "}" + "/" + "{"
                    + "ADMINISTRATIVE_AGENT" + "}";
            IXMLMessage getHeaderResponse = EntityFactory.getheaders().getHeaders(
                    MessageGenerator.generateRequest("getheaders", xActionGUID, deviceURI, null, null, null), false, false);
            List<XMLNotification> xmlNotificationsList = MessageValidator.getXMLNotificiation(getHeaderResponse);

            // With no notification list, nothing is installed and nothing is marked delivered.
            if (xmlNotificationsList != null) {
                ArrayList<XMLParamComponent> allComponents = new ArrayList<XMLParamComponent>();
                for (XMLNotification xmlNotification : xmlNotificationsList) {
                    if (xmlNotification.getOid() == null) {
                        continue;
                    }

                    XMLMessage response = EntityFactory.getNotification().getNotification(
                            MessageGenerator.generateRequest("getnotifications", xActionGUID, null, xmlNotification.getOid(),
                                    null, null),false);
                    List<XMLNotification> xmlGetNotifications = MessageValidator.getXMLNotificiation(response);
                    if (xmlGetNotifications == null) {
                        continue;
                    }
                    for (XMLNotification currentNotification : xmlGetNotifications) {
                        // Only notifications that pass checkSoftwareExist contribute their
                        // software list.
                        if (MessageValidator.checkSoftwareExist(currentNotification)) {
                            allComponents.addAll(currentNotification.getBody().getXMLParamSoftwareList());
                        }
                    }
                }
                // Starts with no nid, so the first software component is always taken.
                XMLParamComponent latestAgentSoftware = new XMLParamComponent();
                HashMap<String, XMLParamComponent> latestBusinessRules = new HashMap<String, XMLParamComponent>();

                for (XMLParamComponent currentComponent : allComponents) {

                    // Type matching ignores case; components of any other type are dropped.
                    if (currentComponent.getComponentType().equalsIgnoreCase("software")) {

                        // Keeps the highest nid, and on a tie keeps the earlier one. For example,
                        // nids 3, 7, 5 give 3, then 7, then 5 is skipped. Nid values must parse as
                        // integers.
                        if ((latestAgentSoftware.getNid() != null)
                                && (Integer.parseInt(latestAgentSoftware.getNid()) >= Integer.parseInt(currentComponent
                                        .getNid()))) {
                            continue;
                        } else {
                            latestAgentSoftware = currentComponent;
                        }

                    } else if (currentComponent.getComponentType().equalsIgnoreCase("business rules")) {
                        if (latestBusinessRules.size() == 0) {
                            latestBusinessRules.put(currentComponent.getComponentName(), currentComponent);
                            continue;
                        }

                        // Per component name the highest nid wins. For example, with 4 stored, an
                        // incoming 6 replaces it, while an incoming 4 leaves the earlier entry in
                        // place.
                        if (latestBusinessRules.containsKey(currentComponent.getComponentName())) {
                            int currentNid = Integer.parseInt(currentComponent.getNid());
                            int newNid = Integer.parseInt(latestBusinessRules.get(currentComponent.getComponentName()).getNid());
                            if (newNid < currentNid) {
                                latestBusinessRules.put(currentComponent.getComponentName(), currentComponent);
                            }
                        } else {
                            latestBusinessRules.put(currentComponent.getComponentName(), currentComponent);
                        }
                    }

                }

                // install the latest software
                String latestAgentSoftwarePath = latestAgentSoftware.getLocalPath();
                logger.debug("latestAgentSoftwarePath = " + latestAgentSoftwarePath);
                // Installs only when a local path was given and the file is present on disk.
                if ((null != latestAgentSoftwarePath) && (new File(latestAgentSoftwarePath).exists())) {
                    logger.debug("Agent software file exist, will be installed");
                    AgentLoaderFactory.getAgentLoader().installAgent(latestAgentSoftwarePath);
                    // Records name:revision:false in the resource/AgentUpgraded file under the
                    // current path.
                    String upgradeFileContent = latestAgentSoftware.getComponentName() + ":"
                            + latestAgentSoftware.getSoftwareRevision() + ":false";
                    logger.debug("upgradeFileContent = " + upgradeFileContent);
                    FileIO.writeFile(upgradeFileContent, EntityFactory.getConfProperties().getCurrentPath() + File.separator
                            + "resource" + File.separator + "AgentUpgraded");
                    updateAgentDate();
                }

                logger.debug("going to move business rules files");
                // Agent rule update
                Set<String> businessRuleSet = latestBusinessRules.keySet();
                // Rules are applied in HashMap key order, which is not defined.
                for (String rule : businessRuleSet) {
                    AgentUpdate.processAgentRules(latestBusinessRules.get(rule));
                }
                logger.debug("extracted files going to delete");
                // The purge runs after the rules are processed, so their extracted files are no
                // longer needed.
                PurgeFunctions.purgeCacheExtractedFiles(false);
                Notification noti = EntityFactory.getOtherNotification();
                // Every notification from getheaders is marked delivered, including those skipped
                // above for a missing oid or no software.
                for (XMLNotification notificatoins : xmlNotificationsList) {
                    noti.changeStatus(notificatoins.getOid(), "delivery", MessageService.DeliveryStatus.DELIVERED.toString(),
                            getHeaderResponse.getSchemaVersion(), getHeaderResponse.getSessionGuid(), xActionGUID, null);
                }
            }
        } catch (JAXBException e) {
            // These failures are only logged; start still goes on to start the agent.
            logger.error(e.getMessage());
        } catch (ParserConfigurationException e) {
            logger.error(e.getMessage());
        } catch (TransformerException e) {
            logger.error(e.getMessage());
        }

    }

    private static void updateAgentDate() {
        Date date = new Date();
        // The path comes from the currentPath config property, not from getConfProperties as in
        // updateAgent.
        File file = new File(Utility.getConfigProperties().getProperty("currentPath")
                + File.separator + "resource" + File.separator + "Agentupdate");
        FileWriter fw = null;
        BufferedWriter bw = null;

        try {

            if (!file.exists()) {
                file.createNewFile();
            }

            // Produces a line such as "Last Agent update Date=" followed by month abbreviation,
            // day, year and 24-hour time.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy HH:mm:ss");
            String agentDetails = "Last Agent update Date=" + sdf.format(date);

            // FileWriter without append truncates, so the file only ever holds the latest update
            // time.
            fw = new FileWriter(file.getAbsoluteFile());
            bw = new BufferedWriter(fw);
            bw.write(agentDetails);
        } catch (IOException e) {
            logger.error(e.getMessage());
        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException e) {
                logger.error(e.getMessage());
            }

        }

    }

    private static void usage() {
        logger.info("Must pass 'start' or 'stop'");
    }

}
