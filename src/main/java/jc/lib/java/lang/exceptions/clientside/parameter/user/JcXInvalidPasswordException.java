/*
 * A client-side error for a rejected password, sent with HTTP code 401 and the caller's message.
 */
package jc.lib.java.lang.exceptions.clientside.parameter.user;

import jc.lib.java.lang.exceptions.clientside.JcXClientSideException;

public class JcXInvalidPasswordException extends JcXClientSideException {
	private static final long serialVersionUID = 1L;

	public JcXInvalidPasswordException(String pMessage) {
		super(401, pMessage);
	}
}
