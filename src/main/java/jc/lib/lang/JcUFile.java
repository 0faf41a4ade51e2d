package jc.lib.lang;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Helpers for files.
 */
public final class JcUFile {
	private JcUFile() {}

	/**
	 * @return the file pName in pDir
	 * @throws FileNotFoundException if it does not exist
	 */
	public static File getExisting_throwEx(final File pDir, final String pName) throws FileNotFoundException {
		final File file = new File(pDir, pName);
		if (!file.exists()) throw new FileNotFoundException("File [" + file.getAbsolutePath() + "] does not exist!");
		return file;
	}

	/** @return the content of the file, read as UTF-8 */
	public static String loadString(final File pFile) throws IOException {
		return Files.readString(pFile.toPath(), StandardCharsets.UTF_8);
	}

	/**
	 * Replaces every character other than ASCII letters, digits, '.', '-', '_' and space with '_', so
	 * the name is safe for file systems and for a quoted Content-Disposition file name.
	 * @return "_" for null or empty
	 */
	public static String toValidFilename(final String pName) {
		if (pName == null || pName.trim().isEmpty()) return "_";
		final StringBuilder sb = new StringBuilder(pName.length());
		for (final char c : pName.trim().toCharArray()) {
			final boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '-' || c == '_' || c == ' ';
			sb.append(ok ? c : '_');
		}
		return sb.toString();
	}
}
