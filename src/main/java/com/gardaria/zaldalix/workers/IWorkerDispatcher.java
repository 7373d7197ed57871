/*
 * Contract for running tasks once in the background or repeatedly on a timer.
 */
package com.gardaria.zaldalix.workers;

public interface IWorkerDispatcher {

	public void postRunnable(Runnable run);
	
	public void scheduleTask(Runnable run, long delay, long interval);
}
