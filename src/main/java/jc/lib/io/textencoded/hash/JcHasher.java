package jc.lib.io.textencoded.hash;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hash digests of texts as lower-case hex.
 */
public final class JcHasher {
	private JcHasher() {}

	/** Digest algorithms. */
	public enum EhashMode {
		SHA_256("SHA-256");

		final String mAlgorithm;

		private EhashMode(final String pAlgorithm) {
			mAlgorithm = pAlgorithm;
		}
	}

	/** @return the SHA-1 digest of (salt + password) as UTF-8, 40 lower-case hex digits */
	public static String hashPassword(final String pPassword, final String pSalt) {
		return hash(pSalt + pPassword, "SHA-1");
	}

	/** @return the digest of the text as UTF-8, lower-case hex */
	public static String getTextHash(final String pText, final EhashMode pMode) {
		return hash(pText, pMode.mAlgorithm);
	}

	private static String hash(final String pText, final String pAlgorithm) {
		final MessageDigest md;
		try {
			md = MessageDigest.getInstance(pAlgorithm);
		} catch (final NoSuchAlgorithmException e) {
			throw new IllegalStateException("Hash algorithm [" + pAlgorithm + "] is not available!", e);
		}
		final byte[] digest = md.digest(pText.getBytes(StandardCharsets.UTF_8));
		final StringBuilder sb = new StringBuilder(digest.length * 2);
		for (final byte b : digest)
			sb.append(String.format("%02x", Integer.valueOf(b & 0xff)));
		return sb.toString();
	}
}
