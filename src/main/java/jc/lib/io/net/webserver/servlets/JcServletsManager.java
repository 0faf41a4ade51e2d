package jc.lib.io.net.webserver.servlets;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import jc.lib.io.net.webserver.servlets.annotation.JcAServletAddresses;

/**
 * Finds the servlet classes (concrete classes implementing the given interface and carrying
 * {@link JcAServletAddresses}) in the jar or classes directory the interface was loaded from, and maps
 * each of their addresses to the class. Classes are loaded without running their static initialisers.
 */
public class JcServletsManager<T> {

	private static final byte[] ANNOTATION_DESCRIPTOR = ("L" + JcAServletAddresses.class.getName().replace('.', '/') + ";").getBytes(java.nio.charset.StandardCharsets.US_ASCII);

	private final Class<T>						mInterface;
	/** Replaced as a whole on every change, so readers on other threads always see a complete map. */
	private volatile HashMap<String, Class<T>>	mAddress2Servlet	= new HashMap<>();

	public JcServletsManager(final Class<T> pInterface) {
		mInterface = pInterface;
	}

	/**
	 * Scans the code source of the interface and adds every servlet address found to the map.
	 * @throws IllegalStateException if two different classes claim the same address
	 */
	public synchronized void findServlets() throws IOException, URISyntaxException {
		final CodeSource codeSource = mInterface.getProtectionDomain().getCodeSource();
		if (codeSource == null || codeSource.getLocation() == null) throw new IOException("Code source of " + mInterface.getName() + " is unknown!");
		final Path location = Paths.get(codeSource.getLocation().toURI());

		final ArrayList<String> classNames = new ArrayList<>();
		if (Files.isDirectory(location)) scanDirectory(location, classNames);
		else scanJar(location, classNames);

		final ClassLoader loader = mInterface.getClassLoader();
		final HashMap<String, Class<T>> map = new HashMap<>(mAddress2Servlet);
		for (final String name : classNames) {
			final Class<?> cls;
			try {
				cls = Class.forName(name, false, loader);
			} catch (final ClassNotFoundException | LinkageError e) {
				continue; // not loadable here (e.g. a dependency is missing), so it cannot be a servlet
			}
			if (cls.isInterface() || Modifier.isAbstract(cls.getModifiers()) || !mInterface.isAssignableFrom(cls)) continue;
			final JcAServletAddresses addresses = cls.getAnnotation(JcAServletAddresses.class);
			if (addresses == null) continue;

			@SuppressWarnings("unchecked") final Class<T> servlet = (Class<T>) cls;
			for (final String address : addresses.value()) {
				final Class<T> previous = map.put(address, servlet);
				if (previous != null && previous != servlet) throw new IllegalStateException("Address [" + address + "] is claimed by " + previous.getName() + " and " + servlet.getName() + "!");
			}
		}
		mAddress2Servlet = map;
	}

	/** Removes all addresses. */
	public synchronized void clear() {
		mAddress2Servlet = new HashMap<>();
	}

	/** @return the servlet class for exactly this address, or null */
	public Class<T> getServlet(final String pAddress) {
		return mAddress2Servlet.get(pAddress);
	}

	/** @return the current address map (do not modify it) */
	public HashMap<String, Class<T>> getAddress2ServletMap() {
		return mAddress2Servlet;
	}

	private static void scanDirectory(final Path pRoot, final List<String> pClassNames) throws IOException {
		try (Stream<Path> files = Files.walk(pRoot)) {
			for (final Path file : (Iterable<Path>) files::iterator) {
				if (!Files.isRegularFile(file)) continue;
				final String relative = pRoot.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
				if (!isCandidateName(relative)) continue;
				try (InputStream is = Files.newInputStream(file)) {
					if (mentionsAnnotation(is)) pClassNames.add(toClassName(relative));
				}
			}
		}
	}

	private static void scanJar(final Path pJar, final List<String> pClassNames) throws IOException {
		try (JarFile jar = new JarFile(pJar.toFile())) {
			final Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				final JarEntry entry = entries.nextElement();
				if (entry.isDirectory() || !isCandidateName(entry.getName())) continue;
				try (InputStream is = jar.getInputStream(entry)) {
					if (mentionsAnnotation(is)) pClassNames.add(toClassName(entry.getName()));
				}
			}
		}
	}

	private static boolean isCandidateName(final String pRelativePath) {
		return pRelativePath.endsWith(".class") && !pRelativePath.startsWith("META-INF/") && !pRelativePath.endsWith("module-info.class") && !pRelativePath.endsWith("package-info.class");
	}

	private static String toClassName(final String pRelativePath) {
		return pRelativePath.substring(0, pRelativePath.length() - ".class".length()).replace('/', '.');
	}

	/**
	 * Cheap pre-filter: a class carrying the annotation names its descriptor in the constant pool. This
	 * spares loading the thousands of library classes of a bundled jar; the loaded classes are checked
	 * by reflection afterwards.
	 */
	private static boolean mentionsAnnotation(final InputStream pClassFile) throws IOException {
		final byte[] bytes = pClassFile.readAllBytes();
		final byte[] needle = ANNOTATION_DESCRIPTOR;
		outer: for (int i = 0; i <= bytes.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (bytes[i + j] != needle[j]) continue outer;
			}
			return true;
		}
		return false;
	}
}
