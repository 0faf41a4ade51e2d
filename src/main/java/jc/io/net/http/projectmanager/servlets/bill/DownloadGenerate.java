/*
 * Builds a bill PDF on request. It loads a page template and a line template from templates/bill
 * under the manager's base directory, then fills one line per billed project. Those lines, the
 * client, the dates and the money totals are spliced into the page. The PDF filename is recorded
 * on the bill before the rendered PDF is streamed back as a download. formatHTML does all the
 * placeholder substitution, and htmlEscape guards the free-text fields.
 */
package jc.io.net.http.projectmanager.servlets.bill;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;

import jc.io.net.http.projectmanager.JcProjectManager;
import jc.io.net.http.projectmanager.entities.Bill;
import jc.io.net.http.projectmanager.util.IPMServlet;
import jc.io.net.http.projectmanager.util.ProjectValues;
import jc.io.net.http.projectmanager.util.TaxedValuesFixed;
import jc.io.net.http.projectmanager.util.UProject;
import jc.io.net.http.projectmanager.util.USession;
import jc.lib.io.files.formats.pdf.htmltopdf.printer.JcUHtml2PdfPrinter;
import jc.lib.io.net.webserver.servlets.annotation.JcAServletAddresses;
import jc.lib.io.textencoded.html.JcUHtml;
import jc.lib.io.textencoded.http.server3.exchange.request.JcHttpRequest;
import jc.lib.io.textencoded.http.server3.exchange.response.JcHttpResponse;
import jc.lib.io.textencoded.mime.JcEMimeType;
import jc.lib.lang.JcUFile;
import jc.lib.lang.date.JcUDate;

@JcAServletAddresses({"/bill/downloadGenerate"})
public class DownloadGenerate implements IPMServlet {

	@Override
	public boolean handleRequest(final JcProjectManager pKitten, final JcHttpRequest pRequest, final JcHttpResponse pResponse) throws Exception {
		if (!USession.ensureLoggedin(pKitten, pRequest, pResponse)) return true;
		final int billId = pRequest.getParameters().getValue("billId").toInt();
		final Bill bill = UProject.sPA.loadInstance(Bill.class, billId);
		// Absolute paths matter because baseDir later becomes the base URL against which the
		// renderer resolves relative references in the templates.
		final File templatesDir = new File(pKitten.getBaseDir(), "templates").getAbsoluteFile();
		final File baseDir = new File(templatesDir, "bill").getAbsoluteFile();
		final File billFile = JcUFile.getExisting_throwEx(baseDir, "bill.xhtml");
		final File billLinesFile = JcUFile.getExisting_throwEx(baseDir, "bill_lines.xhtml");

		String html = JcUFile.loadString(billFile);
		final String line = JcUFile.loadString(billLinesFile);

		// The bill's projects and totals are loaded from the database inside formatHTML, so SQL
		// errors surface from here.
		final String outHTML = DownloadGenerate.formatHTML(html, line, bill);
		final String filename = JcUFile.toValidFilename(bill.mName + ".pdf");
		// The filename is saved before rendering, so it is stored even if PDF generation later
		// fails.
		bill.mBillPdfName = filename;
		UProject.sPA.save(bill);
		System.out.println("Serving PDF file " + filename);
		// All headers are set before getOutputStream is used for the body.
		pResponse.setNoCaching();
		pResponse.setContentType(JcEMimeType.ANY_APPLICATION_TYPE);
		pResponse.setContentDisposition_fileName(filename);
		pResponse.setLastModified(new Date());
		pResponse.setCacheControl_MaxAge(600L);
		pResponse.setReplyCodeOK();
		// Renders straight into the response stream; no copy of the PDF is written to disk here.
		JcUHtml2PdfPrinter.render_rtEx(outHTML, baseDir.toURI().toURL(), pResponse.getOutputStream());
		System.out.println("PDF written to " + filename);

		return true;
	}

	// Each placeholder is replaced with String.replace, which swaps every occurrence; a token
	// missing from the template is simply skipped.
	@SuppressWarnings("boxing")
	private static String formatHTML(String html, final String pLine, final Bill pBill) throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException {
		// loop the lines, and print a line for each project to bill
		final StringBuilder insertLines = new StringBuilder();
		// One line per project, in the order getProjects returns; an empty list leaves %%LINES%%
		// replaced by nothing.
		for (final ProjectValues.ValuedProject p : pBill.getValue().getProjects()) {
			// names of the replacable strings
			final String NAME = "%%NAME%%";
			final String BRUTTO = "%%BRUTTO%%";
			final String VAT = "%%VAT%%";
			final String NETTO = "%%NETTO%%";
			// Each pass starts from the unmodified line template, so values never leak between
			// projects.
			String line = pLine; // insert the correct values
			// Only text is escaped; the money values below go in through their own toString.
			line = line.replace(NAME, htmlEscape(p.mProjectName));
			line = line.replace(NETTO, p.mTaxedValues.getNetto().toString());
			line = line.replace(VAT, p.mTaxedValues.getVAT().toString());
			line = line.replace(BRUTTO, p.mTaxedValues.getBrutto().toString());
			insertLines.append(line);
		}
		{
			final String LINES = "%%LINES%%";// all the lines with the project list
			final String CLIENT_NAME = "%%CLIENT_NAME%%";
			final String CLIENT_STREET = "%%CLIENT_STREET%%";
			final String CLIENT_CITY = "%%CLIENT_CITY%%";
			final String BILL_DATE = "%%BILL_DATE%%";
			final String BILL_NAME = "%%BILL_NAME%%";
			final String BILL_TOTAL_NETTO = "%%BILL_TOTAL_NETTO%%";
			final String BILL_TOTAL_VAT = "%%BILL_TOTAL_VAT%%";
			final String BILL_TOTAL_BRUTTO = "%%BILL_TOTAL_BRUTTO%%";
			final String BILL_PAY_UNTIL = "%%BILL_PAY_UNTIL%%";

			final TaxedValuesFixed money = pBill.getValue().getTaxedValue();
			// Lines go in first, so any client, date or total tokens inside the line template get
			// filled by the replacements that follow.
			html = html.replace(LINES, insertLines.toString());
			// Client and both dates are required. Each check throws before its field is used, and
			// the partly built string is discarded.
			if (pBill.mClient == null) throw new IllegalStateException("Bill must have a Client!");
			html = html.replace(CLIENT_NAME, htmlEscape(pBill.mClient.mName));
			html = html.replace(CLIENT_STREET, htmlEscape(pBill.mClient.mStreet));
			html = html.replace(CLIENT_CITY, htmlEscape(pBill.mClient.mCity));
			if (pBill.mBilledDate == null) throw new IllegalStateException("Bill must have a Billed Date!");
			// Dates are printed with JcUDate.GERMAN_DATE_FORMAT.
			html = html.replace(BILL_DATE, JcUDate.GERMAN_DATE_FORMAT.format(pBill.mBilledDate));
			html = html.replace(BILL_NAME, htmlEscape(pBill.mName));
			html = html.replace(BILL_TOTAL_NETTO, money.getNetto().toString());
			html = html.replace(BILL_TOTAL_VAT, money.getVAT().toString());
			html = html.replace(BILL_TOTAL_BRUTTO, money.getBrutto().toString());
			if (pBill.mPayUntilDate == null) throw new IllegalStateException("Bill must have a Pay Until Date!");
			html = html.replace(BILL_PAY_UNTIL, JcUDate.GERMAN_DATE_FORMAT.format(pBill.mPayUntilDate));
		}
		return html;
	}

	// Single escaping point for all text inserted into the templates.
	public static String htmlEscape(final String pNonHtml) {
		return JcUHtml.escapeHTML(pNonHtml);
	}

}
