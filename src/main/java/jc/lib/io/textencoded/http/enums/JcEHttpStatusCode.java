package jc.lib.io.textencoded.http.enums;

/**
 * The HTTP status codes this server sends or resolves from exceptions.
 */
public enum JcEHttpStatusCode {
	_200_OK(200, "OK"),
	_302_FOUND(302, "Found"),
	_400_BAD_REQUEST(400, "Bad Request"),
	_401_UNAUTHORIZED(401, "Unauthorized"),
	_403_FORBIDDEN(403, "Forbidden"),
	_404_NOT_FOUND(404, "Not Found"),
	_500_INTERNAL_SERVER_ERROR(500, "Internal Server Error"),
	_520_UNKNOWN_ERROR(520, "Unknown Error"),
	;

	public final int	mCode;
	public final String	mText;

	private JcEHttpStatusCode(final int pCode, final String pText) {
		mCode = pCode;
		mText = pText;
	}

	/** @return the constant with that numeric code, or null if there is none */
	public static JcEHttpStatusCode resolve(final int pCode) {
		for (final JcEHttpStatusCode c : values()) {
			if (c.mCode == pCode) return c;
		}
		return null;
	}
}
