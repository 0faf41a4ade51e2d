/*
 * Re-runs UBill.updateBillTimeslotsStatus for every stored bill, so that all timeslot statuses
 * follow their bills' current status. It is the bulk version of the update that SaveBill makes
 * after a status change, and afterwards it redirects to the last registered view.
 */
package jc.io.net.http.projectmanager.servlets.bill;

import java.util.ArrayList;

import jc.io.net.http.projectmanager.JcProjectManager;
import jc.io.net.http.projectmanager.entities.Bill;
import jc.io.net.http.projectmanager.servlets.Index;
import jc.io.net.http.projectmanager.util.IPMServlet;
import jc.io.net.http.projectmanager.util.UBill;
import jc.io.net.http.projectmanager.util.UProject;
import jc.io.net.http.projectmanager.util.USession;
import jc.lib.io.net.webserver.servlets.annotation.JcAServletAddresses;
import jc.lib.io.textencoded.http.server3.exchange.request.JcHttpRequest;
import jc.lib.io.textencoded.http.server3.exchange.response.JcHttpResponse;

@JcAServletAddresses ("/bill/updateAllBillTimeslotsStatus")
public class UpdateAllBillTimeslotsStatus implements IPMServlet {

	@Override
	public boolean handleRequest(JcProjectManager pKitten, JcHttpRequest pRequest, JcHttpResponse pResponse) throws Exception {
		if (!USession.ensureLoggedin(pKitten, pRequest, pResponse)) return true;
		ArrayList<Bill> bills = UProject.sPA.loadInstances(Bill.class);
		// The bills are handled one after another, so an exception stops the loop and leaves the
		// later bills untouched.
		for (Bill bill : bills) {
			UBill.updateBillTimeslotsStatus(bill);
		}
		Index.redirectToLastView(pResponse);
		return true;
	}

}
