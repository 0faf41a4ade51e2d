/*
 * Shuts down the whole JVM for a logged-in session, after answering with a page that tells the
 * browser to reload the last view. The exit runs on a separate thread after a half-second pause,
 * so the page below is written first.
 */
package jc.io.net.http.projectmanager.servlets.server;

import jc.io.net.http.projectmanager.JcProjectManager;
import jc.io.net.http.projectmanager.servlets.Index;
import jc.io.net.http.projectmanager.util.IPMServlet;
import jc.io.net.http.projectmanager.util.USession;
import jc.lib.format.html.JcHtmlBuilder;
import jc.lib.io.net.webserver.servlets.annotation.JcAServletAddresses;
import jc.lib.io.textencoded.http.server3.exchange.request.JcHttpRequest;
import jc.lib.io.textencoded.http.server3.exchange.response.JcHttpResponse;
import jc.lib.lang.thread.JcUThread;

@JcAServletAddresses("/server/restart")
public class Restart implements IPMServlet {
	@Override
	public boolean handleRequest(JcProjectManager pKitten, JcHttpRequest pRequest, JcHttpResponse pResponse) throws Exception {
		if (!USession.ensureLoggedin(pKitten, pRequest, pResponse)) return true;

		final JcHtmlBuilder html = new JcHtmlBuilder();
		final int seconds = 6;
		// The meta refresh points at the last view after seconds (6), and the heading below shows
		// the same number, so both change together.
		html.addMetaRedirect(Index.getLinkToLastView(), seconds);
		html.addH1("System shutting down...");
		html.addH2("Browser will try to reconnect in " + seconds + " seconds");

		// Calling System.exit(0) on the request thread would end the process before
		// write_setOk_setHtml runs. The 500 ms sleep lets the response be written first.
		new Thread(() -> {
			JcUThread.sleep(500);
			System.exit(0);
		}).start();

		pResponse.write_setOk_setHtml(html.toString());
		return true;
	}
}
