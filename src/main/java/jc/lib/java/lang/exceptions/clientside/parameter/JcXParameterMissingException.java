/*
 * A client-side error for a request lacking a required parameter; its error page is sent with HTTP
 * 400.
 */
package jc.lib.java.lang.exceptions.clientside.parameter;

import jc.lib.java.lang.exceptions.clientside.JcXClientSideException;

public class JcXParameterMissingException extends JcXClientSideException {
	private static final long serialVersionUID = 1L;

	public JcXParameterMissingException(String pParameterName) {
		super(400, "Parameter [" + pParameterName + "] is missing!");
	}
}
