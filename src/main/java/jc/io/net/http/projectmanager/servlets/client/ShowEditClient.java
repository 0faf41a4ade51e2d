/*
 * Shows one client to a logged-in user, with an edit form and a separate delete form. The clientId
 * request parameter chooses the client. The edit form is prefilled from the stored client, or left
 * blank when loadInstance returns null, for example for id 0 from the list page's create link.
 * Submitting it sends clientId, shortName, name, street and city to SaveClient. The delete form
 * sends the same id as itemId, plus a typed confirmation text, to DeleteClient by GET.
 */
package jc.io.net.http.projectmanager.servlets.client;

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

@JcAServletAddresses ("/client/showEdit")
public class ShowEditClient implements IPMServlet {
	
	@Override
	public boolean handleRequest(JcProjectManager pKitten, JcHttpRequest pRequest, JcHttpResponse pResponse) throws Exception {
		if (!USession.ensureLoggedin(pKitten, pRequest, pResponse))
			return true;

		// toInt(0) gives 0 as the fallback, which is the id the create link passes.
		final int    clientId     = pRequest.getParameters().getValue("clientId").toInt(0);
		// A null result, as for id 0 or an id with no row, makes each prefill below an empty
		// string.
		final Client client   = UProject.sPA.loadInstance(Client.class, clientId, null);
		// Create html building blocks
		final JcHtmlBuilder html = new JcHtmlBuilder();
		Index.printMenu(html);
		html.addH1("Client");
		
		html.addForm(IPMServlet.getLinkTo(SaveClient.class));
		html.addTableStart("border='1'");
		// The id is shown locked, so the save request carries the id this page was opened with.
		html.addTableRow("ID",                   JcHtmlBuilder.getInput_Text_Locked("clientId", clientId + ""));
		html.addTableRow("Short Name",           JcHtmlBuilder.getInput_Text("shortName",         (client == null) ? "" : client.mShortName));
		html.addTableRow("Name",                 JcHtmlBuilder.getInput_Text("name",              (client == null) ? "" : client.mName));
		html.addTableRow("Street",               JcHtmlBuilder.getInput_Text("street",            (client == null) ? "" : client.mStreet));
		html.addTableRow("City",                 JcHtmlBuilder.getInput_Text("city",              (client == null) ? "" : client.mCity));
		html.addTableRow("",                     JcHtmlBuilder.getInput_Submit("Submit"));
		html.addTableEnd();
		html.addFormEnd();
		// This is a second form, so pressing Delete sends only itemId, deleteConfirmation and
		// action, not the edit fields.
		html.addForm(IPMServlet.getLinkTo(DeleteClient.class), JcHtmlBuilder.EFormSubmitType.GET);
		html.addH2("Delete Client:");
		html.add("Confirm by typing: delete0123");
		html.addInput_Hidden("itemId", clientId + "");
		// The confirmation field starts as "-", so the user must replace it by typing the text
		// shown above.
		html.addInput_Text("deleteConfirmation", "-");
		html.addInput_Submit("action", "Delete");
		html.addFormEnd();
		pResponse.write_setOk_setHtml(html.toString());
		return true;
	}
}
