/*
 * Creates or updates a client from the posted form fields and saves it. The name must be unique
 * among the other clients. That query runs before any entity is loaded or changed, so a clash
 * leaves the stored data untouched. After saving, the user is redirected to the last view.
 */
package jc.io.net.http.projectmanager.servlets.client;

import java.util.ArrayList;

import jc.io.net.http.projectmanager.JcProjectManager;
import jc.io.net.http.projectmanager.entities.Client;
import jc.io.net.http.projectmanager.servlets.Index;
import jc.io.net.http.projectmanager.util.IPMServlet;
import jc.io.net.http.projectmanager.util.UProject;
import jc.io.net.http.projectmanager.util.USession;
import jc.lib.io.net.webserver.servlets.annotation.JcAServletAddresses;
import jc.lib.io.textencoded.http.server3.exchange.request.JcHttpRequest;
import jc.lib.io.textencoded.http.server3.exchange.response.JcHttpResponse;

/** Receive data for two cases:
 * - Create new client with id 0
 * - Edit existing client with id > 0 */
@JcAServletAddresses("/client/save")
public class SaveClient implements IPMServlet {
	
	@Override
	public boolean handleRequest(JcProjectManager pKitten, JcHttpRequest pRequest, JcHttpResponse pResponse) throws Exception {
		if (!USession.ensureLoggedin(pKitten, pRequest, pResponse))
			return true;
		final int    clientId     = pRequest.getParameters().getValue("clientId").toInt(0);
		final String shortName    = pRequest.getParameters().getValue("shortName").toString();
		final String name         = pRequest.getParameters().getValue("name").toString();
		final String street       = pRequest.getParameters().getValue("street").toString();
		final String city         = pRequest.getParameters().getValue("city").toString();
		
		// The id<>? term leaves the client being edited out of the match. Resaving client 5 under
		// its own name passes, while a name already held by client 7 is rejected. A new client has
		// clientId 0, so it is checked against every row whose id is not 0.
		final ArrayList<Client> instances = UProject.sPA.loadInstances(Client.class, " WHERE mname=? AND id<>?", name, clientId + "");
		if (instances != null && instances.size() > 0)
			throw new IllegalArgumentException("Name '" + name + "' already exists, use another one!");
		
		// Any id below 1 creates a fresh Client. Otherwise the existing row is loaded and its four
		// text fields are overwritten with the posted values.
		final Client client = (clientId < 1) ? new Client() : UProject.sPA.loadInstance(Client.class, clientId);
		
		client.mShortName         = shortName;
		client.mName              = name;
		client.mStreet            = street;
		client.mCity              = city;
		
		UProject.sPA.save(client);
		
		Index.redirectToLastView(pResponse);
		return true;
	}
}
