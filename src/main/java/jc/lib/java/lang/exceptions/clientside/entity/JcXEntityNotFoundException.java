/*
 * A client-side error for a requested entity that does not exist, sent with HTTP code 404.
 */
package jc.lib.java.lang.exceptions.clientside.entity;

import jc.lib.java.lang.exceptions.clientside.JcXClientSideException;

public class JcXEntityNotFoundException extends JcXClientSideException {
	private static final long serialVersionUID = 1L;

	public JcXEntityNotFoundException(String pMessage) {
		super(404, pMessage);
	}
}
