/*
 * Runs a local HTTP server that serves a project manager from a base directory under one context
 * path. main reads port, directory and context path from the command line, checks the directory,
 * and builds an instance. The instance's constructor scans for IPMServlet classes and starts a
 * JcHttpServer3. Every request goes through handleExchange: addresses outside the context path get
 * a 404, addresses mapped to a servlet get a fresh servlet instance, and anything else is tried as
 * a file below the base directory or else answered with a 404 page. Exceptions end in
 * handleException, which writes an HTML error page when an exchange is present.
 */
package jc.io.net.http.projectmanager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.HashMap;

import jc.io.net.http.projectmanager.util.IPMServlet;
import jc.lib.aop.lombok.java.lang.JcAObject;
import jc.lib.aop.lombok.java.lang.JcAThrowable;
import jc.lib.format.html.JcHtmlBuilder;
import jc.lib.io.net.webserver.servlets.JcServletsManager;
import jc.lib.io.textencoded.html.JcUHtml;
import jc.lib.io.textencoded.http.enums.JcEHttpStatusCode;
import jc.lib.io.textencoded.http.server3.JcHttpServer3;
import jc.lib.io.textencoded.http.server3.exchange.JcHttpExchange;
import jc.lib.io.textencoded.http.server3.util.JcHttpServer3Config;
import jc.lib.io.textencoded.http.server3.util.JcUHttpHandler;
import jc.lib.java.lang.exceptions.clientside.JcXClientSideException;
import jc.lib.java.lang.exceptions.io.http.JcIHttpException;
import jc.lib.lang.app.JcAppInfo;
import jc.lib.lang.app.JcEAppReleaseState;
import jc.lib.lang.app.JcUApp;
import jc.lib.lang.date.JcUDate;
import jc.lib.lang.thread.JcUStackTrace;

@JcAppInfo(aTitle = "JC Project Manager", bVMjr = 1, cVMnr = 9, dVSec = 3, eVState = JcEAppReleaseState.STABLE_RELEASE, fRelYr = 2023, gRelMth = 7, hRelDy = 3)
public class JcProjectManager {

    /**
     * Expects three positional arguments in the order printed in the usage line. Fewer arguments
     * end in an ArrayIndexOutOfBoundsException, and a non-numeric port in a NumberFormatException,
     * before anything is started.
     */
    public static void main(String[] args) throws ClassNotFoundException, IOException, URISyntaxException {
        System.out.println(JcUApp.getDefaultDialogTitle());
        System.out.println("	java -jar JcProjectManager.jar [port] [directory] [context path]");

        /* Get CLI Args */
        final int port = Integer.parseInt(args[0]);
        final File dir = new File(args[1]).getAbsoluteFile();
        if (!dir.exists())
            throw new FileNotFoundException("Dir [" + dir + "] does not exist!");
        if (!dir.isDirectory()) throw new FileNotFoundException("[" + dir + "] is not a directory!");

        // Trimmed so that a context path made only of blanks counts as missing and is rejected on
        // the next line.
        final String contextPath = args[2].trim();
        if (contextPath.length() < 1) throw new IllegalArgumentException("No context path given!");

        /* Notify User */
        System.out.println("	Mounting to port: [" + port + "]");
        System.out.println("	Base Directory: [" + dir + "]");
        System.out.println("	HTTP Context Path: [" + contextPath + "]");
        System.out.println();

        // The constructor starts the server itself, so no reference to the instance is kept here.
        new JcProjectManager(port, dir, contextPath);
    }

    /**
     * Maps request addresses to IPMServlet classes; filled by findServlets in the constructor and
     * again by resetServlets.
     */
    private final JcServletsManager<IPMServlet> mServletManager = new JcServletsManager<>(IPMServlet.class);

    private final File        mBaseDir;
    private final String      mHttpContextPath;
    private final JcHttpServer3 mHttpServer;

    public JcProjectManager(int pPort, File pDir, String pHttpContextPath) throws ClassNotFoundException, IOException, URISyntaxException {
        mBaseDir         = pDir.getAbsoluteFile();
        mHttpContextPath = pHttpContextPath;

        // Servlets are found before the server starts, so the first requests already see the
        // address mapping instead of falling through to file serving.
        mServletManager.findServlets();

        JcHttpServer3Config config = new JcHttpServer3Config();
        config.Port           = pPort;
        config.LocalPortOnly  = true;
        // Requests go to handleExchange. Errors the server reports itself go to the one-argument
        // handleException, which has no exchange and therefore only prints the stack trace.
        config.HttpHandlerLambda = x -> handleExchange(x);
        config.HttpErrorLambda   = e -> handleException(e);
        config.ThreadPoolSize    = 10;
        mHttpServer = new JcHttpServer3(config);
        mHttpServer.start();
        System.out.println("Server ready.");
    }

    public File getBaseDir() {
        return mBaseDir;
    }

    public HashMap<String, Class<IPMServlet>> getAddress2ServletMap() {
        return mServletManager.getAddress2ServletMap();
    }

    /**
     * Clears the mapping before rescanning, so servlets no longer found do not keep their
     * addresses.
     */
    public void resetServlets() throws ClassNotFoundException, IOException, URISyntaxException {
        mServletManager.clear();
        mServletManager.findServlets();
    }

    private boolean handleExchange(JcHttpExchange pExchange) {
        try {

            // Address without its options, so the context check and the servlet lookup see only
            // the path.
            final String address = pExchange.Request.getFileWithoutOptions();

            System.out.println(JcUDate.SCIENTIFIC_LONG.format(new Date()) + "	" + pExchange.Request.getNativeHttpExchange().getRemoteAddress() + "	" + address);

            /* Check that file is in HTTP context */
            if (!address.startsWith(mHttpContextPath)) {
                // Prefix test against the configured context path: with context path /pm,
                // /pm/bills passes and /other is answered here with a 404 whose text has the
                // address escaped into HTML.
                pExchange.Response.setReplyCodeNotFound("Address [" + JcUHtml.javaToHtml(address, false) + "] is not within this server's HTTP context [" + mHttpContextPath + "]!");
                return true;
            }

            /* check if Servlet handles that file/URL */
            final Class<IPMServlet> clazz = mServletManager.getServlet(address);
            // A new servlet object is made for each request, so servlets keep no state between
            // requests. Servlet responses are marked non-cacheable, and the servlet's own return
            // value is passed back to the server.
            if (clazz != null) {
                final IPMServlet servlet = clazz.newInstance();
                pExchange.Response.setNoCaching();
                final boolean done = servlet.handleRequest(this, pExchange.Request, pExchange.Response);
                return done;
            }

            /* check if file can be served */
            boolean done = JcUHttpHandler.handleDefaultFileRequest(getBaseDir(), pExchange);
            // File serving is tried only after the servlet lookup, so a servlet address hides any
            // file of the same name below the base directory.
            if (done) return done;

            /* construct error page */
            System.out.println("KittenHandler.handleRequest() UNKNOWN: " + address);

            /*  Assemble HTML Body */
            final String htmlAddress = JcUHtml.javaToHtml(address, false);
            // Fallback 404 page listing the request time in milliseconds, the escaped address and
            // the context path.
            JcHtmlBuilder html = new JcHtmlBuilder();
            html.addH3("Got request @" + System.currentTimeMillis());
            html.addH3("File: " + htmlAddress);
            html.addH3("vhost: " + mHttpContextPath);
            html.addRed("File cannot be found: " + htmlAddress);
            pExchange.Response.setReplyCodeNotFound(html.toString());
            return false;
        } catch (final Exception e) {
            // Any failure in the steps above, including servlet creation and errors inside the
            // servlet, is turned into an error page for this exchange.
            handleException(e, pExchange);
            return false;
        }
    }

    /**
     * Prints a stack trace focused on this package to System.err. If an exchange is given, it then
     * writes an HTML error page with a heading taken from the exception and the full message
     * escaped below it.
     */
    private void handleException(Throwable pException, JcHttpExchange oExchange) {
        JcAThrowable.ΔprintStackTrace_focused(pException, this.getClass().getPackage(), System.err);

        if (oExchange != null) {
            final JcEHttpStatusCode responseCode;
            final JcHtmlBuilder     html         = new JcHtmlBuilder();

            if (pException instanceof JcXClientSideException) {
                JcXClientSideException ex = (JcXClientSideException) pException;
                // Status is resolved from the exception's own HTTP error code, with
                // _520_UNKNOWN_ERROR given to JcAObject.Δor as the alternative. The heading here
                // is only the message, while the JcIHttpException branch below uses toString.
                responseCode = JcAObject.Δor(JcEHttpStatusCode.resolve(ex.getHttpErrorCode()), JcEHttpStatusCode._520_UNKNOWN_ERROR);
                html.addH1(ex.getMessage());
            } else if (pException instanceof JcIHttpException) {
                JcIHttpException ex = (JcIHttpException) pException;
                responseCode = JcAObject.Δor(JcEHttpStatusCode.resolve(ex.getHttpErrorCode()), JcEHttpStatusCode._520_UNKNOWN_ERROR);
                html.addH1(ex.toString());
            } else {
                // Exceptions of any other type get status 520 and its standard text as the
                // heading.
                responseCode = JcEHttpStatusCode._520_UNKNOWN_ERROR;
                html.addH1(responseCode.mText);
            }

            final String msg = JcUStackTrace.getFullMessage(pException);
            String       htmlMessage = JcUHtml.javaToHtml(msg, false);
            html.addP(htmlMessage);

            oExchange.Response.writeHtmlError(responseCode, html.toString());
        }
    }

    private void handleException(Throwable pException) {
        handleException(pException, null);
    }
}
