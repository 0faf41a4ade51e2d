/*
 * Lists every registered servlet address in an HTML table. It also keeps one process-wide record
 * of the last viewed page class, so handlers such as DeleteBill can send the browser back there
 * through redirectToLastView. Until registerLastView is called, that redirect points at this index
 * page. printMenu writes the shared head metadata, the styles and the fixed navigation bar that
 * pages place at the top of their HTML.
 */
package jc.io.net.http.projectmanager.servlets;

import java.util.Map;
import java.util.TreeMap;

import jc.io.net.http.projectmanager.JcProjectManager;
import jc.io.net.http.projectmanager.servlets.bill.ShowBillList;
import jc.io.net.http.projectmanager.servlets.client.ShowClientList;
import jc.io.net.http.projectmanager.servlets.project.ShowProjectBilling;
import jc.io.net.http.projectmanager.servlets.project.ShowProjectList;
import jc.io.net.http.projectmanager.servlets.project.ShowProjectListPrios;
import jc.io.net.http.projectmanager.servlets.project.ShowProjectTimeLine;
import jc.io.net.http.projectmanager.servlets.project.ShowProjectToDos;
import jc.io.net.http.projectmanager.servlets.session.Logout;
import jc.io.net.http.projectmanager.util.IPMServlet;
import jc.lib.format.html.JcHtmlBuilder;
import jc.lib.io.net.webserver.servlets.annotation.JcAServletAddresses;
import jc.lib.io.textencoded.http.server3.exchange.request.JcHttpRequest;
import jc.lib.io.textencoded.http.server3.exchange.response.JcHttpResponse;
import jc.lib.lang.app.JcUApp;

@SuppressWarnings("boxing")
@JcAServletAddresses({"/index", "/index.html", "/index.htm", "/index.php"})
public class Index implements IPMServlet {

	@Override
	public boolean handleRequest(final JcProjectManager pKitten, final JcHttpRequest pRequest, final JcHttpResponse pResponse) throws Exception {
		// Copying into a TreeMap sorts the rows by address string, e.g. "/" before "/bill/delete"
		// before "/index", without touching the manager's own map.
		final TreeMap<String, Class<IPMServlet>> map = new TreeMap<>(pKitten.getAddress2ServletMap());
		final JcHtmlBuilder html = new JcHtmlBuilder();
		html.addTableStart("border='1'");
		html.addTableHeader("HTTP Context", "Link");
		for (final Map.Entry<String, Class<IPMServlet>> e : map.entrySet()) {
			final Class<IPMServlet> cls = e.getValue();
			// The cell shows the package name, a dot and an anchor labelled with the class's
			// simple name, e.g. the bill package followed by a "DeleteBill" link.
			final String link = cls.getPackage().getName() + "." + IPMServlet.createAnchorTo2(cls, cls.getSimpleName());
			html.addTableRow(e.getKey(), link);
		}
		html.addTableEnd();

		pResponse.write_setOk_setHtml(html.toString());
		return true;
	}

	// A single static slot shared by all requests and users, not kept per session; the latest call
	// to registerLastView wins.
	private static Class<?> sLastView = null;

	public static void registerLastView(final Class<?> pLastPageClass) {
		sLastView = pLastPageClass;
	}

	public static void registerLastView(final IPMServlet pLastPage) {
		registerLastView(pLastPage.getClass());
	}

	// Stays null until the first registration, which makes Index itself the default target.
	private static Class<?> getLastView() {
		return sLastView == null ? Index.class : sLastView;
	}

	// Sends a redirect rather than rendering; any exception from building the link propagates to
	// the caller.
	public static void redirectToLastView(final JcHttpResponse pResponse) throws InstantiationException, IllegalAccessException {
		pResponse.setReplyCodeRedirectTo(getLinkToLastView());
	}

	public static String getLinkToLastView() throws InstantiationException, IllegalAccessException {
		return IPMServlet.getLinkTo(Index.getLastView());
	}

	// Must run before the page content, because it writes the meta elements and then opens the
	// body. The .main class's 30px top margin keeps content clear of the 20px fixed bar, so pages
	// need to wrap their content in it.
	public static void printMenu(final JcHtmlBuilder html) throws InstantiationException, IllegalAccessException {
		//add some meta and style data
		html.addMetaCharset_utf8();
		html.addMetaViewport();
		html.addMetaTitle("JC Project Manager");
		html.addMetaStyle("td { white-space: nowrap; }\n" + "table { border: 0px; border-collapse: collapse; }\n");
		html.addMetaStyle(""
			+ "\t\t\t.floating-menu {\r\n"
			+ "\t\t\t\tbackground: yellowgreen;\r\n"
			+ "\t\t\t\tpadding-left: 10px;\r\n"
			+ "\t\t\t\tz-index: 100;\r\n"
			+ "\t\t\t\ttext-align: left;\r\n"
			+ "\t\t\t\tposition: fixed;\r\n"
			+ "\t\t\t\ttop: 0px;\r\n"
			+ "\t\t\t\twidth: 100%;\r\n"
			+ "\t\t\t\theight: 20px;\r\n"
			+ "\t\t\t}\r\n"
			+ "\t\t\t.main {\r\n"
			+ "\t\t\t\tmargin-top: 30px; /* Add a top margin to avoid content overlay */\r\n"
			+ "\t\t\t}\r\n"
			+ "\t");
		html.startBody();

		//add menu;
		html.add("<nav class='floating-menu'>");
		html.add("Navigation: ");
		html.addAnchor(IPMServlet.getLinkTo(ShowProjectListPrios.class), "Prios").add(" - ");
		html.addAnchor(IPMServlet.getLinkTo(ShowProjectList.class), "Active Projects").add(" - ");
		html.addAnchor(IPMServlet.getLinkTo(ShowProjectList.class, "showAll=true"), "All Projects").add(" - ");
		html.addAnchor(IPMServlet.getLinkTo(ShowProjectTimeLine.class), "TimeLine").add(" - ");
		html.addAnchor(IPMServlet.getLinkTo(ShowProjectBilling.class), "Billing").add(" - ");
		html.addAnchor(IPMServlet.getLinkTo(ShowBillList.class), "Bills").add(" - ");
		html.addAnchor(IPMServlet.getLinkTo(ShowClientList.class), "Clients").add(" - ");
		html.addAnchor(IPMServlet.getLinkTo(ShowProjectToDos.class), "ToDos").add(" - ");
		html.addAnchor(IPMServlet.getLinkTo(Logout.class), "Logout").add(" - ");
		html.addAnchor(IPMServlet.getLinkTo(Index.class), "Index").add(" - ");
		// The version text comes from JcUApp.getDefaultDialogTitle; the non-breaking space keeps
		// the label and the value together.
		html.addText("Version:&nbsp;" + JcUApp.getDefaultDialogTitle());
		html.add("</nav>\r\n\r\n");
	}
}
