/*
 * Handles the bill form from EditBill: it reads every field, refuses a name that another bill
 * already uses, and then creates the bill (billId 0) or overwrites the existing one. Dates that
 * belong to the chosen status are filled in when they are left blank. When the status changes, the
 * bill's timeslot statuses are updated through UBill. The response is a redirect to the last
 * registered view.
 */
package jc.io.net.http.projectmanager.servlets.bill;

import java.util.ArrayList;
import java.util.Date;

import jc.io.net.http.projectmanager.JcProjectManager;
import jc.io.net.http.projectmanager.entities.Bill;
import jc.io.net.http.projectmanager.entities.Client;
import jc.io.net.http.projectmanager.entities.enums.BillStatus;
import jc.io.net.http.projectmanager.servlets.Index;
import jc.io.net.http.projectmanager.util.IPMServlet;
import jc.io.net.http.projectmanager.util.UBill;
import jc.io.net.http.projectmanager.util.UProject;
import jc.io.net.http.projectmanager.util.USession;
import jc.lib.io.net.webserver.servlets.annotation.JcAServletAddresses;
import jc.lib.io.textencoded.http.server3.exchange.request.JcHttpRequest;
import jc.lib.io.textencoded.http.server3.exchange.response.JcHttpResponse;
import jc.lib.lang.date.JcUCalendar;

@JcAServletAddresses ("/bill/save")
public class SaveBill implements IPMServlet {

	@Override
	public boolean handleRequest(JcProjectManager pKitten, JcHttpRequest pRequest, JcHttpResponse pResponse) throws Exception {
		if (!USession.ensureLoggedin(pKitten, pRequest, pResponse)) return true;
		final int billId                 = pRequest.getParameters().getValue("billId"         ).toInt(0);
		final String name                = pRequest.getParameters().getValue("name"           ).toString();
		final int clientId               = pRequest.getParameters().getValue("clientId"       ).toInt(0);
		final BillStatus status          = pRequest.getParameters().getValue("status"         ).toEnum(BillStatus.class);
		Date createdDate                 = pRequest.getParameters().getValue("createdDate"    ).toDate();
		Date payuntilDate                = pRequest.getParameters().getValue("payuntilDate"   ).toDate();
		Date billedDate                  = pRequest.getParameters().getValue("billedDate"     ).toDate();
		Date paidDate                    = pRequest.getParameters().getValue("paidDate"       ).toDate();
		Date vattedDate                  = pRequest.getParameters().getValue("vattedDate"     ).toDate();
		String projectValues             = pRequest.getParameters().getValue("projectValues"  ).toString();

		// The id<>billId clause keeps a bill from clashing with its own name; for a new bill, with
		// id 0, every bill is checked. The exception is thrown before anything is loaded or saved.
		final ArrayList<Bill> instances = UProject.sPA.loadInstances(Bill.class, " WHERE mname=? AND id<>" + billId, name);
		if (instances != null && instances.size() > 0) throw new IllegalArgumentException("Name '" + name + "' already exists, use another one!");
		final Bill bill              = (billId < 1) ? new Bill() : UProject.sPA.loadInstance(Bill.class, billId);
		final Client client          = UProject.sPA.loadInstance(Client .class, clientId);
		// A date is filled only when it is empty, so dates the user typed are kept. The billed
		// date has to be set before the pay-until line, because getPayUntilDate reads it.
		if (status == BillStatus.BILLING  && createdDate   == null) createdDate   = new Date();
		if (status == BillStatus.BILLED   && billedDate    == null) billedDate    = new Date();
		if (status == BillStatus.BILLED   && payuntilDate  == null) payuntilDate  = getPayUntilDate(billedDate);
		if (status == BillStatus.PAID     && paidDate      == null) paidDate      = new Date();
		if (status == BillStatus.VATTED   && vattedDate    == null) vattedDate    = new Date();
		// The old status is captured before it is overwritten, so the timeslot update runs only on
		// a real change. For a new bill it is compared with whatever a fresh Bill holds.
		final BillStatus oldStatus       = bill.mStatus;
		bill.mName                       = name;
		bill.mClient                     = client;
		bill.mStatus                     = status;
		bill.mCreatedDate                = createdDate;
		bill.mPayUntilDate               = payuntilDate;
		bill.mBilledDate                 = billedDate;
		bill.mPaidDate                   = paidDate;
		bill.mVATtedDate                 = vattedDate;
		bill.mProjectValues              = projectValues;
		UProject.sPA.save(bill);
		// This runs after the save, so the timeslots are updated against the stored bill.
		if (oldStatus != status)UBill.updateBillTimeslotsStatus(bill);
		Index.redirectToLastView(pResponse);
		return true;
	}
	
	// Example: a bill dated the 5th is due on the 10th of the same month, and one dated the 20th
	// is due on the 10th of the next month.
	public static Date getPayUntilDate(Date pBilledDate) {
		/*
		 * Pay until: at day 10, except if that is before the billed date, then at day 10 next month
		 */
		Date ret = pBilledDate;
		ret = JcUCalendar.modifyDate(ret, null, null, "10", null, null, null, null).getTime();
		if (ret.before(pBilledDate)) ret = JcUCalendar.modifyDate(ret, null, "+1", null, null, null, null, null).getTime();
		return ret;
	}

}
