package jc.lib.io.net.webserver.servlets.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The addresses (request paths, exact match) a servlet handles. The first one is used for links.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JcAServletAddresses {
	String[] value();
}
