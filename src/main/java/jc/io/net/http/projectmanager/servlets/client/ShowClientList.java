/*
 * Renders an HTML page listing every stored client for a logged-in user, sorted by short name. If
 * ensureLoggedin fails, the method returns true at once and builds no page. Each row's ID links to
 * the edit page with that client's id. A separate link with clientId 0 opens the same edit page
 * for a new client. Client text fields are HTML-escaped before they go into cells.
 */
package jc.io.net.http.projectmanager.servlets.client;

import java.util.ArrayList;

import jc.io.net.http.projectmanager.JcProjectManager;
import jc.io.net.http.projectmanager.entities.Client;
import jc.io.net.http.projectmanager.servlets.Index;
import jc.io.net.http.projectmanager.util.IPMServlet;
import jc.io.net.http.projectmanager.util.UProject;
import jc.io.net.http.projectmanager.util.USession;
import jc.lib.format.html.JcHtmlBuilder;
import jc.lib.io.net.webserver.servlets.annotation.JcAServletAddresses;
import jc.lib.io.textencoded.http.server3.exchange.request.JcHttpRequest;
import jc.lib.io.textencoded.http.server3.exchange.response.JcHttpResponse;
import jc.lib.lang.string.JcUString;

@JcAServletAddresses("/client/showList")
public class ShowClientList implements IPMServlet {
	
	@Override
	public boolean handleRequest(JcProjectManager pKitten, JcHttpRequest pRequest, JcHttpResponse pResponse) throws Exception {
		if (!USession.ensureLoggedin(pKitten, pRequest, pResponse))
			return true;
		Index.registerLastView(this);
		final JcHtmlBuilder html = new JcHtmlBuilder();
		Index.printMenu(html);
		html.addH1("Clients");
		html.addP(IPMServlet.createAnchorTo(ShowEditClient.class, "Create new Client", "?clientId=0"));
		
		final ArrayList<Client> clients = UProject.sPA.loadInstances(Client.class);
		// Sorts the loaded list in place by mShortName, so the rows appear in that order.
		clients.sort((p1,p2) -> JcUString.compareTo(p1.mShortName, p2.mShortName, false));
		html.addTableStart("border='1'");
		html.addTableHeader("ID", "Short Name", "Name", "Street", "City");
		for (final Client c : clients) {
			// The link text is the numeric id, so it needs no escaping, unlike the text columns.
			final String editLink = IPMServlet.createAnchorTo(ShowEditClient.class, c.mId+"", "?clientId=" + c.mId);
			html.addTableRow(editLink, escapeHtml(c.mShortName), escapeHtml(c.mName), escapeHtml(c.mStreet), escapeHtml(c.mCity));
		}
		html.addTableEnd();
		pResponse.write_setOk_setHtml(html.toString());
		return true;
	}

	private static String escapeHtml(final String pText) {
		// A null field stays null rather than becoming an empty string.
		if (pText == null) return null;
		final StringBuilder sb = new StringBuilder(pText.length());
		// Each markup-significant character becomes its entity, so for example Tom & "Co" <x>
		// turns into Tom &amp; &quot;Co&quot; &lt;x&gt;.
		for (final char ch : pText.toCharArray()) {
			switch (ch) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}



}
