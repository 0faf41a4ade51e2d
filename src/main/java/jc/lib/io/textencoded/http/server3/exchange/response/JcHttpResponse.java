package jc.lib.io.textencoded.http.server3.exchange.response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import jc.lib.format.html.JcHtmlBuilder;
import jc.lib.io.textencoded.html.JcUHtml;
import jc.lib.io.textencoded.http.enums.JcEHttpStatusCode;
import jc.lib.io.textencoded.mime.JcEMimeType;

/**
 * The response side of an exchange. Status, headers and body are buffered and sent once by the server
 * after the handler has returned ({@link #send()}). The status is 200 unless set; a body without a
 * content type goes out as HTML (UTF-8).
 */
public class JcHttpResponse {

	private static final String	CONTENT_TYPE_HTML	= "text/html; charset=UTF-8";
	private static final String	SESSION_COOKIE_ATTRIBUTES	= "; Path=/; HttpOnly";

	private final HttpExchange			mExchange;
	private final Headers				mHeaders;
	private final ByteArrayOutputStream	mBody	= new ByteArrayOutputStream();
	private int							mStatusCode	= JcEHttpStatusCode._200_OK.mCode;
	private boolean						mSent;

	/** Wraps the response of the JDK exchange; called by the server. */
	public JcHttpResponse(final HttpExchange pExchange) {
		mExchange = pExchange;
		mHeaders = pExchange.getResponseHeaders();
	}

	/** Appends text (UTF-8) to the body. */
	public void write(final String pText) {
		if (pText == null) return;
		mBody.writeBytes(pText.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Appends the HTML and sends it as text/html (UTF-8) with status 200. A redirect set before is kept
	 * (status and Location), so a servlet may redirect and still write its page.
	 */
	public void write_setOk_setHtml(final String pHtml) {
		write(pHtml);
		if (!isRedirect()) mStatusCode = JcEHttpStatusCode._200_OK.mCode;
		mHeaders.set("Content-Type", CONTENT_TYPE_HTML);
	}

	/** As {@link #write_setOk_setHtml(String)} with the builder's page. */
	public void write_setOk_setHtml(final JcHtmlBuilder pHtml) {
		write_setOk_setHtml(String.valueOf(pHtml));
	}

	/** Replaces the body with the error page and sends it as text/html under that code, uncached. */
	public void writeHtmlError(final JcEHttpStatusCode pCode, final String pHtml) {
		replaceWithHtml(pCode.mCode, pHtml);
		setNoCaching();
	}

	/** Status 302 to the URL (absolute or relative, e.g. "?action=show"). */
	public void setReplyCodeRedirectTo(final String pUrl) {
		mStatusCode = JcEHttpStatusCode._302_FOUND.mCode;
		mHeaders.set("Location", pUrl);
	}

	/** Status 404 with the HTML as the whole body. */
	public void setReplyCodeNotFound(final String pHtml) {
		replaceWithHtml(JcEHttpStatusCode._404_NOT_FOUND.mCode, pHtml);
	}

	public void setReplyCodeOK() {
		mStatusCode = JcEHttpStatusCode._200_OK.mCode;
	}

	/** Forbids caching; {@link #setCacheControl_MaxAge(long)} overrides it. */
	public void setNoCaching() {
		mHeaders.set("Cache-Control", "no-cache, no-store, must-revalidate");
		mHeaders.set("Pragma", "no-cache");
		mHeaders.set("Expires", "0");
	}

	/** Allows caching for that many seconds; replaces an earlier {@link #setNoCaching()}. */
	public void setCacheControl_MaxAge(final long pSeconds) {
		mHeaders.set("Cache-Control", "max-age=" + pSeconds);
		mHeaders.remove("Pragma");
		mHeaders.remove("Expires");
	}

	/** Sets the session cookie "NAME=VALUE; Path=/; HttpOnly" (no expiry); replaces one of the same name set before. */
	public void setCookie_Session(final String pName, final String pValue) {
		final List<String> cookies = mHeaders.get("Set-Cookie");
		if (cookies != null) {
			for (final Iterator<String> it = cookies.iterator(); it.hasNext();) {
				if (it.next().startsWith(pName + "=")) it.remove();
			}
		}
		mHeaders.add("Set-Cookie", pName + "=" + pValue + SESSION_COOKIE_ATTRIBUTES);
	}

	public void setContentType(final JcEMimeType pType) {
		mHeaders.set("Content-Type", pType.mMimeType);
	}

	/** Makes the browser save the body as a file of that name ("attachment"). */
	public void setContentDisposition_fileName(final String pFileName) {
		final String ascii = pFileName.replaceAll("[^\\x20-\\x7E]", "_").replace("\\", "_").replace("\"", "_");
		final String utf8 = URLEncoder.encode(pFileName, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A");
		mHeaders.set("Content-Disposition", "attachment; filename=\"" + ascii + "\"; filename*=UTF-8''" + utf8);
	}

	public void setLastModified(final Date pDate) {
		mHeaders.set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(pDate.toInstant().atOffset(ZoneOffset.UTC)));
	}

	/** @return a stream that appends to the body (it is sent after the handler returns; closing it does nothing) */
	public OutputStream getOutputStream() {
		return mBody;
	}

	/**
	 * Redirects the client (302) to the URL, keeping the cookies set before. The body is a small page
	 * with the message and a link.
	 * @param pUnused no caller passes a value (null)
	 */
	public void acceptAndRedirect(final String pTitle, final String pUrl, final Integer pUnused, final String pMessage) {
		final String url = JcUHtml.escapeHTML(pUrl);
		replaceWithHtml(JcEHttpStatusCode._302_FOUND.mCode, "<!DOCTYPE html>\n<html><head><meta charset='utf-8'><title>" + JcUHtml.escapeHTML(pTitle) + "</title></head><body><p>"
				+ JcUHtml.escapeHTML(pMessage) + "</p><p><a href='" + url + "'>" + url + "</a></p></body></html>");
		setReplyCodeRedirectTo(pUrl);
	}

	/**
	 * Sends status, headers and body to the client and closes the body stream; called by the server
	 * once the handler has returned.
	 * @throws IllegalStateException if it was sent already
	 */
	public void send() throws IOException {
		if (mSent) throw new IllegalStateException("Response was sent already!");
		mSent = true;
		final byte[] body = mBody.toByteArray();
		if (body.length > 0 && !mHeaders.containsKey("Content-Type")) mHeaders.set("Content-Type", CONTENT_TYPE_HTML);
		final boolean noBody = body.length == 0 || "HEAD".equalsIgnoreCase(mExchange.getRequestMethod()) || mStatusCode == 204 || mStatusCode == 304;
		mExchange.sendResponseHeaders(mStatusCode, noBody ? -1 : body.length);
		try (OutputStream os = mExchange.getResponseBody()) {
			if (!noBody) os.write(body);
		}
	}

	private boolean isRedirect() {
		return mStatusCode >= 300 && mStatusCode < 400 && mHeaders.containsKey("Location");
	}

	/** Replaces the body with the HTML under that status; an earlier redirect or download header is dropped. */
	private void replaceWithHtml(final int pStatusCode, final String pHtml) {
		mBody.reset();
		write(pHtml);
		mStatusCode = pStatusCode;
		mHeaders.set("Content-Type", CONTENT_TYPE_HTML);
		mHeaders.remove("Location");
		mHeaders.remove("Content-Disposition");
		mHeaders.remove("Last-Modified");
	}
}
