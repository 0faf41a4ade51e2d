/*
 * Ends the current session and redirects to the Index servlet. There is no login check, so a
 * request without a session is still redirected.
 */
package jc.io.net.http.projectmanager.servlets.session;

import jc.io.net.http.projectmanager.JcProjectManager;
import jc.io.net.http.projectmanager.servlets.Index;
import jc.io.net.http.projectmanager.util.IPMServlet;
import jc.io.net.http.projectmanager.util.USession;
import jc.lib.io.net.webserver.servlets.annotation.JcAServletAddresses;
import jc.lib.io.textencoded.http.server3.exchange.request.JcHttpRequest;
import jc.lib.io.textencoded.http.server3.exchange.response.JcHttpResponse;

@JcAServletAddresses("/session/logout")
public class Logout implements IPMServlet {
	@Override
	public boolean handleRequest(JcProjectManager pKitten, JcHttpRequest pRequest, JcHttpResponse pResponse) throws Exception {
		USession.logout(pRequest);
		// Redirects to the Index address directly rather than through Index.redirectToLastView as
		// the other handlers do.
		pResponse.setReplyCodeRedirectTo(IPMServlet.getLinkTo(Index.class));
		return true;
	}
}
