package com.dratelio.laptopagent.download;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread pool executor used by DownloadManager to schedule the downloads.
 * The work queue is a PriorityBlockingQueue, which only holds Comparable elements,
 * so the tasks made by submit are wrapped in a Comparable FutureTask that keeps
 * the order of submission.
 *
 */
public class DownloadThreadPoolExecutor extends ThreadPoolExecutor {

	/**
	 * Sequence number given to each task made by newTaskFor.
	 */
	private final AtomicLong sequence = new AtomicLong();

	/**
	 * Constructor with parameters, see ThreadPoolExecutor.
	 *
	 * @param corePoolSize number of threads kept in the pool
	 * @param maximumPoolSize maximum number of threads in the pool
	 * @param keepAliveTime time an idle thread above the core size waits before ending
	 * @param unit unit of keepAliveTime
	 * @param workQueue queue holding the tasks before they run
	 * @param threadFactory factory creating the pool threads
	 * @param handler handler for the tasks that cannot be run
	 */
	public DownloadThreadPoolExecutor(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue,
			ThreadFactory threadFactory, RejectedExecutionHandler handler) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
				threadFactory, handler);
	}

	@Override
	protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
		return new DownloadFutureTask<T>(runnable, value, sequence.getAndIncrement());
	}

	@Override
	protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
		return new DownloadFutureTask<T>(callable, sequence.getAndIncrement());
	}

	/**
	 * FutureTask ordered by its sequence number, so the queued tasks run first in, first out.
	 *
	 * @param <T> result type of the task
	 */
	private static final class DownloadFutureTask<T> extends FutureTask<T>
			implements Comparable<DownloadFutureTask<?>> {

		private final long sequenceNumber;

		DownloadFutureTask(Runnable runnable, T value, long sequenceNumber) {
			super(runnable, value);
			this.sequenceNumber = sequenceNumber;
		}

		DownloadFutureTask(Callable<T> callable, long sequenceNumber) {
			super(callable);
			this.sequenceNumber = sequenceNumber;
		}

		@Override
		public int compareTo(DownloadFutureTask<?> other) {
			if (sequenceNumber < other.sequenceNumber) {
				return -1;
			} else if (sequenceNumber > other.sequenceNumber) {
				return 1;
			}
			return 0;
		}
	}
}
