/*
 * Shows a login form and checks a submitted password, starting a session on a match. handleRequest
 * chooses the path by whether a password value is present. Without one, handleShowLoginMask writes
 * a POST form back to this same address. With one, handleLogin hashes the password and compares it
 * with a fixed list of hashes.
 */
package jc.io.net.http.projectmanager.servlets.session;

import java.io.IOException;

import jc.io.net.http.projectmanager.JcProjectManager;
import jc.io.net.http.projectmanager.entities.unmanaged.PMUser;
import jc.io.net.http.projectmanager.servlets.project.ShowProjectListPrios;
import jc.io.net.http.projectmanager.util.IPMServlet;
import jc.io.net.http.projectmanager.util.USession;
import jc.lib.format.html.JcHtmlBuilder;
import jc.lib.io.net.webserver.servlets.annotation.JcAServletAddresses;
import jc.lib.io.textencoded.hash.JcHasher;
import jc.lib.io.textencoded.http.server3.exchange.request.JcHttpRequest;
import jc.lib.io.textencoded.http.server3.exchange.response.JcHttpResponse;
import jc.lib.java.lang.exceptions.clientside.parameter.user.JcXInvalidPasswordException;
import jc.lib.lang.app.JcUApp;
import jc.lib.lang.variable.JcUArray;
import jc.lib.lang.variable.JcVariable;

@JcAServletAddresses("/session/login")
public class Login implements IPMServlet {
	@Override
	public boolean handleRequest(JcProjectManager pKitten, JcHttpRequest pRequest, JcHttpResponse pResponse) throws Exception {
		final JcVariable passV = pRequest.getParameters().getValue("password", null);
		// A missing parameter and one whose value is null both lead to the form.
		if (passV != null && !passV.isNull()) return handleLogin(pRequest, pResponse, passV.toString());
		return handleShowLoginMask(pResponse);
	}

	private boolean handleShowLoginMask(final JcHttpResponse pResponse) throws InstantiationException, IllegalAccessException, IOException {
		final JcHtmlBuilder html = new JcHtmlBuilder();
		// The form posts to this servlet's own address, so the submitted password comes back into
		// handleRequest.
		html.addForm(IPMServlet.getLinkTo(getClass()), JcHtmlBuilder.EFormSubmitType.POST);
		html.addH1(JcUApp.getDefaultDialogTitle());
		html.addText("Username: ").addInput_Text("username", "").addBR();
		html.addText("Password: ").addInput_Password("password", "").addBR();
		html.addInput_Submit("Login");
		html.addFormEnd();

		pResponse.write(html.toString());
		return true;
	}

	private static boolean handleLogin(JcHttpRequest pRequest, JcHttpResponse pResponse, String pPassword) throws InstantiationException, IllegalAccessException, IOException {
		// The hash uses a fixed second argument, so a given password always yields the same
		// string, which can then be matched against the stored list.
		final String hash = JcHasher.hashPassword(pPassword, "kittenPM");
		System.out.println("Login attempt");
		final String[] allowedHashes = new String[] {
				"f116f997147584583637585bdd4b2a58d2a93701",
				"90b4b84b9c8eed2c059b8f1008ccc4ff1aff8857",
		};
		// A mismatch throws instead of returning, so no session is created and the exception
		// leaves this handler.
		if (!JcUArray.contains(hash, allowedHashes)) throw new JcXInvalidPasswordException("Password invalid!");

		// Each successful login stores a fresh PMUser in the session; the username field from the
		// form is not read.
		USession.loginUser(pRequest, pResponse, new PMUser());
		// After login the client goes to the project priority list rather than to the last view.
		pResponse.acceptAndRedirect("Login Success!", IPMServlet.getLinkTo(ShowProjectListPrios.class), null, "Login Success!");
		return true;
	}
}
