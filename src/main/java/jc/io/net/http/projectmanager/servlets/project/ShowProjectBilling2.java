/*
 * Renders a billing page for a project and its child projects. The page needs no login, but the
 * request must carry a key equal to a SHA-256 hash of a server secret and the project id.
 * handleRequest loads the time slots of all those projects in one query and groups them by bill in
 * a multimap. Slots with no known bill go under a synthetic "not billed" Bill, with PAID slots
 * filtered out. It then prints an overview of the bills, and for each bill a per-project summary
 * followed by one row per slot. getSafeKey holds the key rule, and printTableStart and
 * printTableLine must keep their columns in the same order.
 */
package jc.io.net.http.projectmanager.servlets.project;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;

import jc.io.net.http.projectmanager.JcProjectManager;
import jc.io.net.http.projectmanager.entities.Bill;
import jc.io.net.http.projectmanager.entities.Project;
import jc.io.net.http.projectmanager.entities.TimeSlot;
import jc.io.net.http.projectmanager.entities.enums.TimeSlotStatus;
import jc.io.net.http.projectmanager.servlets.bill.ShowBillList;
import jc.io.net.http.projectmanager.util.IPMServlet;
import jc.io.net.http.projectmanager.util.PMUtil;
import jc.io.net.http.projectmanager.util.UBill;
import jc.io.net.http.projectmanager.util.UProject;
import jc.lib.collection.map.FastEqualsList;
import jc.lib.collection.map.JcMultiMap;
import jc.lib.format.html.JcHtmlBuilder;
import jc.lib.format.html.enums.TableCellAlign;
import jc.lib.io.net.webserver.servlets.annotation.JcAServletAddresses;
import jc.lib.io.textencoded.hash.JcHasher;
import jc.lib.io.textencoded.http.server3.exchange.request.JcHttpRequest;
import jc.lib.io.textencoded.http.server3.exchange.response.JcHttpResponse;
import jc.lib.java.lang.exceptions.clientside.entity.JcXEntityNotFoundException;
import jc.lib.lang.JcUObject;
import jc.lib.lang.date.JcTimeUnit;
import jc.lib.lang.date.JcUCalendar;
import jc.lib.lang.date.JcUDate;
import jc.lib.lang.date.JcUDuration;
import jc.lib.lang.string.JcStringBuilder;
import jc.lib.lang.string.JcUString;
import jc.lib.lang.variable.JcULong;

@JcAServletAddresses ("/project/showBilling2")
public class ShowProjectBilling2 implements IPMServlet {

	@Override
	public boolean handleRequest(JcProjectManager pKitten, JcHttpRequest pRequest, JcHttpResponse pResponse) throws Exception {
		// The key is checked before the project is loaded, so a request with a wrong key is
		// refused whether or not the project exists.
		final int			  projectId			   = pRequest.getParameters().getValue("projectId").toInt();
		final String          safeKey              = pRequest.getParameters().getValue("safeKey").toString();

		// The expected key is recomputed from the id, so no key is stored, and a link works only
		// while SAFE_KEY_SECRET stays the same.
		final String localSafeKey = getSafeKey(projectId);

		if ( !localSafeKey.equals(safeKey))
			throw new IllegalAccessException("Wrong key!");

		final JcHtmlBuilder html = new JcHtmlBuilder();
		// nowrap keeps durations and amounts on one line, and collapsed borders join the cells of
		// every table on the page.
		html.addMetaStyle(
			"td { white-space: nowrap; }\n" + //
				"table { border: 0px; border-collapse: collapse; }\n");
		final Project sp = UProject.sPA.loadInstance(Project.class, projectId);
		if (sp == null) {
			html.addMetaTitle("Project not found");
			html.addRed("No project exists with ID '" + projectId + "'");
			pResponse.write_setOk_setHtml(html);
			return true;
		}
		html.addMetaTitle("Project: " + sp.mName);
		html.addH1(sp.getFullName());

		// Maps bill id to Bill; a slot whose bill id has no entry here is filed under nullBill.
		final HashMap<Long, Bill> id2BillMap = UBill.createId2BillMap();

		final HashSet<Project>            allRelevantProjects = UProject.getProjectAndChildProjects(projectId);
		final ArrayList<TimeSlot>         timeslots           = loadAllTimeslotsIncludeChildProjects(allRelevantProjects);
		// One shared Bill collects all unbilled slots. Later code finds it by identity (bill ==
		// nullBill), so this same instance must serve as the multimap key and in those checks.
		final Bill                        nullBill            = new Bill(true);
		nullBill.mName = " [ not billed ]";
		nullBill.mCreatedDate = null;
		final HashSet<Bill>               usedBills           = new HashSet<>();
		final JcMultiMap<Bill, TimeSlot>  bill2timeslots      = new JcMultiMap<>();
		for (final TimeSlot ts : timeslots) {
			Bill bill = id2BillMap.get(ts.getBillId());
			if (bill == null)
				bill = nullBill;
			bill2timeslots.put(bill, ts);
			usedBills.add(bill);
		}

		// Sorts bills by created date with the arguments swapped, so the newest comes first;
		// compareTo_nullLast decides where nullBill, whose date is null, ends up.
		final ArrayList<Bill> sortedBills = new ArrayList<>(usedBills);
			Collections.sort(sortedBills, (p1, p2) -> JcUDate.compareTo_nullLast(p2.mCreatedDate, p1.mCreatedDate));


		// getValues gives null when no slot is unbilled, hence the null guards; filtering is done
		// on the list returned by toArrayList.
		final FastEqualsList<TimeSlot> upts = bill2timeslots.getValues(nullBill);// timeslots that belong to no bill
		ArrayList<TimeSlot> unPaidTimeslots = upts == null ? null : upts.toArrayList();
		if(unPaidTimeslots != null) {
			// Walking from the end lets remove(i) run without shifting the indices still to be
			// visited.
			for(int i=unPaidTimeslots.size()-1;i>=0;i--) {//iterate backwards
				TimeSlot ts = unPaidTimeslots.get(i);
				if(ts.mStatus == TimeSlotStatus.PAID)
					unPaidTimeslots.remove(i);//paid timeslots are left out of the unbilled list
			}
			// The unbilled section's prices are computed from the filtered list, so PAID slots add
			// nothing to its values.
			nullBill.mProjectValues = UBill.checkUpdateBillPrices(nullBill, unPaidTimeslots).toString();
		}


		html.addH2("Bills Overview");
		ShowBillList.writeTable(html, sortedBills, ShowBillList.LinkMode.LINK_ANCHOR);

		for (final Bill bill : sortedBills) {
			final FastEqualsList<TimeSlot> pts = bill2timeslots.getValues(bill);
			if (pts == null) continue;
			// For nullBill the filtered list is used, so its sums and rows leave out PAID slots;
			// other bills use all their slots.
			ArrayList<TimeSlot> list = bill == nullBill ? unPaidTimeslots : pts.toArrayList();
			// Sorts by project id descending, then by start time descending within a project, so
			// each project's newest work comes first.
			Collections.sort(list, (p1, p2) -> JcUObject.compareToCascading(
				() -> JcULong.compare(p2.mProjectId, p1.mProjectId),
				() -> JcUDate.compareTo_nullLast(p2.mStart,     p1.mStart)
			));
			html.addBR();
			html.addBR();
			// The anchor named jump plus the bill id marks this section so links on the page can
			// jump to it.
			html.add("<a name='jump" + bill.mId + "'></a>");
			html.addH2( "Bill: " + bill.mName, "style='display:inline;'");
			html.addNBSP(8);
			html.addTableStart("border='1'", "style='display:inline;'");
			// Rebuilt for each bill from the same project set; TreeMap keys make summary rows
			// follow ascending project id.
			final TreeMap<Long, Project> id2projectMap = getTargetedProjects(allRelevantProjects);

			Duration                     totalDuration = Duration.ZERO;
			double                       totalPay      = 0;
			for (final Project p : id2projectMap.values()) {
				final ArrayList<TimeSlot> includedTimeslots = getTargetedTimeslots(p, list); //must use unpaid timeslots here, to deal with unbilled timeslots!
				final Duration duration = getTotalDuration(includedTimeslots);
				// Only projects with a non-zero summed duration get a row and add to the totals.
				if (!duration.isZero()) {
					html.addTableRow("<b>Project:</b> ", p.mName, "<b>Rate:</b> ", TableCellAlign.RIGHT, p.getPayPerHour() + " €" + " / hour", "<b>Duration:</b> ",
							TableCellAlign.RIGHT, JcUDuration.formatDuration(duration, JcTimeUnit.HOUR, JcTimeUnit.MINUTE), "<b>Value:</b> ", TableCellAlign.RIGHT,
							ShowProjectBilling.times2PayStr(duration, p));
					totalDuration = totalDuration.plus(duration);
					totalPay += ShowProjectBilling.times2Pay(duration, p);
				}
			}
			// The total row appears whenever more than one project is relevant, even if only one
			// had time on this bill. Rate is value per second times 3600: 150 € over 5400 s gives
			// 100 € per hour, then the int cast drops any fraction.
			if (id2projectMap.size() > 1) {
				final double rate = totalPay / totalDuration.getSeconds() * 3600;
				html.addTableRow(JcHtmlBuilder.ETdOption.COLSPAN, 2, TableCellAlign.RIGHT, "<b>Total:</b>", "<b>Rate:</b> ", TableCellAlign.RIGHT, "<b>" + (int) rate + " €" + " / hour" + "</b>", "<b>Duration:</b> ", TableCellAlign.RIGHT, "<b>" + JcUDuration.formatDuration(totalDuration, JcTimeUnit.HOUR, JcTimeUnit.MINUTE) + "</b>", "<b>Value:</b> ", TableCellAlign.RIGHT, "<b>" + ShowProjectBilling.value2MoneyStr(totalPay) + "</b>");
			}
			html.addTableEnd();
			html.addBR();
			html.addBR();
			printTableStart(html);
			// Rows come from the same sorted list as the summary, with PAID slots skipped in the
			// unbilled section.
			for (final TimeSlot ts : list) {
				if(bill == nullBill)
					if(ts.mStatus == TimeSlotStatus.PAID)
						continue; //do not show already paid timeslots
				printTableLine(html, ts, id2BillMap, id2projectMap);
			}
			html.addTableEnd();
		}

		pResponse.write_setOk_setHtml(html);
		return true;
	}

	// Matches mProjectId exactly, so a parent's row counts only its own slots, not those of its
	// children.
	private static ArrayList<TimeSlot> getTargetedTimeslots(Project pP, ArrayList<TimeSlot> pList) {
		final ArrayList<TimeSlot> ret = new ArrayList<>();
		for (final TimeSlot ts : pList)
			if (ts.mProjectId == pP.mId)
				ret.add(ts);
		return ret;
	}

	// Indexes projects by ascending id; printTableLine also uses this map to find each slot's
	// project and rate.
	private static TreeMap<Long, Project> getTargetedProjects(HashSet<Project> pAllRelevantProjects) {
		final TreeMap<Long, Project> map = new TreeMap<>();
		for (final Project p : pAllRelevantProjects)
			map.put(p.mId, p);
		return map;
	}

	private static ArrayList<TimeSlot> loadAllTimeslotsIncludeChildProjects(HashSet<Project> pProjects) throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException, JcXEntityNotFoundException {
		// Ids are joined with commas into the IN list, so projects 3 and 8 give "IN (3,8)"; the
		// newest slots come first.
		final String            ids = JcStringBuilder.buildFromIterable(",", pProjects, p -> p.mId + "");
		final ArrayList<TimeSlot> ret = UProject.sPA.loadInstances(TimeSlot.class, "WHERE mprojectid IN (" + ids + ") ORDER BY mstart DESC");
		return ret;
	}

	// Overload that first collects the project together with its child projects.
	private static ArrayList<TimeSlot> loadAllTimeslotsIncludeChildProjects(int pProjectId) throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException, JcXEntityNotFoundException {
		final HashSet<Project>    all = UProject.getProjectAndChildProjects(pProjectId);
		return loadAllTimeslotsIncludeChildProjects(all);
	}

	// Sums end minus start for each slot; a slot for which dates2duration yields null adds
	// nothing, and an empty list gives zero.
	private static Duration getTotalDuration(Iterable<TimeSlot> pTimeSlots) {
		Duration totalDuration = Duration.ofDays(0);
		for (final TimeSlot t : pTimeSlots) {
			final Duration d = JcUCalendar.dates2duration(t.mStart, t.mEnd);
			if (d != null)
				totalDuration = totalDuration.plus(d);
		}
		return totalDuration;
	}

	// Column order must match the order of cells written by printTableLine.
	public static void printTableStart(JcHtmlBuilder html) {
		html.addTableStart_Border1();
		html.addTableHeader("Status", "Bill-Ref", "Day", "Start", "End", "Duration", "Value", "Category", "Description", "Project", "Rate");
	}

	// A bill id of 0 or an unknown bill shows "/", and a slot with no end shows an empty end cell.
	// The project comes from pId2projectMap, so every slot's project must be in it.
	private static void printTableLine(JcHtmlBuilder html, TimeSlot pTimeslot, HashMap<Long, Bill> pId2BillMap, TreeMap<Long, Project> pId2projectMap) {
		final Project  project  = pId2projectMap.get(pTimeslot.mProjectId);
		final Duration d        = JcUCalendar.dates2duration(pTimeslot.mStart, pTimeslot.mEnd);
		final String   status   = pTimeslot.mStatus.toString();
		final long     billId   = pTimeslot.getBillId();
		final Bill     bill     = (billId == 0 ? null : pId2BillMap.get(billId));
		final String   billed   = (bill == null ? "/" : (bill.mName + " (" + bill.mStatus + ")"));
		html.addTableRow(//
			status, billed, //
			PMUtil.DATEFORMAT.format(pTimeslot.mStart), PMUtil.TIMEFORMAT.format(pTimeslot.mStart), //
			(pTimeslot.mEnd == null ? "" : PMUtil.TIMEFORMAT.format(pTimeslot.mEnd)), TableCellAlign.RIGHT, //
			JcUString.toValidString(JcUDuration.formatDuration(d, JcTimeUnit.HOUR, JcTimeUnit.MINUTE)), TableCellAlign.RIGHT, //
			ShowProjectBilling.times2PayStr(pTimeslot.mStart, pTimeslot.mEnd, project), //
			pTimeslot.getTaskCategory(), pTimeslot.getTaskDesc(), //
			project.mName, project.getPayPerHour() + " €" + " / hour");
	}


	// The secret of every key: the setting kitten.safeKeySecret, else one drawn at each start, so
	// that a key can't be made without it and the links of an earlier start are refused.
	private static final String SAFE_KEY_SECRET = System.getProperty("kitten.safeKeySecret", new BigInteger(256, new SecureRandom()).toString(36));

	// The hashed text is the secret, a space and the id, so for project 7 it ends in " 7"; package
	// visibility lets other classes here build the same key.
	static String getSafeKey(long pProjectID) {
		final String key = SAFE_KEY_SECRET + " " + pProjectID;
		final String ret = JcHasher.getTextHash(key, JcHasher.EhashMode.SHA_256);
		return ret;
	}
}
