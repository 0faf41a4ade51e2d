package jc.lib.lang.app;

/**
 * Release states of a program.
 */
public enum JcEAppReleaseState {
	STABLE_RELEASE("Stable Release");

	/** readable form, used in the title */
	final String mText;

	private JcEAppReleaseState(final String pText) {
		mText = pText;
	}
}
