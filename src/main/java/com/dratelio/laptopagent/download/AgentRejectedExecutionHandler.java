package com.dratelio.laptopagent.download;

import com.dratelio.laptopagent.Utility;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;

/**
 * This class is used to set RejectedExecutionHandler when reject the current execution.
 * 
 */
public class AgentRejectedExecutionHandler implements RejectedExecutionHandler {
    /**
     * Logger is used to dump the logs of AgentRejectedExecutionHandler.
     */
    private static Logger logger = Utility.getLogger(AgentRejectedExecutionHandler.class);

    /**
     * This method is called when the current task is rejected and logs it.
     *
     * @param run its A runnable object.
     * @param tpe ThreadPoolExecutor object.
     */
    @Override
    public final void rejectedExecution(Runnable run, ThreadPoolExecutor tpe) {
        // The rejected task is only logged, never run or retried. The submitter gets no exception,
        // and the task is dropped.
        logger.error("reject tast info:" + run.toString());
        // getPoolSize counts the pool's threads, not the tasks waiting in its queue.
        logger.error("cannot add tast, current size is:" + tpe.getPoolSize());
    }

}
