package jc.lib.io.textencoded.mime;

/**
 * MIME types the server sends. {@link #mMimeType} is the value of the Content-Type header.
 */
public enum JcEMimeType {
	/** Arbitrary binary data, e.g. a download. */
	ANY_APPLICATION_TYPE("application/octet-stream"),
	TEXT_HTML("text/html"),
	TEXT_CSS("text/css"),
	TEXT_JAVASCRIPT("text/javascript"),
	TEXT_PLAIN("text/plain"),
	IMAGE_PNG("image/png"),
	IMAGE_JPEG("image/jpeg"),
	IMAGE_GIF("image/gif"),
	IMAGE_SVG("image/svg+xml"),
	APPLICATION_PDF("application/pdf"),
	APPLICATION_XHTML("application/xhtml+xml"),
	;

	public final String mMimeType;

	private JcEMimeType(final String pMimeType) {
		mMimeType = pMimeType;
	}
}
