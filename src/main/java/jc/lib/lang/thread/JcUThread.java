package jc.lib.lang.thread;

/**
 * Helpers for threads.
 */
public final class JcUThread {
	private JcUThread() {}

	/** Sleeps the given milliseconds. An interrupt ends the sleep early and stays set on the thread. */
	public static void sleep(final long pMillis) {
		try {
			Thread.sleep(pMillis);
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
