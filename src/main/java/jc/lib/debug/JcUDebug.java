package jc.lib.debug;

/**
 * Debug mode switch.
 */
public final class JcUDebug {
	private JcUDebug() {}

	/** @return true when the system property "jc.debug" is "true" (e.g. -Djc.debug=true); off by default */
	public static boolean isEnabled() {
		return Boolean.getBoolean("jc.debug");
	}
}
