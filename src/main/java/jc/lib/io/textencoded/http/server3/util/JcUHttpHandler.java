package jc.lib.io.textencoded.http.server3.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jc.lib.io.textencoded.http.server3.exchange.JcHttpExchange;
import jc.lib.io.textencoded.mime.JcEMimeType;

/**
 * Request handlers for common cases.
 */
public final class JcUHttpHandler {
	private JcUHttpHandler() {}

	private static final HashMap<String, JcEMimeType> EXTENSION2MIME = new HashMap<>();
	static {
		EXTENSION2MIME.put("html", JcEMimeType.TEXT_HTML);
		EXTENSION2MIME.put("css", JcEMimeType.TEXT_CSS);
		EXTENSION2MIME.put("js", JcEMimeType.TEXT_JAVASCRIPT);
		EXTENSION2MIME.put("txt", JcEMimeType.TEXT_PLAIN);
		EXTENSION2MIME.put("png", JcEMimeType.IMAGE_PNG);
		EXTENSION2MIME.put("jpg", JcEMimeType.IMAGE_JPEG);
		EXTENSION2MIME.put("gif", JcEMimeType.IMAGE_GIF);
		EXTENSION2MIME.put("svg", JcEMimeType.IMAGE_SVG);
		EXTENSION2MIME.put("pdf", JcEMimeType.APPLICATION_PDF);
		EXTENSION2MIME.put("xhtml", JcEMimeType.APPLICATION_XHTML);
	}

	/**
	 * Serves the file that the request path (URL-decoded, without query) names under the base directory.
	 * Only a regular file inside the base directory (after resolving "..", and links, by canonical path)
	 * is served, with a content type by its extension (application/octet-stream for unknown ones) and
	 * Last-Modified.
	 * @return true if a file was served, false if there is no such file
	 */
	public static boolean handleDefaultFileRequest(final File pBaseDir, final JcHttpExchange pExchange) throws IOException {
		final String path = pExchange.Request.getFileWithoutOptions();
		if (path.isEmpty() || path.indexOf('\0') >= 0) return false;

		final File base = pBaseDir.getCanonicalFile();
		final File file = new File(base, path).getCanonicalFile();
		if (!file.toPath().startsWith(base.toPath()) || !file.isFile()) return false;

		final byte[] content = Files.readAllBytes(file.toPath());
		final String name = file.getName();
		final int dot = name.lastIndexOf('.');
		final JcEMimeType type = dot < 0 ? null : EXTENSION2MIME.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));

		pExchange.Response.setReplyCodeOK();
		pExchange.Response.setContentType(type == null ? JcEMimeType.ANY_APPLICATION_TYPE : type);
		pExchange.Response.setLastModified(new Date(file.lastModified()));
		pExchange.Response.getOutputStream().write(content);
		return true;
	}
}
