package jc.lib.lang.thread;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Helpers for throwables.
 */
public final class JcUStackTrace {
	private JcUStackTrace() {}

	/**
	 * @return the throwable (class and message) and each of its causes, one per line, the causes
	 *         introduced by "Caused by: "
	 */
	public static String getFullMessage(final Throwable pThrowable) {
		if (pThrowable == null) return "";
		final Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		final StringBuilder sb = new StringBuilder();
		for (Throwable t = pThrowable; t != null && seen.add(t); t = t.getCause()) {
			if (t != pThrowable) sb.append("\nCaused by: ");
			sb.append(t);
		}
		return sb.toString();
	}
}
