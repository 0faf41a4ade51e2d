package jc.lib.lang.app;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names and versions the program; put on its main class. Read by {@link JcUApp}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JcAppInfo {
	/** title of the program */
	String aTitle();

	/** major version */
	int bVMjr();

	/** minor version */
	int cVMnr();

	/** third version number */
	int dVSec();

	/** release state */
	JcEAppReleaseState eVState();

	/** release year */
	int fRelYr();

	/** release month (1-12) */
	int gRelMth();

	/** release day of month */
	int hRelDy();
}
