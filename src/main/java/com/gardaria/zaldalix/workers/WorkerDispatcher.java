/*
 * Runs one-off tasks on a fixed pool of daemon threads, one per available processor, and periodic
 * tasks on a single scheduler thread; both pools are built in the constructor. As an OSGi
 * component it is published as IWorkerDispatcher. On deactivation it stops accepting work, waits
 * for running tasks and then forces both pools down.
 */
package com.gardaria.zaldalix.workers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;

@Component(service = IWorkerDispatcher.class)
public class WorkerDispatcher implements IWorkerDispatcher {
	
	private ExecutorService executor;
	private ScheduledExecutorService scheduler;
	
	public WorkerDispatcher() {
		init();
	}
	
	private void init() {
		int cores = Runtime.getRuntime().availableProcessors();
		
		// Daemon threads, so the pools don't keep the JVM alive.
	    ThreadFactory daemonFactory = new ThreadFactory() {
	        @Override
	        public Thread newThread(Runnable r) {
	            Thread t = Executors.defaultThreadFactory().newThread(r);
	            t.setDaemon(true);
	            return t;
	        }
	    };

	    executor = Executors.newFixedThreadPool(cores, daemonFactory);
	    // With one scheduler thread, a long periodic task delays every other scheduled one.
	    scheduler = Executors.newScheduledThreadPool(1, daemonFactory);

	}
	
	@Override
	public void postRunnable(Runnable runnable) {
		executor.execute(runnable);
	}

	@Override
	public void scheduleTask(Runnable runnable, long delay, long period) {
		// Times are in milliseconds. A period of zero or less makes scheduleAtFixedRate throw
		// IllegalArgumentException, and a run that throws cancels all later runs.
		scheduler.scheduleAtFixedRate(runnable, delay, period, TimeUnit.MILLISECONDS);
	}
	
	@Deactivate
	public void dispose() {
		executor.shutdown();
		scheduler.shutdown();
		
		try {
			// Each pool waits up to ten seconds, so dispose may block for twenty.
			executor.awaitTermination(10, TimeUnit.SECONDS);
			scheduler.awaitTermination(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			// Runs even after an interrupt and interrupts any tasks still running.
			executor.shutdownNow();
			scheduler.shutdownNow();
		}
	}
}
