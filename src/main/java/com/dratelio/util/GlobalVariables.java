/*
 * Process-wide synchronization points for the agent's indexes and the shared outbox IndexMessage,
 * reached through static getters. Each getter returns the same lock instance on every call, so all
 * code that guards one index must use the same getter. Every lock is reentrant: a thread holding
 * one may lock it again but must unlock it as many times as it locked it.
 */
package com.dratelio.util;

import com.dratelio.laptopagent.xml.mailbox.IndexMessage;

import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class GlobalVariables {
    private static ReentrantLock outboxIndexLock = new ReentrantLock();
    private static ReentrantLock inboxIndexLock = new ReentrantLock();
    private static ReentrantLock uploadFailureIndexLock = new ReentrantLock();
    private static ReentrantLock purgeIndexLock = new ReentrantLock();
    /**
     * Shared outbox index; neither accessor below takes a lock, so callers decide which lock, if
     * any, guards it.
     */
    private static IndexMessage outboxIndexMessage = null;
    /**
     * One read-write lock backs both views below: many threads may hold the read lock at once,
     * while the write lock shuts out readers and other writers.
     */
    private static ReentrantReadWriteLock sessionIndexRWLock = new ReentrantReadWriteLock();
    private static ReentrantReadWriteLock.ReadLock sessionIndexReadLock = sessionIndexRWLock.readLock();
    private static ReentrantReadWriteLock.WriteLock sessionIndexWriteLock = sessionIndexRWLock.writeLock();

    /**
     * Two further independent locks for the cache and temp indexes; holding one does not block
     * users of any other lock here.
     */
    private static ReentrantLock cacheindexLock = new ReentrantLock();
    private static ReentrantLock tempindexLock = new ReentrantLock();
    
    /**
     * @return the outboxIndexLock
     */
    public static ReentrantLock getOutboxIndexLock() {
        return outboxIndexLock;
    }

    /**
     * @return the inboxIndexLock
     */
    public static ReentrantLock getInboxIndexLock() {
        return inboxIndexLock;
    }

    /**
     * @return the uploadFailureIndexLock
     */
    public static ReentrantLock getUploadFailureIndexLock() {
        return uploadFailureIndexLock;
    }

    /**
     * @return the purgeIndexLock
     */
    public static ReentrantLock getPurgeIndexLock() {
        return purgeIndexLock;
    }

    /**
     * @return the outboxIndexMessage
     */
    public static IndexMessage getOutboxIndexMessage() {
        return outboxIndexMessage;
    }

    /**
     * @param outboxIndexMess the outboxIndexMessage to set
     */
    public static void setOutboxIndexMessage(IndexMessage outboxIndexMess) {
        outboxIndexMessage = outboxIndexMess;
    }

    /**
     * @return the sessionIndexReadLock
     */
    public static ReentrantReadWriteLock.ReadLock getSessionIndexReadLock() {
        return sessionIndexReadLock;
    }

    /**
     * @return the sessionIndexWriteLock
     */
    public static ReentrantReadWriteLock.WriteLock getSessionIndexWriteLock() {
        return sessionIndexWriteLock;
    }

    /**
     * @return the cacheindexLock
     */
    public static ReentrantLock getCacheindexLock() {
        return cacheindexLock;
    }

    /**
     * @return the tempindexLock
     */
    public static ReentrantLock getTempindexLock() {
        return tempindexLock;
    }

}
