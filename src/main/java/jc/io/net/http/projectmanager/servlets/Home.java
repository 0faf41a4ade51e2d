/*
 * Answers requests to "/" and the empty path with a redirect to the address IPMServlet.getLinkTo
 * gives for ShowProjectListPrios, so opening the site root lands on the priorities list. This
 * servlet writes no page body of its own.
 */
package jc.io.net.http.projectmanager.servlets;

import jc.io.net.http.projectmanager.JcProjectManager;
import jc.io.net.http.projectmanager.servlets.project.ShowProjectListPrios;
import jc.io.net.http.projectmanager.util.IPMServlet;
import jc.lib.io.net.webserver.servlets.annotation.JcAServletAddresses;
import jc.lib.io.textencoded.http.server3.exchange.request.JcHttpRequest;
import jc.lib.io.textencoded.http.server3.exchange.response.JcHttpResponse;

@JcAServletAddresses({"/", ""})
public class Home implements IPMServlet {

	@Override
	public boolean handleRequest(final JcProjectManager pKitten, final JcHttpRequest pRequest, final JcHttpResponse pResponse) throws Exception {
		pResponse.setReplyCodeRedirectTo(IPMServlet.getLinkTo(ShowProjectListPrios.class));
		return true;
	}
}
