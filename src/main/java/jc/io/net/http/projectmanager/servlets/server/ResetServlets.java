/*
 * Asks the project manager instance to reset its servlets, then redirects to the last view. It
 * follows the same order as ResetDBPersistence: login check, action, redirect.
 */
package jc.io.net.http.projectmanager.servlets.server;

import jc.io.net.http.projectmanager.JcProjectManager;
import jc.io.net.http.projectmanager.servlets.Index;
import jc.io.net.http.projectmanager.util.IPMServlet;
import jc.io.net.http.projectmanager.util.USession;
import jc.lib.io.net.webserver.servlets.annotation.JcAServletAddresses;
import jc.lib.io.textencoded.http.server3.exchange.request.JcHttpRequest;
import jc.lib.io.textencoded.http.server3.exchange.response.JcHttpResponse;

@JcAServletAddresses("/server/resetServlets")
public class ResetServlets implements IPMServlet {

	@Override
	public boolean handleRequest(JcProjectManager pKitten, JcHttpRequest pRequest, JcHttpResponse pResponse) throws Exception {
		// Returning true on a failed check marks the request as handled and skips the reset.
		if (!USession.ensureLoggedin(pKitten, pRequest, pResponse)) return true;

		pKitten.resetServlets();

		Index.redirectToLastView(pResponse);
		return true;
	}
}
