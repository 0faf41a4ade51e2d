package jc.lib.java.lang.exceptions.implementation.notimplemented;

/**
 * Thrown where a switch or if-chain meets a case that has no branch.
 */
public class JcXNotImplementedCaseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public JcXNotImplementedCaseException(Object pCase) {
		super("Case [" + pCase + "] is not implemented!");
	}
}
