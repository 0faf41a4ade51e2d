/*
 * Deletes the bill given by itemId once the user is logged in and the fixed confirmation code
 * matches. It refuses while any timeslot still references the bill, then redirects to the last
 * registered view.
 */
package jc.io.net.http.projectmanager.servlets.bill;

import java.util.ArrayList;

import jc.io.net.http.projectmanager.JcProjectManager;
import jc.io.net.http.projectmanager.entities.Bill;
import jc.io.net.http.projectmanager.entities.TimeSlot;
import jc.io.net.http.projectmanager.servlets.Index;
import jc.io.net.http.projectmanager.util.IPMServlet;
import jc.io.net.http.projectmanager.util.UProject;
import jc.io.net.http.projectmanager.util.USession;
import jc.lib.io.net.webserver.servlets.annotation.JcAServletAddresses;
import jc.lib.io.textencoded.http.server3.exchange.request.JcHttpRequest;
import jc.lib.io.textencoded.http.server3.exchange.response.JcHttpResponse;
import jc.lib.lang.string.JcUString;

@SuppressWarnings("boxing")
@JcAServletAddresses({"/bill/delete"})
public class DeleteBill implements IPMServlet {

	@Override
	public boolean handleRequest(final JcProjectManager pKitten, final JcHttpRequest pRequest, final JcHttpResponse pResponse) throws Exception {
		// If the user is not logged in, returns without deleting anything.
		if (!USession.ensureLoggedin(pKitten, pRequest, pResponse)) return true;
		final int billId = pRequest.getParameters().getValue("itemId").toInt();
		final String deleteConfirmation = pRequest.getParameters().getValue("deleteConfirmation").toString();
		// Any other value throws before anything is loaded or deleted.
		if (!JcUString.equals(deleteConfirmation, "delete0123"))
			throw new IllegalArgumentException("Wrong delete confirmation code!");

		final Bill bill = UProject.sPA.loadInstance(Bill.class, billId);
		// The filter string is built from the parsed int, so only a number enters the query text.
		final ArrayList<TimeSlot> timeslots = UProject.sPA.loadInstances(TimeSlot.class, "WHERE mbillid=" + billId);
		// A null result and an empty list both count as "no timeslots". Otherwise an Error, not an
		// Exception, is thrown, and the bill stays.
		if ((timeslots != null) && (timeslots.size() > 0)) throw new IllegalAccessError("Cannot remove Bill! Bill still has TimeSlots!");
		UProject.sPA.delete(bill);

		// The redirect happens only after a successful delete.
		Index.redirectToLastView(pResponse);
		return true;
	}

}
