/*
 * Bill helpers built on the shared persistence object in UProject. They cover a selection list of
 * bills in billing state, loading bills by id, recalculating per-project prices from time slots,
 * pushing a bill's status to its slots, and an id-to-bill map.
 */
package jc.io.net.http.projectmanager.util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jc.io.net.http.projectmanager.entities.Bill;
import jc.io.net.http.projectmanager.entities.Project;
import jc.io.net.http.projectmanager.entities.TimeSlot;
import jc.io.net.http.projectmanager.entities.enums.BillStatus;
import jc.io.net.http.projectmanager.servlets.project.ShowProjectBilling;
import jc.lib.format.html.JcHtmlBuilder;
import jc.lib.lang.lambdas.JcULambda;
import jc.lib.lang.string.JcStringBuilder;

public class UBill {

	public static String createSelectionList(String pIdName) throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException {
		// Newest bills come first, and the null inserted at index 0 becomes an empty first option.
		ArrayList<Bill> bills = UProject.sPA.loadInstances(Bill.class, " WHERE mstatus="+BillStatus.BILLING.ordinal()+" ORDER BY mcreateddate DESC");
		bills.add(0, null);
		JcULambda.JcLambda_TrU<Bill, String> valueResolver = p -> p == null ? "" : ""+p.mId;
		JcULambda.JcLambda_TrU<Bill, String> titleResolver = p -> p == null ? "" : p.mName;
		return JcHtmlBuilder.getInput_List(pIdName, 1, bills, valueResolver, titleResolver, null);
	}

	public static ArrayList<Bill> loadBillsByIds(String[] pIdsString) throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException {
		int[] ids = new int[pIdsString.length];
		for (int i = 0; i < ids.length; i++) {
			String idString = pIdsString[i];
			// Each id must parse as an int, so a non-numeric entry throws before any query is made
			// and the IN list holds only numbers.
			ids[i] = Integer.parseInt(idString);
		}
		String idsString = JcStringBuilder.buildFromArray(",", ids);
		String where = "WHERE `id` IN (" + idsString + ")";
		ArrayList<Bill> bills = UProject.sPA.loadInstances(Bill.class, where);
		return bills;
	}

	public static ProjectValues checkUpdateBillPrices(Bill pBill) throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException {
		if (pBill == null) return null;
		// Null means there is nothing to update, either because there is no bill or because the
		// bill needs no recalculation.
		if (!pBill.needsRecalculation()) return null;
		
		ArrayList<TimeSlot> timeslots = UProject.sPA.loadInstances(TimeSlot.class, "WHERE mbillid=" + pBill.mId + " ORDER BY mstart DESC");
		return checkUpdateBillPrices(pBill, timeslots);
	}

	public static ProjectValues checkUpdateBillPrices(Bill pBill, Iterable<TimeSlot> timeslots) throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException {
		ArrayList<Project> projects = UProject.sPA.loadInstances(Project.class);
		HashMap<Long, Project> id2project = UProject.createId2ProjectsList(projects);
		
		HashMap<Long, Double> projectId2price = new HashMap<>();
		
		for (TimeSlot ts : timeslots) {
			Long projectId = ts.mProjectId;
			Project project = id2project.get(projectId);
			// times2Pay prices each slot for its project, and the amounts add up per project id in
			// doubles.
			float net = ShowProjectBilling.times2Pay(ts.mStart, ts.mEnd, project);

			Double value = projectId2price.get(projectId);
			if (value == null) value = 0.0;
			value += net;
			projectId2price.put(projectId, value);
		}
		ArrayList<ProjectValues.ValuedProject> projectValues = new ArrayList<>();
		
		for (Map.Entry<Long, Double> e : projectId2price.entrySet()) {
			Double price = e.getValue();
			// Projects whose total is below one cent are left out.
			if (price == null || price < 0.01) continue;
			Project project = id2project.get(e.getKey());
			String parentNames = UProject.getBillNames(project);
			// The float constructor treats the total as whole units, so 12.5 becomes 1250 net
			// cents; project order follows HashMap iteration and is not defined.
			ProjectValues.ValuedProject vp = new ProjectValues.ValuedProject(parentNames, new TaxedValues(price.floatValue()));
			projectValues.add(vp);
		}
		return new ProjectValues(projectValues);
	}

	public static void updateBillTimeslotsStatus(Bill pBill) throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException {

		ArrayList<TimeSlot> timeslots = UProject.sPA.loadInstances(TimeSlot.class, "WHERE mbillid=" + pBill.mId + " ORDER BY mstart DESC");
		
		// Each slot takes the timeslot status linked to the bill's current status, and all slots
		// are then written in a single save call.
		for (TimeSlot ts : timeslots) ts.mStatus = pBill.mStatus.mTimeslotStatus;

		UProject.sPA.save(timeslots.toArray(new TimeSlot[0]));
	}

	public static HashMap<Long, Bill> createId2BillMap() throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException {
		HashMap<Long, Bill> ret = new HashMap<>();
		ArrayList<Bill> bills = UProject.sPA.loadInstances(Bill.class);
		for (Bill bill : bills) {
			// A later bill with the same id would replace an earlier one.
			ret.put(bill.mId, bill);
		}
		return ret;
	}


}
