package com.dratelio.laptopagent.util;

import com.dratelio.laptopagent.Utility;

import org.apache.log4j.Logger;

/**
 *provides utility methods for diagnosis
 *
 */
public final class DiagnosisUtils {

    /**
     * logger object
     */
    private static final Logger LOGGER = Utility.getLogger(DiagnosisUtils.class);

    /**
     * private constructor
     */
    private DiagnosisUtils() {
        // this will never be called since all methods are static
    }

    /**
     *
     * prints the stack of the running thread
     */
    public static void logCurrentStack() {
        final Thread currentThread = Thread.currentThread();
        LOGGER.error("Stack in thread: id = " + currentThread.getId() + ", name = " + currentThread.getName());
        // The array starts with the innermost frame, usually getStackTrace itself and then this
        // method; the JVM may omit frames or return an empty array.
        final StackTraceElement[] stackArray = currentThread.getStackTrace();
        for (final StackTraceElement stackElement : stackArray) {
            LOGGER.error(stackElement.toString());
        }
    }

}
