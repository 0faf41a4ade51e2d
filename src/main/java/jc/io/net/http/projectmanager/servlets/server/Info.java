/*
 * Serves a fixed HTML page with a heading and one line of text at /server/info. Unlike the other
 * handlers under /server, it needs no login.
 */
package jc.io.net.http.projectmanager.servlets.server;

import jc.io.net.http.projectmanager.JcProjectManager;
import jc.io.net.http.projectmanager.util.IPMServlet;
import jc.lib.format.html.JcHtmlBuilder;
import jc.lib.io.net.webserver.servlets.annotation.JcAServletAddresses;
import jc.lib.io.textencoded.http.server3.exchange.request.JcHttpRequest;
import jc.lib.io.textencoded.http.server3.exchange.response.JcHttpResponse;

@JcAServletAddresses("/server/info")
public class Info implements IPMServlet {

	@Override
	public boolean handleRequest(JcProjectManager pKitten, JcHttpRequest pRequest, JcHttpResponse pResponse) throws Exception {
		final JcHtmlBuilder html = new JcHtmlBuilder();
		html.addH1("JC Project Manager vxxx");
		html.add("Lol!");
		// Writes the page with an OK status and HTML content in one call, then returns true to
		// mark the request as handled.
		pResponse.write_setOk_setHtml(html.toString());
		return true;
	}

}
