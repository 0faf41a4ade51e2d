package jc.lib.lang.app;

import java.io.IOException;
import java.lang.StackWalker.StackFrame;
import java.util.Optional;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Information about the running program.
 */
public final class JcUApp {
	private JcUApp() {}

	private static volatile String sDefaultDialogTitle;

	/**
	 * Builds the title from the {@link JcAppInfo} of the program's main class:
	 * "&lt;title&gt; &lt;major&gt;.&lt;minor&gt;.&lt;sec&gt; &lt;release state&gt; &lt;yyyy-MM-dd&gt;", e.g.
	 * "JC Project Manager 1.9.3 Stable Release 2023-07-03". The main class is the outermost class
	 * carrying the annotation on the current thread's stack, else the main class named by the system
	 * property "sun.java.command". A found title is cached. Without an annotated class, the main
	 * class's simple name is returned (not cached).
	 */
	public static String getDefaultDialogTitle() {
		final String cached = sDefaultDialogTitle;
		if (cached != null) return cached;

		Class<?> mainClass = findAnnotatedClassOnStack();
		final String mainClassName = getCommandMainClassName();
		if (mainClass == null && mainClassName != null) mainClass = loadClass(mainClassName);

		if (mainClass != null && mainClass.isAnnotationPresent(JcAppInfo.class)) {
			final String title = createTitle(mainClass.getAnnotation(JcAppInfo.class));
			sDefaultDialogTitle = title;
			return title;
		}

		if (mainClass != null) return mainClass.getSimpleName();
		if (mainClassName != null) return mainClassName.substring(mainClassName.lastIndexOf('.') + 1);
		return "Java Application";
	}

	private static String createTitle(final JcAppInfo pInfo) {
		return String.format("%s %d.%d.%d %s %04d-%02d-%02d", //
				pInfo.aTitle(), Integer.valueOf(pInfo.bVMjr()), Integer.valueOf(pInfo.cVMnr()), Integer.valueOf(pInfo.dVSec()), //
				pInfo.eVState().mText, //
				Integer.valueOf(pInfo.fRelYr()), Integer.valueOf(pInfo.gRelMth()), Integer.valueOf(pInfo.hRelDy()));
	}

	/** @return the outermost class on the current stack that carries {@link JcAppInfo}, or null */
	private static Class<?> findAnnotatedClassOnStack() {
		final Optional<Class<?>> ret = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(s -> s //
				.map(StackFrame::getDeclaringClass) //
				.filter(c -> c.isAnnotationPresent(JcAppInfo.class)) //
				.reduce((pFirst, pSecond) -> pSecond));
		return ret.orElse(null);
	}

	/**
	 * @return the main class named in "sun.java.command": its first token, or for "-jar" starts the
	 *         Main-Class of the jar's manifest; null if unknown
	 */
	private static String getCommandMainClassName() {
		final String command = System.getProperty("sun.java.command");
		if (command == null || command.isBlank()) return null;
		final String first = command.trim().split("\\s+")[0];
		if (!first.toLowerCase().endsWith(".jar")) return first;
		try (JarFile jar = new JarFile(first)) {
			final Manifest manifest = jar.getManifest();
			return manifest == null ? null : manifest.getMainAttributes().getValue("Main-Class");
		} catch (final IOException e) {
			return null;
		}
	}

	private static Class<?> loadClass(final String pName) {
		final ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
		try {
			return Class.forName(pName, false, contextLoader != null ? contextLoader : JcUApp.class.getClassLoader());
		} catch (final ClassNotFoundException | LinkageError e) {
			return null;
		}
	}
}
