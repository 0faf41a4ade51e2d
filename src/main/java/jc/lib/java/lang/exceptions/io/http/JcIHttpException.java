package jc.lib.java.lang.exceptions.io.http;

/**
 * An exception that names the HTTP code its error page is sent with.
 */
public interface JcIHttpException {
	public int getHttpErrorCode();
}
