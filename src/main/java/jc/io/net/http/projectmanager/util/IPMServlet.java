/*
 * Contract for page handlers, each of which answers the addresses listed in its class annotation;
 * the static helpers build links, HTML anchors and error output from a handler class.
 */
package jc.io.net.http.projectmanager.util;

import java.io.IOException;

import jc.io.net.http.projectmanager.JcProjectManager;
import jc.lib.io.net.webserver.servlets.annotation.JcAServletAddresses;
import jc.lib.io.textencoded.http.JcUHttp;
import jc.lib.io.textencoded.http.server3.exchange.request.JcHttpRequest;
import jc.lib.io.textencoded.http.server3.exchange.response.JcHttpResponse;

public interface IPMServlet {
	
	public boolean handleRequest(JcProjectManager pKitten, JcHttpRequest pRequest, JcHttpResponse pResponse) throws Exception ;
	public default String[] getHandledPages() {
		// The implementing class must carry the addresses annotation, because getAnnotation
		// returns null without it and this line then throws.
		JcAServletAddresses addresses = getClass().getAnnotation(JcAServletAddresses.class);
		return addresses.value();
	}
	
	public static String getLinkTo(Class<?> pPlugin, String... pOptions) throws InstantiationException, IllegalAccessException {
		// A throwaway instance is created only to read its addresses, so the class needs an
		// accessible no-argument constructor, and the first address becomes the link target.
		IPMServlet inst = (IPMServlet) pPlugin.newInstance();
		String link = inst.getHandledPages()[0];
		String options = JcUHttp.compileOptions(pOptions);
		return link + options;
	}
	public static String createAnchorTo(Class<? extends IPMServlet> pPlugin, String pTitle, String pParameters) throws InstantiationException, IllegalAccessException {
		String link = getLinkTo(pPlugin);
		// pParameters is appended unchanged after the link, and a null value adds nothing.
		return "<a href='"+link+(pParameters == null ? "" : pParameters) + "'>" + pTitle + "</a>";
	}
	public static String createAnchorTo2(Class<? extends IPMServlet> pPlugin, String pTitle, String... pParameters) throws InstantiationException, IllegalAccessException {
		String link = getLinkTo(pPlugin, pParameters);
		return "<a href='"+link+"'>" + pTitle + "</a>";
	}
	public static boolean throwErr(JcHttpResponse pResponse, String pText) throws IOException {
		pResponse.write("<br /><font color='red'>" + pText + "</font><br />\n");
		// This always throws after writing the message, so the boolean return is never produced.
		throw new IOException(pText);
	}
}
