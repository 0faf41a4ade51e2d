package jc.lib.java.lang.exceptions.clientside;

/**
 * An error caused by the client's request. It carries the HTTP code that the error page is sent
 * with.
 */
public class JcXClientSideException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final int mHttpErrorCode;

	public JcXClientSideException(int pHttpErrorCode, String pMessage) {
		super(pMessage);
		mHttpErrorCode = pHttpErrorCode;
	}

	public int getHttpErrorCode() {
		return mHttpErrorCode;
	}
}
