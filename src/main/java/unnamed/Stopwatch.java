/*
 * toString gives elapsed milliseconds, recomputed from startTime while running and otherwise the
 * last stored value.
 */
package unnamed;

public final class Stopwatch {
	private boolean running;
	private long startTime;
	
	private synchronized long getElapsed() {
		if(running) {
			elapsed = System.currentTimeMillis() - startTime;
		}
		return elapsed;
	}
	private long elapsed;
	public final String toString() {
		return String.valueOf(getElapsed());
	}
}
