package dressing.profiling;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Measures named steps: start(name), then stop(name) prints the time elapsed.
 */
public class TimeProfiler {
	private static final TimeProfiler instance = new TimeProfiler();

	private final Map<String, Long> starts = new ConcurrentHashMap<>();

	public static TimeProfiler getInstance() {
		return instance;
	}

	public void start(String name) {
		starts.put(name, System.nanoTime());
	}

	/**
	 * @return the milliseconds since start(name), -1 if the step was not started
	 */
	public long stop(String name) {
		Long start = starts.remove(name);
		if (start == null) {
			return -1;
		}
		long elapsed = (System.nanoTime() - start) / 1_000_000;
		System.out.println("[TimeProfiler] " + name + ": " + elapsed + " ms");
		return elapsed;
	}
}
