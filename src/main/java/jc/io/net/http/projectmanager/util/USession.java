package jc.io.net.http.projectmanager.util;

import java.security.SecureRandom;
import java.util.HashMap;

import jc.io.net.http.projectmanager.JcProjectManager;
import jc.io.net.http.projectmanager.entities.unmanaged.PMUser;
import jc.io.net.http.projectmanager.servlets.session.Login;
import jc.lib.debug.JcUDebug;
import jc.lib.io.net.sockets.JcUSocket;
import jc.lib.io.textencoded.http.server3.exchange.request.JcHttpRequest;
import jc.lib.io.textencoded.http.server3.exchange.response.JcHttpResponse;

public class USession {
	public static final String SESSION_ID_TAG = "JC_KITTEN_PM";
	
	private static final HashMap<Long, PMUser> sSessions = new HashMap<>();
	private static final SecureRandom sRandom = new SecureRandom();
	
	/**
	 * 
	 * @param pKitten
	 * @param pRequest
	 * @param pResponse
	 * @return TRUE if a user is logged in, FALSE if redirected to the login page
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	public static boolean ensureLoggedin(JcProjectManager pKitten, JcHttpRequest pRequest, JcHttpResponse pResponse) throws InstantiationException, IllegalAccessException {
		Long sessionId = pRequest.getCookie().getSessionId(SESSION_ID_TAG);
		PMUser user = sessionId == null ? null : sSessions.get(sessionId);
		if (sessionId != null && user != null) return true;
		
		// in debug mode, local requests are logged in automatically
		if (JcUDebug.isEnabled() && JcUSocket.isSocketLocal(pRequest.getNativeHttpExchange().getRemoteAddress())) {
			user = new PMUser();
			loginUser(pRequest, pResponse, user);
			return true;
		}
		
		pResponse.setReplyCodeRedirectTo(IPMServlet.getLinkTo(Login.class));
		return false;
	}

	public static Long loginUser(JcHttpRequest pRequest, JcHttpResponse pResponse, PMUser pUser) {
		Long previousSessionId = pRequest.getCookie().getSessionId(SESSION_ID_TAG);
		if (previousSessionId != null) sSessions.remove(previousSessionId);
		Long sessionId;
		do {
			sessionId = sRandom.nextLong() & Long.MAX_VALUE;
		} while (sSessions.containsKey(sessionId));
		
		sSessions.put(sessionId, pUser);
		pResponse.setCookie_Session(SESSION_ID_TAG, sessionId + "");

		return sessionId;
	}

	/**
	 * 
	 * @param pRequest
	 * @return sessionId from the cookie, null if there is none
	 */
	public static Long logout(JcHttpRequest pRequest) {
		Long sessionId = pRequest.getCookie().getSessionId(SESSION_ID_TAG);
		if (sessionId == null) return null;
		sSessions.remove(sessionId);
		return sessionId;
	}

}
