package jc.lib.io.textencoded.http;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * HTTP text helpers.
 */
public final class JcUHttp {
	private JcUHttp() {}

	/**
	 * Joins query options such as "a=b" into "?a=b&amp;c=d". The options are used as given (not encoded).
	 * @return "" when there are no options (null or empty entries are skipped)
	 */
	public static String compileOptions(final String... pOptions) {
		if (pOptions == null) return "";
		final StringBuilder sb = new StringBuilder();
		for (final String o : pOptions) {
			if (o == null || o.isEmpty()) continue;
			sb.append(sb.length() == 0 ? '?' : '&').append(o);
		}
		return sb.toString();
	}

	/**
	 * Repairs text whose UTF-8 bytes were read as ISO-8859-1 ("Ã¼" becomes "ü"). Text that is not such
	 * a misread (already correct text, plain ASCII, characters above U+00FF, or bytes that are no valid
	 * UTF-8) is returned unchanged. The server decodes parameters as UTF-8 already, so correct input stays as it is.
	 * @return null for null
	 */
	public static String convertHttpToUtf8(final String pText) {
		if (pText == null) return null;
		boolean hasHighChar = false;
		for (int i = 0; i < pText.length(); i++) {
			final char c = pText.charAt(i);
			if (c > 0xFF) return pText;
			if (c > 0x7F) hasHighChar = true;
		}
		if (!hasHighChar) return pText;
		final byte[] bytes = pText.getBytes(StandardCharsets.ISO_8859_1);
		try {
			return StandardCharsets.UTF_8.newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(bytes)).toString();
		} catch (final CharacterCodingException e) {
			return pText; // not UTF-8 read as ISO-8859-1, so the text is already correct
		}
	}
}
