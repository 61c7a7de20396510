package com.dratelio.laptopagent.download;

import java.util.concurrent.ThreadFactory;

/**
 * This class implements ThreadFactory and is used to create the agent threads.
 * we will have different thread groups to differentiate the execution.
 *
 */
public class AgentDownloadThreadFactory implements ThreadFactory {

    /**
     * Both groups are created once when the class loads. Every thread made by this class joins one
     * of them, and the getters below return these same objects.
     */
    private static final ThreadGroup DOWNLOAD_GROUP = new ThreadGroup("download");
    private static final ThreadGroup CHECK_GROUP = new ThreadGroup("connectioncheck");

    @Override
    public final Thread newThread(Runnable run) {
        // Threads requested through the ThreadFactory interface always go to the download group.
        // Connection check threads come only from newConnectionCheckThread.
        return newDownloadThread(run);
    }

    /**
     * This method constructs new download thread and assigns it to DOWNLOAD_GROUP.
     *
     * @param run its A runnable object.
     * @return Thread return thread to threadpool.
     */
    public static Thread newDownloadThread(Runnable run) {
        // Per the Thread constructor, the new thread takes its daemon status from the thread that
        // calls this method.
        return new Thread(DOWNLOAD_GROUP, run);
    }

    /**
     * This method constructs new connection check thread and assigns it to CHECK_GROUP.
     *
     * @param run a runnable object.
     * @return Thread return thread to threadpool.
     */
    public static Thread newConnectionCheckThread(Runnable run) {
        return new Thread(CHECK_GROUP, run);
    }
    
    /**
     * This method returns download group.
     * 
     * @return DOWNLOAD_GROUP.
     */
    public static final ThreadGroup getDownloadgroup() {
        return DOWNLOAD_GROUP;
    }

    /**
     * This method returns connection check group.
     * 
     * @return CHECK_GROUP.
     */
    public static final ThreadGroup getCheckgroup() {
        return CHECK_GROUP;
    }
}
