/*
 * Handles /project/pay for a logged-in user. It passes the request and the status pair BILLED,
 * PAID to UProject.billProject, then redirects to the last view. BillProject uses the same helper
 * with CLOSED, BILLED, so BILLED is the second status there and the first here.
 */
package jc.io.net.http.projectmanager.servlets.project;

import jc.io.net.http.projectmanager.JcProjectManager;
import jc.io.net.http.projectmanager.entities.enums.TimeSlotStatus;
import jc.io.net.http.projectmanager.servlets.Index;
import jc.io.net.http.projectmanager.util.IPMServlet;
import jc.io.net.http.projectmanager.util.UProject;
import jc.io.net.http.projectmanager.util.USession;
import jc.lib.format.html.JcHtmlBuilder;
import jc.lib.io.net.webserver.servlets.annotation.JcAServletAddresses;
import jc.lib.io.textencoded.http.server3.exchange.request.JcHttpRequest;
import jc.lib.io.textencoded.http.server3.exchange.response.JcHttpResponse;

@JcAServletAddresses("/project/pay")
public class PayProject implements IPMServlet {

	@Override
	public boolean handleRequest(JcProjectManager pKitten, JcHttpRequest pRequest, JcHttpResponse pResponse) throws Exception {
		// A failed login check also returns true, which ends the handling before billProject runs.
		if (!USession.ensureLoggedin(pKitten, pRequest, pResponse))
			return true;
		final JcHtmlBuilder html = new JcHtmlBuilder();
		UProject.billProject(html, pRequest, TimeSlotStatus.BILLED, TimeSlotStatus.PAID);
		Index.redirectToLastView(pResponse);
		return true;
	}

}
