package jc.lib.aop.lombok.java.lang;

import java.io.PrintStream;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Static helpers for throwables.
 */
public final class JcAThrowable {
	private JcAThrowable() {}

	/**
	 * Prints the throwable and its causes with their stack traces. Frames of classes in the given
	 * package (or its sub-packages) are printed in full; each run of other frames is collapsed to one
	 * line "... n more outside &lt;package&gt;". With a null package every frame is printed.
	 */
	public static void ΔprintStackTrace_focused(final Throwable pThrowable, final Package pPackage, final PrintStream pStream) {
		if (pThrowable == null) return;
		final String pkgName = pPackage == null ? "" : pPackage.getName();
		final String prefix = pkgName.isEmpty() ? "" : pkgName + ".";
		final StringBuilder sb = new StringBuilder();
		final Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		for (Throwable t = pThrowable; t != null && seen.add(t); t = t.getCause()) {
			if (t != pThrowable) sb.append("Caused by: ");
			sb.append(t).append('\n');
			int outside = 0;
			for (final StackTraceElement e : t.getStackTrace()) {
				if (e.getClassName().startsWith(prefix)) {
					appendOutside(sb, outside, pkgName);
					outside = 0;
					sb.append("\tat ").append(e).append('\n');
				} else {
					++outside;
				}
			}
			appendOutside(sb, outside, pkgName);
		}
		pStream.print(sb);
		pStream.flush();
	}

	private static void appendOutside(final StringBuilder pSb, final int pCount, final String pPackageName) {
		if (pCount > 0) pSb.append("\t... ").append(pCount).append(" more outside ").append(pPackageName).append('\n');
	}
}
