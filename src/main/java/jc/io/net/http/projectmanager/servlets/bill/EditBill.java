/*
 * Renders the edit form for one bill, selected by the billId parameter, where 0 or a missing value
 * means a new bill. The form posts to SaveBill. Below it the page lists the bill's timeslots
 * grouped under their project tree, with an un-assign form that goes to ShowProjectBilling, and a
 * delete form that goes to DeleteBill. The Generate Name button fills the name field with a name
 * built by calcBillName. That name uses the bill's dates and client and a common ancestor project
 * that getProtoProject finds by walking up the parent chain of the timeslots' projects.
 */
package jc.io.net.http.projectmanager.servlets.bill;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import jc.io.net.http.projectmanager.JcProjectManager;
import jc.io.net.http.projectmanager.entities.Bill;
import jc.io.net.http.projectmanager.entities.Project;
import jc.io.net.http.projectmanager.entities.TimeSlot;
import jc.io.net.http.projectmanager.entities.enums.BillStatus;
import jc.io.net.http.projectmanager.entities.enums.TimeSlotStatus;
import jc.io.net.http.projectmanager.servlets.Index;
import jc.io.net.http.projectmanager.servlets.project.ShowProjectBilling;
import jc.io.net.http.projectmanager.util.IPMServlet;
import jc.io.net.http.projectmanager.util.UClient;
import jc.io.net.http.projectmanager.util.UProject;
import jc.io.net.http.projectmanager.util.USession;
import jc.lib.collection.map.FastEqualsList;
import jc.lib.collection.map.JcMultiMap;
import jc.lib.format.html.JcHtmlBuilder;
import jc.lib.io.net.webserver.servlets.annotation.JcAServletAddresses;
import jc.lib.io.textencoded.http.server3.exchange.request.JcHttpRequest;
import jc.lib.io.textencoded.http.server3.exchange.response.JcHttpResponse;
import jc.lib.io.textencoded.javascript.JScript;
import jc.lib.lang.date.JcUDate;
import jc.lib.lang.string.JcUString;

@JcAServletAddresses ("/bill/edit")
public class EditBill implements IPMServlet {

	@Override
	public boolean handleRequest(JcProjectManager pKitten, JcHttpRequest pRequest, JcHttpResponse pResponse) throws Exception {
		// When the session check fails, the handler returns true at once and writes no page of its
		// own.
		if (!USession.ensureLoggedin(pKitten, pRequest, pResponse)) return true;
		// A billId of 0 stands for a new bill: the timeslot query is skipped, and every field
		// below falls back to its bill == null default.
		final int billId = pRequest.getParameters().getValue("billId").toInt(0);
		final Bill bill = UProject.sPA.loadInstance(Bill.class, billId, null);
		// Timeslots come sorted by start, newest first, so the "first" project that
		// getProtoProject starts from belongs to the most recently started slot.
		final ArrayList<TimeSlot> timeslots = billId < 1 ? new ArrayList<>() : UProject.sPA.loadInstances(TimeSlot.class, "WHERE mbillid=" + billId + " ORDER BY mstart DESC");
		final JcHtmlBuilder html = new JcHtmlBuilder();
		Index.printMenu(html);
		html.addLine();
		html.addP(IPMServlet.createAnchorTo(ShowBillList.class, "Back to bills overview", ""));
		final String protoBillName = calcBillName(bill, timeslots);
		// The generated name ends up inside a single-quoted JavaScript string, which itself sits
		// inside a double-quoted onclick attribute. For that reason toJsStringContent must keep
		// quotes out. Clicking the button only copies the name into the field with id 'name'; it
		// does not submit the form.
		final String buttonJsCode = "onclick=\"" + "\tgetElementById('name').value = '" + toJsStringContent(protoBillName) + "';" + "\"";
		html.addH1("Bill");
		html.addForm(IPMServlet.getLinkTo(SaveBill.class));
		html.addTableStart("border='1'");
		// These field names match the parameters SaveBill reads. The locked billId tells SaveBill
		// which bill to overwrite, and the value 0 makes it create a new one.
		html.addTableRow("ID"                       , JcHtmlBuilder.getInput_Text_Locked("billId", "" + billId)                                                              );		
		html.addTableRow("Name"                     , JcHtmlBuilder.getInput_Text("name", (bill == null) ? "" : bill.mName, "id='name'", "size='80'") + " " + JcHtmlBuilder.createButton("Generate Name", JcHtmlBuilder.EButtonType.button, buttonJsCode) );		
		html.addTableRow("Client"                   , UClient .createSelectionList("clientId", (bill == null) ? null : bill.mClient          ) );
		html.addTableRow("Status"                   , JcHtmlBuilder.getInput_List("status", 1, BillStatus.values(), (s) -> s.toString(), (s) -> s.toString(), (bill == null) ? null : bill.mStatus) );
		// A new bill's created date defaults to now, while all the other dates start out empty.
		html.addTableRow("Created Date"             , JcHtmlBuilder.getInput_Text_Date("createdDate", (bill == null) ? new Date() : bill.mCreatedDate   ) );
		html.addTableRow("Pay Until Date"           , JcHtmlBuilder.getInput_Text_Date("payuntilDate", (bill == null) ? null : bill.mPayUntilDate       ) );
		html.addTableRow("Billed Date"              , JcHtmlBuilder.getInput_Text_Date("billedDate", (bill == null) ? null : bill.mBilledDate           ) );
		html.addTableRow("Paid Date"                , JcHtmlBuilder.getInput_Text_Date("paidDate", (bill == null) ? null : bill.mPaidDate               ) );
		html.addTableRow("VATted Date"              , JcHtmlBuilder.getInput_Text_Date("vattedDate", (bill == null) ? null : bill.mVATtedDate            ) );
		html.addTableRow("Project Values"           , JcHtmlBuilder.getInput_Text_Multiline("projectValues", (bill == null) ? ""   : JcUString.toValidString(bill.mProjectValues), "cols='60'") );
		html.addTableRow(""                         , JcHtmlBuilder.getInput_Submit("Submit"                                                             )     );
		html.addTableEnd();
		html.addFormEnd();
		
		html.addH2("Assigned Timeslots:");
		final String link = IPMServlet.getLinkTo(ShowProjectBilling.class);
		// Submitting sends billId=0 and action assignToBill-CLOSED by GET to ShowProjectBilling,
		// together with any timeslot inputs that printBillings renders inside this form.
		html.addForm(link, JcHtmlBuilder.EFormSubmitType.GET);
		printBillings(html, timeslots);
		html.addInput_Hidden("billId", "0");
		html.addButtonStart(JcHtmlBuilder.EInputType.submit, "action", "assignToBill-" + TimeSlotStatus.CLOSED).add("Un-Assign").addButtonEnd();
		html.addFormEnd();
		
		html.addForm(IPMServlet.getLinkTo(DeleteBill.class), JcHtmlBuilder.EFormSubmitType.GET);
		html.addH2("Delete Bill:");
		html.add("Confirm by typing: delete0123");
		// The bill id goes out as itemId, and the typed confirmation text goes out as
		// deleteConfirmation. The text field starts as "-", so a real confirmation has to be typed
		// in.
		html.addInput_Hidden("itemId", "" + billId);
		html.addInput_Text("deleteConfirmation", "-");
		html.addInput_Submit("action", "Delete");
		html.addFormEnd();

		// The same timeslots are printed once more as a billing table, passing null as the second
		// argument.
		ShowProjectBilling.printBillingTable(
				html, 
				null, 
				timeslots
				);
		pResponse.write_setOk_setHtml(html.toString());
		return true;
	}

	private static String toJsStringContent(final String pText) {
		if (pText == null) return "";
		final StringBuilder sb = new StringBuilder(pText.length());
		for (int i = 0; i < pText.length(); i++) {
			final char c = pText.charAt(i);
			if (Character.isLetterOrDigit(c) || c == ' ' || c == '-') sb.append(c);
			else sb.append(String.format("\\u%04x", Integer.valueOf(c)));
		}
		return sb.toString();
	}

	// Returns "R-" + created date + "-" + client short name + "-" + project name + "-" + the month
	// name and year one month before the created date. A new bill uses the current time as its
	// created date. The month name comes from SimpleDateFormat in the default locale. An empty
	// client or project leaves two hyphens side by side, as in "R-<date>--<project>-<month year>".
	private static String calcBillName(Bill pBill, ArrayList<TimeSlot> pTimeSlots) throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException {
		final Date billDate   = (pBill == null) ? new Date() : pBill.mCreatedDate;
		final String date     = JcUDate.SCIENTIFIC_SHORT.format(billDate);		
		final String client   = (pBill == null || pBill.mClient == null)               ? "" : pBill.mClient.mShortName;
		final Project protoProject = getProtoProject(pTimeSlots);
		final String project  = (protoProject == null)              ? "" : protoProject.mName;
		final String anmerkung= new SimpleDateFormat("MMMM yyyy").format( JcUDate.addMonths(billDate, -1));//month before billDate
		return "R-" + date + "-" + client + "-" + project + "-" + anmerkung;
	}
	/**
	 * Walks up the parents of the first known project until one contains all timeslots' projects.
	 */
	private static Project getProtoProject(Iterable<? extends TimeSlot> pTimeSlots) throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, SQLException {
		// All projects are loaded so the mParent chain can be walked. A timeslot whose mProjectId
		// is not in the map is skipped, both when picking the start project and inside
		// allContainProject.
		final ArrayList<Project> projects           = UProject.sPA.loadInstances(Project.class);
		final HashMap<Long, Project> id2project     = UProject.createId2ProjectsList(projects);
		final Project firstValidProject             = getValidFirstProject(pTimeSlots, id2project);
		System.out.println("VFP: " + firstValidProject);
		if (firstValidProject == null) return null;		
		
		// Example: slots in B1 and B2, both children of A, with B1 found first. B1 is tested and
		// fails when B2 is not in its hierarchy, so A is tested next. If no ancestor passes, or
		// the slot list is empty, the result is null and the project part of the name stays empty.
		for (Project cur = firstValidProject; cur != null; cur = cur.mParent) {
			if (allContainProject(cur, pTimeSlots, id2project)) return cur;
		}
		return null;
	}
	private static Project getValidFirstProject(Iterable<? extends TimeSlot> pTimeSlots, HashMap<Long, Project> pId2project) {
		for (TimeSlot ts : pTimeSlots) {
			final Project proj = pId2project.get(ts.mProjectId);
			if (proj != null) return proj;
		}
		return null;
	}
	// Returns false at the first slot whose known project is not in the hierarchy of pTestProject.
	// An empty list, or one with only unknown projects, gives true.
	private static boolean allContainProject(Project pTestProject, Iterable<? extends TimeSlot> pTimeSlots, HashMap<Long, Project> pId2project) {
		System.out.println("Test proj: " + pTestProject);
		for (TimeSlot ts : pTimeSlots) {
			final Project proj = pId2project.get(ts.mProjectId);
			if (proj != null && !proj.isInHierarchyOf(pTestProject)) {
				System.out.println("SKIP: " + proj.mName);
				return false;
			}
		}
		return true;
	}

	public static void printBillings(final JcHtmlBuilder html, final ArrayList<TimeSlot> timeSlots) throws InstantiationException, IllegalAccessException, IllegalArgumentException, ClassNotFoundException, SQLException {
		ArrayList<Project> projects = UProject.sPA.loadInstances(Project.class);
		Collections.sort(projects);

		final HashMap<Long, Project> id2project = UProject.createId2ProjectsList(projects);
		// The html builder is passed along with the map, so createProject2TimeslotsMap can write
		// output while it groups the slots.
		final JcMultiMap<Project, TimeSlot> project2timeslots = ShowProjectBilling.createProject2TimeslotsMap(id2project, timeSlots, html);

		// The set collects each project that has at least one slot, plus all of its ancestors, so
		// that the tree printed by printProjects has its parent nodes. Using a set means an
		// ancestor shared by several projects is added only once.
		final HashSet<Project> printCandidates = new HashSet<>();
		for (final Project p : projects) {
			final FastEqualsList<TimeSlot> slotsTemp = project2timeslots.getValues(p);
			if (slotsTemp == null || slotsTemp.getItemCount() < 1) continue;
			printCandidates.add(p);
			for (final Project pa : p.getParentIterator()) {printCandidates.add(pa);}			
		}

		final ArrayList<Project> printProjects = new ArrayList<>(printCandidates);

		ShowProjectBilling.printProjects(
				html,
				printProjects,
				null,
				0,
				null,
				project2timeslots, 
				false, 
				id2project
				);
		// Adds the checkbox-selection script to the page, and a box that calls checkboxSelectAll
		// with the name "tsid".
		html.SCRIPT.require(JScript.checkbox_selectAll);
		html.add("<input type='checkbox' onClick='checkboxSelectAll(this,\"tsid\")' />Select All ");
	}

}
