/*
 * Closes the time slot named by the closeTimeslotId parameter, saves it through UProject.sPA, then
 * returns to the last view. A logged-in session is required.
 */
package jc.io.net.http.projectmanager.servlets.timeslot;

import jc.io.net.http.projectmanager.JcProjectManager;
import jc.io.net.http.projectmanager.entities.TimeSlot;
import jc.io.net.http.projectmanager.servlets.Index;
import jc.io.net.http.projectmanager.util.IPMServlet;
import jc.io.net.http.projectmanager.util.UProject;
import jc.io.net.http.projectmanager.util.USession;
import jc.lib.io.net.webserver.servlets.annotation.JcAServletAddresses;
import jc.lib.io.textencoded.http.server3.exchange.request.JcHttpRequest;
import jc.lib.io.textencoded.http.server3.exchange.response.JcHttpResponse;

@JcAServletAddresses("/timeslot/close")
public class CloseTimeslot implements IPMServlet {
	@Override
	public boolean handleRequest(JcProjectManager pKitten, JcHttpRequest pRequest, JcHttpResponse pResponse) throws Exception {
		if (!USession.ensureLoggedin(pKitten, pRequest, pResponse)) return true;

		// The id is read with a plain toInt(), with no fallback value, unlike EditTimeslot's
		// toLong(0).
		final int timeslotId = pRequest.getParameters().getValue("closeTimeslotId").toInt();

		final TimeSlot ts = UProject.sPA.loadInstance(TimeSlot.class, timeslotId);
		// An unknown id answers with an error through throwErr and returns its result, so close
		// and save are skipped.
		if (ts == null) return IPMServlet.throwErr(pResponse, "TimeSlot with id '" + timeslotId + "' does not exist!");
		ts.close();
		// The save follows close(), so the closed state is what gets stored.
		UProject.sPA.save(ts);

		Index.redirectToLastView(pResponse);

		return true;
	}
}
