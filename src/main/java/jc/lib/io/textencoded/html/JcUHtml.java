package jc.lib.io.textencoded.html;

/**
 * Turns plain text into HTML text.
 */
public final class JcUHtml {
	private JcUHtml() {}

	/**
	 * Escapes &amp;, &lt;, &gt;, double and single quotes, so the result is safe as element text and inside quoted
	 * attributes. Null gives "".
	 */
	public static String escapeHTML(final String pText) {
		if (pText == null) return "";
		final StringBuilder sb = new StringBuilder(pText.length() + 16);
		for (int i = 0; i < pText.length(); i++) {
			final char c = pText.charAt(i);
			switch (c) {
				case '&' -> sb.append("&amp;");
				case '<' -> sb.append("&lt;");
				case '>' -> sb.append("&gt;");
				case '"' -> sb.append("&quot;");
				case '\'' -> sb.append("&#39;");
				default -> sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Escapes like {@link #escapeHTML(String)} and turns each line break (\r\n, \n or \r) into "&lt;br /&gt;".
	 * @param pKeepSpaces true: spaces become &amp;nbsp; and tabs four of them, so the layout of the text is kept
	 */
	public static String javaToHtml(final String pText, final boolean pKeepSpaces) {
		String ret = escapeHTML(pText).replace("\r\n", "\n").replace('\r', '\n').replace("\n", "<br />\n");
		if (pKeepSpaces) ret = ret.replace("\t", "    ").replace(" ", "&nbsp;");
		return ret;
	}
}
