package jc.lib.io.files.formats.pdf.htmltopdf.printer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URL;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

/**
 * Renders XHTML to PDF through the openhtmltopdf package.
 */
public final class JcUHtml2PdfPrinter {
	private JcUHtml2PdfPrinter() {}

	/**
	 * Renders pXhtml as PDF into pOut. Relative resources resolve against pBaseUrl. Checked
	 * exceptions come back unchecked.
	 */
	public static void render_rtEx(final String pXhtml, final URL pBaseUrl, final OutputStream pOut) {
		try {
			final PdfRendererBuilder builder = new PdfRendererBuilder();
			builder.useFastMode();
			builder.withHtmlContent(pXhtml, pBaseUrl.toExternalForm());
			builder.toStream(pOut);
			builder.run();
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
