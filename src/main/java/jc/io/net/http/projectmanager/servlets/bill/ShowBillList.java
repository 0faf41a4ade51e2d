/*
 * Lists all bills, newest created first, as a table with edit links. A second table follows with
 * year, quarter, name, net, VAT and gross per bill, for copying into tax forms. writeTable and its
 * start, line and end parts are public, so other pages can draw the same bill table with a
 * different LinkMode. In each row, values come from Bill.getValue(), and names pass through
 * escapeHtml.
 */
package jc.io.net.http.projectmanager.servlets.bill;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import jc.io.net.http.projectmanager.JcProjectManager;
import jc.io.net.http.projectmanager.entities.Bill;
import jc.io.net.http.projectmanager.servlets.Index;
import jc.io.net.http.projectmanager.util.IPMServlet;
import jc.io.net.http.projectmanager.util.PMUtil;
import jc.io.net.http.projectmanager.util.ProjectValues;
import jc.io.net.http.projectmanager.util.TaxedValuesFixed;
import jc.io.net.http.projectmanager.util.UProject;
import jc.io.net.http.projectmanager.util.USession;
import jc.lib.format.html.JcHtmlBuilder;
import jc.lib.format.html.enums.TableCellAlign;
import jc.lib.io.net.webserver.servlets.annotation.JcAServletAddresses;
import jc.lib.io.textencoded.http.server3.exchange.request.JcHttpRequest;
import jc.lib.io.textencoded.http.server3.exchange.response.JcHttpResponse;
import jc.lib.java.lang.exceptions.implementation.notimplemented.JcXNotImplementedCaseException;
import jc.lib.lang.JcUObject;
import jc.lib.lang.date.JcUDate;

@JcAServletAddresses ("/bill/showList")
public class ShowBillList implements IPMServlet {

	@Override
	public boolean handleRequest(JcProjectManager pKitten, JcHttpRequest pRequest, JcHttpResponse pResponse) throws Exception {
		if (!USession.ensureLoggedin(pKitten, pRequest, pResponse)) return true;
		// Registers this page with Index as the last view; SaveBill and
		// UpdateAllBillTimeslotsStatus end with Index.redirectToLastView.
		Index.registerLastView(this);
		final JcHtmlBuilder   html       = new JcHtmlBuilder();

		Index.printMenu(html);
		
		html.addH1("Bills");
		html.addP(IPMServlet.createAnchorTo(EditBill.class, "Create new Bill", "?billId=0"));
		
		ArrayList<Bill> bills = UProject.sPA.loadInstances(Bill.class);
		// The arguments are swapped (p2 before p1) to get descending order by created date, using
		// compareTo_nullLast.
		bills.sort((p1, p2) -> JcUDate.compareTo_nullLast(p2.mCreatedDate, p1.mCreatedDate));
		
		ShowBillList.writeTable(html, bills, LinkMode.LINK_EDIT);
		html.addH2("Copyable Data (Tax Authority only)");
		html.addTableStart("border='1'");
		html.addTableHeader("Jahr", "Quartal", "Nummer", "Netto", "USt", "Brutto");
		for (Bill b : bills) {
			// The billed date is used when present, and the created date otherwise; when both are
			// null, the year and quarter cells stay empty.
			final Date date = JcUObject.getFirstNotNull(new Date[] {b.mBilledDate, b.mCreatedDate});
			TaxedValuesFixed value = b.getValue().getTaxedValue();
			html.addTableRow(
					TableCellAlign.RIGHT,  date == null ? "" : "" + JcUDate.getYear   (date), 
					TableCellAlign.RIGHT,  date == null ? "" : "" + JcUDate.getQuarter(date), 
					escapeHtml(b.mName),
					TableCellAlign.RIGHT,  value.getNetto(),
					TableCellAlign.RIGHT , value.getVAT(),
					TableCellAlign.RIGHT,  value.getBrutto()

					);
		}
		html.addTableEnd();
		pResponse.write_setOk_setHtml(html.toString());
		return true;
	}
	
	public static void writeTable(JcHtmlBuilder html, ArrayList<Bill> pBills, LinkMode pLinkMode) throws InstantiationException, IllegalAccessException, IllegalArgumentException, ClassNotFoundException, SQLException {
		writeTableStart(html);
		for (Bill b : pBills) writeTableLine(html, b, pLinkMode);
		writeTableEnd(html);
	}
	
	public static void writeTableStart(JcHtmlBuilder html) {
		html.addTableStart_Border1();
		html.addTableHeader("Name", "Client", "Status", "Created", "Billed", "Pay Until", "Paid", "VATted", "Netto", "VAT", "Brutto", "Check", "Bill");
	}
	
	public static void writeTableEnd(JcHtmlBuilder html) {
		html.addTableEnd();
	}
	
	public static void writeTableLine(JcHtmlBuilder html, Bill b, LinkMode pLinkMode) throws InstantiationException, IllegalAccessException, IllegalArgumentException, ClassNotFoundException, SQLException {
		// The bill name is colored with its status's mHtmlColorName.
		String coloredName = "<font color='" + b.mStatus.mHtmlColorName + "'>" + escapeHtml(b.mName) + "</font>";		
		String coloredLink = getLink(b, pLinkMode, coloredName);

		final ProjectValues value = b.getValue();
		final TaxedValuesFixed taxed = value.getTaxedValue();
		String check = "<font color='green'>OK</font>";
		// The check cell shows a green OK, or the exception text in red when computing the value
		// reported one.
		if (value.getException() != null)  check = "<font color='red'>"+value.getException()+"</font>";
		
		// The download icon appears only when the client, the billed date and the pay-until date
		// are all set. It opens DownloadGenerate for this billId in a new tab.
		final boolean canDownload = b.mClient != null && b.mBilledDate != null && b.mPayUntilDate != null;
		final String downloadBillLink = !canDownload ? "" : "<a href='"+IPMServlet.getLinkTo(DownloadGenerate.class, "billId="+b.mId)+"' target='_blank'><img width='14px' height='14px' src='/img/download.png'></a>";  
		
		html.addTableRow(
				coloredLink,
				b.mClient == null ? "" : escapeHtml(b.mClient.mShortName),
				b.mStatus,
				PMUtil.asDate(b.mCreatedDate),
				PMUtil.asDate(b.mBilledDate),
				PMUtil.asDate(b.mPayUntilDate),
				PMUtil.asDate(b.mPaidDate),
				PMUtil.asDate(b.mVATtedDate),
				TableCellAlign.RIGHT,  taxed.getNetto(),
				TableCellAlign.RIGHT , taxed.getVAT(),
				TableCellAlign.RIGHT,  taxed.getBrutto(),
				TableCellAlign.RIGHT,  check,
				TableCellAlign.CENTER,  downloadBillLink
		);
	}

	// Escapes for both element text and quoted attributes. Example: "A&B <x>" becomes "A&amp;B
	// &lt;x&gt;". Null gives "".
	private static String escapeHtml(final String pText) {
		if (pText == null) return "";
		final StringBuilder sb = new StringBuilder(pText.length());
		for (int i = 0; i < pText.length(); i++) {
			final char c = pText.charAt(i);
			switch (c) {
			case '&':  sb.append("&amp;");  break;
			case '<':  sb.append("&lt;");   break;
			case '>':  sb.append("&gt;");   break;
			case '"':  sb.append("&quot;"); break;
			case '\'': sb.append("&#39;");  break;
			default:   sb.append(c);
			}
		}
		return sb.toString();
	}

	// LINK_ANCHOR points to an in-page anchor "#jump" + id, and LINK_EDIT opens EditBill for the
	// bill. Any other mode throws.
	private static String getLink(final Bill pBill, final LinkMode pLinkMode, final String pLinkText) throws InstantiationException, IllegalAccessException {
		switch(pLinkMode) {
		case LINK_ANCHOR:  return "<a href='#jump" + pBill.mId + "'>"                                                     + pLinkText + "</a>";
		case LINK_EDIT:    return IPMServlet.createAnchorTo(EditBill.class, pLinkText , "?billId=" + pBill.mId);
		default :          throw new JcXNotImplementedCaseException(pLinkMode);
		}
	}
	
	public enum LinkMode {
		LINK_EDIT, LINK_ANCHOR;
	}

}
