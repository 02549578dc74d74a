/*
 * Lazily created singleton that wraps a fixed pool of eight worker threads. excute queues a task
 * on the pool. After shutdown the pool rejects new tasks, while get keeps returning the same
 * instance.
 */
package com.obvetro.safebox.client;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolOperator {
	
	public static final int MAX_THREAD_NUM = 8;
	private ExecutorService mPool;
	private static ThreadPoolOperator instance;
	
	private ThreadPoolOperator() {
		mPool = Executors.newFixedThreadPool(MAX_THREAD_NUM);
	}
	
	public static ThreadPoolOperator get() {
		synchronized (ThreadPoolOperator.class) {
			if(instance == null) {
				synchronized (ThreadPoolOperator.class) {
					instance = new ThreadPoolOperator();
				}
			}
		}
		return instance;
	}
	
	public void excute(Runnable runnable) {
		mPool.execute(runnable);
	}
	
	public void shutdown() {
		mPool.shutdown();
	}
}
