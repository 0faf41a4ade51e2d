package jc.lib.lang.string;

/**
 * Null-safe helpers for Strings.
 */
public final class JcUString {
	private JcUString() {}

	/** @return the text, or "" for null */
	public static String toValidString(final String pText) {
		return pText == null ? "" : pText;
	}

	/** @return true if both are null or both hold the same text */
	public static boolean equals(final String pA, final String pB) {
		if (pA == null) return pB == null;
		return pA.equals(pB);
	}

	/**
	 * Compares two texts; nulls sort last.
	 * @param pCaseSensitive false compares ignoring case
	 */
	public static int compareTo(final String pA, final String pB, final boolean pCaseSensitive) {
		if (pA == pB) return 0;
		if (pA == null) return 1;
		if (pB == null) return -1;
		return pCaseSensitive ? pA.compareTo(pB) : pA.compareToIgnoreCase(pB);
	}

	/** @return pText repeated pCount times ("" for null or a count below 1) */
	public static String createString(final String pText, final int pCount) {
		if (pText == null || pCount < 1) return "";
		return pText.repeat(pCount);
	}

	/** @return the lines of the text (any line break), or null for null */
	public static String[] toLines(final String pText) {
		if (pText == null) return null;
		return pText.lines().toArray(String[]::new);
	}

	/** @return true for null, empty or blank text */
	public static boolean isInvalid(final String pText) {
		return pText == null || pText.isBlank();
	}

	/** @return true for text that is neither null nor blank */
	public static boolean isValid(final String pText) {
		return !isInvalid(pText);
	}

	/** @return the text, or "[null]" for null */
	public static String toNullInfoString(final String pText) {
		return pText == null ? "[null]" : pText;
	}

	/**
	 * Words (separated by '_' or white space) start upper case and go on lower case, and are joined
	 * without separator: "CLOSED" → "Closed", "NOT_BILLED" → "NotBilled".
	 * @return null for null
	 */
	public static String toCamelCase(final String pText) {
		if (pText == null) return null;
		final StringBuilder sb = new StringBuilder(pText.length());
		for (final String word : pText.split("[_\\s]+")) {
			if (word.isEmpty()) continue;
			sb.append(word.substring(0, 1).toUpperCase());
			sb.append(word.substring(1).toLowerCase());
		}
		return sb.toString();
	}
}
