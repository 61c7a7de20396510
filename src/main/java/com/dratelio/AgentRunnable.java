package com.dratelio;

import com.dratelio.agent.constant.PathConstant;
import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.connection.RssConnection;
import com.dratelio.laptopagent.connection.RssConnectionFactory;
import com.dratelio.laptopagent.download.Caching;
import com.dratelio.laptopagent.download.DownloadResume;
import com.dratelio.laptopagent.purgeprocess.Purge;
import com.dratelio.laptopagent.purgeprocess.PurgeFunctions;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.servicelog.ServiceLog;
import com.dratelio.laptopagent.util.ConnectionChecker;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * Class starts and stops agent server, during start and stop it also starts
 * background INVOCATOR THREADS
 * 
 * 
 */
public final class AgentRunnable {

    /**
     * private constructor to prevent class from being called by API for
     * instantiation
     */
    private AgentRunnable() {
    }
    /**
     * logger.
     */
    private static Logger logger = Utility.getLogger(AgentRunnable.class);

    /** this is to maintain local certificate file add or not status */
    private static boolean certificateAdded = false;

    /** Agent Start date */
    private static Date agentStartDate = null;

    /**
     * @param args
     *            the command line argument 'start' or 'stop'
     */
    public static void main(String[] args) {

        RssConnection con;
        // Exactly one argument is accepted; anything else logs the usage line and exits with
        // status 1.
        if (args.length != 1) {
            usage();
            System.exit(1);
        }
        if ("start".equals(args[0])) {
            logger.debug("checking certificate");
            con = RssConnectionFactory.getCurrentConnection();
            // If the certificate check fails, no thread or listener is started and main returns,
            // so the agent stays down until it is restarted.
            if (con.checkCertifcate()) {
                logger.debug("checking named config dir");
                checkNamedConfigDir();
                startThreads();
            } else {
                logger.debug("New webservice URL certificate added And Agent restart is require");
            }
        } else if ("stop".equals(args[0])) {
            stop();
        }

    }

    private static void startThreads() {
        Caching cacheFiles = new Caching();
        ServiceLog serviceLog = new ServiceLog();
        // Cache Index is reseting to Null
        cacheFiles.resetTempIndexDownloadStatus();
        EntityFactory.getDeviceTypeComponents();
        // Auto drool invocation
        logger.debug("drools applicatoin calling");
        EntityFactory.getDroolsEngine();
        logger.debug("drools applicatoin called successfully");
       DownloadResume resume = new DownloadResume();
        Purge purgeObj = new Purge();
        ConnectionChecker connCheckerObj = new ConnectionChecker();
        Runnable reSenderObj = ConnectionChecker.getReSender();
        ExecutorService threadExecutor = Executors.newCachedThreadPool();

        // Extracted cache files are purged before the background threads below are started.
        PurgeFunctions.purgeCacheExtractedFiles(false);
        // starts connection checker thread
        threadExecutor.execute(connCheckerObj);
        // starts re sender: its own thread, the one ConnectionChecker interrupts on reconnect
        ((Thread) reSenderObj).start();
        // start Purge
        threadExecutor.execute(purgeObj);
        // start DownloadResume
        threadExecutor.execute(resume);

        // shutdown() only stops new submissions; the three tasks already handed over keep running.
        threadExecutor.shutdown();
        logger.info("going to start agent");
        // The start date is set before start(), because start() blocks this thread and never
        // returns.
        setAgentStartDate(new Date());
        EntityFactory.getDeviceEmbargo().restoreDeviceEmbargoListFromFile();
        
        // drools Business step upload to h2 DB.
        
        EntityFactory.getDeviceEmbargo().loadCountryListFile(PathConstant.BUSINESS_RULES_INDEX);
        EntityFactory.getPrepStep().loadPrepStepRuleToH2(PathConstant.BUSINESS_RULES_INDEX);
        serviceLog.lastAgentUpdate(false);
       
        // Must stay last: start() waits on the lock and ends the process through System.exit, so
        // nothing after it would run.
        start();
    }

    private static void checkNamedConfigDir() {
        String namedConfigDir = EntityFactory.getConfProperties().getCurrentPath() + File.separator + "resource"
                + File.separator + "NamedConfig";
        if (!(new File(namedConfigDir).exists())) {
            new File(namedConfigDir).mkdirs();
        }
    }

    /**
     * stop() notifies this lock to wake the thread parked in start().
     */
    private static volatile Object lock = new Object();
    private static volatile LaptopAgent agent = new LaptopAgent();

    private static void stop() {
        logger.info("agent stop called");
        logger.info("agent running now signalling for stop");
        synchronized (lock) {
            lock.notify();
        }

    }

    private static void start() {

        try {
            logger.info("start called");
            if (agent.getState() != LaptopAgent.AgentState.STARTED) {
                agent.start();
                logger.info("agent started");
                synchronized (lock) {
                    // A timeout of 0 waits with no time limit, until notify or interrupt.
                    lock.wait(0);
                    logger.info("main thread signaled to stop");
                    if (agent.getState() == LaptopAgent.AgentState.STARTED) {
                        agent.stop();
                        logger.info("agent stop");
                    }
                }
            }
        } catch (IOException e) {
            logger.fatal(e.getMessage());
            // System.exit does not return, so this path ends with -1 and never reaches the finally
            // block.
            System.exit(-1);
        } catch (InterruptedException ie) {
            // if interrupted catch InterruptException and close the main thread
            try {
                logger.warn("Main thread interrupted going to stop");
                if (agent.getState() == LaptopAgent.AgentState.STARTED) {
                    agent.stop();
                    logger.warn("Agent stop");
                }
            } catch (IOException ioe) {
                logger.error(ioe.getMessage());
            }
        } finally {
            // Every other path, including an interrupt, ends the process with status 0.
            System.exit(0);
        }

    }

    private static void usage() {
        logger.info("Must pass 'start' or 'stop'");
    }

    /**
     * Set Agent Start date
     * @param startDate
     *            current date
     */
    public static void setAgentStartDate(Date startDate) {
        agentStartDate = startDate;
    }

    /**
     * Get Agent Start date
     * @return startDate
     *            current date
     */
    public static Date getAgentStartDate() {
        // If read before startThreads has set it, the start date becomes the time of this first
        // call.
        if (agentStartDate == null) {
            setAgentStartDate(new Date());
        }
        return agentStartDate;

    }
}
