/*
 * Deletes the client chosen by the itemId parameter after three checks: the user is logged in, a
 * fixed confirmation value was sent, and no bill still references the client. Every check runs
 * before sPA.delete, so a failed check leaves the client stored. On success the user is redirected
 * to the last view.
 */
package jc.io.net.http.projectmanager.servlets.client;

import java.util.ArrayList;

import jc.io.net.http.projectmanager.JcProjectManager;
import jc.io.net.http.projectmanager.entities.Bill;
import jc.io.net.http.projectmanager.entities.Client;
import jc.io.net.http.projectmanager.servlets.Index;
import jc.io.net.http.projectmanager.util.IPMServlet;
import jc.io.net.http.projectmanager.util.UProject;
import jc.io.net.http.projectmanager.util.USession;
import jc.lib.io.net.webserver.servlets.annotation.JcAServletAddresses;
import jc.lib.io.textencoded.http.server3.exchange.request.JcHttpRequest;
import jc.lib.io.textencoded.http.server3.exchange.response.JcHttpResponse;
import jc.lib.lang.string.JcUString;

@JcAServletAddresses ("/client/delete")
public class DeleteClient implements IPMServlet {

	@Override
	public boolean handleRequest(JcProjectManager pKitten, JcHttpRequest pRequest, JcHttpResponse pResponse) throws Exception {
		// When the login check fails, the handler stops here and still returns true, so nothing is
		// loaded or deleted.
		if (!USession.ensureLoggedin(pKitten, pRequest, pResponse))
			return true;
		final int                 clientId             = pRequest.getParameters().getValue("itemId").toInt();
		final String              deleteConfirmation   = pRequest.getParameters().getValue("deleteConfirmation").toString();
		// The deleteConfirmation parameter must equal this exact literal. Any other value aborts
		// with an exception before anything is loaded.
		if (!JcUString.equals(deleteConfirmation, "delete0123"))
			throw new IllegalArgumentException("Wrong delete confirmation code!");
		
		final Client client = UProject.sPA.loadInstance(Client.class, clientId);
		
		// Bills point to their client through the mclient column. One or more matching bills
		// blocks the delete, so no bill is left referring to a removed client.
		final ArrayList<Bill> bills = UProject.sPA.loadInstances(Bill.class, "WHERE mclient=" + clientId);
		if (bills != null && bills.size() > 0)
			throw new IllegalAccessError("Cannot remove Client! Client still has Bills!");
		
		UProject.sPA.delete(client);
		
		Index.redirectToLastView(pResponse);
		return true;
	}

}
